/*
 * Checks the window functions and transforms: Hann endpoints and centre, that Tukey with parameter
 * 0 equals the rectangle, that each flat-top window loses under 0.05 dB half a bin off-centre, and
 * that fft and czt match the direct dft on seeded Gaussian noise.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Rules of the window functions and the transforms.
 */
class TransformRulesTest {

	/**
	 * Windows a cosine of the given cycles per length, takes dft bins 0 to length/2 (501 for 1000
	 * samples) and returns the largest magnitude.
	 */
	private static double peak(double[] w, double cycles) {
		double[] x = new double[w.length];
		for (int n = 0; n < w.length; n++) {
			x[n] = w[n] * Math.cos(2 * Math.PI * cycles * n / w.length);
		}
		double[][] c = FourierTransform.dft(x, w.length / 2 + 1, k -> true);
		double max = 0;
		for (int k = 0; k < c[0].length; k++) {
			max = Math.max(max, Math.hypot(c[0][k], c[1][k]));
		}
		return max;
	}

	@Test
	void windowValues() {
		// With 1001 points, index 500 is the exact centre, where Hann reaches 1.
		double[] hann = WindowFunction.windowFunction("Hann", 1001, 0);
		assertEquals(0, hann[0], 1e-12);
		assertEquals(0, hann[1000], 1e-12);
		assertEquals(1, hann[500], 1e-12);
		assertArrayEquals(WindowFunction.windowFunction("Rectangle (none)", 300, 0),
				WindowFunction.windowFunction("Tukey", 300, 0));
		for (String name : new String[] {"Flat-Top-Fast-3", "Flat-Top-Fast-4", "Flat-Top-Fast-5",
				"Flat-Top-Min.Lobe-3", "Flat-Top-Min.Lobe-4", "Flat-Top-Min.Lobe-5", "Flat-Top-NI", "Flat-Top-HP",
				"Flat-Top-SR785", "Flat-Top-HFT70", "Flat-Top-HFT95", "Flat-Top-HFT90D", "Flat-Top-HFT116D",
				"Flat-Top-HFT144D", "Flat-Top-HFT169D", "Flat-Top-HFT196D", "Flat-Top-HFT223D", "Flat-Top-HFT248D"}) {
			double[] w = WindowFunction.windowFunction(name, 1000, 0);
			// At 100 cycles the tone sits on a bin, and at 100.5 it falls midway between two, so
			// this dB ratio is the scalloping loss.
			assertEquals(0, 20 * Math.log10(peak(w, 100.5) / peak(w, 100)), 0.05, name);
		}
	}

	@Test
	void fftAndCztAgreeWithTheDft() {
		Random random = new Random(1);
		double[] x = new double[256];
		for (int n = 0; n < x.length; n++) {
			x[n] = random.nextGaussian();
		}
		double[][] dft = FourierTransform.dft(x, 256, k -> true);
		double[] im = new double[256];
		// fft overwrites x and im in place, so the dft must run first.
		FourierTransform.fft(x, im);
		assertArrayEquals(dft[0], x, 1e-9);
		assertArrayEquals(dft[1], im, 1e-9);

		double[] y = new double[300];
		for (int n = 0; n < y.length; n++) {
			y[n] = random.nextGaussian();
		}
		double[][] bins = FourierTransform.dft(y, 30, k -> true);
		// Start 5*44100/300 Hz with step 44100/300 Hz is bin 5 with a one-bin step, so czt point m
		// equals dft bin m+5, and its 25 points cover bins 5 to 29.
		double[][] czt = FourierTransform.czt(y, 5 * 44100.0 / 300, 44100.0 / 300, 25, 44100);
		for (int m = 0; m < 25; m++) {
			assertEquals(bins[0][m + 5], czt[0][m], 1e-8);
			assertEquals(bins[1][m + 5], czt[1][m], 1e-8);
		}
	}
}
