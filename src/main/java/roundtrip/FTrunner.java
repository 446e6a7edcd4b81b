package roundtrip;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleConsumer;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Runs the Fourier transform of the frames on as many threads as there are progress bars, and
 * calls ftDoneActions on the event thread when all have ended, done or cancelled. Frame i is the
 * window of samples from mark1 + i * step; its mean is removed when Filter DC is on, it is
 * multiplied by the window function and zero padding is appended (the FFT pads on to the next
 * power of two). The bins hold the amplitude in sample units (a sine of amplitude A gives A) and
 * the phase in radians with the cosine as reference, at the start of the frame.
 */
class FTrunner {

	private AnalysisParameters params;
	private SpectrumBinList[] result;
	private int expandedSize;
	private volatile boolean cancelled;
	private AtomicInteger running;
	private double[] window;
	private double windowSum;
	private double[] amplitudeSum;	// Averaged: the sum of the frames' amplitudes
	private double[][] firstFrame;	// Averaged: the bins of frame 0, for the phases
	private double[] wave;
	private boolean filterDC;
	private FourierTransform.FTtype type;
	private double fs, f0, df;
	private int nBins;

	/**
	 * Starts the transform at once.
	 *
	 * @param params the analysis parameters: wave, window function, padding, Filter DC, CZT band
	 * @param mark1 first sample of the first frame
	 * @param windowSize samples in a frame
	 * @param nFrames number of frames
	 * @param step samples between the starts of frames
	 * @param bars one progress bar per thread
	 * @param type DFT, FFT or CZT
	 * @param combine FTsingle and STFT give one spectrum per frame, FTaveraged one of mean amplitude
	 */
	FTrunner(AnalysisParameters params, int mark1, int windowSize, int nFrames, int step, JProgressBar[] bars,
			FourierTransform.FTtype type, AnalysisParameters.FTcombine combine) {
		this.params = params;
		this.type = type;
		expandedSize = windowSize + params.getZeroPadding();
		if (type == FourierTransform.FTtype.FFT) {
			expandedSize = Integer.highestOneBit(Math.max(expandedSize - 1, 1)) << 1;
		}
		nBins = type == FourierTransform.FTtype.CZT ? params.getCZTnF() : expandedSize / 2 + 1;
		wave = params.getRawWave().getAudioLin();
		fs = params.getRawWave().getSampleRate();
		f0 = params.getCZTf0();
		df = params.getCZTdeltaF();
		filterDC = params.getFilterDC();
		window = params.getFFTWindowFunction();
		for (int i = 0; i < windowSize; i++) {
			windowSum += window[i];
		}
		boolean averaged = combine == AnalysisParameters.FTcombine.FTaveraged;
		result = new SpectrumBinList[averaged ? 1 : nFrames];
		for (int i = 0; i < result.length; i++) {
			result[i] = new SpectrumBinList();
		}
		running = new AtomicInteger(bars.length);
		for (int t = 0; t < bars.length; t++) {
			int first = t;
			JProgressBar bar = bars[t];
			new Thread(() -> {
				int mine = (nFrames - first + bars.length - 1) / bars.length;
				int done = 0;
				try {
					for (int i = first; i < nFrames && !cancelled; i += bars.length, done++) {
						int before = done;
						double[][] bins = transform(mark1 + i * step, windowSize,
								fraction -> setBar(bar, (before + fraction) / mine));
						if (!cancelled) {
							store(i, bins, averaged);
						}
					}
				} finally {
					setBar(bar, (double) done / mine);
					if (running.decrementAndGet() == 0) {
						finish(nFrames, averaged);
					}
				}
			}, "FTrunner " + t).start();
		}
	}

	/**
	 * Transforms one frame.
	 *
	 * @return {frequency factor, amplitude, phase} of every bin
	 */
	private double[][] transform(int start, int windowSize, DoubleConsumer progress) {
		double mean = 0.0;
		if (filterDC) {
			for (int i = 0; i < windowSize; i++) {
				mean += wave[start + i];
			}
			mean /= windowSize;
		}
		double[] x = new double[expandedSize];
		for (int i = 0; i < windowSize; i++) {
			x[i] = (wave[start + i] - mean) * window[i];
		}
		double[][] c;
		if (type == FourierTransform.FTtype.CZT) {
			c = FourierTransform.czt(x, f0, df, nBins, fs);
		} else if (type == FourierTransform.FTtype.FFT) {
			c = new double[][] {x, new double[expandedSize]};
			FourierTransform.fft(c[0], c[1]);
		} else {
			c = FourierTransform.dft(x, nBins, k -> {
				if (k % 64 == 0) {
					progress.accept((double) k / nBins);
				}
				return !cancelled;
			});
		}
		double[][] bins = new double[3][nBins];
		for (int k = 0; k < nBins; k++) {
			double f = getBinFrequency(k);
			bins[0][k] = type == FourierTransform.FTtype.CZT ? f / f0 : k;
			double edge = f == 0.0 || f * 2.0 == fs ? 1.0 : 2.0;	// 0 and fs/2 have no mirror image
			bins[1][k] = edge * Math.hypot(c[0][k], c[1][k]) / windowSum;
			bins[2][k] = Math.atan2(c[1][k], c[0][k]);
		}
		return bins;
	}

	/**
	 * Keeps a frame's bins: as its own list, or added into the average, whose phases are those of
	 * the first frame.
	 */
	private synchronized void store(int frame, double[][] bins, boolean averaged) {
		if (!averaged) {
			for (int k = 0; k < bins[0].length; k++) {
				result[frame].addSpectrumBin(new SpectrumBin(bins[0][k], bins[1][k], bins[2][k]));
			}
			return;
		}
		if (amplitudeSum == null) {
			amplitudeSum = new double[bins[0].length];
		}
		for (int k = 0; k < bins[0].length; k++) {
			amplitudeSum[k] += bins[1][k];
		}
		if (frame == 0) {
			firstFrame = bins;
		}
	}

	/**
	 * Builds the average when not cancelled and hands over to the event thread.
	 */
	private synchronized void finish(int nFrames, boolean averaged) {
		if (averaged && firstFrame != null && !cancelled) {
			for (int k = 0; k < firstFrame[0].length; k++) {
				result[0].addSpectrumBin(new SpectrumBin(firstFrame[0][k], amplitudeSum[k] / nFrames, firstFrame[2][k]));
			}
		}
		SwingUtilities.invokeLater(params::ftDoneActions);
	}

	private void setBar(JProgressBar bar, double fraction) {
		int value = (int) (100 * fraction);
		SwingUtilities.invokeLater(() -> bar.setValue(value));
	}

	/**
	 * Stops the threads after the bin or frame they are working on.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * @return true after cancel
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @return one list of bins per frame, or a single list for Averaged; lists of frames not done
	 *         are empty
	 */
	public SpectrumBinList[] getFTResult() {
		return result;
	}

	/**
	 * @param k index of a bin
	 * @return its frequency in Hz: k times the sample rate over the transform length, for the CZT
	 *         the first frequency plus k steps
	 */
	public double getBinFrequency(int k) {
		return type == FourierTransform.FTtype.CZT ? f0 + k * df : k * fs / expandedSize;
	}

	/**
	 * @return length of the transform: window plus zero padding, for the FFT on to a power of two
	 */
	public int getFFTexpandedSize() {
		return expandedSize;
	}
}
