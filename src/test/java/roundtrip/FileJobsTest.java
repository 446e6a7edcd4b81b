/*
 * Runs the whole program through Gui for each test, with a fresh main window before and every
 * window disposed after. The tests check opening, rereading, file info, mark and zoom syncing, and
 * the disabling of buttons on close. Each WAV file is written into a per-test temporary directory,
 * with sample values chosen so that a value read back shows its channel or bit depth.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start, open, reread, info, marks, zoom and closing.
 */
class FileJobsTest {

	@TempDir
	Path dir;
	FRTmain frame;

	@BeforeEach
	void start() {
		frame = Gui.start();
	}

	@AfterEach
	void close() {
		Gui.closeAll();
	}

	/** Left holds 1000 + i, right -2000 - i. */
	private File stereo() throws Exception {
		// Gui.wav asks for index channel * frames + i, so with 3000 frames any k below 3000 is the
		// left channel: sample 17 is 1017 on the left and -2017 on the right.
		return Gui.wav(dir.resolve("stereo.wav").toFile(), 44100, 16, 2, 3000, k -> k < 3000 ? 1000 + k : -2000 - (k - 3000));
	}

	@Test
	void startShowsAnalysisAndSynthesisTabs() {
		JTabbedPane tabs = Gui.find(JTabbedPane.class, null);
		assertEquals("Analysis", Gui.onEdt(() -> tabs.getTitleAt(0)));
		assertEquals("Synthesis", Gui.onEdt(() -> tabs.getTitleAt(1)));
	}

	@Test
	void openReadsTheChosenChannelAndRereadTheOther() throws Exception {
		File file = stereo();
		AnalysisWindow analysis = Gui.open(file);
		assertEquals("Analysis: " + file.getAbsolutePath() + " Channel 0", Gui.onEdt(analysis::getTitle));
		assertEquals(1000 + 17, Gui.params().getRawWave().getAudioLin()[17]);

		// Choosing Right before Open makes the next file open as channel 1.
		Gui.click("Right");
		Gui.click("Open");
		Gui.choose(file);
		// The new window replaces the first, so the wait is for a different window that is
		// showing.
		Gui.waitFor(() -> Gui.analysis() != analysis && Gui.analysis().isShowing(), "second window");
		assertEquals("Analysis: " + file.getAbsolutePath() + " Channel 1", Gui.onEdt(() -> Gui.analysis().getTitle()));
		assertEquals(-2000 - 17, Gui.params().getRawWave().getAudioLin()[17]);
		assertEquals(3000, Gui.params().getRawWave().getFrameLength());

		AnalysisWindow second = Gui.analysis();
		Gui.click("Left");
		Gui.click("Reread");
		Gui.waitFor(() -> Gui.analysis() != second && Gui.analysis().isShowing(), "reread window");
		assertEquals(1000 + 17, Gui.params().getRawWave().getAudioLin()[17]);
		// Rereading disposes the previous analysis window.
		assertFalse(second.isDisplayable());
	}

	@Test
	void eightAndTwentyFourBitMonoFilesOpenAsSignedValues() throws Exception {
		// Gui.wav writes the 8-bit file unsigned, with 128 added, so reading it back must give
		// -100 and 100 again.
		Gui.open(Gui.wav(dir.resolve("8.wav").toFile(), 8000, 8, 1, 500, k -> k % 2 == 0 ? -100 : 100));
		assertEquals(-100, Gui.params().getRawWave().getAudioLin()[0]);
		assertEquals(100, Gui.params().getRawWave().getAbsMaxAmplitude());
		Gui.open(Gui.wav(dir.resolve("24.wav").toFile(), 48000, 24, 1, 500, k -> -3000000 + k));
		assertEquals(-3000000 + 5, Gui.params().getRawWave().getAudioLin()[5]);
		assertEquals(24, Gui.params().getRawWave().getConvertedSampleSize());
	}

	@Test
	void infoListsTheFileFacts() throws Exception {
		File file = stereo();
		Gui.open(file);
		Gui.click("Info");
		Gui.waitFor(() -> Gui.params().getRawWave().getInfoWindow().isShowing(), "info window");
		String text = Gui.find(Gui.params().getRawWave().getInfoWindow(), JTextArea.class, null).getText();
		for (String fact : new String[] {file.getAbsolutePath(), "Size: " + file.length(), "44100 Hz",
				"Channels: 2", "Bits per sample: 16", "Frames: 3000", "68.027 ms"}) {
			assertTrue(text.contains(fact), fact + " in " + text);
		}
	}

