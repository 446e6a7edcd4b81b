/*
 * Builds the analysis frame, stacking vertically a decay/average wave panel, an input wave panel,
 * the spectrum panel, an STFT video control bar, a phase panel and a shared zoom/pan bar. The
 * visible panels share the window height according to the show flags in AnalysisParameters. Window
 * moves and resizes are written back to the main GUI, which supplies the position and size when a
 * window is built. The video buttons step or play through STFT frames through one shared index,
 * currentVideoFrame. Each shown frame is pushed to the spectrum plot, the video panel and a cursor
 * on the input wave. Play modes run on a background thread that polls videoStopped, which
 * stopVideo sets.
 */
package roundtrip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

class AnalysisWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private WavePanel ftWavePanel;	// class that contains the waveform display of the input
	private WavePanel decayWavePanel;		// class that contains the decaying envelope
	private DecayPanel decayInputPanel;		// the actual display of the decaying envelope
	private InputPanel ftInputPanel;		// the actual waveform display
	private AnalysisWindow thisWindow;
	private AnalysisParameters analysisParams;
	private SpectrumPanel spectrumPanel;	// the spectrum display panel
	private VideoPanel videoPanel;
	/**
	 * Shared by the event thread and the play thread; between plays it is kept in 0 to frame count
	 * minus 1.
	 */
	private int currentVideoFrame = 0;
	/**
	 * Milliseconds per STFT frame at speed 1, recomputed at the start of each play.
	 */
	private double stdInterval;
	/**
	 * Only the most recently started play thread is kept, and it is the one stopVideo interrupts.
	 */
	private Thread videoPlayThread;
	private boolean videoStopped = false;
	private JPanel phasePanel;
	private PhasePlotPanel phasePlotPanel;
	private ZoomPanPanel spectrumZoomPanel;
	private LineBorder panelsBorder;

	AnalysisWindow(FRTmain mainGUI) {
		super();
		setTitle("Analysis");
		thisWindow = this;
		analysisParams = mainGUI.getAnalysisParamsWindow();

		Point newPos = new Point(mainGUI.getAnalysisLastPosition().x, mainGUI.getAnalysisLastPosition().y + 27);
		this.setLocation(newPos);
		this.setPreferredSize(mainGUI.getAnalysisLastSize());
		this.setSize(mainGUI.getAnalysisLastSize());
		panelsBorder = new LineBorder(Color.lightGray, 3);  // standard border for all panels

		// Closing the frame hands its cleanup to the parameters window.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				analysisParams.analWinCloseActions();
			}

			@Override
			public void windowClosed(WindowEvent e) {
			}

		});

		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ce) {
				mainGUI.setAnalysisLastSize(thisWindow.getSize());
				ftWavePanel.inputPanLimits();
				decayWavePanel.inputPanLimits();
				spectrumPanel.spectrumPanLimits();
				configurePanels(false);	// false to make sure we don't refresh until all done
			}

			@Override
			public void componentMoved(ComponentEvent ce) {
				mainGUI.setAnalysisLastPosition(thisWindow.getLocation());
			}
		});

		decayWavePanel = new WavePanel(mainGUI, this, analysisParams.getRawWave(), InputPanel.InputFtDecay.InputDecay);
		decayInputPanel = (DecayPanel) decayWavePanel.getInputOrDecayPanel();
		TitledBorder decayTitle = new TitledBorder(panelsBorder, "Average and Decay", TitledBorder.CENTER, TitledBorder.TOP);
		decayWavePanel.setBorder(decayTitle);

		ftWavePanel = new WavePanel(mainGUI, this, analysisParams.getRawWave(), InputPanel.InputFtDecay.InputFT);
		ftInputPanel = ftWavePanel.getInputOrDecayPanel();
		TitledBorder ftWaveTitle = new TitledBorder(panelsBorder, "Input Wave", TitledBorder.CENTER, TitledBorder.TOP);
		ftWavePanel.setBorder(ftWaveTitle);

		spectrumZoomPanel = new ZoomPanPanel(true);
		ZoomPanResponder zoomPanResponder = new ZoomPanResponder();
		spectrumZoomPanel.addListener(zoomPanResponder);

		decayWavePanel.setOtherPanel(ftWavePanel);
		ftWavePanel.setOtherPanel(decayWavePanel);	// link the two panels

		spectrumPanel = new SpectrumPanel(mainGUI, spectrumZoomPanel);
		TitledBorder spectrumTitle = new TitledBorder(panelsBorder, "Fourier Transform Frequency Spectrum", TitledBorder.CENTER, TitledBorder.TOP);
		spectrumPanel.setBorder(spectrumTitle);

		videoPanel = new VideoPanel(thisWindow);
		VideoResponder videoResponder = new VideoResponder();
		videoPanel.addListener(videoResponder);

		phasePanel = new JPanel();
		TitledBorder phaseTitle = new TitledBorder(panelsBorder, "Fourier Transform Phase Spectrum", TitledBorder.CENTER, TitledBorder.TOP);
		phasePanel.setBorder(phaseTitle);
		phasePanel.setLayout(new BorderLayout());
		phasePlotPanel = new PhasePlotPanel(mainGUI);
		phasePlotPanel.setLayout(new BorderLayout());
		phasePanel.add(phasePlotPanel);

		this.setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		add(decayWavePanel);
		add(ftWavePanel);

		add(spectrumPanel);
		add(videoPanel);
		add(phasePanel);
		add(spectrumZoomPanel);

		// The spectrum pan limits are set before pack. configurePanels runs only after pack,
		// because the zoom bar and video bar heights it subtracts are zero until the frame has
		// been laid out.
		spectrumPanel.spectrumPanLimits();
		pack();
		configurePanels(true); // now we can refresh
		repaint();
	}

	private class ZoomPanResponder implements ZoomPanPanel.ZoomPanListener {

		@Override
		public void zoomedPanned() {
			if (spectrumPanel != null) {
				spectrumPanel.spectrumPanLimits();
				spectrumPanel.revalidate();
				spectrumPanel.repaint();
			}
			if (phasePanel != null) {
				phasePanel.revalidate();
				phasePanel.repaint();
			}
		}
	}

	/**
	 * Dispatches on the button label. Start, End and the two Step buttons move the index at once
	 * on the calling thread. Fwd, Bck, Loop and Bounce clear videoStopped and start a new play
	 * thread.
	 */
	private class VideoResponder implements VideoPanel.VideoButtonListener {

		@Override
		public void videoEvent(String button) {
			switch (button) {
				case "Start":
					currentVideoFrame = 0;
					videoPanel.updateFrame();
					spectrumPanel.getSpectrumPlotPanel().setFrame(currentVideoFrame);
					setVideoCursor();
					break;
				case "End":
					currentVideoFrame = analysisParams.getFtNframes() - 1;
					videoPanel.updateFrame();
					spectrumPanel.getSpectrumPlotPanel().setFrame(currentVideoFrame);
					setVideoCursor();
					break;
				case "Fwd":
					videoStopped = false;
					videoPlayThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// The frame interval is the STFT step length in time. For example, a
							// 441-sample step at 44100 Hz gives 10 ms, and at speed 2 each sleep
							// is 5 ms.
							stdInterval = (double) analysisParams.getFtStepSamples() / analysisParams.getAnalysisWindow().getFtInputPanel().getSampleRate() * 1000.0;
							long time = (long) (stdInterval / videoPanel.getSpeed());
							playFwd(time);
							videoPanel.unPauseButtons();
							// playFwd leaves the index equal to the frame count after a full pass,
							// so it is pulled back to the last frame. With 20 frames it ends at 20
							// and is reset to 19.
							if (currentVideoFrame >= analysisParams.getFtNframes()) {
								currentVideoFrame = analysisParams.getFtNframes() - 1;
							}
						}
					});
					videoPlayThread.start();
					break;
				case "Bck":
					videoStopped = false;
					videoPlayThread = new Thread(new Runnable() {
						@Override
						public void run() {
							stdInterval = (double) analysisParams.getFtStepSamples() / analysisParams.getAnalysisWindow().getFtInputPanel().getSampleRate() * 1000.0;
							long time = (long) (stdInterval / videoPanel.getSpeed());
							playBck(time);
							videoPanel.unPauseButtons();
							// A full backward pass ends at -1, so the index is reset to the first
							// frame.
							if (currentVideoFrame < 0) {
								currentVideoFrame = 0;
							}
						}
					});
					videoPlayThread.start();
					break;
				case "Loop":
					videoStopped = false;
					videoPlayThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Loop replays forward from frame 0 until stopped. The interval is
							// recomputed on each pass, so speed changes take effect at the next
							// pass.
							while (videoStopped == false) {
								stdInterval = (double) analysisParams.getFtStepSamples() / analysisParams.getAnalysisWindow().getFtInputPanel().getSampleRate() * 1000.0;
								long time = (long) (stdInterval / videoPanel.getSpeed());
								if (videoStopped == false) {
									playFwd(time);
								}
								if (videoStopped == false) {
									currentVideoFrame = 0;
								}
							}
							videoPanel.unPauseButtons();
							if (currentVideoFrame < 0) {
								currentVideoFrame = 0;
							}
							if (currentVideoFrame >= analysisParams.getFtNframes()) {
								currentVideoFrame = analysisParams.getFtNframes() - 1;
							}
						}
					});
					videoPlayThread.start();
					break;
				case "Bounce":
					videoStopped = false;
					videoPlayThread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (videoStopped == false) {
								stdInterval = (double) analysisParams.getFtStepSamples() / analysisParams.getAnalysisWindow().getFtInputPanel().getSampleRate() * 1000.0;
								long time = (long) (stdInterval / videoPanel.getSpeed());
								if (videoStopped == false) {
									playFwd(time);
								}
								if (videoStopped == false) {
									// A forward pass ends one past the last frame. Stepping back
									// first makes the backward pass start on the last frame, so
									// the end frames are shown on both passes.
									currentVideoFrame--;
									playBck(time);
								}
								// These clamps bring the index back into range both after a
								// backward pass ends at -1 and when a stop cuts the loop short.
								if (currentVideoFrame < 0) {
									currentVideoFrame = 0;
								}
								if (currentVideoFrame >= analysisParams.getFtNframes()) {
									currentVideoFrame = analysisParams.getFtNframes() - 1;
								}
							}
							videoPanel.unPauseButtons();
						}
					});
					videoPlayThread.start();
					break;
				case "StepBck":
					// Single steps clamp at the ends instead of wrapping. StepFwd stops at frame
					// count minus 1.
					int tmp = currentVideoFrame - 1;
					currentVideoFrame = (tmp >= 0 ? tmp : 0);
					spectrumPanel.getSpectrumPlotPanel().setFrame(currentVideoFrame);
					setVideoCursor();
					videoPanel.updateFrame();
					break;
				case "StepFwd":
					tmp = currentVideoFrame + 1;
					currentVideoFrame = Math.min(tmp, analysisParams.getFtNframes() - 1);
					spectrumPanel.getSpectrumPlotPanel().setFrame(currentVideoFrame);
					setVideoCursor();
					videoPanel.updateFrame();
					break;
				default:
					// Unknown labels are only logged; the index is left unchanged.
					System.out.println("Unexpected button in STFT video panel.");
					break;
			}
		}
	}

	/**
	 * Shows frames from the current index down to 0, sleeping time ms between them. The index is
	 * decremented after each display and sleep, so it ends at -1, or on the shown frame when
	 * stopped. An interrupt only cuts the sleep short, and the stop flag ends the loop.
	 */
	private void playBck(long time) {
		while (currentVideoFrame >= 0) {
			if (videoStopped) {
				break;
			}
			spectrumPanel.getSpectrumPlotPanel().setFrame(currentVideoFrame);
			setVideoCursor();
			videoPanel.updateFrame();
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
			}
			if (videoStopped == false) {
				currentVideoFrame--;
			}
		}
	}

	/**
	 * Forward counterpart of playBck. It ends with the index equal to the frame count, or on the
	 * shown frame when stopped.
	 */
	private void playFwd(long time) {
		while (currentVideoFrame < analysisParams.getFtNframes()) {
			if (videoStopped) {
				break;
			}
			spectrumPanel.getSpectrumPlotPanel().setFrame(currentVideoFrame);
			setVideoCursor();
			videoPanel.updateFrame();
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
			}
			if (videoStopped == false) {
				currentVideoFrame++;
			}
		}
	}

	/**
	 * Counts how many of the four content panels (input, spectrum, phase and decay) are shown. It
	 * then gives each of them an equal share of the height left after the title insets, the zoom
	 * bar and, when visible, the video bar.
	 */
	public void configurePanels(boolean refresh) {
		int panels = 0;
		if (analysisParams.getFFTShowInput()) {
			if (ftWavePanel != null) {
				ftWavePanel.setVisible(true);
				panels = panels + 1;
			}
		} else if (ftWavePanel != null) {
			ftWavePanel.setVisible(false);
		}
		if (analysisParams.getFFTShowSpectrum()) {
			if (spectrumPanel != null) {
				spectrumPanel.setVisible(true);
				panels = panels + 1;
				// The video bar appears only with the spectrum shown and the STFT combine mode
				// selected.
				if (analysisParams.getFTcombine() == AnalysisParameters.FTcombine.STFT) {
					videoPanel.setVisible(true);
				} else {
					videoPanel.setVisible(false);
				}
			}
		} else {
			if (spectrumPanel != null) {
				spectrumPanel.setVisible(false);
			}
			videoPanel.setVisible(false);
		}
		if (analysisParams.getFFTShowPhase()) {
			if (phasePanel != null) {
				phasePanel.setVisible(true);
				panels = panels + 1;
			}
		} else if (phasePanel != null) {
			phasePanel.setVisible(false);
		}
		if (analysisParams.getShowAvg()) {
			if (decayWavePanel != null) {
				decayWavePanel.setVisible(true);
				panels = panels + 1;
			}
		} else if (decayWavePanel != null) {
			decayWavePanel.setVisible(false);
		}

		int spectrumZoomHeight = 0;
		// The zoom bar serves both spectrum and phase, so it shows when either one is shown.
		if (analysisParams.getFFTShowSpectrum() || analysisParams.getFFTShowPhase()) {
			spectrumZoomPanel.setVisible(true);
			spectrumZoomHeight = spectrumZoomPanel.getHeight();
		} else {
			spectrumZoomPanel.setVisible(false);
		}

		int insets = thisWindow.getInsets().top;
		int availableHeight = thisWindow.getHeight() - insets - spectrumZoomHeight;
		if (videoPanel.isVisible()) {
			availableHeight = availableHeight - videoPanel.getHeight();
		}
		// For example, a window 800 high with a top inset of 30, a 40-high zoom bar, the video bar
		// hidden and 3 visible panels gives (800 - 30 - 40) / 3 = 243 each.
		int height = availableHeight / Math.max(panels, 1); // prevent divide by 0 if no visible panels
		// All four panels get the same preferred height, hidden ones included. The width comes
		// from the input wave panel.
		ftWavePanel.setPreferredSize(new Dimension(ftWavePanel.getWidth(), height));
		spectrumPanel.setPreferredSize(new Dimension(ftWavePanel.getWidth(), height));
		phasePanel.setPreferredSize(new Dimension(ftWavePanel.getWidth(), height));
		decayWavePanel.setPreferredSize(new Dimension(ftWavePanel.getWidth(), height));
		if (refresh) {
			thisWindow.revalidate();
		}
	}

	private void setVideoCursor() {
		// Frame n starts n steps after mark 1. With mark 1 at sample 1000, a step of 441 and frame
		// 3, the cursor is at 2323.
		int cursor = getFtInputPanel().getMark1Samples() + (analysisParams.getFtStepSamples()) * currentVideoFrame;
		ftInputPanel.setVideoCursor(cursor);
	}

	public AnalysisParameters getAnalysisParameters() {
		return analysisParams;
	}

	public SpectrumPanel getSpectrumPanel() {
		return spectrumPanel;
	}

	public ZoomPanPanel getSpectrumZoomPanel() {
		return spectrumZoomPanel;
	}

	public WavePanel getftWavePanel() {
		return ftWavePanel;
	}

	public InputPanel getFtInputPanel() {
		return ftInputPanel;
	}

	public DecayPanel getDecayInputPanel() {
		return decayInputPanel;
	}

	public VideoPanel getVideoPanel() {
		return videoPanel;
	}

	public void setAnalysisTitle(String t) {
		thisWindow.setTitle("Analysis: " + t);
	}

	/**
	 * Sets the index without range checks and refreshes only the video panel. The spectrum plot
	 * and the input cursor are not moved here.
	 */
	public void setCurrentVideoFrame(int f) {
		currentVideoFrame = f;
		videoPanel.updateFrame();
		videoPanel.repaint();
	}

	public int getCurrentVideoFrame() {
		return currentVideoFrame;
	}

	public void stopVideo() {
		// The flag stays set until the next play button clears it. The step buttons do not read
		// it.
		videoStopped = true;
		if (videoPlayThread != null) {
			videoPlayThread.interrupt();	// wake the playing thread from its sleep so it sees the stop flag
		}
	}
}
