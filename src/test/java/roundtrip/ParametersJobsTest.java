/*
 * Drives the running application through the Gui helper to check that a parameters file written by
 * Export Parameters restores every setting it holds. The first test sets many controls, runs a CZT
 * transform, moves marks and zooms, exports, then closes and restarts the application. It imports
 * that file and requires a second export to equal the first key for key, then re-runs the
 * transform. The second test edits an export so that it carries faults, checks each error message
 * in the order shown, and checks that keys after the faults still apply. close() runs after each
 * test so that the next Gui.start begins from fresh windows.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export and import of the analysis parameters.
 */
class ParametersJobsTest {

	/**
	 * JUnit supplies a new directory for each test, holding the generated wav and the properties
	 * files.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void close() {
		// Shuts every window, so the next test, or the restart inside the first test, starts from
		// a new application state.
		Gui.closeAll();
	}

	/**
	 * Gui.onEdt takes a lambda that returns a value, so this wrapper runs a plain mutation on the
	 * event thread and returns null.
	 */
	private void set(Runnable r) {
		Gui.onEdt(() -> {
			r.run();
			return null;
		});
	}

	private Properties export(File file) throws Exception {
		Gui.click("Export Parameters");
		Gui.choose(file);
		// A non-empty file is taken as the sign that the export has been written before it is
		// loaded.
		Gui.waitFor(() -> file.length() > 0, "export");
		Properties p = new Properties();
		try (var in = Files.newInputStream(file.toPath())) {
			p.load(in);
		}
		// The timestamp differs between two exports, so it is dropped to let whole Properties
		// objects be compared with assertEquals.
		p.remove("TIMESTAMP");
		return p;
	}

	@Test
	void exportThenImportAfterARestartRestoresEverything() throws Exception {
		// Two channels at 44100 Hz carry a 250 Hz sine of amplitude 10000, so that selecting
		// "Right" has a second channel to pick.
		File wav = Gui.wav(dir.resolve("tone.wav").toFile(), 44100, 16, 2, 20000, k -> 10000 * Math.sin(2 * Math.PI * 250 * k / 44100.0));
		Gui.start();
		AnalysisWindow analysis = Gui.open(wav);
		// Clicks each named control once, so the export records these selections rather than only
		// the values present at start-up.
		for (String box : new String[] {"Right", "Decay", "Phase", "Notes -", "Harmonics", "RMS", "Log Rel.", "Log FS",
				"Filter DC", "CZT", "STFT"}) {
			Gui.click(box);
		}
		Gui.click(Gui.tip(AbstractButton.class, "Play from Mark1"));
		Gui.click(Gui.tip(AbstractButton.class, "Play selected range continually the given number of times."));
		set(() -> Gui.tip(JComboBox.class, "Select the temperament in which to show the frequencies of the notes").setSelectedIndex(1));
		Gui.type(Gui.tip(JTextField.class, "Set the frequency of A for the notes"), "442");
		Gui.type(Gui.tip(JTextField.class, "Set the frequency of the first harmonic (fundamental) in Hz"), "300");
		set(() -> {
			Gui.tip(JSpinner.class, "Set the number of times to play the loop").setValue(4);
			Gui.tip(JSlider.class, "Use the slider to change the sound volume.").setValue(70);
			Gui.tip(JSpinner.class, "Set the number of samples over which to average the input wave. Must be odd.").setValue(5);
			Gui.tip(JSpinner.class, "Set the number of zero amplitude samples to add to the end of the window.").setValue(100);
		});
		set(() -> Gui.tip(JComboBox.class, "Select the window for smoothing").setSelectedItem("Kaiser-Bessel"));
		Gui.type(Gui.tip(JTextField.class, "The alpha value controls shape of the Kaiser-Bessel window function"), "4");
		Gui.type(Gui.tip(JTextField.class, "Enter the end frequency for the Chirp-Z transform in Hz"), "300");
		// With 200 to 300 Hz in 2 Hz steps, the CZT later yields (300 - 200) / 2 + 1 = 51 bins, as
		// checked at the end of the test.
		Gui.type(Gui.tip(JTextField.class, "Enter the starting frequency for the Chirp-Z transform in Hz"), "200");
		Gui.type(Gui.tip(JTextField.class, "Enter the frequency step for the Chirp-Z transform in Hz"), "2");
		Gui.type(Gui.tip(JTextField.class, "Set the number of analysis frames for averaging or STFT"), "6");
		Gui.type(Gui.tip(JTextField.class, "Set the step size, the number of samples between one frame and the next"), "400");
		Gui.click("Do Transform");
		Gui.waitFor(() -> !Gui.params().isFTrunning(), "transform");
		set(() -> {
			InputPanel input = analysis.getFtInputPanel();
			input.setMark1Samples(300);
			input.setMark2Samples(1300);
			// Setting marks from code does not run the mark-moved handling, so it is invoked here
			// for the new positions.
			input.markMovedActions();
			analysis.getDecayInputPanel().setMark1Samples(50);
			input.getWavePanel().setInputYMag(3);
			input.getWavePanel().getZoomPanPanel().setSliderValue(20);
			input.getWavePanel().getZoomPanPanel().setScrollValue(700);
			analysis.getDecayInputPanel().getWavePanel().setInputYMag(5);
			analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().setSliderValue(10);
			analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().setScrollValue(900);
			analysis.getSpectrumPanel().getSpectrumYMagPanel().setSliderValue(7);
			analysis.getSpectrumZoomPanel().setSliderValue(10);
			analysis.getSpectrumZoomPanel().setScrollValue(5);
			analysis.getVideoPanel().setSpeed(0.5);
			input.getWavePanel().getQuickPanel().setZoomSync(true);
		});
		Properties first = export(dir.resolve("first.properties").toFile());
		// The "Right" click selected channel 1, which the export records as the string "1".
		assertEquals("1", first.getProperty("CHANNEL"));

		Gui.closeAll();
		Gui.start();
		Gui.open(wav);
		Gui.click("Import Parameters");
		Gui.choose(dir.resolve("first.properties").toFile());
		// After a restart the channel has been reset, so reading channel 1 shows that the import
		// has been applied.
		Gui.waitFor(() -> Gui.params().getChannel() == 1, "import");
		// Every exported key, including marks, zoom, speed and CZT range, must come back unchanged
		// after the restart.
		assertEquals(first, export(dir.resolve("second.properties").toFile()));

		Gui.click("Do Transform");
		Gui.waitFor(() -> !Gui.params().isFTrunning(), "transform");
		SpectrumBinList bins = Gui.params().getFTresult()[0];
		assertEquals(51, bins.getSize());
		// The last of the 51 bins lies at 300 Hz, a factor of 300 / 200 = 1.5 over the 200 Hz
		// start.
		assertEquals(1.5, bins.getBinByIndex(50).getFreqFactor(), 1e-9);
	}