	@Test
	void aFileThatIsNoWavGivesAMessageAndNoWindow() throws Exception {
		File text = Files.writeString(dir.resolve("text.wav"), "not a sound").toFile();
		Gui.click("Open");
		Gui.choose(text);
		assertTrue(Gui.message().contains(text.getAbsolutePath()));
		// A condition that is true at once still runs one call on the event thread, so events
		// queued before it are handled before the checks.
		Gui.waitFor(() -> true, "events");
		assertNull(Gui.analysis());
		for (String button : new String[] {"Info", "Do Transform", "Do Decay", "Reread"}) {
			assertFalse(Gui.find(frame, AbstractButton.class, button).isEnabled(), button);
		}
	}

	private void mouse(InputPanel panel, int id, int x, int button) {
		Gui.onEdt(() -> {
			int mask = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
			// A press carries the button's down mask and a release carries none, as a real mouse
			// gives; y is fixed because only x is used to place a mark.
			panel.dispatchEvent(new MouseEvent(panel, id, 0, id == MouseEvent.MOUSE_RELEASED ? 0 : mask, x, 10, 1, false, button));
			return null;
		});
	}

	@Test
	void mouseMovesMarksAndSyncsCarryThemToTheDecayPanel() throws Exception {
		AnalysisWindow analysis = Gui.open(stereo());
		InputPanel input = analysis.getFtInputPanel();
		int width = Gui.onEdt(input::getWidth);
		assertEquals(0, input.getMark1Samples());
		assertEquals(1000, input.getMark2Samples());
		mouse(input, MouseEvent.MOUSE_PRESSED, width / 4, MouseEvent.BUTTON1);
		mouse(input, MouseEvent.MOUSE_RELEASED, width / 4, MouseEvent.BUTTON1);
		mouse(input, MouseEvent.MOUSE_PRESSED, width * 3 / 4, MouseEvent.BUTTON3);
		mouse(input, MouseEvent.MOUSE_RELEASED, width * 3 / 4, MouseEvent.BUTTON3);
		// With all 3000 frames in view, a quarter of the width is sample 750 and three quarters is
		// 2250; the delta of 2 allows for pixel rounding.
		assertEquals(750, input.getMark1Samples(), 2);
		assertEquals(2250, input.getMark2Samples(), 2);
		assertEquals(input.getWindowSize(), Gui.params().getFFTWindowFunction().length);
		DecayPanel decay = analysis.getDecayInputPanel();
		// The decay panel's second mark is still at its last sample, 2999, because mark sync is
		// not yet on.
		assertEquals(2999, decay.getMark2Samples());

		WavePanel wave = input.getWavePanel();
		Gui.click(Gui.find(wave, AbstractButton.class, "Mark Sync"));
		Gui.click(Gui.find(wave, AbstractButton.class, "Zoom Sync"));
		mouse(input, MouseEvent.MOUSE_PRESSED, width / 2, MouseEvent.BUTTON1);
		mouse(input, MouseEvent.MOUSE_RELEASED, width / 2, MouseEvent.BUTTON1);
		// The decay marks may follow the mark sync in a later event, so this waits instead of
		// asserting at once.
		Gui.waitFor(() -> decay.getMark1Samples() == input.getMark1Samples(), "decay mark1");
		assertEquals(input.getMark2Samples(), decay.getMark2Samples());

		Gui.onEdt(() -> {
			wave.getZoomPanPanel().setSliderValue(10);
			wave.getZoomPanPanel().setScrollValue(1000);
			return null;
		});
		// Zoom 10 halves the view, 3000 * 2^(-10/10) = 1500 units, and zoom sync gives the decay
		// panel the same zoom and first unit.
		assertEquals(1500, wave.getZoomPanPanel().getVisibleUnits());
		ZoomPanPanel decayZoom = decay.getWavePanel().getZoomPanPanel();
		assertEquals(10, decayZoom.getSliderValue());
		assertEquals(1000, decayZoom.getScrollValue());
		// The middle pixel now lies half a view past unit 1000: 1000 + 1500 / 2 = 1750.
		assertEquals(1000 + 750, Gui.onEdt(() -> input.sampleAt(width / 2)), 2);

		JSlider yMag = Gui.find(wave, JSlider.class, null);
		Gui.onEdt(() -> {
			yMag.setValue(4);
			return null;
		});
		assertEquals(4, wave.getInputYMag());
	}

	@Test
	void closingTheAnalysisWindowDisablesTheDataButtons() throws Exception {
		AnalysisWindow analysis = Gui.open(stereo());
		String[] buttons = {"\u25BA", "Info", "Do Transform", "Do Decay"};
		for (String button : buttons) {
			assertTrue(Gui.find(frame, AbstractButton.class, button).isEnabled(), button);
		}
		Gui.onEdt(() -> {
			// A WINDOW_CLOSING event acts as the close box does, so the window's own close
			// handling runs.
			analysis.dispatchEvent(new WindowEvent(analysis, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		for (String button : buttons) {
			assertFalse(Gui.find(frame, AbstractButton.class, button).isEnabled(), button);
		}
	}
}
