/*
 * Checks the Temperaments frequency tables directly, then the note and harmonic controls, the STFT
 * transform and its video player in the running application. chirp() writes a sine whose
 * instantaneous frequency is known at every sample, so the peak of each STFT frame can be
 * predicted. ratio() sets a temperament on the Temperaments object it is given before dividing two
 * note frequencies, so each call leaves that temperament set for later lines. The video test steps
 * and plays frames and checks frame numbers, the frame label and the playback time.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notes and harmonics on the spectrum and the STFT animation.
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
			// The phase 2π(500t + 375t²) gives an instantaneous frequency of 500 + 750t Hz,
			// reaching 2000 Hz at t = 2.
			return 10000 * Math.sin(2 * Math.PI * (500 * t + 375 * t * t));
		});
	}

	/** Frequency of note (C0 = 0, A4 = 57) over that of note from. */
	private static double ratio(Temperaments t, String name, int note, int from) {
		// Changes the temperament of the shared object, so later reads of t see this one.
		t.setTemperament(name);
		return t.getNoteFrequencies()[note] / t.getNoteFrequencies()[from];
	}

	@Test
	void temperamentsFollowTheirCentTables() {
		Temperaments t = new Temperaments();
		assertEquals("A4", t.getNoteNames()[57]);
		assertEquals("C#5", t.getNoteNames()[61]);
		assertEquals(440.0, t.getNoteFrequencies()[57], 1e-9);
		// In the default tuning C5, three semitones above A4, is 440·2^(3/12) ≈ 523.2511 Hz.
		assertEquals(523.2511, t.getNoteFrequencies()[60], 1e-4);
		// C0, 57 semitones below A4, is 440·2^(-57/12) ≈ 16.3516 Hz.
		assertEquals(16.3516, t.getNoteFrequencies()[0], 1e-4);
		// The Pythagorean comma 3^12 / 2^19, by which the tempered fifths below are narrowed.
		double comma = 531441.0 / 524288.0;
		assertEquals(1.5, ratio(t, "Pythagorean", 67, 60), 1e-5);
		assertEquals(81.0 / 64, ratio(t, "Pythagorean", 64, 60), 1e-5);
		assertEquals(1.25, ratio(t, "Quarter-comma meantone", 64, 60), 1e-5);
		assertEquals(Math.pow(5, 0.25), ratio(t, "Quarter-comma meantone", 67, 60), 1e-5);
		// Indices 57 and 64 are A4 and E5, so this A–E fifth must be pure.
		assertEquals(1.5, ratio(t, "Werckmeister III", 64, 57), 1e-5);
		assertEquals(1.5 / Math.pow(comma, 0.25), ratio(t, "Werckmeister III", 67, 60), 1e-5);
		assertEquals(1.25, ratio(t, "Kirnberger III", 64, 60), 1e-5);
		assertEquals(4.0 / 3, ratio(t, "Kirnberger III", 65, 60), 1e-5);
		assertEquals(1.5 / Math.pow(comma, 1.0 / 6), ratio(t, "Vallotti", 67, 60), 1e-5);
		// Indices 54 and 61 are F#4 and C#5, a pure fifth in Vallotti.
		assertEquals(1.5, ratio(t, "Vallotti", 61, 54), 1e-5);
		assertEquals(1.25, ratio(t, "Just intonation", 64, 60), 1e-5);
		t.setA(415);
		// The last temperament set is Just intonation, where C5 lies a 6/5 minor third above A4;
		// with A at 415 this gives 498 Hz.
		assertEquals(415 * 6 / 5.0, t.getNoteFrequencies()[60], 1e-3);
		// Index 21 is A1, three octaves below A4: 415 / 8 Hz.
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
		// With A at 440, Werckmeister III puts E5 a pure fifth higher, at 660 Hz.
		assertEquals(660.0, t.getNoteFrequencies()[64], 1e-3);

		JTextField a = (JTextField) notes.getComponent(3);
		Gui.type(a, "abc");
		assertEquals("Invalid number in A", Gui.message());
		Gui.type(a, "0");
		assertEquals("A must be greater than 0", Gui.message());
		// Both rejected entries leave A at 440.
		assertEquals(440.0, Gui.params().getFreqA());
		Gui.type(a, "432");
		Gui.waitFor(() -> t.getNoteFrequencies()[57] == 432.0, "A = 432");

		JTextField from = (JTextField) harmonics.getComponent(2);
		Gui.type(from, "-5");
		assertEquals("First Harmonic must be greater than 0", Gui.message());
		// The rejected -5 leaves the fundamental at 256 Hz.
		assertEquals(256.0, Gui.params().getFundamental());
		Gui.type(from, "300");
		Gui.waitFor(() -> Gui.params().getFundamental() == 300.0, "harmonics from 300 Hz");
	}

	private static void video(AnalysisWindow analysis, String button) {
		Gui.click(Gui.find(analysis.getVideoPanel(), AbstractButton.class, button));
	}

	private static JTextField after(FRTmain frame, String label) {
		JLabel l = Gui.find(frame, JLabel.class, label);
		// For a container's children the z-order equals the child index, so +1 gives the component
		// added right after the label.
		return Gui.onEdt(() -> (JTextField) l.getParent().getComponent(l.getParent().getComponentZOrder(l) + 1));
	}

	@Test
	void stftVideoStepsAndPlaysTheFrames() throws Exception {
		FRTmain frame = Gui.start();
		AnalysisWindow analysis = Gui.open(chirp());
		Gui.click("STFT");
		Gui.type(after(frame, "Frames:"), "20");
		Gui.type(after(frame, "Step:"), "4000");
		AbstractButton transform = Gui.find(frame, AbstractButton.class, "Do Transform");
		Gui.onEdt(() -> {
			transform.doClick();
			return null;
		});
		Gui.waitFor(() -> transform.isEnabled() && analysis.getVideoPanel().isShowing(), "STFT");
		SpectrumBinList[] frames = Gui.params().getFTresult();
		assertEquals(20, frames.length);
		// The input panel's fundamental is the Hz spacing of the bins.
		double bin = analysis.getFtInputPanel().getFundamental();
		for (int i = 0; i < frames.length; i++) {
			int peak = 0;
			for (int k = 0; k < frames[i].getSize(); k++) {
				peak = frames[i].getBinByIndex(k).getAmplitude() > frames[i].getBinByIndex(peak).getAmplitude() ? k : peak;
			}
			// Frame i is checked at time (i·4000 + 500)/44100 s; frame 0 expects about 508.5 Hz
			// and frame 19 about 1801 Hz, within one bin.
			assertEquals(500 + 750 * (i * 4000 + 500) / 44100.0, peak * bin, bin, "frame " + i);
		}

		String[] steps = {"Step Fwd", "Step Fwd", "Step Back", "End", "Step Fwd", "Start", "Step Back", "End"};
		// Each step from the previous frame: forward to 1 and 2, back to 1, End to 19, forward
		// stays at 19, Start to 0, back stays at 0, End to 19.
		int[] expected = {1, 2, 1, 19, 19, 0, 0, 19};
		for (int i = 0; i < steps.length; i++) {
			video(analysis, steps[i]);
			int e = expected[i];
			Gui.waitFor(() -> analysis.getCurrentVideoFrame() == e, steps[i]);
		}
		// The label shows the last frame as 20 of 20 and its start time of 19 × 4000 samples,
		// 76000/44100 ≈ 1.723 s.
		Gui.find(analysis.getVideoPanel(), JLabel.class, String.format("Frame 20/20, %.3f s", 76000 / 44100.0));

		JSpinner speed = Gui.find(analysis.getVideoPanel(), JSpinner.class, null);
		Gui.onEdt(() -> {
			speed.setValue(2.0);
			return null;
		});
		AbstractButton fwd = Gui.find(analysis.getVideoPanel(), AbstractButton.class, "Play Fwd");
		video(analysis, "Start");
		long start = System.currentTimeMillis();
		video(analysis, "Play Fwd");
		Gui.waitFor(() -> fwd.isEnabled() && analysis.getCurrentVideoFrame() == 19, "Fwd");
		// The 19 steps cover 76000 samples, about 1723 ms of audio, so at speed 2 playback must
		// take over about 862 ms.
		assertTrue(System.currentTimeMillis() - start > 19 * 4000 / 44.1 / 2, "at speed 2");
		video(analysis, "Play Back");
		Gui.waitFor(() -> fwd.isEnabled() && analysis.getCurrentVideoFrame() == 0, "Bck");
		for (String play : new String[] {"Loop", "Bounce"}) {
			video(analysis, play);
			// Loop and Bounce must each reach a late frame and then come back to an early one
			// while Play Fwd stays disabled.
			Gui.waitFor(() -> analysis.getCurrentVideoFrame() >= 15, play);
			Gui.waitFor(() -> analysis.getCurrentVideoFrame() <= 3, play + " again");
			assertFalse(Gui.onEdt(fwd::isEnabled));
			video(analysis, "Stop");
			Gui.waitFor(fwd::isEnabled, "Stop");
		}
	}
}
