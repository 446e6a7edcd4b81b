package roundtrip;

import java.awt.GraphicsConfiguration;

import javax.swing.JFrame;

/**
 * Shows the selected window function.
 */
class WindowFunctionWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	WindowFunctionWindow(GraphicsConfiguration gc, FRTmain mainGUI) {
		super(gc);
	}
}
