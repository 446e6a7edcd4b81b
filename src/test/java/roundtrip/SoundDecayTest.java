/*
 * Tests audio playback and decay analysis by starting the application for each test and finding
 * the play button by its ▶ glyph. Private state is read by reflection: the parameters' outClip
 * field for the current Clip, and the audioCursor fields. playToEnd waits for a new open clip,
 * stores its format and frame length in fields for the assertions, and returns the frame position
 * of the clip's first STOP event. The decay tests set the span, run Do Decay, and parse the report
 * text to compare the rate and averages with values derived from the generated decaying cosine.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Play sound and decay analysis, on the null sound card of stubs/nullsound.conf, which
 * plays a clip at once.
 */
class SoundDecayTest {

	@TempDir
	Path dir;
	FRTmain frame;
	AbstractButton play;
	AudioFormat format;
	/**
	 * Filled by playToEnd from the open clip and read by the assertions that follow the call.
	 */
	int length;

	@BeforeEach
	void start() {
		frame = Gui.start();
		play = Gui.find(frame, AbstractButton.class, "\u25BA");
	}

	@AfterEach
	void close() {
		Gui.closeAll();
	}

	/**
	 * Looks only at fields declared on the object's own runtime class, not on its superclasses,
	 * and wraps reflection failures as unchecked so that lambdas can call it.
	 */
	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Clip clip() {
		return (Clip) field(Gui.params(), "outClip");
	}

	private static void set(Runnable r) {
		Gui.onEdt(() -> {
			r.run();
			return null;
		});
	}

	/**
	 * Clicks play, reads the clip's format and length while it is open, and returns its frame
	 * position when it stops at its end.
	 */
	private long playToEnd() {
		// The previous clip is kept so that the wait below accepts only a clip that this click
		// opened.
		Clip old = clip();
		Gui.click(play);
		Gui.waitFor(() -> clip() != null && clip() != old && clip().isOpen(), "clip");
		format = clip().getFormat();
		length = clip().getFrameLength();
		// A list safe for concurrent use, because line events arrive on an audio thread while the
		// test thread polls.
		List<Long> stops = new CopyOnWriteArrayList<>();
		clip().addLineListener(e -> {
			if (e.getType() == LineEvent.Type.STOP) {
				stops.add(e.getFramePosition());
			}
		});
		// Play counts as over only when a STOP has been seen and the button shows ▶ again.
		Gui.waitFor(() -> !stops.isEmpty() && play.getText().equals("\u25BA"), "end of play");
		return stops.get(0);
	}

	/**
	 * A 440 Hz cosine of peak 30000 whose level falls by decayDBperSec: the factor 10^(-d·t/20)
	 * gives 0.1 after 1 s at d = 20.
	 */
	private File sine(String name, float rate, int frames, double decayDBperSec) throws Exception {
		return Gui.wav(dir.resolve(name).toFile(), rate, 16, 1, frames,
				k -> 30000 * Math.pow(10, -decayDBperSec * k / rate / 20) * Math.cos(2 * Math.PI * 440 * k / rate));
	}

