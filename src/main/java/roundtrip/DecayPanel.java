package roundtrip;

import java.awt.Color;
import java.awt.Graphics;

/**
 * The wave of the decay analysis. Its marks cover the whole file at first. Once the decay analysis
 * has run it also draws the averaged envelope between the marks and the regression line, in the
 * wave's scale for Lin, or from 0 dB at the top to -100 dB at the bottom for Log Rel.
 */
class DecayPanel extends InputPanel {

	private static final long serialVersionUID = 1L;
	private static final double dBRange = 100.0;
	/**
	 * True while the envelope is drawn, which in Log Rel is in dB.
	 */
	private boolean drawingEnvelope;

	/**
	 * @param mainGUI the main window
	 * @param wavePanel the wave panel that holds this display
	 * @param rawWave the wave
	 */
	DecayPanel(FRTmain mainGUI, WavePanel wavePanel, RawWavFile rawWave) {
		super(mainGUI, wavePanel, rawWave, InputFtDecay.InputDecay);
		mark1Samples = 0;
		mark2Samples = rawWave.getFrameLength() - 1;
	}

	@Override
	protected int yOf(double value) {
		if (drawingEnvelope && analysisParams.getAvgLinLog() == AnalysisParameters.DecayLinLog.DECAY_LOG) {
			return (int) Math.round(-value / dBRange * getHeight());
		}
		return super.yOf(value);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		double[] avgWave = analysisParams.getAvgWave();
		if (getAnalysisIsStale() || avgWave == null) {
			return;
		}
		drawingEnvelope = true;
		int start = mark1Samples;
		int n = Math.min(avgWave.length, rawWave.getFrameLength() - start);
		double gradient = analysisParams.getDecayGradient();
		double intersect = analysisParams.getDecayIntersect();
		g.setColor(Color.orange.darker());
		plot(g, start, start + n, i -> avgWave[i - start]);
		g.setColor(Color.black);
		g.drawLine(xOf(start), yOf(intersect), xOf(start + n - 1), yOf(intersect + gradient * (n - 1)));
		drawingEnvelope = false;
	}
}
