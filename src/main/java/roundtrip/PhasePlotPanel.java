package roundtrip;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The phase display: the phase of each bin of the frame the spectrum shows, in degrees from -180
 * to 180, on the spectrum's frequency axis, zoom and pan.
 */
class PhasePlotPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param mainGUI the main window
	 */
	PhasePlotPanel(FRTmain mainGUI) {
		setBackground(Color.white);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!(getTopLevelAncestor() instanceof AnalysisWindow analysis)) {
			return;
		}
		SpectrumPanel spectrum = analysis.getSpectrumPanel();
		ZoomPanPanel zoom = analysis.getSpectrumZoomPanel();
		// The y magnification slider stands beside the spectrum only; the plot areas line up.
		int width = SpectrumPanel.plotWidth(getWidth() - spectrum.getSpectrumYMagPanel().getPreferredSize().width);
		int height = getHeight() - SpectrumPanel.top - SpectrumPanel.bottom;
		g.setColor(Color.black);
		g.drawLine(SpectrumPanel.left, SpectrumPanel.top, SpectrumPanel.left, SpectrumPanel.top + height);
		for (int degrees = -180; degrees <= 180; degrees += 90) {
			int y = yOf(Math.toRadians(degrees), height);
			g.setColor(Color.black);
			g.drawLine(SpectrumPanel.left - 4, y, SpectrumPanel.left, y);
			String label = degrees + "\u00B0";
			g.drawString(label, SpectrumPanel.left - 6 - g.getFontMetrics().stringWidth(label), y + 4);
			g.setColor(Color.lightGray);
			g.drawLine(SpectrumPanel.left + 1, y, SpectrumPanel.left + width, y);
		}
		SpectrumPanel.drawTitle(g, "Phase", height);
		spectrum.drawFrequencyAxis(g, width, getHeight());
		SpectrumBinList bins = spectrum.currentBins();
		g.clipRect(SpectrumPanel.left, SpectrumPanel.top - 2, width + 1, height + 5);
		g.setColor(Color.blue.darker());
		int last = Math.min(bins.getSize(), zoom.getScrollValue() + zoom.getVisibleUnits());
		for (int k = zoom.getScrollValue(); k < last; k++) {
			g.fillRect(spectrum.xOf(k, width) - 1, yOf(bins.getBinByIndex(k).getPhase(), height) - 1, 3, 3);
		}
	}

	private static int yOf(double phase, int height) {
		return SpectrumPanel.top + (int) Math.round((Math.PI - phase) * height / (2 * Math.PI));
	}
}
