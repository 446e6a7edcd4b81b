package roundtrip;

import java.util.Map;

/**
 * Window functions for the Fourier transform: triangular and parabolic windows, cosine sums
 * (including the flat-top windows) and the parametrised Gaussian, Kaiser-Bessel, Tukey and
 * exponential windows. Every window is symmetric over its size: the first and last values are the
 * two ends.
 */
class WindowFunction {

	/**
	 * Coefficients a0, a1, ... of the cosine-sum windows w = a0 - a1 cos z + a2 cos 2z - ..., with
	 * the signs folded in, as the window literature tabulates them.
	 */
	private static final Map<String, double[]> cosineSums = Map.ofEntries(
			Map.entry("Hamming", new double[] {0.54, -0.46}),
			Map.entry("Hann", new double[] {0.5, -0.5}),
			Map.entry("Blackman", new double[] {0.42, -0.5, 0.08}),
			Map.entry("Exact Blackman", new double[] {7938.0 / 18608, -9240.0 / 18608, 1430.0 / 18608}),
			Map.entry("Blackman-Harris-4", new double[] {0.35875, -0.48829, 0.14128, -0.01168}),
			Map.entry("Blackman-Harris-7", new double[] {0.27105140069342, -0.43329793923448, 0.21812299954311,
				-0.06592544638803, 0.01081174209837, -0.00077658482522, 0.00001388721735}),
			Map.entry("Nuttall-3", new double[] {0.375, -0.5, 0.125}),
			Map.entry("Nuttall-3a", new double[] {0.40897, -0.5, 0.09103}),
			Map.entry("Nuttall-3b", new double[] {0.4243801, -0.4973406, 0.0782793}),
			Map.entry("Nuttall-4", new double[] {0.3125, -0.46875, 0.1875, -0.03125}),
			Map.entry("Nuttall-4a", new double[] {0.338946, -0.481973, 0.161054, -0.018027}),
			Map.entry("Nuttall-4b", new double[] {0.355768, -0.487396, 0.144232, -0.012604}),
			Map.entry("Nuttall-4c", new double[] {0.3635819, -0.4891775, 0.1365995, -0.0106411}),
			Map.entry("Flat-Top-Fast-3", new double[] {0.26526, -0.5, 0.23474}),
			Map.entry("Flat-Top-Fast-4", new double[] {0.21706, -0.42103, 0.28294, -0.07897}),
			Map.entry("Flat-Top-Fast-5", new double[] {0.1881, -0.36923, 0.28702, -0.13077, 0.02488}),
			Map.entry("Flat-Top-Min.Lobe-3", new double[] {0.28235, -0.52105, 0.19659}),
			Map.entry("Flat-Top-Min.Lobe-4", new double[] {0.241906, -0.460841, 0.255381, -0.041872}),
			Map.entry("Flat-Top-Min.Lobe-5", new double[] {0.209671, -0.407331, 0.281225, -0.092669, 0.0091036}),
			Map.entry("Flat-Top-NI", new double[] {0.2810639, -0.5208972, 0.1980399}),
			Map.entry("Flat-Top-HP", new double[] {1.0, -1.912510941, 1.079173272, -0.1832630879}),
			Map.entry("Flat-Top-SR785", new double[] {1.0, -1.93, 1.29, -0.388, 0.028}),
			Map.entry("Flat-Top-HFT70", new double[] {1.0, -1.90796, 1.07349, -0.18199}),
			Map.entry("Flat-Top-HFT95", new double[] {1.0, -1.9383379, 1.3045202, -0.4028270, 0.0350665}),
			Map.entry("Flat-Top-HFT90D", new double[] {1.0, -1.942604, 1.340318, -0.440811, 0.043097}),
			Map.entry("Flat-Top-HFT116D", new double[] {1.0, -1.9575375, 1.4780705, -0.6367431, 0.1228389, -0.0066288}),
			Map.entry("Flat-Top-HFT144D", new double[] {1.0, -1.96760033, 1.57983607, -0.81123644, 0.22583558,
				-0.02773848, 0.00090360}),
			Map.entry("Flat-Top-HFT169D", new double[] {1.0, -1.97441842, 1.65409888, -0.95788186, 0.33673420,
				-0.06364621, 0.00521942, -0.00010599}),
			Map.entry("Flat-Top-HFT196D", new double[] {1.0, -1.979280420, 1.710288951, -1.081629853, 0.448734314,
				-0.112376628, 0.015122992, -0.000871252, 0.000011896}),
			Map.entry("Flat-Top-HFT223D", new double[] {1.0, -1.98298997309, 1.75556083063, -1.19037717712,
				0.56155440797, -0.17296769663, 0.03233247087, -0.00324954578, 0.00013801040, -0.00000132725}),
			Map.entry("Flat-Top-HFT248D", new double[] {1.0, -1.985844164102, 1.791176438506, -1.282075284005,
				0.667777530266, -0.240160796576, 0.056656381764, -0.008134974479, 0.000624544650,
				-0.000019808998, 0.000000132974}));

	/**
	 * Calculates a window function.
	 *
	 * @param name one of the window names of the analysis panel; an unknown name gives the rectangle
	 * @param size number of values
	 * @param parameter Gaussian sigma (relative to half the window), Kaiser-Bessel alpha, Tukey alpha
	 *                  (tapered fraction, 0 to 1) or Exponential tau (relative to half the window);
	 *                  unused by the other windows
	 * @return the window values
	 */
	public static double[] windowFunction(String name, int size, double parameter) {
		double[] w = new double[size];
		double last = Math.max(size - 1, 1);
		double[] a = cosineSums.get(name);
		for (int n = 0; n < size; n++) {
			double z = 2.0 * Math.PI * n / last;
			double x = 2.0 * n / last - 1.0;	// -1 at the first value, 1 at the last
			if (a != null) {
				for (int k = 0; k < a.length; k++) {
					w[n] += a[k] * Math.cos(k * z);
				}
				continue;
			}
			switch (name) {
				case "Bartlett" -> w[n] = 1.0 - Math.abs(x);
				case "Welch" -> w[n] = 1.0 - x * x;
				case "Gaussian" -> w[n] = Math.exp(-0.5 * Math.pow(x / parameter, 2));
				case "Kaiser-Bessel" -> w[n] = besselI0(Math.PI * parameter * Math.sqrt(Math.max(0, 1.0 - x * x)))
						/ besselI0(Math.PI * parameter);
				case "Tukey" -> {
					double taper = parameter * last / 2.0;
					double m = Math.min(n, last - n);	// distance from the nearer end
					w[n] = m < taper ? 0.5 * (1.0 - Math.cos(Math.PI * m / taper)) : 1.0;
				}
				case "Exponential" -> w[n] = Math.exp(-Math.abs(x) / parameter);
				default -> w[n] = 1.0;
			}
		}
		return w;
	}

	/**
	 * Modified Bessel function of the first kind, order 0, by its power series.
	 */
	private static double besselI0(double x) {
		double sum = 1.0, term = 1.0, q = x * x / 4.0;
		for (int k = 1; term > 1e-17 * sum; k++) {
			term *= q / ((double) k * k);
			sum += term;
		}
		return sum;
	}
}
