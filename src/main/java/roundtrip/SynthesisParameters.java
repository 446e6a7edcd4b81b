package roundtrip;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The Synthesis tab: lists the partials sent from the analysis (frequency, amplitude and phase)
 * and keeps the synthesis window that makes their wave.
 */
class SynthesisParameters extends JPanel {

	private static final long serialVersionUID = 1L;
	private FRTmain mainGUI;
	private SynthesisWindow synthesisWindow;
	private DefaultTableModel partialsModel = new DefaultTableModel(new Object[] {"Partial", "Frequency (Hz)", "Amplitude", "Phase (rad)"}, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? Integer.class : Double.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	/**
	 * Builds the tab with an empty list of partials.
	 *
	 * @param mainGUI the main window
	 */
	SynthesisParameters(FRTmain mainGUI) {
		super(new BorderLayout());
		this.mainGUI = mainGUI;
		JScrollPane scroll = new JScrollPane(new JTable(partialsModel));
		scroll.setPreferredSize(new Dimension(400, 200));
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * @return the synthesis window, null until createSynthesisWindow is called
	 */
	public SynthesisWindow getSynthesisWindow() {
		return synthesisWindow;
	}

	/**
	 * Makes the synthesis window.
	 */
	public void createSynthesisWindow() {
		synthesisWindow = new SynthesisWindow(mainGUI);
	}

	/**
	 * Takes the first nBins bins of a spectrum as the partials, lists them and has the synthesis
	 * window make their wave.
	 *
	 * @param bins the spectrum
	 * @param freq the frequency of freqFactor 1, in Hz
	 * @param nBins how many bins to take from the start; 0 takes all
	 */
	public void spectrumToSynthesis(SpectrumBinList bins, double freq, int nBins) {
		int n = nBins == 0 ? bins.getSize() : Math.min(nBins, bins.getSize());
		double[] freqs = new double[n];
		double[] amplitudes = new double[n];
		double[] phases = new double[n];
		partialsModel.setRowCount(0);
		for (int i = 0; i < n; i++) {
			SpectrumBin bin = bins.getBinByIndex(i);
			freqs[i] = bin.getFreqFactor() * freq;
			amplitudes[i] = bin.getAmplitude();
			phases[i] = bin.getPhase();
			partialsModel.addRow(new Object[] {i, freqs[i], amplitudes[i], phases[i]});
		}
		if (synthesisWindow != null) {
			synthesisWindow.synthesise(freqs, amplitudes, phases);
		}
	}
}
