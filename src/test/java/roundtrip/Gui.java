package roundtrip;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives FRT as a user does: finds controls by their text, clicks them on the event thread,
 * answers file choosers and closes message dialogs. Every wait is bounded.
 */
class Gui {

	static final long timeout = 20000;

	/**
	 * Starts the program as main does and waits for the main window.
	 */
	static FRTmain start() {
		FRTmain.main(new String[0]);
		waitFor(() -> frame() != null, "main window");
		return frame();
	}

	static FRTmain frame() {
		for (Window w : Window.getWindows()) {
			if (w instanceof FRTmain && w.isShowing()) {
				return (FRTmain) w;
			}
		}
		return null;
	}

	/**
	 * Closes every window, so that the next test starts afresh.
	 */
	static void closeAll() {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	static <T> T onEdt(Callable<T> c) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(c.call());
				} catch (Exception e) {
					error.set(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (error.get() != null) {
			throw new RuntimeException(error.get());
		}
		return result.get();
	}

	static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + timeout;
		while (!onEdt(() -> condition.getAsBoolean())) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finds a showing component of the given type whose text is the given text, in any window.
	 */
	static <T extends Component> T find(Class<T> type, String text) {
		return find(null, type, text);
	}

	/**
	 * Finds a component of the given type whose text is the given text below root, or in any
	 * showing window when root is null.
	 */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		T found = onEdt(() -> {
			if (root != null) {
				return search(root, type, text);
			}
			for (Window w : Window.getWindows()) {
				T t = w.isShowing() ? search(w, type, text) : null;
				if (t != null) {
					return t;
				}
			}
			return null;
		});
		assertTrue(found != null, "no " + type.getSimpleName() + " \"" + text + "\"");
		return found;
	}

	/**
	 * Finds a component of the given type in the main window whose tool tip is the given one.
	 */
	static <T extends Component> T tip(Class<T> type, String tip) {
		T found = searchWhere(frame(), type, c -> c instanceof JComponent && tip.equals(((JComponent) c).getToolTipText()));
		assertTrue(found != null, tip);
		return found;
	}

	private static <T extends Component> T search(Component c, Class<T> type, String text) {
		return searchWhere(c, type, d -> text == null || text.equals(textOf(d)));
	}

	private static <T extends Component> T searchWhere(Component c, Class<T> type, Predicate<Component> wanted) {
		if (type.isInstance(c) && wanted.test(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = searchWhere(child, type, wanted);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static String textOf(Component c) {
		if (c instanceof AbstractButton) {
			return ((AbstractButton) c).getText();
		}
		if (c instanceof JLabel) {
			return ((JLabel) c).getText();
		}
		return null;
	}

	/**
	 * Clicks a button later on the event thread, so that a modal dialog it opens does not block.
	 */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Clicks the button whose text is given, in the main window.
	 */
	static void click(String text) {
		click(find(frame(), AbstractButton.class, text));
	}

	/**
	 * Types into a text field and moves the focus away, as the field's listeners expect.
	 */
	static void type(JTextField field, String text) {
		SwingUtilities.invokeLater(() -> {
			field.setText(text);
			for (FocusListener l : field.getFocusListeners()) {
				l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST, false));
			}
		});
	}

	private static JDialog dialogWith(Class<? extends Component> type) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && search(w, type, null) != null) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/**
	 * Waits for a file chooser, selects the file and approves it.
	 */
	static void choose(File file) {
		waitFor(() -> dialogWith(JFileChooser.class) != null, "file chooser");
		onEdt(() -> {
			JFileChooser chooser = search(dialogWith(JFileChooser.class), JFileChooser.class, null);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	/**
	 * Waits for a message dialog, closes it and returns its message.
	 */
	static String message() {
		waitFor(() -> dialogWith(JOptionPane.class) != null, "message dialog");
		return onEdt(() -> {
			JDialog dialog = dialogWith(JOptionPane.class);
			JOptionPane pane = search(dialog, JOptionPane.class, null);
			pane.setValue(JOptionPane.OK_OPTION);
			dialog.dispose();
			return String.valueOf(pane.getMessage());
		});
	}

	/**
	 * @return true when a message dialog is showing
	 */
	static boolean messageShowing() {
		return onEdt(() -> dialogWith(JOptionPane.class) != null);
	}

	/**
	 * Writes a PCM WAV file; sample(channel * frames + i) gives each value.
	 */
	static File wav(File file, float rate, int bits, int channels, int frames, IntToDoubleFunction sample) throws Exception {
		int bytes = bits / 8;
		byte[] data = new byte[frames * channels * bytes];
		for (int i = 0; i < frames; i++) {
			for (int c = 0; c < channels; c++) {
				long v = Math.round(sample.applyAsDouble(c * frames + i));
				if (bits == 8) {
					v += 128;
				}
				for (int b = 0; b < bytes; b++) {
					data[(i * channels + c) * bytes + b] = (byte) (v >> (8 * b));
				}
			}
		}
		AudioFormat format = new AudioFormat(rate, bits, channels, bits > 8, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/**
	 * Opens a file with the Open button and waits for its analysis window.
	 */
	static AnalysisWindow open(File file) {
		click("Open");
		choose(file);
		waitFor(() -> analysis() != null && analysis().isShowing(), "analysis window");
		return analysis();
	}

	static AnalysisParameters params() {
		return frame().getAnalysisParamsWindow();
	}

	static AnalysisWindow analysis() {
		return params().getAnalysisWindow();
	}
}
