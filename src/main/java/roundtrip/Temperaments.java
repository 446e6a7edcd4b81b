package roundtrip;

/**
 * Temperaments for the notes on the spectrum.
 */
class Temperaments {

	public String[] getTemperamentNames() {
		return new String[] {"Equal"};
	}

	public void setTemperament(String name) {
	}

	public void setA(double a) {
	}

	public int getIndexOfTemperament(String name) {
		return 0;
	}

	/**
	 * @return names of the notes C0 to B9, such as "A4" and "C#5", in the order of getNoteFrequencies
	 */
	public String[] getNoteNames() {
		return new String[0];
	}

	/**
	 * @return frequencies in Hz of the notes C0 to B9 in the present temperament, tuned to A
	 */
	public double[] getNoteFrequencies() {
		return new double[0];
	}
}
