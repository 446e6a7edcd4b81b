package roundtrip;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntToDoubleFunction;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Draws the input wave between the visible limits with its marks and cursors. The left mouse
 * button moves Mark1, the right one Mark2. For the Fourier transform it also draws the window
 * function, the windowed wave and the frames, as the View boxes say.
 */
class InputPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Which display a panel is: the input of the Fourier transform or the decay envelope.
	 */
	enum InputFtDecay {
		/**
		 * The input wave of the Fourier transform.
		 */
		InputFT,
		/**
		 * The wave of the decay analysis.
		 */
		InputDecay
	}

	protected AnalysisParameters analysisParams;
	protected RawWavFile rawWave;
	private WavePanel wavePanel;
	private InputFtDecay type;
	protected int mark1Samples;
	protected int mark2Samples;
	private int audioCursor = -1;
	private int videoCursor = -1;
	private boolean analysisIsStale = true;

	/**
	 * @param mainGUI the main window
	 * @param wavePanel the wave panel that holds this display
	 * @param rawWave the wave
	 * @param type which display this is
	 */
	InputPanel(FRTmain mainGUI, WavePanel wavePanel, RawWavFile rawWave, InputFtDecay type) {
		analysisParams = mainGUI.getAnalysisParamsWindow();
		this.wavePanel = wavePanel;
		this.rawWave = rawWave;
		this.type = type;
		mark1Samples = 0;
		// The first window is the default size from sample 0, or the file when shorter.
		mark2Samples = Math.min(AnalysisParameters.defaultWinSize, rawWave.getFrameLength() - 1);
		setBackground(Color.white);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				moveMark(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				moveMark(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				markMovedActions();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	private void moveMark(MouseEvent e) {
		int sample = sampleAt(e.getX());
		if (SwingUtilities.isLeftMouseButton(e)) {
			mark1Samples = Math.max(0, Math.min(sample, mark2Samples - 1));
		} else if (SwingUtilities.isRightMouseButton(e)) {
			mark2Samples = Math.min(rawWave.getFrameLength() - 1, Math.max(sample, mark1Samples + 1));
		}
		repaint();
	}

	/**
	 * @param x a pixel column
	 * @return the sample drawn there
	 */
	protected int sampleAt(int x) {
		ZoomPanPanel zoom = wavePanel.getZoomPanPanel();
		return zoom.getScrollValue() + (int) ((long) x * zoom.getVisibleUnits() / Math.max(getWidth(), 1));
	}

	/**
	 * @param sample a sample index
	 * @return the pixel column where it is drawn
	 */
	protected int xOf(double sample) {
		ZoomPanPanel zoom = wavePanel.getZoomPanPanel();
		return (int) ((sample - zoom.getScrollValue()) * getWidth() / zoom.getVisibleUnits());
	}

	/**
	 * @param value a sample value
	 * @return the pixel row where it is drawn at the present y magnification
	 */
	protected int yOf(double value) {
		double half = getHeight() / 2.0;
		return (int) Math.round(half - value * half * wavePanel.getInputYMag() / Math.max(rawWave.getAbsMaxAmplitude(), 1));
	}

	/**
	 * Draws values of samples from to to, one vertical stroke from lowest to highest a pixel column.
	 */
	protected void plot(Graphics g, int from, int to, IntToDoubleFunction value) {
		ZoomPanPanel zoom = wavePanel.getZoomPanPanel();
		int first = Math.max(from, zoom.getScrollValue());
		int last = Math.min(to, zoom.getScrollValue() + zoom.getVisibleUnits());
		int lastY = Integer.MIN_VALUE;
		int i = first;
		while (i < last) {
			int x = xOf(i);
			double min = value.applyAsDouble(i), max = min;
			for (i++; i < last && xOf(i) == x; i++) {
				double v = value.applyAsDouble(i);
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			int yTop = yOf(max), yBottom = yOf(min);
			if (lastY != Integer.MIN_VALUE) {
				yTop = Math.min(yTop, lastY);
				yBottom = Math.max(yBottom, lastY);
			}
			g.drawLine(x, yTop, x, yBottom);
			lastY = yOf(value.applyAsDouble(i - 1));
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		double[] wave = rawWave.getAudioLin();
		int end = rawWave.getFrameLength();
		g.setColor(Color.lightGray);
		g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
		if (type == InputFtDecay.InputDecay || analysisParams.getFFTShowOriginal()) {
			g.setColor(Color.blue);
			plot(g, 0, end, i -> wave[i]);
		}
		if (type == InputFtDecay.InputFT) {
			paintTransformInput(g, wave, end);
		}
		g.setColor(Color.green.darker());
		g.drawLine(xOf(mark1Samples), 0, xOf(mark1Samples), getHeight());
		g.setColor(Color.red);
		g.drawLine(xOf(mark2Samples), 0, xOf(mark2Samples), getHeight());
		g.setColor(Color.black);
		if (audioCursor >= 0) {
			g.drawLine(xOf(audioCursor), 0, xOf(audioCursor), getHeight());
		}
		g.setColor(Color.magenta);
		if (videoCursor >= 0) {
			g.drawLine(xOf(videoCursor), 0, xOf(videoCursor), getHeight());
		}
	}

	/**
	 * Frames, window function and windowed wave.
	 */
	private void paintTransformInput(Graphics g, double[] wave, int end) {
		int windowSize = getWindowSize();
		if (analysisParams.getFFTShowFrames() && analysisParams.getFTcombine() != AnalysisParameters.FTcombine.FTsingle) {
			g.setColor(Color.gray);
			for (int i = 0; i < analysisParams.getFtNframes(); i++) {
				int start = mark1Samples + i * analysisParams.getFtStepSamples();
				int inset = 2 + (i % 4) * 3;
				g.drawRect(xOf(start), inset, xOf(start + windowSize) - xOf(start), getHeight() - 2 * inset);
			}
		}
		double[] window = analysisParams.getFFTWindowFunction();
		if (window == null) {
			return;
		}
		int n = Math.min(Math.min(windowSize, window.length), end - mark1Samples);
		double scale = Math.max(rawWave.getAbsMaxAmplitude(), 1) / Math.max(analysisParams.getFFTWindowFunctionMax(), Double.MIN_VALUE);
		if (analysisParams.getFFTShowWindow()) {
			g.setColor(Color.green.darker());
			plot(g, mark1Samples, mark1Samples + n, i -> window[i - mark1Samples] * scale);
		}
		if (analysisParams.getFFTShowFinal()) {
			g.setColor(Color.orange.darker());
			plot(g, mark1Samples, mark1Samples + n, i -> wave[i] * window[i - mark1Samples]);
		}
	}

	/**
	 * After the marks have moved: the analysis is stale, the transform input follows and, with
	 * mark sync on, the other panel's marks follow too.
	 */
	public void markMovedActions() {
		markActions();
		WavePanel other = wavePanel.getOtherPanel();
		if (wavePanel.getQuickPanel().isMarkSynced() && other != null) {
			InputPanel otherInput = other.getInputOrDecayPanel();
			otherInput.setMark1Samples(mark1Samples);
			otherInput.setMark2Samples(mark2Samples);
			otherInput.markActions();
		}
	}

	private void markActions() {
		setAnalysisIsStale(true);
		if (type == InputFtDecay.InputFT) {
			analysisParams.calculateWindowFunction();
			analysisParams.updateSTFTParameters();
		}
		repaint();
	}

	/**
	 * @return Mark1 as a sample index
	 */
	public int getMark1Samples() {
		return mark1Samples;
	}

	/**
	 * @param mark Mark1 as a sample index
	 */
	public void setMark1Samples(int mark) {
		mark1Samples = mark;
		repaint();
	}

	/**
	 * @return Mark2 as a sample index
	 */
	public int getMark2Samples() {
		return mark2Samples;
	}

	/**
	 * @param mark Mark2 as a sample index
	 */
	public void setMark2Samples(int mark) {
		mark2Samples = mark;
		repaint();
	}

	/**
	 * @return the samples between the marks, the width of the transform window
	 */
	public int getWindowSize() {
		return mark2Samples - mark1Samples;
	}

	/**
	 * @return samples per second of the wave
	 */
	public int getSampleRate() {
		return rawWave.getSampleRate();
	}

	/**
	 * @return true when the analysis shown no longer matches the settings
	 */
	public boolean getAnalysisIsStale() {
		return analysisIsStale;
	}

	/**
	 * @param stale true when the analysis shown no longer matches the settings
	 */
	public void setAnalysisIsStale(boolean stale) {
		analysisIsStale = stale;
	}

	/**
	 * @return the wave panel that holds this display
	 */
	public WavePanel getWavePanel() {
		return wavePanel;
	}

	/**
	 * @param sample the sample being played, -1 for none
	 */
	public void setAudioCursor(int sample) {
		audioCursor = sample;
		repaint();
	}

	/**
	 * @param sample the start of the STFT frame shown, -1 for none
	 */
	public void setVideoCursor(int sample) {
		videoCursor = sample;
		repaint();
	}

	/**
	 * @return the base frequency of the last transform's bins: sample rate over transform length
	 */
	public double getFundamental() {
		return (double) getSampleRate() / analysisParams.getFTrunner().getFFTexpandedSize();
	}
}
