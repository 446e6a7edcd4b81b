package roundtrip;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * STFT animation controls under the spectrum: buttons that move through the frames or play them,
 * a stop button, the playing speed and the current frame with its time.
 */
class VideoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Told which video button was pressed.
	 */
	interface VideoButtonListener {
		/**
		 * @param button "Start", "End", "Fwd", "Bck", "Loop", "Bounce", "StepBck" or "StepFwd"
		 */
		void videoEvent(String button);
	}

	private AnalysisWindow analysis;
	private ArrayList<VideoButtonListener> listeners = new ArrayList<VideoButtonListener>();
	private ArrayList<JButton> playButtons = new ArrayList<JButton>();
	private JSpinner speedSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.01, 100.0, 0.1));
	private volatile double speed = 1.0;
	private JLabel frameLabel = new JLabel();
	private Insets margin = new Insets(2, 5, 2, 5);

	/**
	 * @param analysis the window whose frames the buttons move through
	 */
	VideoPanel(AnalysisWindow analysis) {
		super(new FlowLayout(FlowLayout.LEFT, 4, 2));
		this.analysis = analysis;
		button("Start", "Start", "Go to the first frame", false);
		button("Play Back", "Bck", "Play the frames backwards down to the first", true);
		button("Step Back", "StepBck", "Go one frame back", false);
		JButton stop = new JButton("Stop");
		stop.setToolTipText("Stop playing");
		stop.setMargin(margin);
		stop.addActionListener(e -> analysis.stopVideo());
		add(stop);
		button("Step Fwd", "StepFwd", "Go one frame forward", false);
		button("Play Fwd", "Fwd", "Play the frames forwards up to the last", true);
		button("End", "End", "Go to the last frame", false);
		button("Loop", "Loop", "Play forwards again and again until stopped", true);
		button("Bounce", "Bounce", "Play forwards and backwards until stopped", true);
		add(new JLabel("Speed"));
		speedSpinner.setToolTipText("Playing speed: 1 is real time, 0.5 half as fast");
		speedSpinner.addChangeListener(e -> speed = (Double) speedSpinner.getValue());
		((JSpinner.DefaultEditor) speedSpinner.getEditor()).getTextField().setColumns(3);
		add(speedSpinner);
		add(frameLabel);
	}

	private void button(String text, String command, String tip, boolean plays) {
		JButton b = new JButton(text);
		b.setToolTipText(tip);
		b.setMargin(margin);
		b.addActionListener(e -> {
			if (plays) {
				for (JButton p : playButtons) {
					p.setEnabled(false);
				}
			}
			for (VideoButtonListener l : listeners) {
				l.videoEvent(command);
			}
		});
		if (plays) {
			playButtons.add(b);
		}
		add(b);
	}

	/**
	 * @param l told of every button pressed
	 */
	public void addListener(VideoButtonListener l) {
		listeners.add(l);
	}

	/**
	 * Shows the current frame and the time of its start; may be called from any thread.
	 */
	public void updateFrame() {
		int frame = analysis.getCurrentVideoFrame();	// read now: a playing thread moves on at once
		SwingUtilities.invokeLater(() -> {
			AnalysisParameters params = analysis.getAnalysisParameters();
			InputPanel input = analysis.getFtInputPanel();
			double time = (input.getMark1Samples() + (double) frame * params.getFtStepSamples()) / input.getSampleRate();
			frameLabel.setText(String.format("Frame %d/%d, %.3f s", frame + 1, params.getFtNframes(), time));
		});
	}

	/**
	 * Enables the play buttons again once playing has ended; may be called from any thread.
	 */
	public void unPauseButtons() {
		SwingUtilities.invokeLater(() -> {
			for (JButton p : playButtons) {
				p.setEnabled(true);
			}
		});
	}

	/**
	 * @return the playing speed, 1.0 for real time
	 */
	public double getSpeed() {
		return speed;
	}

	/**
	 * @param s the playing speed, 1.0 for real time
	 */
	public void setSpeed(double s) {
		speedSpinner.setValue(s);
		speed = s;
	}
}