	@Test
	void playsMarkRangeLoopedWithVolumePauseAndStop() throws Exception {
		Gui.open(sine("s.wav", 44100, 44100, 0));
		InputPanel input = Gui.analysis().getFtInputPanel();
		set(() -> {
			input.setMark1Samples(2000);
			input.setMark2Samples(42000);
		});
		Container fromTo = Gui.find(frame, JRadioButton.class, "Start").getParent();
		Gui.click((AbstractButton) fromTo.getComponent(4)); // From Mark1
		Gui.click((AbstractButton) fromTo.getComponent(5)); // To Mark2
		Gui.click("Loop");
		AbstractButton loop = Gui.find(frame, AbstractButton.class, "Loop");
		// The loop count spinner is the one in the same panel as the Loop checkbox.
		JSpinner times = Gui.find(loop.getParent(), JSpinner.class, null);
		set(() -> times.setValue(3));
		long frames = playToEnd();
		// the range and the one silent frame the clip ends with, three times
		assertEquals(40001, length);
		// Three loops stop at 3 × 40001 = 120003 frames.
		assertEquals(3 * 40001, frames);
		assertEquals(AnalysisParameters.AudioState.STOPPED, Gui.params().getAudioState());

		// a long loop keeps the clip playing while the controls are tried
		set(() -> times.setValue(1000000));
		Clip old = clip();
		Gui.click(play);
		Gui.waitFor(() -> clip() != old && clip() != null && clip().isRunning(), "looping clip");
		FloatControl gain = (FloatControl) clip().getControl(FloatControl.Type.MASTER_GAIN);
		assertEquals(-20, gain.getValue(), 0.01);
		JSlider volume = Gui.find(frame, JSlider.class, null);
		set(() -> volume.setValue(0));
		// Dragging the volume slider to 0 moves the gain to the control's minimum.
		assertEquals(gain.getMinimum(), gain.getValue());
		// The cursor reaching 2000 shows that playback is tracked from Mark1.
		Gui.waitFor(() -> (int) field(Gui.params(), "audioCursor") >= 2000, "audio cursor");

		Clip playing = clip();
		Gui.click(play);
		Gui.waitFor(() -> Gui.params().getAudioState() == AnalysisParameters.AudioState.PAUSED, "pause");
		assertEquals("\u25BA", play.getText());
		// A pause keeps the clip open, and the resume below must reuse that same clip.
		assertTrue(playing.isOpen());
		Gui.click(play);
		Gui.waitFor(() -> Gui.params().getAudioState() != AnalysisParameters.AudioState.PAUSED, "resume");
		assertEquals(playing, clip());

		AbstractButton stop = Gui.find(frame, AbstractButton.class, "\u23F9");
		Gui.click(stop);
		Gui.waitFor(() -> !stop.isEnabled(), "stop");
		// After stop the input panel's cursor is cleared to -1 and the clip is closed.
		assertEquals(-1, (int) field(input, "audioCursor"));
		assertEquals("\u25BA", play.getText());
		assertFalse(playing.isOpen());
	}

	@Test
	void playedRangeHoldsTheWholeFileInItsBytes() throws Exception {
		// Generates 8000 Hz, 24-bit mono audio with 3000 frames of a rising ramp.
		Gui.open(Gui.wav(dir.resolve("24.wav").toFile(), 8000, 24, 1, 3000, k -> 1000 * k));
		// The 3000 frames plus the trailing silent frame give 3001.
		assertEquals(3001, playToEnd());
		assertEquals(new AudioFormat(8000, 24, 1, true, false).toString(), format.toString());
		// At 3 bytes per 24-bit mono frame the clip holds 3001 × 3 = 9003 bytes.
		assertEquals(3001 * 3, length * format.getFrameSize());
	}

	private JTextArea doDecay() {
		AbstractButton decay = Gui.find(frame, AbstractButton.class, "Do Decay");
		Gui.click(decay);
		// The button is re-enabled when the analysis ends; the report is then read from the text
		// area under the parameters.
		Gui.waitFor(() -> decay.isEnabled(), "decay analysis");
		return Gui.find(Gui.params(), JTextArea.class, null);
	}

	private JSpinner span() {
		return Gui.find(Gui.find(frame, JLabel.class, "Span").getParent(), JSpinner.class, null);
	}

