package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notes and harmonics on the spectrum (J5) and the STFT animation (J10).
 */
class StftNotesTest {

	@TempDir
	Path dir;

	@AfterEach
	void close() {
		Gui.closeAll();
	}

	/** A sine rising from 500 Hz to 2000 Hz over 2 s at 44100 Hz. */
	private File chirp() throws Exception {
		return Gui.wav(dir.resolve("chirp.wav").toFile(), 44100, 16, 1, 88200, k -> {
			double t = k / 44100.0;
			return 10000 * Math.sin(2 * Math.PI * (500 * t + 375 * t * t));
		});
	}

	/** Frequency of note (C0 = 0, A4 = 57) over that of note from. */
	private static double ratio(Temperaments t, String name, int note, int from) {
		t.setTemperament(name);
		return t.getNoteFrequencies()[note] / t.getNoteFrequencies()[from];
	}

	@Test
	void temperamentsFollowTheirCentTables() {
		Temperaments t = new Temperaments();
		assertEquals("A4", t.getNoteNames()[57]);
		assertEquals("C#5", t.getNoteNames()[61]);
		assertEquals(440.0, t.getNoteFrequencies()[57], 1e-9);
		assertEquals(523.2511, t.getNoteFrequencies()[60], 1e-4);
		assertEquals(16.3516, t.getNoteFrequencies()[0], 1e-4);
		double comma = 531441.0 / 524288.0;
		assertEquals(1.5, ratio(t, "Pythagorean", 67, 60), 1e-5);
		assertEquals(81.0 / 64, ratio(t, "Pythagorean", 64, 60), 1e-5);
		assertEquals(1.25, ratio(t, "Quarter-comma meantone", 64, 60), 1e-5);
		assertEquals(Math.pow(5, 0.25), ratio(t, "Quarter-comma meantone", 67, 60), 1e-5);
		assertEquals(1.5, ratio(t, "Werckmeister III", 64, 57), 1e-5);
		assertEquals(1.5 / Math.pow(comma, 0.25), ratio(t, "Werckmeister III", 67, 60), 1e-5);
		assertEquals(1.25, ratio(t, "Kirnberger III", 64, 60), 1e-5);
		assertEquals(4.0 / 3, ratio(t, "Kirnberger III", 65, 60), 1e-5);
		assertEquals(1.5 / Math.pow(comma, 1.0 / 6), ratio(t, "Vallotti", 67, 60), 1e-5);
		assertEquals(1.5, ratio(t, "Vallotti", 61, 54), 1e-5);
		assertEquals(1.25, ratio(t, "Just intonation", 64, 60), 1e-5);
		t.setA(415);
		assertEquals(415 * 6 / 5.0, t.getNoteFrequencies()[60], 1e-3);
		assertEquals(415 / 8.0, t.getNoteFrequencies()[21], 1e-9);
	}

	@Test
	void notesAndHarmonicsFollowTheirControls() throws Exception {
		FRTmain frame = Gui.start();
		Container notes = Gui.find(frame, JLabel.class, "A:").getParent();
		Container harmonics = Gui.find(frame, JLabel.class, "from").getParent();
		Gui.click("Notes -");
		Gui.click("Harmonics");
		Gui.onEdt(() -> {
			((JComboBox<?>) notes.getComponent(1)).setSelectedItem("Werckmeister III");
			return null;
		});
		Gui.open(chirp());
		Temperaments t = Gui.params().getTemperaments();
		assertEquals(440.0, t.getNoteFrequencies()[57], 1e-9);
		assertEquals(660.0, t.getNoteFrequencies()[64], 1e-3);

		JTextField a = (JTextField) notes.getComponent(3);
		Gui.type(a, "abc");
		assertEquals("Invalid number in A", Gui.message());
		Gui.type(a, "0");
		assertEquals("A must be greater than 0", Gui.message());
		assertEquals(440.0, Gui.params().getFreqA());
		Gui.type(a, "432");
		Gui.waitFor(() -> t.getNoteFrequencies()[57] == 432.0, "A = 432");

		JTextField from = (JTextField) harmonics.getComponent(2);
		Gui.type(from, "-5");
		assertEquals("First Harmonic must be greater than 0", Gui.message());
		assertEquals(256.0, Gui.params().getFundamental());
		Gui.type(from, "300");
		Gui.waitFor(() -> Gui.params().getFundamental() == 300.0, "harmonics from 300 Hz");
	}
}
