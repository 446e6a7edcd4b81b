package roundtrip;

/**
 * One bin of a spectrum: its frequency as a multiple of the base frequency of the transform, its
 * amplitude in sample units and its phase in radians.
 */
class SpectrumBin {

	private double freqFactor;
	private double amplitude;
	private double phase;

	/**
	 * @param freqFactor frequency divided by the base frequency
	 * @param amplitude amplitude in sample units
	 * @param phase phase in radians
	 */
	SpectrumBin(double freqFactor, double amplitude, double phase) {
		this.freqFactor = freqFactor;
		this.amplitude = amplitude;
		this.phase = phase;
	}

	/**
	 * @return frequency divided by the base frequency
	 */
	public double getFreqFactor() {
		return freqFactor;
	}

	/**
	 * @return amplitude in sample units
	 */
	public double getAmplitude() {
		return amplitude;
	}

	/**
	 * @return phase in radians
	 */
	public double getPhase() {
		return phase;
	}
}
