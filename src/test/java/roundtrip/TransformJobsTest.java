/*
 * Checks the transform kinds — DFT, FFT with zero padding, CZT, averaged frames and cancellation —
 * on generated 44100 Hz mono wavs, comparing peaks, amplitudes, phases and report lines with
 * computed values. Helpers find controls by the label before them, run Do Transform on the event
 * thread and wait for the button to be enabled again, and press and release a mouse button on the
 * input panel to move a mark. Other tests cover refused input and its messages, the
 * window-function details plot read through a DebugGraphics log, and the spectrum CSV export. Each
 * test starts its own application in start() and closes it in close().
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.JComponent;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fourier transform, spectrum and phase, window details and spectrum export,
 * and the scaling and averaging of the bins.
 */
class TransformJobsTest {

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

	private AnalysisWindow open(int frames, IntToDoubleFunction sample) throws Exception {
		return Gui.open(Gui.wav(dir.resolve("in.wav").toFile(), 44100, 16, 1, frames, sample));
	}

	/** 1000 Hz, amplitude 10000. */
	private AnalysisWindow sine(int frames) throws Exception {
		return open(frames, i -> 10000 * Math.sin(2 * Math.PI * 1000 * i / 44100));
	}

	/** Clicks Do Transform and waits for the transform to end; returns the first spectrum. */
	private SpectrumBinList transform() {
		AbstractButton button = Gui.find(frame, AbstractButton.class, "Do Transform");
		Gui.onEdt(() -> {
			button.doClick();
			return null;
		});
		Gui.waitFor(button::isEnabled, "transform");
		// Only the first spectrum is returned; averaged runs are checked elsewhere for producing a
		// single one.
		return Gui.params().getFTresult()[0];
	}

	private static int peak(SpectrumBinList bins) {
		int max = 0;
		for (int k = 0; k < bins.getSize(); k++) {
			// A strict comparison keeps the earliest index among bins of equal amplitude.
			max = bins.getBinByIndex(k).getAmplitude() > bins.getBinByIndex(max).getAmplitude() ? k : max;
		}
		return max;
	}

	/** The component after a label in its panel. */
	private <T extends Component> T after(String label, Class<T> type) {
		JLabel l = Gui.find(frame, JLabel.class, label);
		return Gui.onEdt(() -> type.cast(l.getParent().getComponent(l.getParent().getComponentZOrder(l) + 1)));
	}

	private void window(String name) {
		JComboBox<?> box = after("Window Function:", JComboBox.class);
		Gui.onEdt(() -> {
			box.setSelectedItem(name);
			return null;
		});
	}

	/** Clicks an FT button from the panel of the given neighbour. */
	private void clickBeside(String neighbour, String text) {
		Container panel = Gui.find(frame, AbstractButton.class, neighbour).getParent();
		Gui.click(Gui.find(panel, AbstractButton.class, text));
	}

	private String report() {
		JTextArea area = Gui.find(frame, JTextArea.class, null);
		return Gui.onEdt(area::getText);
	}

