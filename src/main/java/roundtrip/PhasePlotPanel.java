package roundtrip;

import javax.swing.JPanel;

/**
 * The phase display.
 */
class PhasePlotPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	PhasePlotPanel(FRTmain mainGUI) {
	}
}