	@Test
	void anUnknownWindowFunctionAndMissingKeysAreNamedAndTheImportGoesOn() throws Exception {
		Gui.start();
		// Exports straight after start-up, with no file open, to obtain a complete key set to
		// corrupt.
		Properties p = export(dir.resolve("p.properties").toFile());
		p.setProperty("FT_WINDOW_FUNCTION", "Nonesuch");
		p.remove("SHOW_NOTES");
		p.remove("FREQ_OF_A");
		p.remove("DECAY_AVG");
		p.setProperty("FT_STEP", "333");
		File bad = dir.resolve("bad.properties").toFile();
		try (var out = Files.newOutputStream(bad.toPath())) {
			p.store(out, null);
		}
		set(() -> Gui.tip(JComboBox.class, "Select the window for smoothing").setSelectedItem("Hann"));
		Gui.click("Import Parameters");
		Gui.choose(bad);
		// Messages are read in the order the import raises them: two missing keys, the missing
		// decay setting, then the unknown window.
		assertEquals("Invalid boolean value in properties Name SHOW_NOTES value null", Gui.message());
		assertEquals("Invalid number in properties Name FREQ_OF_A value null", Gui.message());
		assertEquals("Invalid Decay Avg/RMS in properties  ", Gui.message());
		assertEquals("Invalid window function in properties Nonesuch", Gui.message());
		// The unknown window name leaves "Rectangle (none)" in place of Hann.
		Gui.waitFor(() -> "Rectangle (none)".equals(Gui.params().getFFTWindowFunctionName()), "first window");
		// A step of 333 shows that keys processed after the faulty ones were still read.
		Gui.waitFor(() -> Gui.params().getFtStepSamples() == 333, "the last keys");
	}
}
