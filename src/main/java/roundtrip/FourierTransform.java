package roundtrip;

/**
 * The Fourier transforms.
 */
class FourierTransform {

	/**
	 * The transform types of the DFT, FFT and CZT buttons.
	 */
	enum FTtype {
		DFT, FFT, CZT
	}
}
