package roundtrip;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The sync boxes under a wave panel: with zoom sync on, zoom and pan follow the other wave panel;
 * with mark sync on, the marks do.
 */
class QuickPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JCheckBox zoomSyncBox = new JCheckBox("Zoom Sync");
	private JCheckBox markSyncBox = new JCheckBox("Mark Sync");

	/**
	 * @param wavePanel the wave panel these boxes belong to
	 */
	QuickPanel(WavePanel wavePanel) {
		super(new FlowLayout(FlowLayout.LEFT));
		zoomSyncBox.setToolTipText("Zoom and pan this panel together with the other wave panel");
		markSyncBox.setToolTipText("Move the marks of this panel together with the other wave panel");
		add(zoomSyncBox);
		add(markSyncBox);
		zoomSyncBox.addActionListener(e -> wavePanel.syncChanged());
		markSyncBox.addActionListener(e -> wavePanel.syncChanged());
	}

	/**
	 * @return true while zoom and pan follow the other panel
	 */
	public boolean isZoomSynced() {
		return zoomSyncBox.isSelected();
	}

	/**
	 * @return true while the marks follow the other panel
	 */
	public boolean isMarkSynced() {
		return markSyncBox.isSelected();
	}

	/**
	 * @param sync true to zoom and pan with the other panel
	 */
	public void setZoomSync(boolean sync) {
		zoomSyncBox.setSelected(sync);
	}

	/**
	 * @param sync true to move the marks with the other panel
	 */
	public void setMarksSync(boolean sync) {
		markSyncBox.setSelected(sync);
	}
}
