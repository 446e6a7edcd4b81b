package roundtrip;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Number parsing, formatting and unit conversions shared by the panels.
 */
class Utils {

	/**
	 * Lowest gain in dB that the volume slider gives, at its 0 end.
	 */
	private static final float minGainDB = -80.0f;

	private Utils() {
	}

	/**
	 * Parses a number written in the default locale, so "0,5" reads as 0.5 where the comma is the
	 * decimal separator.
	 *
	 * @param text the text to parse
	 * @return the number, or NaN when the text does not start with one
	 */
	public static double parseLocalDouble(String text) {
		try {
			return NumberFormat.getInstance(Locale.getDefault()).parse(text.trim()).doubleValue();
		} catch (ParseException e) {
			return Double.NaN;
		}
	}

	/**
	 * Converts the volume slider's 0 to 100 into a gain in dB: 100 is 0 dB, 10 is -20 dB, and 0 the
	 * lowest gain.
	 *
	 * @param gain slider value, 0 to 100
	 * @return gain in dB, not below -80 dB
	 */
	public static float convertGainToDB(float gain) {
		if (gain <= 0) {
			return minGainDB;
		}
		return (float) Math.max(minGainDB, 20.0 * Math.log10(gain / 100.0));
	}

	/**
	 * @param seconds a duration in seconds
	 * @return the duration in ms below a second, else in seconds, with three decimals
	 */
	public static String formatShortTime(double seconds) {
		if (Math.abs(seconds) < 1.0) {
			return String.format("%.3f ms", seconds * 1000.0);
		}
		return String.format("%.3f s", seconds);
	}

	/**
	 * @param ms a duration in milliseconds
	 * @return the duration in ms below a second, else in seconds
	 */
	public static String formatTime(double ms) {
		if (Math.abs(ms) < 1000.0) {
			return String.format("%.1f ms", ms);
		}
		return String.format("%.3f s", ms / 1000.0);
	}

	/**
	 * @param samples number of samples
	 * @param sampleRate samples per second
	 * @return the duration in seconds
	 */
	public static double convertSamplesToSecs(int samples, int sampleRate) {
		return (double) samples / sampleRate;
	}

	/**
	 * Duration covered by frames that start step samples apart: ((nFrames - 1) * step + window) /
	 * sampleRate.
	 *
	 * @param nFrames number of frames
	 * @param sampleRate samples per second
	 * @param window frame width in samples
	 * @param step samples between frame starts
	 * @return the duration in seconds
	 */
	public static double convertFramesToSecs(int nFrames, int sampleRate, int window, int step) {
		return ((double) (nFrames - 1) * step + window) / sampleRate;
	}

	/**
	 * Formats a value with up to the given number of decimals, in thousands with a "k" from 1000
	 * up: 990 gives "990", 1500 gives "1.5k".
	 *
	 * @param value the value
	 * @param digits maximum number of decimals
	 * @return the text
	 */
	public static String niceK(double value, int digits) {
		DecimalFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(digits);
		format.setGroupingUsed(false);
		if (Math.abs(value) >= 1000.0) {
			return format.format(value / 1000.0) + "k";
		}
		return format.format(value);
	}

	/**
	 * @param e an exception
	 * @return its type and message, for a dialog
	 */
	public static String displayError(Exception e) {
		return e.getClass().getSimpleName() + ": " + e.getMessage();
	}
}
