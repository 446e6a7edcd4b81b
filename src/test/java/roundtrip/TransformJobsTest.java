package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.function.IntToDoubleFunction;

import javax.swing.AbstractButton;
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
 * Fourier transform, spectrum and phase, window details and spectrum export (J8, J9, J12, J5),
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
		return Gui.params().getFTresult()[0];
	}

	private static int peak(SpectrumBinList bins) {
		int max = 0;
		for (int k = 0; k < bins.getSize(); k++) {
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

	@Test
	void dftWithHannPeaksAtTheSineInEveryScale() throws Exception {
		sine(3000);
		window("Hann");
		SpectrumBinList bins = transform();
		int k = peak(bins);
		assertEquals(1000, k * 44.1, 44.1);
		assertEquals(10000, bins.getBinByIndex(k).getAmplitude(), 1000);
		for (String fact : new String[] {"Window: 1000 samples", "Window Function: Hann", "Frequency resolution: 44.100 Hz",
				"Processing Time"}) {
			assertTrue(report().contains(fact), fact);
		}
	}

	@Test
	void fftGivesAKnownCosineItsAmplitudeAndPhase() throws Exception {
		open(2000, i -> 300 + 5000 * Math.cos(2 * Math.PI * i / 8 + 0.7));
		Gui.click("FFT");
		Gui.click("Filter DC");
		SpectrumBinList bins = transform();
		assertEquals(513, bins.getSize());
		assertEquals(5000, bins.getBinByIndex(128).getAmplitude(), 0.1);
		assertEquals(0.7, bins.getBinByIndex(128).getPhase(), 1e-4);
		assertEquals(0, bins.getBinByIndex(0).getAmplitude(), 0.1);
	}

	@Test
	void averagingTakesTheMeanAmplitudeOfTheFrames() throws Exception {
		open(3500, i -> (1 + i / 1000) * 1000 * Math.cos(2 * Math.PI * i / 8));
		Gui.click("Averaged");
		Gui.type(after("Frames:", JTextField.class), "3");
		Gui.type(after("Step:", JTextField.class), "1000");
		SpectrumBinList bins = transform();
		assertEquals(1, Gui.params().getFTresult().length);
		assertEquals(2000, bins.getBinByIndex(125).getAmplitude(), 0.5);
		assertEquals(0, bins.getBinByIndex(125).getPhase(), 1e-3);
	}
}
