package roundtrip;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Holds an input or decay wave display with its x zoom and pan, its y magnification and its sync
 * boxes.
 */
class WavePanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private InputPanel inputPanel;
	private ZoomPanPanel zoomPanPanel = new ZoomPanPanel(false);
	private JSlider yMagSlider = new JSlider(JSlider.VERTICAL, 1, 100, 1);
	private QuickPanel quickPanel;
	private RawWavFile rawWave;
	private WavePanel otherPanel;
	private boolean following;

	/**
	 * @param mainGUI the main window
	 * @param analysis the analysis window that holds this panel
	 * @param rawWave the wave shown
	 * @param type InputFT for the input wave, InputDecay for the decay envelope
	 */
	WavePanel(FRTmain mainGUI, AnalysisWindow analysis, RawWavFile rawWave, InputPanel.InputFtDecay type) {
		this.rawWave = rawWave;
		if (type == InputPanel.InputFtDecay.InputDecay) {
			inputPanel = new DecayPanel(mainGUI, this, rawWave);
		} else {
			inputPanel = new InputPanel(mainGUI, this, rawWave, type);
		}
		quickPanel = new QuickPanel(this);
		setLayout(new BorderLayout());
		yMagSlider.setToolTipText("Y magnification");
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(zoomPanPanel, BorderLayout.CENTER);
		bottom.add(quickPanel, BorderLayout.EAST);
		add(inputPanel, BorderLayout.CENTER);
		add(yMagSlider, BorderLayout.EAST);
		add(bottom, BorderLayout.SOUTH);
		inputPanLimits();
		zoomPanPanel.addListener(() -> {
			inputPanel.repaint();
			if (quickPanel.isZoomSynced() && otherPanel != null && !following) {
				otherPanel.follow(zoomPanPanel.getSliderValue(), zoomPanPanel.getScrollValue());
			}
		});
		yMagSlider.addChangeListener(e -> inputPanel.repaint());
	}

	private void follow(int zoom, int pan) {
		following = true;
		zoomPanPanel.setSliderValue(zoom);
		zoomPanPanel.setScrollValue(pan);
		following = false;
	}

	/**
	 * Called when a sync box is clicked: the other panel's boxes take the same state, and zoom
	 * sync brings the other panel to this one's zoom and pan.
	 */
	void syncChanged() {
		if (otherPanel == null) {
			return;
		}
		otherPanel.getQuickPanel().setZoomSync(quickPanel.isZoomSynced());
		otherPanel.getQuickPanel().setMarksSync(quickPanel.isMarkSynced());
		if (quickPanel.isZoomSynced()) {
			otherPanel.follow(zoomPanPanel.getSliderValue(), zoomPanPanel.getScrollValue());
		}
	}

	/**
	 * @return the input panel, a DecayPanel for the decay envelope
	 */
	public InputPanel getInputOrDecayPanel() {
		return inputPanel;
	}

	/**
	 * @param other the other wave panel of the analysis window, for the syncs
	 */
	public void setOtherPanel(WavePanel other) {
		otherPanel = other;
	}

	/**
	 * @return the other wave panel of the analysis window
	 */
	public WavePanel getOtherPanel() {
		return otherPanel;
	}

	/**
	 * Sets the pan range to the file's length at the present zoom.
	 */
	public void inputPanLimits() {
		zoomPanPanel.setPanLimits(rawWave.getFrameLength());
	}

	/**
	 * @return the x zoom and pan of this panel
	 */
	public ZoomPanPanel getZoomPanPanel() {
		return zoomPanPanel;
	}

	/**
	 * @return the sync boxes of this panel
	 */
	public QuickPanel getQuickPanel() {
		return quickPanel;
	}

	/**
	 * Pans so that the sample shows, when it is outside the view.
	 *
	 * @param sample the sample to show
	 */
	public void goToSample(int sample) {
		int first = zoomPanPanel.getScrollValue();
		if (sample < first || sample >= first + zoomPanPanel.getVisibleUnits()) {
			zoomPanPanel.setScrollValue(sample);
		}
	}

	/**
	 * @return the y magnification, 1 to 100
	 */
	public int getInputYMag() {
		return yMagSlider.getValue();
	}

	/**
	 * @param yMag the y magnification, 1 to 100
	 */
	public void setInputYMag(int yMag) {
		yMagSlider.setValue(yMag);
	}
}
