package roundtrip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The spectrum display: the amplitude of the bins of the shown frame against frequency in Hz, in
 * the scale of the last transform (Lin, Log FS or Log Rel), with the notes and harmonics as marked
 * lines. The x zoom and pan come from the zoom panel below the phase, in units of bins; the y
 * magnification from the slider at the right.
 */
class SpectrumPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Margins of the plot area, in pixels, shared by the phase display. */
	static final int left = 60, right = 10, top = 8, bottom = 22;

	/** Span in dB of a log scale at y magnification 1. */
	private static final double logSpan = 120.0;

	private AnalysisParameters params;
	private ZoomPanPanel zoomPanPanel;
	private SpectrumPlotPanel plotPanel = new SpectrumPlotPanel();
	private SpectrumYMagPanel yMagPanel = new SpectrumYMagPanel();

	/**
	 * @param mainGUI the main window
	 * @param zoomPanPanel the zoom and pan of the spectrum and phase displays
	 */
	SpectrumPanel(FRTmain mainGUI, ZoomPanPanel zoomPanPanel) {
		params = mainGUI.getAnalysisParamsWindow();
		this.zoomPanPanel = zoomPanPanel;
		setLayout(new BorderLayout());
		add(plotPanel, BorderLayout.CENTER);
		add(yMagPanel, BorderLayout.EAST);
	}

	/**
	 * Sets the pan range to the number of bins of the result.
	 */
	public void spectrumPanLimits() {
		zoomPanPanel.setPanLimits(shownBins().getSize());
	}

	/**
	 * @return the plot of the spectrum
	 */
	public SpectrumPlotPanel getSpectrumPlotPanel() {
		return plotPanel;
	}

	/**
	 * @return the y magnification
	 */
	public SpectrumYMagPanel getSpectrumYMagPanel() {
		return yMagPanel;
	}

	/**
	 * @return the bins of the frame shown, empty when there is no result
	 */
	SpectrumBinList shownBins() {
		SpectrumBinList[] results = params.getFTresult();
		if (results == null || results.length == 0 || params.getFTrunner() == null) {
			return new SpectrumBinList();
		}
		SpectrumBinList bins = results[Math.max(0, Math.min(plotPanel.frame, results.length - 1))];
		return bins == null ? new SpectrumBinList() : bins;	// switching to or from CZT fills only the first
	}

	/**
	 * @return the bins of the frame shown when the transform is up to date with the settings,
	 *         else an empty list
	 */
	SpectrumBinList currentBins() {
		if (getTopLevelAncestor() instanceof AnalysisWindow w && !w.getFtInputPanel().getAnalysisIsStale()) {
			return shownBins();
		}
		return new SpectrumBinList();
	}

	/**
	 * @param width width of the display, for the phase display less the y magnification slider
	 * @return width of the plot area
	 */
	static int plotWidth(int width) {
		return Math.max(1, width - left - right);
	}

	/**
	 * @param bin index of a bin, fractional between bins
	 * @param width width of the plot area
	 * @return the pixel column where it is drawn at the present zoom and pan
	 */
	int xOf(double bin, int width) {
		return left + (int) Math.round((bin - zoomPanPanel.getScrollValue() + 0.5) * width / zoomPanPanel.getVisibleUnits());
	}

	/**
	 * @param frequency a frequency in Hz
	 * @return the bin index, fractional, where it falls
	 */
	double binOf(double frequency) {
		FTrunner runner = params.getFTrunner();
		return (frequency - runner.getBinFrequency(0)) / (runner.getBinFrequency(1) - runner.getBinFrequency(0));
	}

	/**
	 * Draws the frequency axis: ticks and labels in Hz below the plot area.
	 */
	void drawFrequencyAxis(Graphics g, int width, int height) {
		g.setColor(Color.black);
		int y = height - bottom;
		g.drawLine(left, y, left + width, y);
		if (currentBins().getSize() == 0) {
			return;
		}
		FTrunner runner = params.getFTrunner();
		double binWidth = runner.getBinFrequency(1) - runner.getBinFrequency(0);
		double first = runner.getBinFrequency(0) + (zoomPanPanel.getScrollValue() - 0.5) * binWidth;
		double span = zoomPanPanel.getVisibleUnits() * binWidth;
		double step = niceStep(span, Math.max(2, width / 80));
		int lastRight = 0;
		for (double f = Math.ceil(first / step) * step; f <= first + span; f += step) {
			int x = xOf(binOf(f), width);
			g.drawLine(x, y, x, y + 4);
			// In kHz for steps of 1 kHz and more; + 0.0 turns -0 into 0.
			String label = step >= 1000 ? Utils.niceK(f + 0.0, 3) : new DecimalFormat("0.###").format(f + 0.0);
			int w = g.getFontMetrics().stringWidth(label);
			if (x - w / 2 > lastRight) {
				g.drawString(label, x - w / 2, y + 16);
				lastRight = x + w / 2 + 4;
			}
		}
		g.drawString("Hz", left + width + 2 - g.getFontMetrics().stringWidth("Hz"), y - 3);
	}

	/**
	 * Writes the title of the value axis upwards along the left edge.
	 */
	static void drawTitle(Graphics g, String title, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.black);
		g2.rotate(-Math.PI / 2);
		g2.drawString(title, -(top + height / 2 + g2.getFontMetrics().stringWidth(title) / 2), 12);
		g2.dispose();
	}

	/**
	 * @param range the span of an axis
	 * @param ticks the most ticks wanted
	 * @return a step of 1, 2 or 5 times a power of ten giving at most that many ticks
	 */
	static double niceStep(double range, int ticks) {
		double step = Math.pow(10, Math.floor(Math.log10(range / ticks)));
		for (double m : new double[] {1, 2, 5, 10}) {
			if (range / (step * m) <= ticks) {
				return step * m;
			}
		}
		return step * 10;
	}

	/**
	 * The plot of the amplitudes of one frame.
	 */
	class SpectrumPlotPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		private volatile int frame;
		private SpectrumBinList[] maxFor;	// the result and scale of which max is the largest value
		private AnalysisParameters.SpectrumScale maxScale;
		private double max;

		SpectrumPlotPanel() {
			setBackground(Color.white);
		}

		/**
		 * Picks the frame of the result that is drawn, for the STFT animation.
		 *
		 * @param frame index of the frame
		 */
		public void setFrame(int frame) {
			this.frame = frame;
			if (getTopLevelAncestor() != null) {
				getTopLevelAncestor().repaint();	// the phase display shows the same frame
			}
		}

		/**
		 * @param amplitude an amplitude in sample units
		 * @return the value drawn: the amplitude for Lin, else dB relative to full scale (Log FS)
		 *         or to the largest sample of the file (Log Rel)
		 */
		double scaled(double amplitude) {
			RawWavFile wave = params.getRawWave();
			switch (params.getFtLinLog()) {
				case SpectrumLogFS:
					return 20.0 * Math.log10(amplitude / Math.pow(2, wave.getConvertedSampleSize() - 1));
				case SpectrumLogRel:
					return 20.0 * Math.log10(amplitude / wave.getAbsMaxAmplitude());
				default:
					return amplitude;
			}
		}

		@Override
		protected void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			Graphics2D g = (Graphics2D) g0;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int width = plotWidth(getWidth()), height = getHeight() - top - bottom;
			SpectrumBinList bins = currentBins();
			// The y axis is fixed over all frames, so that the STFT animation does not jump.
			if (maxFor != params.getFTresult() || maxScale != params.getFtLinLog()) {
				maxFor = params.getFTresult();
				maxScale = params.getFtLinLog();
				max = Double.NEGATIVE_INFINITY;
				for (SpectrumBinList list : maxFor) {
					for (int k = 0; list != null && k < list.getSize(); k++) {
						max = Math.max(max, scaled(list.getBinByIndex(k).getAmplitude()));
					}
				}
			}
			boolean lin = params.getFtLinLog() == AnalysisParameters.SpectrumScale.SpectrumLinear;
			double yTop, yBottom;
			if (lin) {
				double step = niceStep(max > 0 ? max : 1, 5);
				yBottom = 0;
				yTop = Math.ceil((max > 0 ? max : 1) / step) * step / yMagPanel.getSliderValue();
			} else {
				yTop = Double.isFinite(max) ? Math.ceil(max / 10) * 10 : 0;
				yBottom = yTop - logSpan / yMagPanel.getSliderValue();
			}
			String title = lin ? "Amplitude" : params.getFtLinLog() == AnalysisParameters.SpectrumScale.SpectrumLogFS ? "dB FS" : "dB Rel";
			drawValueAxis(g, yBottom, yTop, title, height);
			drawFrequencyAxis(g, width, getHeight());
			if (bins.getSize() == 0) {
				return;
			}
			Rectangle clip = new Rectangle(left, top, width + 1, height + 1);
			g.clip(clip);
			drawMarks(g, width, height);
			g.setColor(Color.blue);
			int first = Math.max(0, zoomPanPanel.getScrollValue() - 1);
			int last = Math.min(bins.getSize(), zoomPanPanel.getScrollValue() + zoomPanPanel.getVisibleUnits() + 1);
			boolean dots = zoomPanPanel.getVisibleUnits() < width / 4;
			int lastX = Integer.MIN_VALUE, lastY = 0, x = Integer.MIN_VALUE, y = 0;
			for (int k = first; k <= last; k++) {
				int newX = k < last ? xOf(k, width) : Integer.MAX_VALUE;
				if (newX == x) {	// the highest bin of a pixel column is drawn
					y = Math.min(y, yOf(bins.getBinByIndex(k).getAmplitude(), yBottom, yTop, height));
					continue;
				}
				if (x != Integer.MIN_VALUE) {
					if (lastX != Integer.MIN_VALUE) {
						g.drawLine(lastX, lastY, x, y);
					}
					if (dots) {
						g.fillOval(x - 2, y - 2, 5, 5);
					}
					lastX = x;
					lastY = y;
				}
				if (k < last) {
					x = newX;
					y = yOf(bins.getBinByIndex(k).getAmplitude(), yBottom, yTop, height);
				}
			}
		}

		private int yOf(double amplitude, double yBottom, double yTop, int height) {
			double v = Math.max(scaled(amplitude), yBottom - (yTop - yBottom));	// -Infinity dB too
			return top + (int) Math.round((yTop - v) * height / (yTop - yBottom));
		}

		private void drawValueAxis(Graphics g, double yBottom, double yTop, String title, int height) {
			g.setColor(Color.black);
			g.drawLine(left, top, left, top + height);
			double step = niceStep(yTop - yBottom, Math.max(2, height / 30));
			for (double v = Math.ceil(yBottom / step) * step; v <= yTop + step * 1e-9; v += step) {
				int y = top + (int) Math.round((yTop - v) * height / (yTop - yBottom));
				g.drawLine(left - 4, y, left, y);
				String label = Utils.niceK(Math.abs(v) < step * 1e-9 ? 0 : v, 2);
				g.drawString(label, left - 6 - g.getFontMetrics().stringWidth(label), y + 4);
			}
			drawTitle(g, title, height);
		}

		/**
		 * Notes of the temperament and harmonics of the fundamental, as labelled vertical lines.
		 */
		private void drawMarks(Graphics g, int width, int height) {
			if (params.getShowNotes()) {
				Temperaments temperaments = params.getTemperaments();
				drawMarks(g, temperaments.getNoteFrequencies(), temperaments.getNoteNames(), new Color(0, 150, 0), width, 12);
			}
			double f1 = params.getFundamental();
			FTrunner runner = params.getFTrunner();
			double fMax = runner.getBinFrequency(shownBins().getSize());
			if (params.getShowHarmonics() && f1 > 0 && fMax / f1 < 100000) {
				double[] f = new double[(int) (fMax / f1)];
				String[] names = new String[f.length];
				for (int n = 1; n <= f.length; n++) {
					f[n - 1] = n * f1;
					names[n - 1] = String.valueOf(n);
				}
				drawMarks(g, f, names, Color.red, width, 24);
			}
		}

		private void drawMarks(Graphics g, double[] frequencies, String[] names, Color color, int width, int labelY) {
			int lastRight = Integer.MIN_VALUE;
			for (int i = 0; i < frequencies.length; i++) {
				int x = xOf(binOf(frequencies[i]), width);
				if (x < left || x > left + width) {
					continue;
				}
				g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 90));
				g.drawLine(x, top, x, getHeight() - bottom);
				int w = g.getFontMetrics().stringWidth(names[i]);
				if (x - w / 2 > lastRight) {
					g.setColor(color);
					g.drawString(names[i], x - w / 2, top + labelY);
					lastRight = x + w / 2 + 3;
				}
			}
		}
	}

	/**
	 * The y magnification slider, 1 to 100.
	 */
	class SpectrumYMagPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		private JSlider slider = new JSlider(JSlider.VERTICAL, 1, 100, 1);

		SpectrumYMagPanel() {
			setLayout(new BorderLayout());
			slider.setToolTipText("Y magnification");
			slider.addChangeListener(e -> plotPanel.repaint());
			add(slider, BorderLayout.CENTER);
		}

		/**
		 * @return the y magnification, 1 to 100
		 */
		public int getSliderValue() {
			return slider.getValue();
		}

		/**
		 * @param v the y magnification, 1 to 100
		 */
		public void setSliderValue(int v) {
			slider.setValue(v);
		}
	}
}
