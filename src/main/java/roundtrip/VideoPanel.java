package roundtrip;

import javax.swing.JPanel;

/**
 * STFT animation controls.
 */
class VideoPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private double speed = 1.0;

	interface VideoButtonListener {
		void videoEvent(String button);
	}

	VideoPanel(AnalysisWindow analysis) {
	}

	public void addListener(VideoButtonListener l) {
	}

	public void updateFrame() {
	}

	public void unPauseButtons() {
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double s) {
		speed = s;
	}
}