	private void mouse(InputPanel panel, int x, int button) {
		// The button's down mask is set on the press only; the release carries none.
		int mask = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
			Gui.onEdt(() -> {
				// The event is sent at height 10, with a click count of 1 and no popup trigger.
				panel.dispatchEvent(new MouseEvent(panel, id, 0, id == MouseEvent.MOUSE_RELEASED ? 0 : mask, x, 10, 1, false, button));
				return null;
			});
		}
	}

	@Test
	void dftWithHannPeaksAtTheSineInEveryScale() throws Exception {
		AnalysisWindow analysis = sine(3000);
		window("Hann");
		Gui.click("Phase");
		SpectrumBinList bins = transform();
		int k = peak(bins);
		// The 1000-sample window gives 44.1 Hz bins, so the peak is bin 23 at 1014.3 Hz.
		assertEquals(1000, k * 44.1, 44.1);
		assertEquals(10000, bins.getBinByIndex(k).getAmplitude(), 1000);
		for (String fact : new String[] {"Window: 1000 samples", "Window Function: Hann", "Frequency resolution: 44.100 Hz",
				"Processing Time"}) {
			assertTrue(report().contains(fact), fact);
		}
		PhasePlotPanel phase = Gui.find(analysis, PhasePlotPanel.class, null);
		assertTrue(Gui.onEdt(phase::isShowing));
		SpectrumPanel.SpectrumPlotPanel plot = analysis.getSpectrumPanel().getSpectrumPlotPanel();
		clickBeside("Log FS", "Log Rel.");
		// On the relative log scale the peak is its own reference, so it sits at 0 dB.
		assertEquals(0, plot.scaled(transform().getBinByIndex(k).getAmplitude()), 1);
		Gui.click("Log FS");
		// Against a 16-bit full scale of 32768, amplitude 10000 is about -10.3 dB.
		assertEquals(20 * Math.log10(10000 / 32768.0), plot.scaled(transform().getBinByIndex(k).getAmplitude()), 1);
	}

	@Test
	void fftExpandsToAPowerOfTwoAndZeroPaddingMakesTheBinsDenser() throws Exception {
		AnalysisWindow analysis = sine(3000);
		Gui.click("FFT");
		// 1000 samples are expanded to 1024, which gives 1024/2 + 1 = 513 bins.
		assertEquals(513, transform().getSize());
		assertTrue(report().contains("FFT/CZT Expanded Window: 1024 samples"));
		JSpinner pad = after("Zero pad", JSpinner.class);
		Gui.onEdt(() -> {
			pad.setValue(1000);
			return null;
		});
		// Padding 1000 zeros makes 2000 samples, expanded to 2048, which gives 1025 bins.
		assertEquals(1025, transform().getSize());
		assertTrue(report().contains("Padded Window: 2000 samples"));
		// The bin spacing becomes 44100/2048 ≈ 21.53 Hz.
		assertEquals(44100 / 2048.0, analysis.getFtInputPanel().getFundamental(), 1e-9);
	}

	@Test
	void cztFindsTheSineInItsBandAndWarnsAboveNyquist() throws Exception {
		sine(3000);
		Gui.click("CZT");
		JTextField fN = after("f\u2099", JTextField.class);
		Gui.type(fN, "1010");
		Gui.type(after("f\u2080", JTextField.class), "990");
		Gui.type(after("\u0394f", JTextField.class), "1");
		// The label confirms that 990 to 1010 Hz in 1 Hz steps is 21 steps.
		Gui.find(frame, JLabel.class, "=21 steps");
		SpectrumBinList bins = transform();
		assertEquals(21, bins.getSize());
		assertEquals(10, peak(bins));
		// Index 10 lies 10 Hz above the start; its factor over 990 Hz brings it back to 1000 Hz.
		assertEquals(1000, 990 * bins.getBinByIndex(10).getFreqFactor(), 1e-9);
		Gui.type(fN, "30000");
		// 30000 Hz exceeds half of 44100 Hz, so a Nyquist warning appears.
		assertTrue(Gui.message().contains("Nyquist"));
	}

	@Test
	void averagedFramesGiveOneSpectrumAndBadFramesAreRefused() throws Exception {
		AnalysisWindow analysis = sine(3000);
		Gui.click("Averaged");
		JTextField frames = after("Frames:", JTextField.class), step = after("Step:", JTextField.class);
		Gui.type(frames, "4");
		Gui.type(step, "500");
		SpectrumBinList bins = transform();
		assertEquals(1, Gui.params().getFTresult().length);
		assertEquals(1000, peak(bins) * 44.1, 44.1);
		Gui.type(frames, "1");
		// Each refused entry raises its own message, read here in turn.
		assertEquals("Frames must be at least 2", Gui.message());
		Gui.type(step, "0");
		assertEquals("Step Samples must be at least 1", Gui.message());
		Gui.type(step, "500");
		Gui.type(frames, "10");
		assertTrue(Gui.message().contains("reduced"));
		// A count too large for the file is reduced, and the field shows 4 again.
		assertEquals("4", Gui.onEdt(frames::getText));
		InputPanel input = analysis.getFtInputPanel();
		// A right-button press at three quarters of the width moves a mark, so that the frames no
		// longer fit in the file.
		mouse(input, Gui.onEdt(input::getWidth) * 3 / 4, MouseEvent.BUTTON3);
		Gui.click("Do Transform");
		assertTrue(Gui.message().contains("beyond the end of the file"));
		Gui.type(step, "2500");
		assertTrue(Gui.message().contains("reduced"));
		// A step of 2500 leaves room for only one frame.
		assertEquals("1", Gui.onEdt(frames::getText));
		// After the mark moved, the bin spacing is 44100 over the new window size.
		assertEquals(1000, peak(transform()) * 44100.0 / input.getWindowSize(), 44100.0 / input.getWindowSize());
	}

	@Test
	void cancelStopsALongDft() throws Exception {
		AnalysisWindow analysis = sine(200000);
		InputPanel input = analysis.getFtInputPanel();
		// With 200000 samples and the mark at the last pixel, the window is long, so the DFT runs
		// long enough to be cancelled.
		mouse(input, Gui.onEdt(input::getWidth) - 1, MouseEvent.BUTTON3);
		AbstractButton button = Gui.find(frame, AbstractButton.class, "Do Transform");
		Gui.onEdt(() -> {
			button.doClick();
			return null;
		});
		Gui.click("Cancel");
		Gui.waitFor(button::isEnabled, "cancelled transform");
		assertTrue(report().contains("Transform Cancelled"));
		assertTrue(Gui.params().getFTrunner().isCancelled());
		// A cancelled run leaves an empty first spectrum.
		assertEquals(0, Gui.params().getFTresult()[0].getSize());
	}

	@Test
	void badWindowParametersAreRefusedAndDetailsPlotsTheWindow() {
		window("Tukey");
		Gui.type(after("Alpha", JTextField.class), "2");
		// An alpha of 2 is refused with a message naming Tukey.
		assertTrue(Gui.message().contains("Tukey"));
		window("Gaussian");
		JTextField sigma = after("Sigma", JTextField.class);
		Gui.type(sigma, "0");
		assertTrue(Gui.message().contains("Gaussian"));
		Gui.type(sigma, "0.5");	// the refused text stays and would be refused again when the field loses focus
		Gui.click("Details");
		// The title shows that the accepted sigma of 0.5 reached the details window.
		Gui.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof WindowFunctionWindow && w.isShowing()
				&& ((WindowFunctionWindow) w).getTitle().equals("Window Function: Gaussian Sigma 0.5")), "details");
	}

	@Test
	void detailsLabelsEachSampleAxisStepWithItsValue() throws Exception {
		AnalysisWindow analysis = sine(3000);
		Gui.onEdt(() -> {
			// With Mark2 at 2004 the sample axis runs past 2000, so ticks at 500, 1k, 1.5k and 2k
			// are expected.
			analysis.getFtInputPanel().setMark2Samples(2004);
			return null;
		});
		Gui.click("Details");
		Gui.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof WindowFunctionWindow && w.isShowing()), "details");
		WindowFunctionWindow details = Gui.find(WindowFunctionWindow.class, null);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// With LOG_OPTION set, DebugGraphics writes each drawing call, including drawn strings in
		// quotes, to this stream; the stream is restored to System.out afterwards.
		DebugGraphics.setLogStream(new PrintStream(log, true));
		Gui.onEdt(() -> {
			DebugGraphics g = new DebugGraphics(details.getGraphics(), (JComponent) details.getContentPane());
			g.setDebugOptions(DebugGraphics.LOG_OPTION);
			details.getContentPane().paint(g);
			return null;
		});
		DebugGraphics.setLogStream(System.out);
		for (String label : new String[] {"\"500\"", "\"1k\"", "\"1.5k\"", "\"2k\""}) {
			assertTrue(log.toString().contains(label), label);
		}
	}

	private static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (IOException e) {
			// An unreadable or missing file reads as empty, so the polling wait keeps going until
			// the export is written.
			return List.of();
		}
	}

	@Test
	void exportWithZeroBinsWritesEveryBin() throws Exception {
		sine(3000);
		SpectrumBinList bins = transform();
		File csv = dir.resolve("spectrum.csv").toFile();
		Gui.click("Export Spectrum");
		Gui.choose(csv);
		// Five header lines come before one row for each of the 501 bins of the 1000-sample
		// window.
		Gui.waitFor(() -> lines(csv).size() == 5 + 501, "export");
		List<String> lines = lines(csv);
		// The separator is whatever follows the first four characters of the first line.
		String sep = lines.get(0).substring(4);
		assertTrue(lines.get(1).startsWith("Description" + sep));
		assertEquals("Frequency" + sep + "Amplitude" + sep + "Phase", lines.get(4));
		SpectrumBin bin = bins.getBinByIndex(23);
		// The row for bin 23 prints 23.0, the amplitude and the phase in degrees, each with %f.
		assertEquals(String.format("%f%s%f%s%f", 23.0, sep, bin.getAmplitude(), sep, Math.toDegrees(bin.getPhase())), lines.get(5 + 23));
		File more = dir.resolve("more.csv").toFile();
		Gui.type(after("No. of Bins", JTextField.class), "600");
		Gui.click("Export Spectrum");
		Gui.choose(more);
		// Asking for 600 bins still writes only the 501 that exist.
		Gui.waitFor(() -> lines(more).size() == 5 + 501, "export of the bins that exist");
	}

	@Test
	void fftGivesAKnownCosineItsAmplitudeAndPhase() throws Exception {
		// A cosine with an 8-sample period (5512.5 Hz), a DC offset of 300 and phase 0.7; 1024/8
		// places it exactly in bin 128.
		open(2000, i -> 300 + 5000 * Math.cos(2 * Math.PI * i / 8 + 0.7));
		Gui.click("FFT");
		Gui.click("Filter DC");
		SpectrumBinList bins = transform();
		assertEquals(513, bins.getSize());
		assertEquals(5000, bins.getBinByIndex(128).getAmplitude(), 0.1);
		assertEquals(0.7, bins.getBinByIndex(128).getPhase(), 1e-4);
		// Filter DC removes the 300 offset, leaving bin 0 near zero.
		assertEquals(0, bins.getBinByIndex(0).getAmplitude(), 0.1);
	}

	@Test
	void averagingTakesTheMeanAmplitudeOfTheFrames() throws Exception {
		// Integer division steps the amplitude from 1000 to 2000, then 3000, then 4000, every 1000
		// samples.
		open(3500, i -> (1 + i / 1000) * 1000 * Math.cos(2 * Math.PI * i / 8));
		Gui.click("Averaged");
		Gui.type(after("Frames:", JTextField.class), "3");
		Gui.type(after("Step:", JTextField.class), "1000");
		SpectrumBinList bins = transform();
		assertEquals(1, Gui.params().getFTresult().length);
		// Three frames of 1000 samples starting 1000 apart have amplitudes 1000, 2000 and 3000,
		// with mean 2000, at bin 1000/8 = 125.
		assertEquals(2000, bins.getBinByIndex(125).getAmplitude(), 0.5);
		// Each frame starts on a multiple of 8 samples, so every frame sees the cosine at phase 0.
		assertEquals(0, bins.getBinByIndex(125).getPhase(), 1e-3);
	}
}
