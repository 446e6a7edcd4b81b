package roundtrip;

import javax.swing.JFrame;

/**
 * The synthesis window.
 */
class SynthesisWindow extends JFrame {

	private static final long serialVersionUID = 1L;
}
