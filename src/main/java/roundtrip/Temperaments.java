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
}
