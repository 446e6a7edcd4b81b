package roundtrip;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Main window of FRT: one tab for the analysis controls and one for the synthesis. It also
 * remembers, for the session, where the analysis window was last placed and how large it was.
 */
public class FRTmain extends JFrame {

	private static final long serialVersionUID = 1L;
	private static final String programVersion = "1.0";

	private JTabbedPane tabs = new JTabbedPane();
	private AnalysisParameters analysisParams;
	private SynthesisParameters synthParams;
	private Point analysisLastPosition;
	private Dimension analysisLastSize = new Dimension(900, 800);

	/**
	 * Builds the main window with its Analysis and Synthesis tabs.
	 */
	public FRTmain() {
		super("FRT");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		analysisParams = new AnalysisParameters(this);
		synthParams = new SynthesisParameters(this);
		tabs.addTab("Analysis", analysisParams);
		tabs.addTab("Synthesis", synthParams);
		add(tabs);
		pack();
	}

	/**
	 * Starts FRT.
	 *
	 * @param args not used
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new FRTmain().setVisible(true);
			}
		});
	}

	/**
	 * @return the analysis control panel of the Analysis tab
	 */
	public AnalysisParameters getAnalysisParamsWindow() {
		return analysisParams;
	}

	/**
	 * @return the synthesis panel of the Synthesis tab
	 */
	public SynthesisParameters getSynthParams() {
		return synthParams;
	}

	/**
	 * Brings the Analysis tab to the front.
	 */
	public void showAnalysisTab() {
		tabs.setSelectedComponent(analysisParams);
	}

	/**
	 * Brings the Synthesis tab to the front.
	 */
	public void showSynthesisTab() {
		tabs.setSelectedComponent(synthParams);
	}

	/**
	 * @return the version written in the header of exported files
	 */
	public String getProgramVersion() {
		return programVersion;
	}

	/**
	 * @return where the last analysis window stood; at first, just right of the main window
	 */
	public Point getAnalysisLastPosition() {
		if (analysisLastPosition == null) {
			return new Point(getX() + getWidth(), getY());
		}
		return analysisLastPosition;
	}

	/**
	 * @param p the position of the analysis window, remembered for the next one
	 */
	public void setAnalysisLastPosition(Point p) {
		analysisLastPosition = p;
	}

	/**
	 * @return the size of the last analysis window
	 */
	public Dimension getAnalysisLastSize() {
		return analysisLastSize;
	}

	/**
	 * @param d the size of the analysis window, remembered for the next one
	 */
	public void setAnalysisLastSize(Dimension d) {
		analysisLastSize = d;
	}
}
