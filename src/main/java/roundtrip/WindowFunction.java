package roundtrip;

import java.util.Arrays;

/**
 * Window functions.
 */
class WindowFunction {

	public static double[] windowFunction(String name, int size, double parameter) {
		double[] w = new double[size];
		Arrays.fill(w, 1.0);
		return w;
	}
}