	@Test
	void doDecayMakesTheSpanOddMovesTheMarksInAndDrawsTheEnvelope() throws Exception {
		// One second at 4400 Hz, decaying at 20 dB per second.
		Gui.open(sine("d.wav", 4400, 4400, 20));
		Gui.click("Decay");
		DecayPanel panel = Gui.analysis().getDecayInputPanel();
		Gui.waitFor(() -> panel.getWidth() > 0, "decay panel");
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		set(() -> panel.paint(image.getGraphics()));
		// Before analysis, Mark2 is drawn in red on the panel's last column.
		assertEquals(Color.red.getRGB(), image.getRGB(image.getWidth() - 1, 0), "Mark2 on the last column");
		JSpinner span = span();
		set(() -> span.setValue(2));
		String result = doDecay().getText();
		// An even span of 2 is raised to the odd value 3.
		assertEquals(3, span.getValue());
		assertEquals(2, panel.getMark1Samples());
		// Mark1 ends at 2 and Mark2 at 4398, two samples inside each end of the 4400-sample file.
		assertEquals(4398, panel.getMark2Samples());
		assertTrue(result.contains("Decay Rate = "), result);
		assertFalse(panel.getAnalysisIsStale());
		// The averaged wave has one value per sample from 2 to 4398 inclusive: 4398 - 2 + 1 =
		// 4397.
		assertEquals(4397, Gui.params().getAvgWave().length);
		set(() -> panel.paint(image.getGraphics()));
		Set<Integer> colours = new HashSet<>();
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				colours.add(image.getRGB(x, y));
			}
		}
		assertTrue(colours.contains(Color.orange.darker().getRGB()), "envelope");
		assertTrue(colours.contains(Color.black.getRGB()), "regression line");
	}

	@Test
	void decayRateIsTwentyDBPerSecondInLinAndLogRel() throws Exception {
		// Two seconds at 4400 Hz give room for a 101-sample span while decaying at 20 dB per
		// second.
		Gui.open(sine("d.wav", 4400, 8800, 20));
		Gui.click("Decay");
		JSpinner span = span();
		set(() -> span.setValue(101));
		Pattern rate = Pattern.compile("Decay Rate = (\\S+) dB/Second\\.\\n(\\S+) Seconds to -60dB\\.");
		String result = "";
		for (String scale : new String[] {"Lin", "Log Rel."}) {
			Gui.click(scale);
			result = doDecay().getText();
			Matcher m = rate.matcher(result);
			assertTrue(m.find(), result);
			// Commas are turned into points so that the parse works in locales that print decimal
			// commas.
			assertEquals(-20, Double.parseDouble(m.group(1).replace(',', '.')), 0.1, scale);
			// At -20 dB per second, falling 60 dB takes 60 / 20 = 3 s.
			assertEquals(3, Double.parseDouble(m.group(2).replace(',', '.')), 0.02, scale);
		}
		// mean of the envelope in dB: |cos| averages about 2/pi, and the middle of the marks is 1 s in
		Matcher avg = Pattern.compile("Avg. between marks: (\\S+)dB").matcher(result);
		assertTrue(avg.find(), result);
		// 20·log10(2/π) is about -3.92 dB, so the expected mean is about -23.9 dB.
		assertEquals(20 * Math.log10(2 / Math.PI) - 20, Double.parseDouble(avg.group(1).replace(',', '.')), 0.3);
	}

	private static double mean(double[] values) {
		// getAsDouble throws on an empty array, so this needs at least one value.
		return Arrays.stream(values).average().getAsDouble();
	}

	@Test
	void rmsOfASineIsItsAmplitudeOverRootTwoAndAvgTwoOverPi() throws Exception {
		// At 44000 Hz a 440 Hz cosine has 100 samples per cycle, so a span of 101 covers one whole
		// cycle.
		Gui.open(sine("c.wav", 44000, 2000, 0));
		Gui.click("Decay");
		JSpinner span = span();
		set(() -> span.setValue(101));
		Gui.click("RMS");
		doDecay();
		// The RMS of a cosine of peak 30000 is 30000/√2 ≈ 21213, within 30.
		assertEquals(30000 / Math.sqrt(2), mean(Gui.params().getAvgWave()), 30);
		Gui.click("Avg.");
		doDecay();
		// The mean of |cos| times 30000 is 30000·2/π ≈ 19099.
		assertEquals(30000 * 2 / Math.PI, mean(Gui.params().getAvgWave()), 30);
	}
}
