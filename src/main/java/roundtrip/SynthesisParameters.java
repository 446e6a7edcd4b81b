package roundtrip;

import javax.swing.JPanel;

/**
 * The Synthesis tab.
 */
class SynthesisParameters extends JPanel {

	private static final long serialVersionUID = 1L;
	private SynthesisWindow synthesisWindow;

	SynthesisParameters(FRTmain mainGUI) {
	}

	public SynthesisWindow getSynthesisWindow() {
		return synthesisWindow;
	}

	public void createSynthesisWindow() {
		synthesisWindow = new SynthesisWindow();
	}

	public void spectrumToSynthesis(SpectrumBinList bins, double freq, int nBins) {
	}
}
