package roundtrip;

import javax.swing.JPanel;

/**
 * The spectrum display.
 */
class SpectrumPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private SpectrumPlotPanel plotPanel = new SpectrumPlotPanel();
	private SpectrumYMagPanel yMagPanel = new SpectrumYMagPanel();

	SpectrumPanel(FRTmain mainGUI, ZoomPanPanel zoomPanPanel) {
	}

	public void spectrumPanLimits() {
	}

	public SpectrumPlotPanel getSpectrumPlotPanel() {
		return plotPanel;
	}

	public SpectrumYMagPanel getSpectrumYMagPanel() {
		return yMagPanel;
	}

	class SpectrumPlotPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		public void setFrame(int frame) {
		}
	}

	class SpectrumYMagPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private int value = 1;

		public int getSliderValue() {
			return value;
		}

		public void setSliderValue(int v) {
			value = v;
		}
	}
}
