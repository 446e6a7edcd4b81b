package roundtrip;

/**
 * Temperaments for the notes on the spectrum. Each temperament is a table of the cents of the
 * twelve notes C to B above C; the notes C0 to B9 are tuned so that A4 sounds at the frequency of A.
 */
class Temperaments {

	private static final String[] names = {"Equal", "Pythagorean", "Quarter-comma meantone", "Werckmeister III",
			"Kirnberger III", "Vallotti", "Just intonation"};
	private static final String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
	/**
	 * Cents above C of C, C#, D, D#, E, F, F#, G, G#, A, A#, B, one row per name above.
	 */
	private static final double[][] cents = {
		{0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100},
		{0, 113.685, 203.910, 294.135, 407.820, 498.045, 611.730, 701.955, 815.640, 905.865, 996.090, 1109.775},
		{0, 76.049, 193.157, 310.265, 386.314, 503.422, 579.471, 696.578, 772.627, 889.735, 1006.843, 1082.892},
		{0, 90.225, 192.180, 294.135, 390.225, 498.045, 588.270, 696.090, 792.180, 888.270, 996.090, 1092.180},
		{0, 90.225, 193.157, 294.135, 386.314, 498.045, 590.224, 696.578, 792.180, 889.735, 996.090, 1088.269},
		{0, 94.135, 196.090, 298.045, 392.180, 501.955, 592.180, 698.045, 796.090, 894.135, 1000.000, 1090.225},
		{0, 111.731, 203.910, 315.641, 386.314, 498.045, 590.224, 701.955, 813.686, 884.359, 1017.596, 1088.269}};
	private int temperament = 0;
	private double freqA = 440.0;

	/**
	 * @return the names of the temperaments, in the order of their indexes
	 */
	public String[] getTemperamentNames() {
		return names.clone();
	}

	/**
	 * Selects the temperament the notes follow; an unknown name keeps the present one.
	 *
	 * @param name one of getTemperamentNames()
	 */
	public void setTemperament(String name) {
		int i = getIndexOfTemperament(name);
		if (i >= 0) {
			temperament = i;
		}
	}

	/**
	 * @param a frequency of A4 in Hz
	 */
	public void setA(double a) {
		freqA = a;
	}

	/**
	 * @param name a temperament name
	 * @return its index in getTemperamentNames(), or -1 when unknown
	 */
	public int getIndexOfTemperament(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return names of the notes C0 to B9, such as "A4" and "C#5", in the order of getNoteFrequencies
	 */
	public String[] getNoteNames() {
		String[] result = new String[120];
		for (int i = 0; i < result.length; i++) {
			result[i] = noteNames[i % 12] + (i / 12);
		}
		return result;
	}

	/**
	 * @return frequencies in Hz of the notes C0 to B9 in the present temperament, tuned to A
	 */
	public double[] getNoteFrequencies() {
		double[] result = new double[120];
		double[] c = cents[temperament];
		for (int i = 0; i < result.length; i++) {
			// Octaves from A4 plus the cents from A within the octave: C5 in equal is 440 * 2^(300/1200).
			result[i] = freqA * Math.pow(2, (i / 12 - 4) + (c[i % 12] - c[9]) / 1200.0);
		}
		return result;
	}
}
