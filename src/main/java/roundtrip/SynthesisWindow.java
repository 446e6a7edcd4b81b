package roundtrip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The synthesis window: draws one second of the wave that the partials make, at the sample rate
 * and sample size of the analysed file, and sends it back to the analysis.
 */
class SynthesisWindow extends JFrame {

	private static final long serialVersionUID = 1L;
	private FRTmain mainGUI;
	private double[] wave = new double[0];
	private int sampleRate;
	private int sampleSize;
	private long maxValue = 1;
	private JLabel infoLabel = new JLabel(" ");
	private JPanel plot = new JPanel() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int w = getWidth();
			int h = getHeight();
			g.setColor(Color.GRAY);
			g.drawLine(0, h / 2, w, h / 2);
			g.setColor(Color.BLUE);
			// Each pixel column shows the lowest and highest sample that falls in it.
			for (int x = 0; x < w && wave.length > 0; x++) {
				int from = (int) ((long) x * wave.length / w);
				int to = Math.max(from + 1, (int) ((long) (x + 1) * wave.length / w));
				double min = wave[from];
				double max = wave[from];
				for (int i = from + 1; i < to; i++) {
					min = Math.min(min, wave[i]);
					max = Math.max(max, wave[i]);
				}
				g.drawLine(x, y(max, h), x, y(min, h));
			}
		}

		private int y(double value, int h) {
			return (int) Math.round(h / 2.0 - value / maxValue * (h / 2.0 - 2));
		}
	};

	/**
	 * Builds the window beside the main window, still hidden: synthesise shows it.
	 *
	 * @param mainGUI the main window
	 */
	SynthesisWindow(FRTmain mainGUI) {
		super("Synthesis");
		this.mainGUI = mainGUI;
		JButton sendButton = new JButton("Send to Analysis");
		sendButton.setToolTipText("Open the synthesised wave in a new analysis window");
		sendButton.addActionListener((ActionEvent e) -> mainGUI.getAnalysisParamsWindow().waveFromSynthesis(toBytes(), sampleRate, sampleSize));
		JPanel top = new JPanel(new BorderLayout());
		top.add(infoLabel, BorderLayout.CENTER);
		top.add(sendButton, BorderLayout.EAST);
		add(top, BorderLayout.NORTH);
		add(plot, BorderLayout.CENTER);
		setSize(800, 400);
		setLocation(mainGUI.getX(), mainGUI.getY() + mainGUI.getHeight());
	}

	/**
	 * Makes one second of the sum of a cos(2 pi f t + phase) over the partials, at the sample rate
	 * and sample size of the analysed file, rounded and clipped to the sample range, and shows it.
	 *
	 * @param freqs frequency of each partial in Hz
	 * @param amplitudes amplitude of each partial in sample units
	 * @param phases phase of each partial in radians
	 */
	public void synthesise(double[] freqs, double[] amplitudes, double[] phases) {
		RawWavFile raw = mainGUI.getAnalysisParamsWindow().getRawWave();
		sampleRate = raw.getSampleRate();
		sampleSize = raw.getConvertedSampleSize();
		maxValue = (1L << (sampleSize - 1)) - 1;
		wave = new double[sampleRate];
		for (int k = 0; k < freqs.length; k++) {
			// The partial turns as a phasor, one rotation by its angular step per sample.
			double step = 2 * Math.PI * freqs[k] / sampleRate;
			double stepRe = Math.cos(step);
			double stepIm = Math.sin(step);
			double re = amplitudes[k] * Math.cos(phases[k]);
			double im = amplitudes[k] * Math.sin(phases[k]);
			for (int i = 0; i < wave.length; i++) {
				wave[i] += re;
				double next = re * stepRe - im * stepIm;
				im = re * stepIm + im * stepRe;
				re = next;
			}
		}
		for (int i = 0; i < wave.length; i++) {
			wave[i] = Math.max(-maxValue - 1, Math.min(maxValue, Math.round(wave[i])));
		}
		infoLabel.setText(freqs.length + " partials, " + sampleRate + " Hz, " + sampleSize + " bit, 1 s");
		setVisible(true);
		repaint();
	}

	/**
	 * @return the wave as mono signed little-endian sample bytes
	 */
	private byte[] toBytes() {
		int bytes = sampleSize / 8;
		byte[] sound = new byte[wave.length * bytes];
		for (int i = 0; i < wave.length; i++) {
			long value = (long) wave[i];
			for (int b = 0; b < bytes; b++) {
				sound[i * bytes + b] = (byte) (value >> (8 * b));
			}
		}
		return sound;
	}
}
