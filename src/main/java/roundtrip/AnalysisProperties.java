/*
 * Keeps analysis settings as string key/value pairs in a java.util.Properties, keyed by the names
 * of the Name constants, and converts them to and from strings, doubles, ints and booleans.
 * readFromFile loads pairs from a file. Writing needs openWriteFile to hand over a writer first;
 * writeFile then stores every pair under a header line and closes that writer. IO failures and
 * malformed typed values are reported in a message dialog on the main window, not thrown, and
 * typed getters fall back to 0 or false.
 */
package roundtrip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

class AnalysisProperties {

	/**
	 * All values are held as strings; the typed setters convert on the way in and the typed
	 * getters parse on the way out.
	 */
	private Properties ourProperties = new Properties();
	private FRTmain ourGUI;
	private BufferedWriter ourBuffer;

	/**
	 * Each constant's toString result is the property key, so renaming a constant changes the key
	 * written to files, and values saved under the old name are no longer found.
	 */
	enum Name {
		INPUT_FILE,
		TIMESTAMP,
		CHANNEL,

		SHOW_DECAY,
		SHOW_SPECTRUM,
		SHOW_PHASE,
		SHOW_NOTES,
		TEMPERAMENT,
		FREQ_OF_A,
		SHOW_HARMONICS,
		HARMONICS_FROM,

		SHOW_INPUT,
		SHOW_WINDOW,
		SHOW_FRAMES,
		SHOW_ORIGINAL,
		SHOW_FINAL,

		PLAY_FROM_START,
		PLAY_FROM_MARK1,
		PLAY_FROM_MARK2,
		PLAY_TO_MARK1,
		PLAY_TO_MARK2,
		PLAY_TO_END,
		PLAY_LOOP,
		PLAY_LOOP_TIMES,
		PLAY_VOLUME,

		DECAY_SPAN,
		DECAY_AVG,
		DECAY_LIN,

		FT_WINDOW_FUNCTION,
		FT_WINDOW_PARAMETER,
		FT_DFT_FFT_CZT,
		FT_ZERO_PAD,
		FT_CZT_FO,
		FT_CZT_FN,
		FT_CZT_DF,
		FT_FILTER_DC,
		FT_LIN_LOGFS_LOGREL,
		FT_SINGLE_AVG_STFT,
		FT_FRAMES,
		FT_STEP,

		MARK1_INPUT_SAMPLE,
		MARK2_INPUT_SAMPLE,
		INPUT_YMAG,
		INPUT_XMAG,
		INPUT_PAN,

		SPECTRUM_YMAG,		// spectrum
		SPECTRUM_XMAG,
		SPECTRUM_PAN,

		MARK1_DECAY_SAMPLE,
		MARK2_DECAY_SAMPLE,
		DECAY_YMAG,
		DECAY_XMAG,
		DECAY_PAN,

		ZOOM_SYNC,
		MARK_SYNC,
		STFT_SPEED;
	};

	AnalysisProperties(FRTmain mainGUI) {
		ourGUI = mainGUI;
	}

	void readFromFile(File inFile) {
		try (FileInputStream inStream = new FileInputStream(inFile)) {
			ourProperties.load(inStream);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(ourGUI, "Properties File: IO Exception opening or reading properties file.");
		}
	}

	void openWriteFile(BufferedWriter outFile) {
		ourBuffer = outFile;
	}

	void writeFile() {
		// Try-with-resources closes the writer given to openWriteFile, so openWriteFile must be
		// called again before each later writeFile.
		try (BufferedWriter out = ourBuffer) {
			ourProperties.store(out, "Written by FRT version " + ourGUI.getProgramVersion());
			out.flush();
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(ourGUI, "Properties File: IO Exception opening or writing roperties file.");
		}
	}

	void setStringProperty(Name name, String value) {
		ourProperties.setProperty(name.toString(), value);
	}

	String getStringProperty(Name name) {
		// A missing key gives an empty string rather than null, so callers need no null check.
		return ourProperties.getProperty(name.toString(), "");
	}

	void setDoubleProperty(Name name, double value) {
		ourProperties.setProperty(name.toString(), String.valueOf(value));
	}

	/**
	 * A malformed or missing value shows the dialog and returns 0.
	 */
	double getDoubleProperty(Name name) {
		String valueString = ourProperties.getProperty(name.toString());
		double value = 0;
		try {
			value = Double.parseDouble(valueString);
		} catch (NumberFormatException | NullPointerException n) {
			JOptionPane.showMessageDialog(ourGUI, "Invalid number in properties Name " + name + " value " + valueString);
		}
		return value;
	}

	void setIntProperty(Name name, int value) {
		ourProperties.setProperty(name.toString(), String.valueOf(value));
	}

	int getIntProperty(Name name) {
		String valueString = ourProperties.getProperty(name.toString());
		int value = 0;
		try {
			// Integer.parseInt also throws NumberFormatException for a null string, so a missing
			// key shows the dialog and yields 0.
			value = Integer.parseInt(valueString);
		} catch (NumberFormatException n) {
			JOptionPane.showMessageDialog(ourGUI, "Invalid number in properties Name " + name + " value " + valueString);
		}
		return value;
	}

	void setBooleanProperty(Name name, boolean value) {
		ourProperties.setProperty(name.toString(), value ? "true" : "false");
	}

	boolean getBooleanProperty(Name name) {
		String valueString = ourProperties.getProperty(name.toString());
		// Only the exact lowercase words pass silently. "yes" or a missing key shows the dialog
		// and returns false. "TRUE" shows the dialog but still returns true, because
		// Boolean.parseBoolean ignores case.
		if (!"true".equals(valueString) && !"false".equals(valueString)) {
			JOptionPane.showMessageDialog(ourGUI, "Invalid boolean value in properties Name " + name + " value " + valueString);
		}
		return Boolean.parseBoolean(valueString);
	}
}
