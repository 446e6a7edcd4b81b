package roundtrip;

import javax.swing.JProgressBar;

/**
 * Runs the Fourier transform of the frames.
 */
class FTrunner {

	private SpectrumBinList[] result;
	private int expandedSize;
	private boolean cancelled;

	FTrunner(AnalysisParameters params, int mark1, int windowSize, int nFrames, int step, JProgressBar[] bars,
			FourierTransform.FTtype type, AnalysisParameters.FTcombine combine) {
		expandedSize = windowSize;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public SpectrumBinList[] getFTResult() {
		return result;
	}

	public int getFFTexpandedSize() {
		return expandedSize;
	}
}
