/*
 * Each test opens a one-second wav of two cosines, transforms samples 0 to 4410, and sends the
 * spectrum to the synthesis window, where the partials appear as table rows. The 4410-sample
 * window gives 10 Hz bins, so 1000 Hz falls in bin 100 and 3000 Hz in bin 300. One test sends the
 * synthesized wave back to analysis and transforms it again; the other limits the transform to a
 * CZT band and checks the row frequencies.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Send to Synthesis and back, on 1000 Hz at 8000 plus 3000 Hz at 2000.
 */
class SynthesisTest {

	@TempDir
	Path dir;
	FRTmain frame;

	@BeforeEach
	void start() throws Exception {
		frame = Gui.start();
		Gui.open(Gui.wav(dir.resolve("tones.wav").toFile(), 44100, 16, 1, 44100,
				k -> 8000 * Math.cos(2 * Math.PI * 1000 * k / 44100) + 2000 * Math.cos(2 * Math.PI * 3000 * k / 44100)));
	}

	@AfterEach
	void close() {
		Gui.closeAll();
	}

	/** Sets the window to samples 0 to 4410 and transforms it. */
	private void transform() {
		InputPanel input = Gui.analysis().getFtInputPanel();
		Gui.onEdt(() -> {
			input.setMark2Samples(4410);
			// Setting a mark from code does not run the mark-moved handling, so it is invoked for
			// the new window.
			input.markMovedActions();
			return null;
		});
		AbstractButton send = Gui.find(frame, AbstractButton.class, "Send to Synthesis");
		Gui.click("Do Transform");
		// The send button is enabled once a finished transform result is present.
		Gui.waitFor(send::isEnabled, "transform");
	}

	/** The text field just after the label. */
	private JTextField field(String label) {
		JLabel l = Gui.find(frame, JLabel.class, label);
		// Finds the label's index among its parent's children and returns the child right after
		// it.
		return Gui.onEdt(() -> (JTextField) l.getParent().getComponent(Arrays.asList(l.getParent().getComponents()).indexOf(l) + 1));
	}

	/** Types the bin count, sends and returns the table of partials. */
	private JTable send(String bins) {
		// The bin count must be typed before sending, because it sets how many table rows are
		// sent.
		Gui.type(field("No. of Bins"), bins);
		Gui.click("Send to Synthesis");
		Gui.waitFor(() -> frame.getSynthParams().getSynthesisWindow() != null
				&& frame.getSynthParams().getSynthesisWindow().isShowing(), "synthesis window");
		return Gui.find(frame.getSynthParams(), JTable.class, null);
	}

	@Test
	void theSpectrumGoesToSynthesisAndItsWaveComesBack() {
		transform();
		assertEquals(100, send("100").getRowCount());
		JTabbedPane tabs = Gui.find(JTabbedPane.class, null);
		assertEquals(frame.getSynthParams(), Gui.onEdt(tabs::getSelectedComponent));
		Gui.type(field("No. of Bins"), "22051");
		// A count above 22050 is refused with a message naming that limit.
		assertTrue(Gui.message().endsWith("= 22050"));
		JTable table = send("0");
		// A count of 0 sends every bin: 4410/2 + 1 = 2206 rows.
		assertEquals(2206, table.getRowCount());
		assertEquals(3000.0, (double) table.getValueAt(300, 1), 1e-9);
		// Row 300 holds the 3000 Hz partial at amplitude 2000.
		assertEquals(2000, (double) table.getValueAt(300, 2), 1);

		Gui.click(Gui.find(frame.getSynthParams().getSynthesisWindow(), AbstractButton.class, "Send to Analysis"));
		Gui.waitFor(() -> Gui.analysis().getTitle().equals("Analysis: from Synthesis"), "analysis from synthesis");
		// The wave from synthesis has no file behind it, so Reread stays disabled.
		assertFalse(Gui.find(frame, AbstractButton.class, "Reread").isEnabled());
		transform();
		SpectrumBinList bins = Gui.params().getFTresult()[0];
		// Transforming the returned wave again puts 8000 at 1000 Hz and 2000 at 3000 Hz, each
		// within one percent.
		assertEquals(8000, bins.getBinByIndex(100).getAmplitude(), 80);
		assertEquals(2000, bins.getBinByIndex(300).getAmplitude(), 20);
	}

	@Test
	void cztPartialsSitAtTheCztFrequencies() {
		Gui.click("CZT");
		Gui.type(field("f\u2099"), "1100");
		Gui.type(field("f\u2080"), "900");
		transform();
		JTable table = send("0");
		// The 900 to 1100 Hz band gives 201 rows at 1 Hz apart, with row m at 900 + m Hz.
		assertEquals(201, table.getRowCount());
		for (int m = 0; m <= 200; m += 50) {
			assertEquals(900.0 + m, (double) table.getValueAt(m, 1), 1e-6);
		}
		assertEquals(8000, (double) table.getValueAt(100, 2), 80);
	}
}
