package roundtrip;

import java.util.function.IntPredicate;

/**
 * The Fourier transforms of a real sequence x: the discrete Fourier transform X(k) = sum x(n)
 * exp(-2 pi i k n / N), the radix-2 fast Fourier transform of the same, and the chirp-z transform,
 * which gives X at equally spaced frequencies of any band. Results are pairs of arrays {real,
 * imaginary}.
 */
class FourierTransform {

	/**
	 * The transform types of the DFT, FFT and CZT buttons.
	 */
	enum FTtype {
		DFT, FFT, CZT
	}

	private FourierTransform() {
	}

	/**
	 * Discrete Fourier transform, one bin at a time.
	 *
	 * @param x the sequence; its length N is the transform length
	 * @param nBins number of bins k = 0 .. nBins - 1 to calculate
	 * @param goOn asked with k before each bin; false stops the transform, leaving the other bins 0
	 * @return {real, imaginary} of the bins
	 */
	static double[][] dft(double[] x, int nBins, IntPredicate goOn) {
		int n = x.length;
		double[] cos = new double[n], sin = new double[n];
		for (int j = 0; j < n; j++) {
			cos[j] = Math.cos(2.0 * Math.PI * j / n);
			sin[j] = Math.sin(2.0 * Math.PI * j / n);
		}
		double[] re = new double[nBins], im = new double[nBins];
		for (int k = 0; k < nBins && goOn.test(k); k++) {
			int j = 0;	// k * t modulo n
			for (int t = 0; t < n; t++) {
				re[k] += x[t] * cos[j];
				im[k] -= x[t] * sin[j];
				j += k;
				if (j >= n) {
					j -= n;
				}
			}
		}
		return new double[][] {re, im};
	}

	/**
	 * Fast Fourier transform in place (iterative radix 2).
	 *
	 * @param re real parts; the length must be a power of two
	 * @param im imaginary parts, of the same length
	 */
	static void fft(double[] re, double[] im) {
		int n = re.length;
		for (int i = 1, j = 0; i < n; i++) {	// bit-reversed order
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j ^= bit;
			if (i < j) {
				double t = re[i];
				re[i] = re[j];
				re[j] = t;
				t = im[i];
				im[i] = im[j];
				im[j] = t;
			}
		}
		double[] cos = new double[n / 2], sin = new double[n / 2];
		for (int j = 0; j < n / 2; j++) {
			cos[j] = Math.cos(2.0 * Math.PI * j / n);
			sin[j] = -Math.sin(2.0 * Math.PI * j / n);
		}
		for (int len = 2; len <= n; len <<= 1) {
			int stride = n / len;
			for (int start = 0; start < n; start += len) {
				for (int j = 0; j < len / 2; j++) {
					int a = start + j, b = a + len / 2;
					double wr = cos[j * stride], wi = sin[j * stride];
					double tr = re[b] * wr - im[b] * wi;
					double ti = re[b] * wi + im[b] * wr;
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
			}
		}
	}

	/**
	 * Chirp-z transform by Bluestein's convolution: X(m) = sum x(n) exp(-2 pi i (f0 + m df) n / fs).
	 *
	 * @param x the sequence
	 * @param f0 first frequency
	 * @param df frequency step
	 * @param m number of frequencies
	 * @param fs sample rate, in the units of f0 and df
	 * @return {real, imaginary} of the m points
	 */
	static double[][] czt(double[] x, double f0, double df, int m, double fs) {
		int n = x.length;
		int size = Integer.highestOneBit(Math.max(n + m - 2, 1)) << 1;
		double theta = 2.0 * Math.PI * f0 / fs, phi = 2.0 * Math.PI * df / fs;
		double[] ar = new double[size], ai = new double[size];
		for (int t = 0; t < n; t++) {	// a(t) = x(t) exp(-i (theta t + phi t^2 / 2))
			double angle = theta * t + phi * ((double) t * t / 2.0);
			ar[t] = x[t] * Math.cos(angle);
			ai[t] = -x[t] * Math.sin(angle);
		}
		double[] br = new double[size], bi = new double[size];
		for (int j = -(n - 1); j < m; j++) {	// b(j) = exp(i phi j^2 / 2), negative j at the end
			double angle = phi * ((double) j * j / 2.0);
			int at = j < 0 ? size + j : j;
			br[at] = Math.cos(angle);
			bi[at] = Math.sin(angle);
		}
		fft(ar, ai);
		fft(br, bi);
		for (int j = 0; j < size; j++) {	// product, conjugated for the inverse transform
			double r = ar[j] * br[j] - ai[j] * bi[j];
			double i = ar[j] * bi[j] + ai[j] * br[j];
			ar[j] = r;
			ai[j] = -i;
		}
		fft(ar, ai);
		double[] re = new double[m], im = new double[m];
		for (int k = 0; k < m; k++) {	// X(k) = exp(-i phi k^2 / 2) y(k)
			double yr = ar[k] / size, yi = -ai[k] / size;
			double angle = phi * ((double) k * k / 2.0);
			double c = Math.cos(angle), s = Math.sin(angle);
			re[k] = yr * c + yi * s;
			im[k] = yi * c - yr * s;
		}
		return new double[][] {re, im};
	}
}
