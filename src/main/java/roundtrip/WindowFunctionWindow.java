/*
 * Computes the chosen window function once, with the open analysis window's size or the default
 * size, and plots it in an anonymous panel that draws a frame, y ticks, sample ticks, a gray zero
 * line and the curve in blue. The panel captures the array and the y range found here, so a
 * repaint after a resize shows the values from when the window opened.
 */
package roundtrip;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows the selected window function with its parameter: its values over the window size, or over
 * 1000 samples when no file is open.
 */
class WindowFunctionWindow extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Pixel margins around the plot frame: the left one leaves room for the y labels, the bottom
	 * one for the sample labels and the axis name.
	 */
	private static final int left = 50, right = 15, top = 15, bottom = 30;

	/**
	 * Opens the window at once.
	 *
	 * @param gc the screen to show it on
	 * @param mainGUI the main window
	 */
	WindowFunctionWindow(GraphicsConfiguration gc, FRTmain mainGUI) {
		super(gc);
		AnalysisParameters params = mainGUI.getAnalysisParamsWindow();
		String name = params.getFFTWindowFunctionName();
		String title = "Window Function: " + name;
		if (!params.getFFTParameterName().isEmpty()) {
			title += " " + params.getFFTParameterName() + " " + Utils.niceK(params.getFFTparameterValue(), 3);
		}
		setTitle(title);
		int size = params.getAnalysisWindow() == null ? AnalysisParameters.defaultWinSize : params.getAnalysisWindow().getFtInputPanel().getWindowSize();
		double[] w = WindowFunction.windowFunction(name, size, params.getFFTparameterValue());
		// Both ends start at 0, so the range always contains zero and the gray zero line falls
		// inside the frame, even for windows that are positive everywhere.
		double min = 0, max = 0;
		for (double v : w) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		// When every value is 0, max equals min, and widening the range to 1 keeps yOf from
		// dividing by zero.
		double yMin = min, yMax = max > min ? max : min + 1;
		add(new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				int width = getWidth() - left - right, height = getHeight() - top - bottom;
				g.setColor(Color.black);
				g.drawRect(left, top, width, height);
				double yStep = SpectrumPanel.niceStep(yMax - yMin, Math.max(2, height / 30));
				// The small allowance lets the tick at yMax be drawn even if repeated additions of
				// yStep land a hair above it.
				for (double v = Math.ceil(yMin / yStep) * yStep; v <= yMax + yStep * 1e-9; v += yStep) {
					int y = yOf(v, height);
					String label = Utils.niceK(Math.abs(v) < yStep * 1e-9 ? 0 : v, 2);
					g.drawLine(left - 4, y, left, y);
					g.drawString(label, left - 6 - g.getFontMetrics().stringWidth(label), y + 4);
				}
				double xStep = SpectrumPanel.niceStep(size, Math.max(2, width / 70));
				for (double n = 0; n <= size - 1; n += xStep) {
					int x = xOf(n, width);
					String label = Utils.niceK(n, 3);
					g.drawLine(x, top + height, x, top + height + 4);
					g.drawString(label, x - g.getFontMetrics().stringWidth(label) / 2, top + height + 16);
				}
				g.drawString("samples", left + width - g.getFontMetrics().stringWidth("samples"), top + height + 28);
				g.setColor(Color.lightGray);
				g.drawLine(left, yOf(0, height), left + width, yOf(0, height));
				g.setColor(Color.blue);
				for (int n = 1; n < size; n++) {
					g.drawLine(xOf(n - 1, width), yOf(w[n - 1], height), xOf(n, width), yOf(w[n], height));
				}
			}

			private int xOf(double n, int width) {
				// Maps sample 0 to the left edge and sample size-1 to the right: for size 1000 and
				// width 535, n = 999 gives left + 535. The max keeps size 1 from dividing by zero.
				return left + (int) Math.round(n * width / Math.max(size - 1, 1));
			}

			private int yOf(double v, int height) {
				return top + (int) Math.round((yMax - v) * height / (yMax - yMin));
			}
		});
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(600, 400);
		setVisible(true);
	}
}
