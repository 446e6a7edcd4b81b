package roundtrip;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;

/**
 * A zoom slider and a pan scroll bar for the x axis of a plot. The zoom slider runs from 0, the
 * whole range, to 100, where one 1024th of it is shown; the scroll bar's value is the first
 * visible unit and its extent the number of visible units.
 */
class ZoomPanPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Told whenever the zoom or the pan changes.
	 */
	interface ZoomPanListener {
		/**
		 * The zoom or the pan has changed.
		 */
		void zoomedPanned();
	}

	private JSlider zoomSlider = new JSlider(0, 100, 0);
	private JScrollBar panBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
	private ArrayList<ZoomPanListener> listeners = new ArrayList<ZoomPanListener>();
	private boolean inverted;
	private int total = 1;

	/**
	 * @param inverted true to draw the zoom slider inverted; its value is then read and set as
	 *                 seen from the left
	 */
	ZoomPanPanel(boolean inverted) {
		this.inverted = inverted;
		setLayout(new BorderLayout());
		zoomSlider.setInverted(inverted);
		zoomSlider.setToolTipText("Zoom");
		panBar.setToolTipText("Pan");
		JPanel zoomPanel = new JPanel(new BorderLayout());
		zoomPanel.add(new JLabel("Zoom"), BorderLayout.WEST);
		zoomPanel.add(zoomSlider, BorderLayout.CENTER);
		add(zoomPanel, BorderLayout.NORTH);
		add(panBar, BorderLayout.SOUTH);
		zoomSlider.addChangeListener(e -> {
			setPanLimits(total);
			fire();
		});
		panBar.addAdjustmentListener(e -> fire());
	}

	private void fire() {
		for (ZoomPanListener l : listeners) {
			l.zoomedPanned();
		}
	}

	/**
	 * @param l listener told of every zoom or pan
	 */
	public void addListener(ZoomPanListener l) {
		listeners.add(l);
	}

	/**
	 * Sets the range that the pan covers, keeping the first visible unit where it can.
	 *
	 * @param units number of units in the whole range
	 */
	public void setPanLimits(int units) {
		total = Math.max(units, 1);
		int extent = getVisibleUnits();
		panBar.setValues(Math.min(panBar.getValue(), total - extent), extent, 0, total);
		panBar.setBlockIncrement(Math.max(extent / 2, 1));
		panBar.setUnitIncrement(Math.max(extent / 20, 1));
	}

	/**
	 * @return number of units shown at the present zoom, at least 1
	 */
	public int getVisibleUnits() {
		return Math.max(1, (int) Math.round(total * Math.pow(2.0, -zoomSlider.getValue() / 10.0)));
	}

	/**
	 * @return the zoom as seen from the left end of the slider
	 */
	public int getSliderValue() {
		return inverted ? zoomSlider.getMaximum() - zoomSlider.getValue() : zoomSlider.getValue();
	}

	/**
	 * @param value the zoom, 0 for the whole range
	 */
	public void setSliderValue(int value) {
		zoomSlider.setValue(value);
	}

	/**
	 * @param value the zoom as getSliderValue gives it
	 */
	public void setInvSliderValue(int value) {
		zoomSlider.setValue(inverted ? zoomSlider.getMaximum() - value : value);
	}

	/**
	 * @return the first visible unit
	 */
	public int getScrollValue() {
		return panBar.getValue();
	}

	/**
	 * @param value the first visible unit
	 */
	public void setScrollValue(int value) {
		panBar.setValue(value);
	}
}
