/*
 * Swing panel that holds every control for one sound analysis: reading a channel of a wave file,
 * choosing what the AnalysisWindow shows, playing a range of the sound, measuring a decay rate
 * between two marks, and setting up a DFT, FFT or Chirp-Z transform. Listeners check text fields
 * when focus leaves them, store the values in fields and mark the analysis window's panels stale
 * so they are redrawn; the public getters expose those fields, and this object is handed to
 * FTrunner. Opening a file builds a RawWavFile, and postNewLogic then creates the AnalysisWindow
 * that most other actions need, so analysis stays null until a read succeeds. A transform starts
 * in doTransformActions and its result is collected in ftDoneActions; the decay runs in doDecay on
 * a SwingWorker, and playback runs play() and a cursor updater on their own threads, coordinated
 * through currentAudioState. Settings are saved to and restored from properties files through
 * AnalysisProperties.
 */
package roundtrip;
import static java.lang.Math.abs;
import static java.lang.Math.log10;
import static java.lang.Math.max;
import static java.lang.Math.sqrt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import java.util.Locale;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The constructor builds all sub-panels and attaches all listeners; after that, the fields below
 * are the shared state between the listeners, the worker threads and the getters. Most values live
 * twice, once in a Swing control and once in a field, and the listeners keep the two in step only
 * at the points where they run.
 */
class AnalysisParameters extends JPanel {
//Fourier parameters
	//Settings for Spectrum
	enum SpectrumScale {
		/**
		 * Export writes the current constant's toString and import compares the stored text with
		 * name(), so renaming a constant makes older properties files fall into the "Invalid Lin /
		 * Log FS / Log Rel" branch.
		 */
		SpectrumLinear, SpectrumLogFS, SpectrumLogRel
	}
	/**
	 * FTsingle transforms one window; FTaveraged and STFT use ftNframes frames spaced
	 * ftStepSamples apart and spread them over up to nAvailProcessors threads. The constant names
	 * are also the text stored in properties files and matched on import.
	 */
	enum FTcombine {
		FTsingle, FTaveraged, STFT
	}

	//Runs the decay analysis in the background and resets the controls when finished
	private class DecayWorker extends SwingWorker <Void, Void>{
		/**
		 * doDecay runs here on the worker thread, so the averaging loop does not block the event
		 * thread; it reports progress by writing soFar and calling decayProgress directly.
		 */
		@Override
		public Void doInBackground() {
			doDecay ();
			return null;
		}
		/**
		 * Runs on the event thread once doDecay has returned, whether it finished or returned
		 * early on cancel, so the button is re-enabled and decayRunning cleared in both cases.
		 */
		@Override
		public void done() {
			decayProgress.setProgress(0);
			decayAnalyseButton.setEnabled(true);
			decayRunning = false;
		}
	}

	/**
	 * Drives the play/pause button: STOPPED starts a new play thread, PLAYING pauses at the clip's
	 * frame position and PAUSED resumes from it. UpdateAudioCursor keeps polling until the state
	 * becomes STOPPED, and the clip's STOP listener acts only while the state is PLAYING.
	 */
	enum AudioState {
		STOPPED, PLAYING, PAUSED
	}
	private static final long serialVersionUID = 1L;
//General
	//Panels
	private LineBorder panelsBorder;
	/**
	 * cztPanel and ftFramesPanel share this one layout instance.
	 */
	private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
//Number formats
	private NumberFormat decimalFormat;
	/**
	 * Parses the CZT, A and harmonic fields with the default locale, so "1,5" is read as one and a
	 * half where comma is the decimal mark. NumberFormat.parse reads from the start and stops at
	 * the first character it cannot use, so "12abc" gives 12, while text that does not start with
	 * a number throws and leads to the "Invalid number" dialogs.
	 */
	private NumberFormat genFormat = NumberFormat.getInstance(Locale.getDefault());
	/**
	 * Both this field and analysisParamsObject are set to this in the constructor: the first is
	 * used as the parent for dialogs, the second is passed to FTrunner from inside anonymous
	 * classes where "this" would mean the listener.
	 */
	private JPanel analysisParamsFrame;
	private AnalysisParameters analysisParamsObject;
	/**
	 * Parent for dialogs and file choosers, and the route to the synthesis parameters and the tab
	 * switching used by Send to Synthesis and waveFromSynthesis.
	 */
	private FRTmain mainGUI;
	/**
	 * Null until postNewLogic is called with zero errors; each new file disposes the old window
	 * and a successful read builds a new one. Several handlers test it for null, but Stop, Reread,
	 * Send to Synthesis, the bins field and enDisableSendToSynth use it directly, so they depend
	 * on their controls staying disabled until data is loaded.
	 */
	private AnalysisWindow analysis;
//File info
	private FileInfo fileInfoWindow;
	/**
	 * myFilePath is the path picked in the open dialog; actualFilePath is filled in postNewLogic
	 * from the info window's filename and is what Reread reopens, what the results show and what
	 * parameter export stores. An empty string means no successful read yet.
	 */
	private String myFilePath = "";
	private String actualFilePath = "";
	/**
	 * The directory fields start empty; each chooser replaces an empty value with the user's home
	 * directory, and import and export fall back on each other's last directory before that.
	 */
	private String currentFileDir = "";
	private String currentImportDir = "";
	private String currentExportDir = "";
	private String currentPropertiesPath = "";
	/**
	 * Length in bytes of the chosen file, taken at open time and returned by getFileSize.
	 */
	private long fileSize;
	private File fileIn;
	/**
	 * Shared by the spectrum export and the parameter export; each of them opens a fresh writer
	 * into this field before writing, so neither relies on what the other left here.
	 */
	private BufferedWriter outBuffer = null;
	/**
	 * The loaded wave. It is replaced by Open, Reread and waveFromSynthesis, and play(), the decay
	 * analysis and the exports read samples, length and sample rate from it.
	 */
	private RawWavFile rawWave;
	private AnalysisProperties analysisProperties;
//Channels Choice
	private JLabel channelLabel = new JLabel("Channel");
	private JRadioButton channelLeftButton = new JRadioButton("Left");
	private JRadioButton channelRightButton = new JRadioButton("Right");
	private String channelTip = "Select the stereo channel to read.";
//Sound
	//file
		private JButton buttonOpenFile = new JButton ("Open");
		private String openFileTip = "Open a new wave file and read the selected channel.";
		private JButton buttonReread = new JButton ("Reread");
		private String rereadTip = "Reread the file with the selected channel";
		private JButton buttonShowInfo = new JButton("Info");
		private String showInfoTip = "Bring up a window with information about the file.";
	//Fourier Transform -Analysis Panel	
		//Show Data
		private JCheckBox showInput = new JCheckBox("Input");
		private String showInputTip = "Show or hide the Input panel.";
		private JLabel showInputSeparator = new JLabel("-");
		private JCheckBox decayShowBox = new JCheckBox("Decay");
		private String showAvgBoxTip = "Check to show the average and decay analysis.";
		//FT Analysis Components
		private JCheckBox ftShowWindow = new JCheckBox("Window");
		private String ftShowWindowTip = "Show the window function - if none of window, frames, original and final are selected, the input wave panel will not be shown";
		private JCheckBox ftShowFrames = new JCheckBox("Frames");
		private String ftShowFramesTip = "Show the frames of Averaged or STFT";
		private JCheckBox ftShowOriginal = new JCheckBox ("Original");
		private String ftShowOriginalTip= "Show the original wave - if none of window, original and final are selected, the input wave will not be shown"; 
		private JCheckBox ftShowFinal = new JCheckBox("Final");
		private String ftShowFinalTip = "show the final wave after applying the selected window - if none of window, original and final are selected, the input wave will not be shown"; 
		private JCheckBox ftShowSpectrum = new JCheckBox("Spectrum");
		private String ftShowSpectrumTip = "Show the spectrum diagram";
		private JCheckBox ftShowPhase = new JCheckBox("Phase");
		private String ftShowPhaseTip = "Show Phase diagram";
		//Show or hide Notes
		private JCheckBox showNotes = new JCheckBox ("Notes -");
		private String showNotesTip = "Show the musical notes in the spectrum";
	//temperament
		private JComboBox<String> temperamentBox = new JComboBox<String>();
		private String temperamentTip = "Select the temperament in which to show the frequencies of the notes";
		//A-frequency
		private JLabel aLabel = new JLabel ("A:");
		private JTextField aField = new JTextField();
		private String aTip = "Set the frequency of A for the notes";
		private JLabel aHzLabel = new JLabel ("Hz");
		//Harmonics
		private JCheckBox showHarmonics = new JCheckBox ("Harmonics");
		private String showHarmonicsTip = "Check to show the harmonics in the spectrum";
		private JLabel harmonicsFromLabel = new JLabel("from");
		private String harmonicsFromTip = "Set the frequency of the first harmonic (fundamental) in Hz";
		private JTextField harmonicsFromField = new JTextField();
		private JLabel harmonicsHzLabel = new JLabel("Hz");
		/**
		 * freqA for A and fundamental for the harmonics start from these defaults.
		 */
		private static final double defaultA = 440.0;
		/**
		 * Changed only when aField loses focus holding a positive number, or on import; both paths
		 * also pass the new value to ourTemperaments.setA so the note positions follow it.
		 */
		private double freqA = defaultA;
		private static final double defaultFundamental = 256.0;
		/**
		 * Changed only when harmonicsFromField loses focus holding a positive number, or on
		 * import, and read by the spectrum display through getFundamental.
		 */
		private double fundamental = defaultFundamental;
	//Audio
	private JLabel playFromLabel = new JLabel ("From");
		private JRadioButton fromStartButton = new JRadioButton ("Start");
		private String fromStartButtonTip = "Play from start of file";
		private JRadioButton fromMark1Button = new JRadioButton ("Mark1");
		private String fromMark1ButtonTip = "Play from Mark1";
		private JRadioButton fromMark2Button = new JRadioButton ("Mark2");
		private String fromMark2ButtonTip = "Play from Mark2";
	private JLabel playToLabel = new JLabel ("To");
		private JRadioButton toEndButton = new JRadioButton ("End");
		private String toEndButtonTip = "Play to end of file";
		private JRadioButton toMark1Button = new JRadioButton ("Mark1");
		private String toMark1ButtonTip = "Play to Mark1";
		private JRadioButton toMark2Button = new JRadioButton ("Mark2");
		private String toMark2ButtonTip = "Play to Mark2";
	private JCheckBox playLoopBox = new JCheckBox("Loop");
	private JLabel playLoopTimes = new JLabel ("times");
	private String playLoopTip = "Play selected range continually the given number of times.";
	private String playDurationTip = "Set the number of times to play the loop";
	/**
	 * Starts at 10, range 1 to 1000000 in steps of 1. The value is the total number of plays, and
	 * play() passes value minus one to Clip.loop, so 10 gives the first play and nine repeats.
	 */
	private SpinnerNumberModel playDurationModel = new SpinnerNumberModel (10,1,1000000,1);
	private JSpinner playDurationSpinner = new JSpinner (playDurationModel);
	//Play Volume
		private JLabel volumeLabel = new JLabel("Volume:");
		/**
		 * Range 0 to 100, starting at 10. Utils.convertGainToDB turns the position into gainDB,
		 * which is applied to the clip's MASTER_GAIN control when the line supports it; otherwise
		 * play() disables the slider.
		 */
		private JSlider volumeSlider = new JSlider (0,100, 10);
		private String volumeSliderTip = "Use the slider to change the sound volume.";
	/**
	 * The play/pause button label toggles between these two symbols: it shows the pause symbol
	 * while the sound plays and the play symbol when stopped or paused.
	 */
	private String pause = "\u23F8", play = "\u25BA";
	private JButton buttonPlayPause = new JButton (play);
	private String buttonPlayPauseTip = "Play or pause the sound"; 
	private JButton buttonStop = new JButton ("\u23F9");
	private String buttonStopTip = "Stop the sound";
//Average Decay range
	private JLabel decaySpanLabel = new JLabel("Span");
	/**
	 * Starts at 1 with step 2 and bounds 1 and 100001, so the spinner arrows only reach odd spans
	 * (1, 3, 5 ...). A typed even value such as 4 is accepted by the spinner and then raised to 5
	 * by doDecay, which needs an odd span for a window centred on each sample.
	 */
	private SpinnerNumberModel avgSpanModel = new SpinnerNumberModel(1, 1, 100001, 2);
	private JSpinner decaySpanSpinner = new JSpinner(avgSpanModel);
	private String avgSpanTip = "Set the number of samples over which to average the input wave. Must be odd.";
	private JRadioButton decayAvgButton = new JRadioButton("Avg.");
	private String avgAvgButtonTip = "Take the average of the samples in the span";
	private JRadioButton decayRmsButton = new JRadioButton("RMS");
	private String avgRmsButtonTip = "Take the Root Mean Square of the samples in the span";
	private JRadioButton decayLinButton = new JRadioButton("Lin");
	//Logarithmic scaling - relative to max amplitude
	private JRadioButton decayLogRelButton = new JRadioButton("Log Rel.");
	private String inLinTip = "Linear scaling for the input file.";
	private String inLogRelTip = "Logarithmic scaling relative to the maximum amplitude for the input file.";
	private JButton decayAnalyseButton = new JButton("Do Decay");
	private String decayAnalyseTip = "Click to calculate decay rate of the input wave between the marks.";
	/**
	 * A new monitor is made for each decay run, with range 0 to 100, and both doDecay on the
	 * worker thread and workPropertyChange on the event thread update it.
	 */
	private ProgressMonitor decayProgress;
	private DecayWorker decayWorker;
	/**
	 * Percentage of the decay work done, 0 to 100. doDecay writes it and workPropertyChange copies
	 * it into the progress monitor.
	 */
	private int soFar;
//FT Analysis	
	//FT Window function
		private String[] windowNames = new String[] {
			"Rectangle (none)", "Bartlett", "Welch", "Hamming", "Hann", "Blackman",
				"Exact Blackman", "Blackman-Harris-4", "Blackman-Harris-7", "Nuttall-3", "Nuttall-3a",
				"Nuttall-3b", "Nuttall-4", "Nuttall-4a", "Nuttall-4b", "Nuttall-4c", "Flat-Top-Fast-3",
				"Flat-Top-Fast-4", "Flat-Top-Fast-5", "Flat-Top-Min.Lobe-3", "Flat-Top-Min.Lobe-4",
				"Flat-Top-Min.Lobe-5", "Flat-Top-NI", "Flat-Top-HP", "Flat-Top-SR785", "Flat-Top-HFT70",
				"Flat-Top-HFT95","Flat-Top-HFT90D","Flat-Top-HFT116D", "Flat-Top-HFT144D", "Flat-Top-HFT169D",
				"Flat-Top-HFT196D", "Flat-Top-HFT223D", "Flat-Top-HFT248D", "Gaussian", "Kaiser-Bessel", "Tukey", "Exponential"
		};
		private JLabel functionLabel = new JLabel("Window Function:");
		/**
		 * Items come from windowNames in order, so the selected index equals what
		 * getIndexOfWindowFuntion returns for a name. The selected text is passed as functionName
		 * to WindowFunction.windowFunction, and the names Gaussian, Kaiser-Bessel, Tukey and
		 * Exponential are matched by exact text in validateParameter and ftWindowParameter to show
		 * and keep a parameter.
		 */
		private JComboBox<String> ftWindowBox = new JComboBox<String>(windowNames);
		private String ftWindowBoxTip = "Select the window for smoothing";
		private JLabel ftParameterLabel = new JLabel ("none");
		private String ftParameterLabelTip = "Parameter for window function";
		private JTextField ftParameterField = new JTextField();
		private String ftParameterFieldTip = "Parameter for window function";
		private String ftGaussianParameterTip = "The sigma value controls the width of the Gaussian window function";
		private String ftKaiserParameterTip = "The alpha value controls shape of the Kaiser-Bessel window function";
		private String ftTukeyParameterTip = "The alpha value controls the shape of the Tukey window function - 0 = rectangle, 1 = Hann";
		private String ftExponentialParameterTip = "The tau value controls the time constant";
		private JButton ftWindowDetailButton = new JButton ("Details");
		private String ftWindowDetailButtonTip = "Show details of the window function in a separate pop-up";

	//Fourier Transform Type
		private JRadioButton dftButton = new JRadioButton("DFT");
		private String dftButtonTip = "Analyse with Discrete Fourier Transform";
		private JRadioButton fftButton = new JRadioButton ("FFT");
		private String fftButtonTip = "Analyse with Fast Fourier Transform - Window size will be increased to a power of 2";
		private JRadioButton cztButton = new JRadioButton ("CZT");
		private String cztButtonTip = "Analyse with Chirp-Z Transform - set parameters below";
		private JLabel zeroPadLabel = new JLabel ("Zero pad");
		/**
		 * Samples of zero padding, 0 to 100000. Its value is added to the window size for the
		 * "Padded Window" line of the results, and getZeroPadding hands it to whatever reads it.
		 */
		private SpinnerNumberModel zeroPadModel = new SpinnerNumberModel (0,0,100000,1);
		private JSpinner zeroPadSpinner = new JSpinner (zeroPadModel);
		private String zeroPadTip = "Set the number of zero amplitude samples to add to the end of the window.";
		private JPanel cztPanel = new JPanel (flowLayoutLeft);
		private JLabel f0Label = new JLabel ("f\u2080");
		private JTextField f0Field = new JTextField (5);
		private String f0Tip = "Enter the starting frequency for the Chirp-Z transform in Hz";
		private JLabel fNLabel = new JLabel ("f\u2099");
		private JTextField fMaxField = new JTextField (5);
		private String fMaxtip = "Enter the end frequency for the Chirp-Z transform in Hz";
		private JLabel deltaFLabel = new JLabel ("\u0394f");
		private JTextField deltaField = new JTextField (5);
		private String deltaFtip = "Enter the frequency step for the Chirp-Z transform in Hz";
		private JLabel cztStepsLabel = new JLabel ("= x steps");
		private String cztStepsTip = "This shows the resulting number of frequency steps";
		private JCheckBox ftFilterDCbox = new JCheckBox ("Filter DC");
		private String ftFilterDCTip = "Check to filter out DC before doing Fourier Transform";
	//Spectrum Scale
		private JRadioButton ftLinButton = new JRadioButton ("Lin");
		private String ftLinButtonTip = "Show spectrum on linear amplitude scale";
		private JRadioButton ftLogFSButton = new JRadioButton ("Log FS");
		private String ftLogAbsButtonTip = "Show spectrum on a decibels full scale, i.e. relative to the maximum possible amplitude for the sample size";
		private JRadioButton ftLogRelButton = new JRadioButton ("Log Rel.");
		private String ftLogRelButtonTip = "Show the spectrum on a logarithmic dB scale relative to the maximum amplitude of the file";
	//FT Combining Spectra
		private JRadioButton ftSingleButton = new JRadioButton ("Single");
		private String ftSingleTip = "Selects a single Fourier Transform (DFT or FFT)";
		private JRadioButton ftAveragedButton = new JRadioButton ("Averaged");
		private String ftAveragedtip = "Selects an average of multiple overlapping DFTs or FFTs. Set the number"
				+ " of Frames and the Step between frames";
		private JRadioButton ftStftButton = new JRadioButton ("STFT");
		private String ftSftTip = "Selects a Short Time Fourier Transform. Set the number of Frames and "
				+ "the Step between frames";
		private JPanel ftFramesPanel = new JPanel (flowLayoutLeft);
		private JLabel nFramesLabel = new JLabel ("Frames:");
		private JTextField nFramesField = new JTextField (5);
		private String nFramesTip = "Set the number of analysis frames for averaging or STFT";
		private JLabel stepLabel = new JLabel ("Step:");
		private JTextField stepSamplesField = new JTextField (5);
		private String stepTip = "Set the step size, the number of samples between one frame and the next";
		private JLabel durationLabel = new JLabel ("");
		private String durationLabelTip = "This shows the overall duration analysed by the averaged or STFT transforms.";
	//Buttons
		private JButton buttonAnalyse = new JButton ("Do Transform");
		private String analyseTip = "Start the analysis";
	//Export Spectrum
		private JButton buttonSpectrumExport = new JButton ("Export Spectrum");
		private String spectrumExportTip = "Export the first n bins as CSV";
		private String newOverwriteDialog = "New output file already exists. Do you want to overwrite it?";
	//Send to Synthesis
		private JButton buttonToSynth = new JButton ("Send to Synthesis");
		private String toSynthTip = "Send the first n bins to the synthesis function";
		private JTextField expToSynthNum = new JTextField (3);
		private JLabel expToSynthNumLabel = new JLabel ("No. of Bins");
		private String expToSynthNumTip = "Set the number of bins to export or send to synthesis - 0 includes all.";
	//Parameters Export etc.
		private JButton buttonParamImport = new JButton ("Import Parameters");
		private String paramImportTip = "Import analysis parameters from a file";
		private JButton buttonParamExport = new JButton ("Export Parameters"); 
		private String paramExportTip = "Export the analysis parameters to a file."; 
	//Results	
		private JScrollPane resultScrollPane;
		private JPanel resultPanel = new JPanel();
		private JButton cancelButton = new JButton ("Cancel");
		private String cancelTip = "Cancel the currently running transform."; 
		private JTextArea resultArea = new JTextArea();
		private String resultTip = "The result of the Fourier and Decay analyses will be summarised here.";
	
//Fourier & Decay Common
	//Result Texts
		private String ftInitialResult = "No Transform done.";
		private String ftCalculatingResult = "Calculating";
		private String ftCancelled = "Transform Cancelled";
		/**
		 * ftResultText and decayResultText are the two halves of the results area; updateResults
		 * joins them with the data source and transform title each time it runs.
		 */
		private String ftResultText;
		private String decayInitialResult = "No Average done.";
		private String decayResultText;

		private String avgBtwMarksText;
	//Decay Analysis
		private boolean decayRunning;
		/**
		 * One value per sample from decay mark 1 to mark 2 inclusive, so marks 1000 and 1999 give
		 * 1000 values. It holds linear averages or RMS values, and in Log Rel mode doDecay
		 * overwrites them in place with dB values.
		 */
		private double[] avgWave;
		/**
		 * Largest linear average from the last decay run; doDecay sets it back to 0 in Log Rel
		 * mode, where the values are dB.
		 */
		private double avgWaveAbsMax;
		private double avgBtwMarks;	
		/**
		 * Floor of the dB scale. expLimit is computed from it in the constructor as 10^(-100/20) =
		 * 0.00001 and is the smallest ratio allowed before log10, so a silent stretch is shown as
		 * -100 dB rather than minus infinity.
		 */
		private double dBLimit = -100;
		private double expLimit;
		/**
		 * gradient is the least-squares slope of the decay values per sample index, gradientPerSec
		 * is that slope times the sample rate, and intersect is the line's value at index 0;
		 * getDecayGradient and getDecayIntersect return gradient and intersect.
		 */
		private double gradient;
		private double gradientPerSec;
		private double intersect;
		private Temperaments ourTemperaments;
//Zooming Pan Imaging
		private boolean resetZoomPan = true;
//Audio
	//Player
	private AudioState currentAudioState;
	/**
	 * Channel index reported by RawWavFile after a read, shown in the analysis title and in the
	 * results.
	 */
	private int actualChannel = 0;
	/**
	 * Clip for the current playback, null before the first play. play() replaces it on each new
	 * start, and pause, resume, stop and setSoundFrame act on it.
	 */
	private Clip outClip = null;
	private Thread soundThread = null;
	//Volume
	private float gainDB;
	/**
	 * Set by play() when the clip supports MASTER_GAIN, so moving the volume slider during
	 * playback changes the level at once; before any play it is null and the slider only updates
	 * gainDB.
	 */
	private FloatControl gainControl;
	/**
	 * startFrame and endFrame are the sample range chosen by play(); UpdateAudioCursor uses them
	 * to turn the clip's frame position back into a sample number of the file.
	 */
	private int startFrame;
	private int endFrame;
	private Thread audioCursorUpdateThread;
	/**
	 * -1 means no cursor to draw and no pause point. When audioPauseSample is 0 or more, play()
	 * starts from it instead of the From buttons, and Stop, the clip's end of playback and
	 * postNewLogic set it back to -1.
	 */
	private int audioCursor = -1;
	private int audioPauseSample = -1;
//Fourier
	//FT run
		private boolean ftRunning;
		/**
		 * One SpectrumBinList per frame. Index 0 is what the spectrum export and Send to Synthesis
		 * use; doTransformActions replaces the array with ftNframes empty lists and ftDoneActions
		 * swaps in the runner's result.
		 */
		private SpectrumBinList[] freqResults;
	//Output results
		private int expToSynthBins = 0;
		private FTrunner ourFTrunner;
	//Input for FFT
		private double[] windowFunction;
		private String functionName;
		private double windowFunctionMax;
		/**
		 * Parameter last passed to WindowFunction.windowFunction. gaussianSigma, kaiserAlpha,
		 * tukeyAlpha and exponentialTau keep each window's own value, so switching from Tukey to
		 * Gaussian and back brings the Tukey alpha back into the field.
		 */
		private double ftWindowParameter = 0.5;
		private double gaussianSigma = 0.5, kaiserAlpha = 3, tukeyAlpha = 0.5,
				exponentialTau = 0.5; //exponentialTau = exponential time constant
		private WindowFunctionWindow infoWindow;
		
		/**
		 * Window size actually transformed, as reported by FTrunner.getFFTexpandedSize in
		 * ftDoneActions; the frequency resolution and the exported bin spacing are the sample rate
		 * divided by it.
		 */
		private int expandedWindowWidth;
	//FT Run
	private long mainStart;
	//Progress bar
	private JProgressBar[] ftProgressBars;
	private int nUsedProcessors;
	//FT Types
	private FourierTransform.FTtype dFTfFTcZT;
	//CZT parameters
	private double cztF0 = defaultCZTf0, cztFmax = defaultCZTfMax, cztDeltaF = defaultCZTdeltaF;
	/**
	 * Derived by calculateCZTsteps from cztF0, cztFmax and cztDeltaF. With the defaults 100, 110
	 * and 1 Hz the constructor replaces the starting 100 with ceil(10 / 1) + 1 = 11.
	 */
	private int cztSteps = defaultCZTnSteps;
	//FT Recombination
	private FTcombine currentFTcombine;
	/**
	 * Set only by setFtLinLog, which runs in the constructor, at the start of each transform and
	 * on import. The scale buttons' own listener does not call it, so getFtLinLog and the exported
	 * value follow the buttons as they were at the last of those points.
	 */
	private SpectrumScale currentSpectrumScale;
	/**
	 * Threads that an averaged or STFT transform may use, fixed in the constructor;
	 * doTransformActions takes the smaller of this and the frame count.
	 */
	private int nAvailProcessors;
	//Stepping
		private int ftStepSamples;
		/**
		 * Starts at 1 so the constructor's freqResults array gets a single placeholder frame; the
		 * constructor later sets it to defaultnFrames (2) and shows that in nFramesField.
		 */
		private int ftNframes =1;

//Storage of preferences during session	
	private static final int defaultSampleRate = 44000;
	private static final int defaultStepSamples = 50;
	private static final int defaultnFrames = 2;
	static final int defaultWinSize = 1000;
	private static final double defaultCZTf0 = 100, defaultCZTdeltaF = 1;
	private static final int defaultCZTnSteps = 100;
	private static final double defaultCZTfMax = 110.0;
	
	// -------- Analysis FFT parameter field listener -----------
	private FocusListener stftFieldListener = new FocusListener() {
		// selectAll is deferred with invokeLater so it runs after the focus and mouse events now
		// being handled, which lets a click into the field select its whole text.
		public void focusGained( FocusEvent event ) {
			SwingUtilities.invokeLater( new Runnable() {
			      public void run() { 
			    	  JTextField field = (JTextField)event.getSource();
			    	  field.selectAll();
			      }
			});
		}
		// Temporary focus loss, such as switching to another window, is ignored, so the checks run
		// only when focus moves within the application. A rejected entry shows a dialog and leaves
		// the stored value unchanged while the field keeps showing the rejected text.
		public void focusLost( FocusEvent event ) {
			if (event.isTemporary() ) return;
			JTextField field = (JTextField)event.getSource();
			
			if (field == stepSamplesField) { 
				int tmp = defaultStepSamples;
				boolean stepOK = true;
				try {
					tmp = Integer.parseInt(field.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog( mainGUI, 
							"Invalid number in step Samples field");
					stepOK = false; 	// not a legal number
				}
				// Zero or negative steps are rejected; a step of 1 is the smallest allowed, which
				// makes consecutive frames overlap by all but one sample.
				if (stepOK && tmp < 1 ) { 
					JOptionPane.showMessageDialog( mainGUI, 
							"Step Samples must be at least 1");
					stepOK = false; 	// not a legal number
				}
				if (stepOK) ftStepSamples = tmp;
			} else if (field == nFramesField) {				// frames field
				int tmp = defaultnFrames;
				boolean framesOK = true;
				try {
					tmp = Integer.parseInt(field.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog( mainGUI, 
							"Invalid number in duration Frames field");
					framesOK = false; 	// not a legal number;
				}
				if (framesOK) {
					// Fewer than two frames would make averaging or STFT no different from a
					// single transform, so 2 is the lowest accepted count.
					if (tmp < 2) {
						JOptionPane.showMessageDialog( mainGUI, 
								"Frames must be at least 2");
						framesOK = false; 	// not a legal number
					}
					if (framesOK) ftNframes = tmp;	// use the value if it was valid
				}
			} else {
				JOptionPane.showMessageDialog( mainGUI,
						"Focus listener on non-existent field");
			}
			// if numbers make it go beyond end of file, make alternative number of frames
			if (analysis!= null && 
					analysis.getFtInputPanel().getMark1Samples()
						+  (ftNframes - 1) * ftStepSamples
						+ analysis.getFtInputPanel().getWindowSize() 
									> rawWave.getFrameLength()-1) {
				// The end-of-file check runs after either field loses focus, with the stored
				// values, so it also runs after an invalid entry. When the last frame would end
				// past the file, the frame count becomes the most frames that fit. With 10000
				// frames, mark1 at 1000, window 1024 and step 512: (10000 - 1 - 1000 - 1024) /
				// 512 = 15.58, truncated to 15, plus 1 gives 16. The last window then ends at
				// 1000 + 15*512 + 1024 = 9704.
				ftNframes= 1 + (int)(
						( (double)rawWave.getFrameLength() - 1
							- analysis.getFtInputPanel().getMark1Samples() 
							- analysis.getFtInputPanel().getWindowSize() ) / ftStepSamples);
				// The reduced count is written back into the field so the text shown matches
				// ftNframes.
				nFramesField.setText(String.valueOf(ftNframes));
				JOptionPane.showMessageDialog( analysisParamsFrame, 
						"The selected frames go beyond the end of the file.\n"
						+ " The number of frames has been reduced to make it fit");
			}
			// Besides refreshing the "covering" label, updateDuration marks the transform stale
			// when an analysis window exists, so any change of these fields invalidates the shown
			// spectrum.
			updateDuration();				
		}
	};
	
	// -------- FFT Averaged or Single Listener for radio buttons -----------
	private ActionListener ftCombineButtonListener = new ActionListener() {
		// Stores the chosen combination and enables the frames and step fields only for Averaged
		// and STFT; the stored value is what doTransformActions and updateResults read.
		public void actionPerformed(ActionEvent e) {
			if (ftSingleButton.isSelected() ) {
				currentFTcombine = FTcombine.FTsingle;
				enDisableFrames(false);
			}
			else if ( ftAveragedButton.isSelected() ) {
				currentFTcombine = FTcombine.FTaveraged;
				enDisableFrames(true);
			} else { 	// STFT
				currentFTcombine = FTcombine.STFT;
				enDisableFrames(true);
			}
			// Marking the input panel stale tells the analysis window that the spectrum no longer
			// matches the settings; the repaint makes it show that.
			if (analysis!=null) {				
				analysis.getFtInputPanel().setAnalysisIsStale(true);
				analysis.repaint();
			}
		}
	}; 
	
	// -------- DFT, FFT or CZT Listener for radio buttons -----------
	private ActionListener ftTypeButtonListener = new ActionListener() {
		// Switching to a different transform type sets resetZoomPan, because the frequency axis
		// changes. Switching between CZT and DFT or FFT also replaces freqResults with ftNframes
		// slots where only slot 0 holds an empty list, dropping the old spectrum; the other slots
		// stay null until the next transform fills the array.
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == dftButton) {
				if (dFTfFTcZT != FourierTransform.FTtype.DFT) resetZoomPan = true;
				if (dFTfFTcZT==FourierTransform.FTtype.CZT) {
					freqResults = new SpectrumBinList[ftNframes];
					freqResults[0] = new SpectrumBinList();	// just one frame of bins
				}
				dFTfFTcZT = FourierTransform.FTtype.DFT;
				enDisableCZT(false);
			}
			else if (e.getSource() == fftButton) {
				if (dFTfFTcZT != FourierTransform.FTtype.FFT) resetZoomPan = true;
				if (dFTfFTcZT==FourierTransform.FTtype.CZT) {
					freqResults = new SpectrumBinList[ftNframes];
					freqResults[0] = new SpectrumBinList();	// just one frame of bins
				}
				dFTfFTcZT = FourierTransform.FTtype.FFT;
				enDisableCZT(false);				
			}
			else if (e.getSource() == cztButton) {
				if (dFTfFTcZT != FourierTransform.FTtype.CZT) resetZoomPan = true;
				if (dFTfFTcZT==FourierTransform.FTtype.DFT || 
						dFTfFTcZT==FourierTransform.FTtype.FFT) {
					freqResults = new SpectrumBinList[ftNframes];
					freqResults[0] = new SpectrumBinList();	// initialize just 1st frame
				}
				dFTfFTcZT = FourierTransform.FTtype.CZT;
				enDisableCZT(true);				
			} else {
				// Only reached if this listener is attached to some other component; the early
				// return skips the stale marking.
				JOptionPane.showMessageDialog( mainGUI, 
						"DDFT/FFT/CZT Type action listener on non-existent field");
				return;
			}
			if (analysis!=null) { 
				analysis.getFtInputPanel().setAnalysisIsStale(true);
				analysis.repaint();
			}
		}
	};
	
    //	------------ ACTION LISTENERS -------------
    private ActionListener playButtonListener = new ActionListener() {
		// Re-applies the rules that keep the To choices after the From choice whenever any From or
		// To button is clicked.
		public void actionPerformed(ActionEvent e) {
			playButtonLogic();
		}
	};

	
	private ActionListener ftLogLinButtonListener = new ActionListener() {
		// After the stale mark, enDisableSendToSynth always finds the analysis stale and disables
		// Send to Synthesis, so it comes back only after the next transform and only when Lin is
		// selected.
		public void actionPerformed(ActionEvent e) {
			if (analysis == null) return;
			analysis.getFtInputPanel().setAnalysisIsStale(true);
			analysis.repaint();	
			enDisableSendToSynth();
		}
	};
	
	// ---- for CZT fields 
	private FocusListener cztFieldListener = new FocusListener() {
		@Override
		public void focusGained(FocusEvent event) {
			// Same deferred select-all as the frame fields, so clicking into a CZT field selects
			// its whole text.
			SwingUtilities.invokeLater( new Runnable() {
		      public void run() { 
		    	  JTextField field = (JTextField)event.getSource();
		    	  field.selectAll();
		      }
			});			
		}

		@Override
		public void focusLost(FocusEvent event) {
			if (event.isTemporary() ) return;
			JTextField field = (JTextField)event.getSource();
			boolean f0OK;
			
			if (field == f0Field) {	// f0 field
				f0OK = true;
				Number tmp = 0;
				double tmp2 = defaultCZTf0;
				try {
					tmp = genFormat.parse(field.getText());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog( mainGUI,"Invalid number in CZT f0");
					f0OK = false; 	// not a legal number
				}
				if (f0OK) {
					tmp2 = tmp.doubleValue();
					if (tmp2 < 0.0 ) { 
						JOptionPane.showMessageDialog( mainGUI, "CZT f0 cannot be less than 0");
						f0OK= false;
					}
				}
				if (f0OK) cztF0 = tmp2;
				
			} else if (field == deltaField) {	// delta f
				f0OK = true;
				Number tmp = 0;
				double tmp2 = defaultCZTdeltaF;
				try {
					tmp = genFormat.parse(field.getText());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog( mainGUI,"Invalid number in CZT delta F");
					f0OK= false; 	// not a legal number
				}	
				if (f0OK) {
					tmp2 = tmp.doubleValue();
					if (tmp2 < 0.0 ) { 
						JOptionPane.showMessageDialog( mainGUI, "CZT delta F cannot be less than 0.0");
						f0OK = false;
					}
				}
				if (f0OK) cztDeltaF = tmp2;
				
			} else if (field == fMaxField) {	// fMax (fN) end frequency
				Number tmp = 0;
				double tmp2 = defaultCZTfMax;
				boolean nfOK = true;
				try {
					tmp = genFormat.parse(field.getText());
				} catch (Exception e) {
					JOptionPane.showMessageDialog( mainGUI, "Invalid number in CZT fN field");
					nfOK = false; 		// not a legal number
				}
				if (nfOK) { 
					tmp2 = tmp.doubleValue();
					if (tmp2 < 0.1 ) { 
						JOptionPane.showMessageDialog( mainGUI, "CZT fN must be at least 0.1");
						nfOK = false;
					}
					// getSampleRate is used with integer division, so at 44100 Hz the limit is
					// 22050; entering 30000 shows the aliasing warning but cztFmax still becomes
					// 30000.
					if ( analysis != null && tmp2 > analysis.getFtInputPanel().getSampleRate()/2) {
						JOptionPane.showMessageDialog( mainGUI, "The maximum frequency is greater than the Nyquist frequency "
							+ analysis.getFtInputPanel().getSampleRate()/2 + "Hz and would give aliasing.");
					}
				}
				if (nfOK) cztFmax = tmp2;
			} else {
				JOptionPane.showMessageDialog( mainGUI, "Focus listener on non-existent field");
			}
			if (cztFmax <= cztF0) { 
				JOptionPane.showMessageDialog( mainGUI, "CZT end frequency must be greater than starting frequency.");
			}			
			// Recomputed from the stored values after every field: f0 100, fN 110 and delta f 0.3
			// give ceil(33.33) + 1 = 35 steps, and the label shows "=35 steps".
			cztSteps = calculateCZTsteps();		// automatically update
			cztStepsLabel.setText("=" + String.valueOf(cztSteps)+" steps");
		}
	};
	
	/**
	 * Any change of the span invalidates the decay result, so the decay panel is marked stale and
	 * redrawn; the span itself is read from the spinner when doDecay runs.
	 */
	private ChangeListener decaySpinnerListener = new ChangeListener() {

		@Override
		public void stateChanged(ChangeEvent e) {
			
			if (analysis!=null) {
				analysis.getDecayInputPanel().setAnalysisIsStale(true);
				analysis.repaint();
			}			
		}	
	};
	
	/**
	 * Switching between Avg. and RMS invalidates the decay result; the choice is read from the
	 * buttons through getDecayAvgRMS when doDecay runs.
	 */
	private ActionListener decayAvgRMSListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (analysis!=null) {				
				analysis.getDecayInputPanel().setAnalysisIsStale(true);
				analysis.repaint();	
			}
		}
	}; 
	
	/**
	 * Switching between Lin and Log Rel invalidates the decay result; doDecay reads the choice
	 * again through getAvgLinLog.
	 */
	private ActionListener decayLogLinButtonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			if (analysis == null) return;
			analysis.getDecayInputPanel().setAnalysisIsStale(true);
			analysis.repaint();			
		}
	};
	
	private ActionListener ftWindowBoxListener = new ActionListener() {
		// Order matters here: ftWindowParameter first shows or hides the parameter field and fills
		// it with the chosen window's stored value, then the field is parsed and checked with set
		// false, which copies the parsed value into ftWindowParameter without touching the stored
		// per-window value. Only then is the window recomputed, so the new window uses its own
		// parameter and not the previous window's.
		public void actionPerformed(ActionEvent event) {
			JComboBox<?> which = (JComboBox<?>)event.getSource();
			functionName = (String)which.getSelectedItem();
			ftWindowParameter(functionName);					// then update any labels & functions
            which.transferFocus(); 			// take focus away from jComboBox so further focus events don't get intercepted
            double parameter = Utils.parseLocalDouble( ftParameterField.getText() );
            if ( validateParameter((String)ftWindowBox.getSelectedItem(), parameter, false) ) {
            	ftParameterField.setText(decimalFormat.format(parameter));
            }
            calculateWindowFunction();
		}
	};

    /**
     * Builds the whole panel top to bottom: number formats and placeholder results, tool tips, the
     * initial disabled state, then each titled sub-panel with its listeners, and finally the
     * scrolling layout. analysis is still null here, so listeners that fire during construction
     * skip the window and analysis updates.
     */
    public AnalysisParameters(FRTmain parentGUI) {
        mainGUI = parentGUI;
        analysisParamsFrame = this;
        analysisParamsObject = this;

        // 10^(-100 / 20) = 0.00001, the amplitude ratio of -100 dB used as the floor in doDecay.
        expLimit = Math.pow(10.0, dBLimit / 20.0);

        panelsBorder = new LineBorder(Color.lightGray, 3);
        decimalFormat = new DecimalFormat("#.###");
        decimalFormat = NumberFormat.getInstance(Locale.getDefault());
        // Fields show numbers in the default locale with 1 to 5 fraction digits, so 440 appears as
        // "440.0", or "440,0" where comma is the decimal mark, which genFormat reads back.
        decimalFormat.setMaximumFractionDigits(5);
        decimalFormat.setMinimumFractionDigits(1);
        ourTemperaments = new Temperaments();
        // Replaces the empty box from the field initializer before any tool tip, listener or panel
        // uses it, so every later call acts on the filled box.
        temperamentBox = new JComboBox<>(ourTemperaments.getTemperamentNames());

        aField.setText(decimalFormat.format(256.0));

        harmonicsFromField.setText(decimalFormat.format(defaultFundamental));

        // Gives the first frame a single placeholder bin so freqResults[0] holds data before any
        // transform; ftNframes is still 1 here, so only one list is made.
        freqResults = new SpectrumBinList[ftNframes];
        for (int i = 0; i < ftNframes; i++) {
            freqResults[i] = new SpectrumBinList();
            freqResults[i].addSpectrumBin(new SpectrumBin(1.0, 1.0, 0.0));
        }

        // leave two processors free, but use at least one
        nAvailProcessors = Math.max(Runtime.getRuntime().availableProcessors() - 2, 1);

        ftWindowBox.setSelectedIndex(0);
        functionName = (String) ftWindowBox.getSelectedItem();
        ftParameterField.setText(decimalFormat.format(ftWindowParameter));

        channelLabel.setToolTipText(channelTip);
        channelLeftButton.setToolTipText(channelTip);
        channelRightButton.setToolTipText(channelTip);
        showInput.setToolTipText(showInputTip);
        decayShowBox.setToolTipText(showAvgBoxTip);
        ftShowWindow.setToolTipText(ftShowWindowTip);
        ftShowFrames.setToolTipText(ftShowFramesTip);
        ftShowOriginal.setToolTipText(ftShowOriginalTip);
        ftShowFinal.setToolTipText(ftShowFinalTip);
        ftShowSpectrum.setToolTipText(ftShowSpectrumTip);
        ftShowPhase.setToolTipText(ftShowPhaseTip);
        showNotes.setToolTipText(showNotesTip);
        temperamentBox.setToolTipText(temperamentTip);
        aField.setToolTipText(aTip);
        showHarmonics.setToolTipText(showHarmonicsTip);
        harmonicsFromField.setToolTipText(harmonicsFromTip);
        fromStartButton.setToolTipText(fromStartButtonTip);
        fromMark1Button.setToolTipText(fromMark1ButtonTip);
        fromMark2Button.setToolTipText(fromMark2ButtonTip);
        toEndButton.setToolTipText(toEndButtonTip);
        toMark1Button.setToolTipText(toMark1ButtonTip);
        toMark2Button.setToolTipText(toMark2ButtonTip);
        playLoopBox.setToolTipText(playLoopTip);
        playLoopTimes.setToolTipText(playLoopTip);
        playDurationSpinner.setToolTipText(playDurationTip);
        volumeLabel.setToolTipText(volumeSliderTip);
        volumeSlider.setToolTipText(volumeSliderTip);
        buttonPlayPause.setToolTipText(buttonPlayPauseTip);
        buttonStop.setToolTipText(buttonStopTip);
        decaySpanLabel.setToolTipText(avgSpanTip);
        decaySpanSpinner.setToolTipText(avgSpanTip);
        decayAvgButton.setToolTipText(avgAvgButtonTip);
        decayRmsButton.setToolTipText(avgRmsButtonTip);
        decayLinButton.setToolTipText(inLinTip);
        decayLogRelButton.setToolTipText(inLogRelTip);
        buttonOpenFile.setToolTipText(openFileTip);
        buttonReread.setToolTipText(rereadTip);
        buttonShowInfo.setToolTipText(showInfoTip);
        decayAnalyseButton.setToolTipText(decayAnalyseTip);
        ftWindowBox.setToolTipText(ftWindowBoxTip);
        ftParameterLabel.setToolTipText(ftParameterLabelTip);
        ftParameterField.setToolTipText(ftParameterFieldTip);
        ftWindowDetailButton.setToolTipText(ftWindowDetailButtonTip);
        ftSingleButton.setToolTipText(ftSingleTip);
        ftAveragedButton.setToolTipText(ftAveragedtip);
        ftStftButton.setToolTipText(ftSftTip);
        dftButton.setToolTipText(dftButtonTip);
        fftButton.setToolTipText(fftButtonTip);
        cztButton.setToolTipText(cztButtonTip);
        zeroPadLabel.setToolTipText(zeroPadTip);
        zeroPadSpinner.setToolTipText(zeroPadTip);
        f0Label.setToolTipText(f0Tip);
        f0Field.setToolTipText(f0Tip);
        fMaxField.setToolTipText(fMaxtip);
        deltaField.setToolTipText(deltaFtip);
        cztStepsLabel.setToolTipText(cztStepsTip);
        ftFilterDCbox.setToolTipText(ftFilterDCTip);
        ftLinButton.setToolTipText(ftLinButtonTip);
        ftLogFSButton.setToolTipText(ftLogAbsButtonTip);
        ftLogRelButton.setToolTipText(ftLogRelButtonTip);
        buttonAnalyse.setToolTipText(analyseTip);
        buttonSpectrumExport.setToolTipText(spectrumExportTip);
        buttonToSynth.setToolTipText(toSynthTip);
        expToSynthNum.setToolTipText(expToSynthNumTip);
        buttonParamImport.setToolTipText(paramImportTip);
        buttonParamExport.setToolTipText(paramExportTip);
        nFramesLabel.setToolTipText(nFramesTip);
        nFramesField.setToolTipText(nFramesTip);
        stepLabel.setToolTipText(stepTip);
        stepSamplesField.setToolTipText(stepTip);
        durationLabel.setToolTipText(durationLabelTip);
        resultArea.setToolTipText(resultTip);
        cancelButton.setToolTipText(cancelTip);

        // With false this never reaches enDisableSendToSynth, which needs analysis, so it can run
        // before any file is loaded.
        enDisAbleButtonsForData(false);
        buttonReread.setEnabled(false);

        currentAudioState = AudioState.STOPPED;
        ftRunning = false;
        decayRunning = false;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Read File Panel
        JPanel filePanel = new JPanel(flowLayoutLeft);

        TitledBorder filePanelTitle = new TitledBorder(panelsBorder, "Read File", TitledBorder.LEFT, TitledBorder.TOP);
        filePanel.setBorder(filePanelTitle);
        filePanel.add(channelLabel);
        filePanel.add(channelLeftButton);
        filePanel.add(channelRightButton);
        ButtonGroup channelGroup = new ButtonGroup();
        channelGroup.add(channelLeftButton);
        channelGroup.add(channelRightButton);
        channelLeftButton.setSelected(true);
        filePanel.add(buttonOpenFile);
        filePanel.add(buttonReread);
        filePanel.add(buttonShowInfo);
        // Stops any playback, clears the transform state and window function, and resets the
        // window to the first entry before asking for a file. If the dialog is cancelled, those
        // resets stay. After a choice the old analysis window is disposed and the runner and decay
        // wave dropped before the new file is read, so nothing refers to the old data once reading
        // starts.
        buttonOpenFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (outClip != null) {  //  stop any playing sound
                    if (soundThread != null) {
                        outClip.stop();
                        soundThread.interrupt();
                        audioCursorUpdateThread.interrupt();
                    }
                }
                currentAudioState = AudioState.STOPPED;
                buttonStop.setEnabled(false);
                buttonReread.setEnabled(false);
                freqResults[0] = new SpectrumBinList();
                windowFunction = null;
                ftWindowBox.setSelectedIndex(0);
                functionName = (String) ftWindowBox.getSelectedItem();
                ftParameterLabel.setVisible(false);
                ftParameterField.setVisible(false);
                decayAnalyseButton.setSelected(false);

                // An empty directory means no file has been opened yet, so the chooser starts in
                // the user's home directory.
                if (currentFileDir == "") {
                    currentFileDir = System.getProperty("user.home");
                }
                JFileChooser openChooser = new JFileChooser(currentFileDir);
                openChooser.setDialogTitle("Open an Existing File");
                int openChoice = openChooser.showOpenDialog(mainGUI);
                if (openChoice != JFileChooser.APPROVE_OPTION) {
                    buttonReread.setEnabled(false);
                    return;
                }
                File chosenOpenFile = openChooser.getSelectedFile();  // this provides the chosen file
                myFilePath = chosenOpenFile.getAbsolutePath();
                currentFileDir = chosenOpenFile.getParent();
                fileSize = chosenOpenFile.length();

                fileIn = new File(myFilePath);
                rawWave = new RawWavFile(mainGUI, fileIn);

                if (analysis != null) {
                    analysis.dispose();   // close any existing analysis window
                }
                ourFTrunner = null;
                avgWave = null;

                // Reading starts only after the old analysis window and runner have been dropped.
                rawWave.readFile(RawWavFile.PostProcessing.Logic1);
            }
        });
        buttonReread.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stops the current playback before reading the same file again with the channel
                // now selected.
                if (outClip != null) {  //  stop any playing sound
                    outClip.stop();
                    soundThread.interrupt();
                    audioCursorUpdateThread.interrupt();
                }
                currentAudioState = AudioState.STOPPED;
                buttonStop.setEnabled(false);

                // actualFilePath is empty until a read has succeeded, so Reread does nothing
                // before that.
                if (!actualFilePath.equals("")) {
                    myFilePath = actualFilePath;
                    fileIn = new File(actualFilePath);
                    rawWave = new RawWavFile(mainGUI, fileIn);
                    if (analysis != null) {
                        analysis.dispose();
                    }
                    rawWave.readFile(RawWavFile.PostProcessing.Logic1);
                    buttonPlayPause.setEnabled(true);
                    analysis.getFtInputPanel().setAnalysisIsStale(true);
                    analysis.repaint();
                }
            }
        });

        // The info window comes from rawWave and is shown only while an analysis window with an
        // input panel exists.
        buttonShowInfo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (analysis != null) {
                    if (analysis.getFtInputPanel() != null) {
                        fileInfoWindow = rawWave.getInfoWindow();
                        fileInfoWindow.showWindow();
                    }
                }
            }
        });

        // View Panel
        //    View first row
        JPanel viewPanel1 = new JPanel(flowLayoutLeft);
        viewPanel1.add(decayShowBox);
        viewPanel1.add(ftShowSpectrum);
        viewPanel1.add(ftShowPhase);
        //    View second row
        JPanel viewPanel2 = new JPanel(flowLayoutLeft);
        viewPanel2.add(showNotes);
        viewPanel2.add(temperamentBox);
        viewPanel2.add(aLabel);
        viewPanel2.add(aField);
        viewPanel2.add(aHzLabel);
        //    View third row
        JPanel viewPanel3 = new JPanel(flowLayoutLeft);
        viewPanel3.add(showHarmonics);
        viewPanel3.add(harmonicsFromLabel);
        viewPanel3.add(harmonicsFromField);
        viewPanel3.add(harmonicsHzLabel);
        //    View fourth row
        JPanel viewPanel4 = new JPanel(flowLayoutLeft);
        viewPanel4.add(showInput);
        viewPanel4.add(showInputSeparator);
        viewPanel4.add(ftShowWindow);
        viewPanel4.add(ftShowFrames);
        viewPanel4.add(ftShowOriginal);
        viewPanel4.add(ftShowFinal);
        //    View frame that holds all these rows
        Box viewPanel = Box.createVerticalBox();
        TitledBorder viewPanelTitle = new TitledBorder(panelsBorder, "View", TitledBorder.LEFT, TitledBorder.TOP);
        viewPanel.setBorder(viewPanelTitle);
        viewPanel.add(viewPanel1);
        viewPanel.add(viewPanel2);
        viewPanel.add(viewPanel3);
        viewPanel.add(viewPanel4);
        // set initial values and listener actions
        decayShowBox.setSelected(false);
        ftShowSpectrum.setSelected(true);
        ftShowPhase.setSelected(false);
        showNotes.setSelected(false);
        showHarmonics.setSelected(false);
        showInput.setSelected(true);
        ftShowWindow.setSelected(true);
        ftShowFrames.setSelected(true);
        ftShowOriginal.setSelected(true);
        ftShowFinal.setSelected(true);
        enDisableNotesHarmonics();
        enDisableNotesFields(showNotes.isSelected());
        enDisableHarmonicsFields(showHarmonics.isSelected());
        // configurePanels rebuilds which panels are shown; inputPanLimits then recomputes the
        // decay panel's pan range so showing it with the current marks stays within the wave.
        decayShowBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // show or hide the decay results
                if (analysis != null) {
                    analysis.configurePanels(true);
                    // make sure showing the decay panel with input marks doesn't cause an error
                    analysis.getDecayInputPanel().getWavePanel().inputPanLimits();
                    analysis.repaint(); // make result frame visible or invisible

                }
            }
        });
        ftShowSpectrum.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // Show or hide the spectrum
                if (analysis != null) {
                    analysis.configurePanels(true);
                    analysis.repaint(); // make result frame visible or invisible
                }
                enDisableNotesHarmonics();
            }
        });
        ftShowPhase.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // Show or hide the phase
                if (analysis != null) {
                    analysis.configurePanels(true);
                }
            }
        });
        showNotes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // Show or hide the notes in the spectrum
                enDisableNotesFields(showNotes.isSelected());
                if (analysis != null) {
                    analysis.repaint();
                }
            }

        });
        // The temperament object is updated before the repaint so notes are drawn in the new
        // temperament at once.
        temperamentBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ourTemperaments.setTemperament(getSelectedTemperament());
                if (analysis != null) {
                    analysis.repaint();
                }
            }
        });
        // Replaces the earlier text with the default A of 440 Hz, shown as "440.0" in the default
        // locale.
        aField.setText(decimalFormat.format(defaultA));
        aField.setColumns(4);
        aField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent f) {

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JTextField field = (JTextField) f.getSource();
                        field.selectAll();
                    }
                });
            }

            @Override
            public void focusLost(FocusEvent f) {
                // Temporary focus loss, such as switching windows, is ignored, so the value is
                // checked only when focus moves within the application.
                if (f.isTemporary()) {
                    return;
                }
                JTextField field = (JTextField) f.getSource();
                boolean f0OK = true;
                Number tmp = 0;
                double tmp2 = defaultA;
                try {
                    tmp = genFormat.parse(field.getText());
                } catch (Exception n) {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid number in A");
                    f0OK = false;
                }
                if (f0OK) {
                    tmp2 = tmp.doubleValue();
                    // Zero and negative A frequencies are rejected; the old freqA stays in use
                    // while the field still shows the rejected text.
                    if (tmp2 <= 0.0) {
                        JOptionPane.showMessageDialog(mainGUI, "A must be greater than 0");
                        f0OK = false;
                    }
                }
                // Both freqA and the temperament object are updated together so the notes and
                // getFreqA agree.
                if (f0OK) {
                    freqA = tmp2;
                    ourTemperaments.setA(freqA);
                }
                if (analysis != null) {
                    analysis.repaint();
                }
            }
        });
        showHarmonics.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // Show or hide the Harmonics in the spectrum
                enDisableHarmonicsFields(showHarmonics.isSelected());
                if (analysis != null) {
                    analysis.repaint();
                }
            }

        });
        harmonicsFromField.setText(decimalFormat.format(defaultFundamental));
        harmonicsFromField.setColumns(5);
        harmonicsFromField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent f) {

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JTextField field = (JTextField) f.getSource();
                        field.selectAll();
                    }
                });
            }

            @Override
            public void focusLost(FocusEvent f) {
                // Same pattern as the A field: temporary loss is ignored, unparsable or
                // non-positive input shows a dialog and keeps the old fundamental, and the view is
                // redrawn either way.
                if (f.isTemporary()) {
                    return;
                }
                JTextField field = (JTextField) f.getSource();
                boolean f0OK = true;
                Number tmp = 0;
                double tmp2 = defaultFundamental;
                try {
                    tmp = genFormat.parse(field.getText());
                } catch (Exception n) {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid number in first Harmonic");
                    f0OK = false;
                }
                if (f0OK) {
                    tmp2 = tmp.doubleValue();
                    if (tmp2 <= 0.0) {
                        JOptionPane.showMessageDialog(mainGUI, "First Harmonic must be greater than 0");
                        f0OK = false;
                    }
                }
                if (f0OK) {
                    fundamental = tmp2;
                }
                if (analysis != null) {
                    analysis.repaint();
                }
            }
        });
        showInput.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // show or hide the input waves
                if (analysis != null) {
                    analysis.configurePanels(true);
                    // make sure showing the input panel doesn't cause an error
                    analysis.getFtInputPanel().getWavePanel().inputPanLimits();
                    analysis.repaint(); // make result frame visible or invisible
                }
            }
        });
        // Each of these view boxes changes which parts of the input panel are drawn, so the panels
        // are reconfigured and the input pan limits recomputed before the repaint.
        ftShowWindow.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // show or hide the window for fft
                if (analysis != null) {
                    analysis.configurePanels(true);
                    // make sure showing the input panel doesn't cause an error
                    analysis.getFtInputPanel().getWavePanel().inputPanLimits();
                    analysis.repaint();
                }
            }
        });
        ftShowFrames.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // show or hide the frames for STFT
                if (analysis != null) {
                    analysis.configurePanels(true);
                    // make sure showing the input panel doesn't cause an error
                    analysis.getFtInputPanel().getWavePanel().inputPanLimits();
                    analysis.repaint();
                }
            }
        });
        ftShowOriginal.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // show or hide the original wave for fft
                if (analysis != null) {
                    analysis.configurePanels(true);
                    // make sure showing the input panel doesn't cause an error
                    analysis.getFtInputPanel().getWavePanel().inputPanLimits();
                    analysis.repaint();
                }
            }
        });
        ftShowFinal.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // show or hide the final wave for fft
                if (analysis != null) {
                    analysis.configurePanels(true);
                    // make sure showing the input panel doesn't cause an error
                    analysis.getFtInputPanel().getWavePanel().inputPanLimits();
                    analysis.repaint();
                }
            }
        });

        // Play Sound panel
        Box playPanel = Box.createHorizontalBox();
        TitledBorder playPanelTitle = new TitledBorder(panelsBorder, "Play Sound", TitledBorder.LEFT, TitledBorder.TOP);
        playPanel.setBorder(playPanelTitle);
        //   pane for From and To buttons
        ButtonGroup playFromGroup = new ButtonGroup();
        playFromGroup.add(fromStartButton);
        playFromGroup.add(fromMark1Button);
        playFromGroup.add(fromMark2Button);
        ButtonGroup playToGroup = new ButtonGroup();
        playToGroup.add(toEndButton);
        playToGroup.add(toMark1Button);
        playToGroup.add(toMark2Button);
        fromStartButton.setSelected(true);
        toEndButton.setSelected(true);
        fromStartButton.addActionListener(playButtonListener);
        fromMark1Button.addActionListener(playButtonListener);
        fromMark2Button.addActionListener(playButtonListener);
        toEndButton.addActionListener(playButtonListener);
        toMark1Button.addActionListener(playButtonListener);
        toMark2Button.addActionListener(playButtonListener);
        // Applies the From/To rules once for the initial Start/End choice, which leaves all three
        // To buttons enabled.
        playButtonLogic();
        // Four rows of two: the labels, then Start beside To Mark1, Mark1 beside To Mark2, Mark2
        // beside To End.
        JPanel playFromToPanel = new JPanel(new GridLayout(4, 2));
        playFromToPanel.add(playFromLabel);
        playFromToPanel.add(playToLabel);
        playFromToPanel.add(fromStartButton);
        playFromToPanel.add(toMark1Button);
        playFromToPanel.add(fromMark1Button);
        playFromToPanel.add(toMark2Button);
        playFromToPanel.add(fromMark2Button);
        playFromToPanel.add(toEndButton);
        // right hand side vertical panel
        //   pane for loop box and duration
        JPanel loopPanel = new JPanel(flowLayoutLeft);
        playLoopBox.setEnabled(true);
        // The loop count controls start disabled and follow the Loop box; the box itself stays
        // enabled.
        enDisableLoop(false); // disabled to start with
        loopPanel.add(playLoopBox);
        loopPanel.add(playDurationSpinner);
        loopPanel.add(playLoopTimes);
        //   pane for volume slider
        JPanel volumePanel = new JPanel(flowLayoutLeft);
        volumeSlider.setPaintTicks(false);
        volumeSlider.setPaintLabels(false);
        volumePanel.add(volumeLabel);
        volumePanel.add(volumeSlider);
        //   pane for play/pause and stop
        JPanel playStopPanel = new JPanel(flowLayoutLeft);
        playStopPanel.add(buttonPlayPause);
        playStopPanel.add(buttonStop);
        //   right hand side panel
        Box rhsPanel = Box.createVerticalBox();
        rhsPanel.add(loopPanel);
        rhsPanel.add(volumePanel);
        rhsPanel.add(playStopPanel);

        playPanel.add(playFromToPanel);
        playPanel.add(Box.createHorizontalGlue());
        playPanel.add(rhsPanel);

        playLoopBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {   // Repeat play selected bit of wave?
                enDisableLoop(playLoopBox.isSelected());
            }
        });
        // Three branches on currentAudioState: PLAYING pauses, PAUSED resumes at the stored frame,
        // and STOPPED starts a new playback thread together with a cursor thread.
        buttonPlayPause.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentAudioState.equals(AudioState.PLAYING)) {
                    buttonPlayPause.setText(play);
                    // The state becomes PAUSED before the clip is stopped, so the clip's STOP
                    // listener, which acts only while PLAYING, leaves the clip open and the pause
                    // point kept.
                    currentAudioState = AudioState.PAUSED;
                    audioPauseSample = outClip.getFramePosition();
                    outClip.stop();
                    return;
                }
                if (currentAudioState.equals(AudioState.PAUSED)) {
                    buttonPlayPause.setText(pause);
                    currentAudioState = AudioState.PLAYING;
                    // Resuming moves the clip back to the frame saved at pause and starts it on
                    // the same clip, so no new thread is needed.
                    outClip.setFramePosition(audioPauseSample);
                    outClip.start();
                } else if (currentAudioState.equals(AudioState.STOPPED)) {
                    buttonPlayPause.setText(pause);
                    Runnable soundr = new Runnable() {
                        public void run() {
                            play();
                        }
                    };
                    soundThread = new Thread(soundr);
                    // The state is set to PLAYING before either thread starts, because the cursor
                    // thread's loop ends as soon as it sees STOPPED.
                    currentAudioState = AudioState.PLAYING;
                    soundThread.start();
                    audioCursorUpdateThread = new Thread(new UpdateAudioCursor());
                    audioCursorUpdateThread.start();
                    buttonStop.setEnabled(true);  // can stop it now!
                }
            }
        });
        // Stops and closes the clip, interrupts both threads and clears the cursor and pause
        // point, so the next Play builds a new clip from the current From/To choice.
        buttonStop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (outClip != null) {  //  stop any playing sound
                    outClip.stop();
                    outClip.flush();
                    outClip.drain();
                    outClip.close();
                    soundThread.interrupt();
                }
                currentAudioState = AudioState.STOPPED;
                audioCursorUpdateThread.interrupt();
                audioCursor = -1;
                analysis.getFtInputPanel().setAudioCursor(audioCursor);
                audioPauseSample = -1;
                buttonPlayPause.setText(play);
                buttonStop.setEnabled(false);
                buttonPlayPause.setEnabled(true);
            }
        });

        // The slider position is turned into dB through Utils.convertGainToDB; gainDB is kept even
        // without a clip, and play() applies the slider's value again when it opens a clip.
        volumeSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JSlider source = (JSlider) e.getSource();
                float gain = source.getValue();
                gainDB = Utils.convertGainToDB(gain);
                if (gainControl != null) {
                    gainControl.setValue(gainDB);

                }
            }
        });

        // Decay panel
        JPanel decayPanel = new JPanel(flowLayoutLeft);
        TitledBorder decayPanelTitle = new TitledBorder(panelsBorder, "Decay Rate", TitledBorder.LEFT, TitledBorder.TOP);
        decayPanel.setBorder(decayPanelTitle);
        // Widens the span spinner's editor to 50 pixels while keeping its preferred height.
        JComponent decayEd = decaySpanSpinner.getEditor();
        Dimension prefSize = decayEd.getPreferredSize();
        prefSize = new Dimension(50, prefSize.height);
        decayEd.setPreferredSize(prefSize);
        ButtonGroup decayGroup = new ButtonGroup();
        decayGroup.add(decayAvgButton);
        decayGroup.add(decayRmsButton);
        decayAvgButton.setSelected(true);  // "Avg" 
        ButtonGroup decayLogLinGroup = new ButtonGroup();
        decayLogLinGroup.add(decayLinButton);
        decayLogLinGroup.add(decayLogRelButton);
        decayLinButton.setSelected(true); // Lin
        decayLinButton.addActionListener(decayLogLinButtonListener);
        decayLogRelButton.addActionListener(decayLogLinButtonListener);
        decayPanel.add(decaySpanLabel);
        decayPanel.add(decaySpanSpinner);
        decayPanel.add(decayAvgButton);
        decayPanel.add(decayRmsButton);
        decayPanel.add(decayLinButton);
        decayPanel.add(decayLogRelButton);
        decayPanel.add(decayAnalyseButton);
        decaySpanSpinner.addChangeListener(decaySpinnerListener);
        decayAvgButton.addActionListener(decayAvgRMSListener);
        decayRmsButton.addActionListener(decayAvgRMSListener);
        // Disables the button and sets decayRunning before the worker starts, so a second run
        // cannot start until DecayWorker.done or workPropertyChange re-enable it.
        decayAnalyseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                decayAnalyseButton.setEnabled(false);
                decayRunning = true;
                decayProgress = new ProgressMonitor(mainGUI, "Averaging", "", 0, 100);
                //Initialize progress property and progress bar.
                soFar = 0;
                decayProgress.setProgress(soFar);
                decayProgress.setNote(String.format("0 Completed %d%%.\n", soFar));
                // if running task completes in 100 ms, don't pop up the progress window.
                decayProgress.setMillisToDecideToPopup(100);
                decayProgress.setMillisToPopup(500);
                //Instances of javax.swing.SwingWorker are not reusuable, so
                //we create new instances as needed.
                decayWorker = new DecayWorker();
                // The listener receives the worker's state changes on the event thread and keeps
                // the progress monitor and the button in step with the run.
                decayWorker.addPropertyChangeListener(new workPropertyChange());
                decayWorker.execute();
            }
        });

        // FFT panel
        //  control portion
        JPanel windowFunctionPanel = new JPanel(flowLayoutLeft);
        ftWindowBox.addActionListener(ftWindowBoxListener);
        // The listener is already attached, so this selection runs ftWindowBoxListener once; with
        // no analysis yet its calculateWindowFunction call returns at once.
        ftWindowBox.setSelectedIndex(0);
        ftParameterLabel.setVisible(false);
        ftParameterField.setVisible(false);
        ftParameterField.setColumns(5);
        // The field starts hidden because the first window takes no parameter; ftWindowParameter
        // fills it when a window with a parameter is chosen.
        ftParameterField.setText("1");
        windowFunctionPanel.add(functionLabel);
        windowFunctionPanel.add(ftWindowBox);
        windowFunctionPanel.add(ftParameterLabel);
        windowFunctionPanel.add(ftParameterField);
        windowFunctionPanel.add(ftWindowDetailButton);
        ftParameterField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent f) {

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JTextField field = (JTextField) f.getSource();
                        field.selectAll();
                    }
                });
            }

            @Override
            public void focusLost(FocusEvent f) {
                if (f.isTemporary()) {
                    return;
                }
                // Parsed and checked with set true, which stores the value both as the chosen
                // window's own parameter and as ftWindowParameter; a rejected value shows a dialog
                // and the window function is not recomputed.
                double tmpParameter = Utils.parseLocalDouble(ftParameterField.getText());
                if (!validateParameter((String) ftWindowBox.getSelectedItem(), tmpParameter, true)) {
                    return;
                }
                calculateWindowFunction();
            }
        });
        // Adds up the bounds of every configuration of every screen to get the whole desktop, then
        // opens a new window function window 20 pixels right of and below the previous one, or at
        // 20, 20 for the first. If it would run past the desktop minus the insets, the offset
        // falls back to 40; for example a 600-pixel window at y 500 on a 1080-high desktop with a
        // 40-pixel inset gives 1100 > 1040, so y becomes 40.
        ftWindowDetailButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //  work out the size of the graphics configuration(s)
                GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice[] devices = g.getScreenDevices();
                Rectangle virtualBounds = new Rectangle();
                for (int i = 0; i < devices.length; i++) {
                    GraphicsDevice gd = devices[i];
                    GraphicsConfiguration[] gc = gd.getConfigurations();
                    for (int j = 0; j < gc.length; j++) {
                        virtualBounds = virtualBounds.union(gc[j].getBounds());
                    }
                }

                int newX = 20;
                int newY = 20;

                GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                GraphicsConfiguration gc = gd.getDefaultConfiguration();
                if (infoWindow != null) {
                    newX = infoWindow.getX() + 20;
                    newY = infoWindow.getY() + 20;
                    gc = infoWindow.getGraphicsConfiguration();
                }

                infoWindow = new WindowFunctionWindow(gc, mainGUI);

                // get relevant screen insets to check window will actually be visible (taskbars etc)
                Insets insets = AnalysisParameters.this.getToolkit().getScreenInsets(gc);

                if (infoWindow.getSize().getHeight() + newY > (virtualBounds.height - insets.bottom - insets.top)) {
                    newY = 40;
                }
                if (infoWindow.getSize().getWidth() + newX > (virtualBounds.width - insets.left - insets.right)) {
                    newX = 40;
                }
                infoWindow.setLocation(newX, gc.getBounds().y + newY);
            }
        });

        Box transformPanel = Box.createVerticalBox();
        TitledBorder ftPanelTitle = new TitledBorder(panelsBorder, "Fourier Transform", TitledBorder.LEFT, TitledBorder.TOP);
        transformPanel.setBorder(ftPanelTitle);

        //    dft / fft panel 
        JPanel dftFftPanel = new JPanel(flowLayoutLeft);
        ButtonGroup ftGroup = new ButtonGroup();
        ftGroup.add(dftButton);
        ftGroup.add(fftButton);
        ftGroup.add(cztButton);
        dftButton.setSelected(true);
        // DFT is the starting type, so the CZT fields start disabled.
        dFTfFTcZT = FourierTransform.FTtype.DFT;
        enDisableCZT(false);
        ftFilterDCbox.setSelected(false);
        dftButton.addActionListener(ftTypeButtonListener);
        fftButton.addActionListener(ftTypeButtonListener);
        cztButton.addActionListener(ftTypeButtonListener);
        dftFftPanel.add(dftButton);
        dftFftPanel.add(fftButton);
        dftFftPanel.add(cztButton);
        dftFftPanel.add(zeroPadLabel);
        // Changing the padding changes the transformed length, so the current spectrum is marked
        // stale.
        zeroPadSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (analysis != null) {
                    analysis.getFtInputPanel().setAnalysisIsStale(true);
                    analysis.repaint();
                }
            }
        });
        dftFftPanel.add(zeroPadSpinner);

        //   CZT panel
        cztF0 = defaultCZTf0;
        f0Field.setText(decimalFormat.format(cztF0));
        f0Field.addFocusListener(cztFieldListener);

        cztDeltaF = defaultCZTdeltaF;
        deltaField.setText(decimalFormat.format(cztDeltaF));
        deltaField.addFocusListener(cztFieldListener);

        cztFmax = defaultCZTfMax;
        fMaxField.setText(decimalFormat.format(cztFmax));
        fMaxField.addFocusListener(cztFieldListener);

        cztSteps = defaultCZTnSteps;
        // The starting 100 is replaced by the value derived from the defaults, 11 steps.
        cztSteps = calculateCZTsteps();
        cztStepsLabel.setText("=" + String.valueOf(cztSteps) + " steps");

        cztPanel.add(f0Label);
        cztPanel.add(f0Field);
        cztPanel.add(fNLabel);
        cztPanel.add(fMaxField);
        cztPanel.add(deltaFLabel);
        cztPanel.add(deltaField);
        cztPanel.add(cztStepsLabel);

        //    ft scaling
        JPanel ftScalingPanel = new JPanel(flowLayoutLeft);
        ButtonGroup linLogGroup = new ButtonGroup();
        linLogGroup.add(ftLinButton);
        linLogGroup.add(ftLogFSButton);
        linLogGroup.add(ftLogRelButton);
        ftLinButton.addActionListener(ftLogLinButtonListener);
        ftLogFSButton.addActionListener(ftLogLinButtonListener);
        ftLogRelButton.addActionListener(ftLogLinButtonListener);

        ftLinButton.setSelected(true);
        // Sets currentSpectrumScale from the Lin button just selected, so it holds a value before
        // any transform.
        setFtLinLog();
        ftScalingPanel.add(ftFilterDCbox);
        ftScalingPanel.add(ftLinButton);
        ftScalingPanel.add(ftLogFSButton);
        ftScalingPanel.add(ftLogRelButton);

        //    ft single / averaged / STFT
        JPanel ftCombinePanel = new JPanel(flowLayoutLeft);
        ButtonGroup ftCombineGroup = new ButtonGroup();
        ftCombineGroup.add(ftSingleButton);
        ftCombineGroup.add(ftAveragedButton);
        ftCombineGroup.add(ftStftButton);
        ftSingleButton.setSelected(true);
        currentFTcombine = FTcombine.FTsingle;
        enDisableFrames(false);
        ftSingleButton.addActionListener(ftCombineButtonListener);
        ftAveragedButton.addActionListener(ftCombineButtonListener);
        ftStftButton.addActionListener(ftCombineButtonListener);
        ftCombinePanel.add(ftSingleButton);
        ftCombinePanel.add(ftAveragedButton);
        ftCombinePanel.add(ftStftButton);

        //    ft frame number and STFT step size
        ftFramesPanel.add(nFramesLabel);
        ftFramesPanel.add(nFramesField);
        ftFramesPanel.add(stepLabel);
        ftFramesPanel.add(stepSamplesField);
        ftFramesPanel.add(durationLabel);
        // Replaces the starting 1 with the default of 2 frames and shows it; the step is set the
        // same way below.
        ftNframes = defaultnFrames;
        nFramesField.setText(String.valueOf(ftNframes));
        nFramesField.setHorizontalAlignment(JTextField.LEFT);
        nFramesField.setCaretPosition(0);
        nFramesField.addFocusListener(stftFieldListener);

        ftStepSamples = defaultStepSamples;
        stepSamplesField.setText(String.valueOf(ftStepSamples));
        stepSamplesField.setHorizontalAlignment(JTextField.LEFT);
        stepSamplesField.setCaretPosition(0);
        stepSamplesField.addFocusListener(stftFieldListener);

        //    ft other buttons - Analyse, Export, Synth
        JPanel buttonsPanel1 = new JPanel(flowLayoutLeft);
        JPanel buttonsPanel2 = new JPanel(flowLayoutLeft);

        buttonAnalyse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doTransformActions();
            }
        });

        // Asks for a CSV file, confirming before overwriting, and writes a separator line, a
        // description with the window title and time, the first frequency with the sample rate, a
        // fixed noise line, and one line of frequency factor, amplitude and phase in degrees for
        // each bin of the first frame.
        buttonSpectrumExport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String outfolderPath = System.getProperty("user.home");
                JFileChooser outFileChooser = new JFileChooser(outfolderPath);
                outFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                outFileChooser.setDialogTitle("Save spectrum to File");
                outFileChooser.setApproveButtonText("Save");
                outFileChooser.setMultiSelectionEnabled(false);
                FileNameExtensionFilter filter = new FileNameExtensionFilter("csv files", "csv");
                outFileChooser.setFileFilter(filter);
                outFileChooser.setFileHidingEnabled(true);
                outFileChooser.setSelectedFile(new File("newSpectrum.csv"));

                int outfolderChoice = outFileChooser.showSaveDialog(mainGUI);
                if (outfolderChoice != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File chosenFolder = outFileChooser.getSelectedFile();  // this provides the chosen file name
                outfolderPath = chosenFolder.getAbsolutePath();

                File saveFile = outFileChooser.getSelectedFile();
                if (saveFile.exists()) {
                    int newOverwriteSelection = JOptionPane.showConfirmDialog(mainGUI,
                            newOverwriteDialog,
                            "That File Already Exists - overwrite it?",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (newOverwriteSelection == JOptionPane.NO_OPTION) {
                        return;
                    }
                }
                try {
                    saveFile.createNewFile();                           // returns false if it exists
                    String path = saveFile.getAbsolutePath();
                    Writer outWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
                    outBuffer = new BufferedWriter(outWriter);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(mainGUI, "Spectrum Output CSV File: IO Exception opening file for write");
                    return;
                }
                // The try-with-resources closes the writer even when a write fails, and any
                // failure is reported in a dialog.
                try (BufferedWriter out = outBuffer) {
                    Locale here = Locale.getDefault();
                    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault(Locale.Category.FORMAT));
                    char decSep = decimalFormatSymbols.getDecimalSeparator();
                    // use ';' as the field separator where ',' is the decimal separator
                    String sep = ",";
                    // In locales where the decimal mark is a comma, such as "3,5", fields are
                    // separated with ";" so the numbers stay intact; the first line "sep=;"
                    // declares the separator to spreadsheet programs that read it.
                    if (",".equals(new String(new char[]{decSep}))) {
                        sep = ";";
                    }
                    outBuffer.write("sep=" + sep + "\n");
                    LocalDateTime now = LocalDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    String formattedNow = now.format(formatter);
                    String title = analysis.getTitle() + " " + formattedNow;
                    outBuffer.write("Description" + sep + title + "\n");
                    // expToSynthBins 0 exports every bin of the first frame. CZT writes cztSteps
                    // rows. Neither writes more rows than the first frame holds.
                    int nBins = expToSynthBins == 0 ? freqResults[0].getSize() : expToSynthBins;
                    String freq = "";
                    if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
                        freq = String.format(here, "%f", cztF0);
                        nBins = cztSteps;
                    } else {
                        // Bin spacing in Hz is the sample rate over the transformed length, for
                        // example 44100 / 4096 = 10.77 Hz; for CZT the first frequency is cztF0
                        // instead.
                        freq = String.format(here, "%f", (double) rawWave.getSampleRate() / expandedWindowWidth);
                    }
                    nBins = Math.min(nBins, freqResults[0].getSize());
                    outBuffer.write("Frequency" + sep + freq + sep + analysis.getFtInputPanel().getSampleRate() + "\n");
                    outBuffer.write("Noise" + sep + "false" + sep + "0\n");

                    outBuffer.write("Frequency" + sep + "Amplitude" + sep + "Phase" + "\n");
                    for (int i = 0; i < nBins; i++) {
                        String buffer = "";
                        try {
                            // Numbers are formatted in the default locale to match the separator
                            // chosen above. If formatting throws, the exception is printed and the
                            // part of the row built so far is still written.
                            buffer += String.format(here, "%f", freqResults[0].getBinByIndex(i).getFreqFactor()) + sep;
                            buffer += String.format(here, "%f", freqResults[0].getBinByIndex(i).getAmplitude()) + sep;
                            buffer += String.format(here, "%f", Math.toDegrees(freqResults[0].getBinByIndex(i).getPhase())) + "\n";
                        } catch (IllegalFormatException f) {
                            System.out.println("Illegal format exception in DFT: " + f.getMessage());
                        } catch (FormatterClosedException c) {
                            System.out.println("Formatter closed exception in DFT:" + c.getMessage());
                        }
                        outBuffer.write(buffer);
                    }
                    outBuffer.flush();
                    outBuffer.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(mainGUI, "Spectrum Output CSV File: Error writing file\n" + Utils.displayError(ex));
                }
            }
        });

        // Reads a properties file and pushes each value into its control and, where needed, its
        // backing field. Setting a radio button or check box in code does not fire its
        // ActionListener, so the transform type, combination, CZT values and other fields are
        // assigned here by hand. Settings that need the analysis window are applied only when it
        // exists.
        buttonParamImport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentImportDir == "") {
                    if (currentExportDir == "") {
                        currentImportDir = System.getProperty("user.home");
                    } else {
                        currentImportDir = currentExportDir;
                    }
                }
                JFileChooser openChooser = new JFileChooser(currentImportDir);
                openChooser.setDialogTitle("Read transformm properties from File");
                openChooser.setMultiSelectionEnabled(false);
                FileNameExtensionFilter filter = new FileNameExtensionFilter("Properties files", "properties");
                openChooser.setFileFilter(filter);
                int openChoice = openChooser.showOpenDialog(mainGUI);
                if (openChoice != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File chosenOpenFile = openChooser.getSelectedFile();  // this provides the chosen file name 
                currentImportDir = chosenOpenFile.getParent();
                currentPropertiesPath = chosenOpenFile.getAbsolutePath();
                analysisProperties = new AnalysisProperties(mainGUI);
                // All later lines read from this object, so a missing key gets whatever
                // AnalysisProperties returns for it.
                analysisProperties.readFromFile(chosenOpenFile);

                // work through the list setting each property into the parameters and analysis objects as appropriate
                setChannel(analysisProperties.getIntProperty(AnalysisProperties.Name.CHANNEL));
                decayShowBox.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_DECAY));
                ftShowSpectrum.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_SPECTRUM));
                ftShowPhase.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_PHASE));
                showNotes.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_NOTES));
                // The enable state of the note and harmonic fields is updated right after their
                // boxes are set, since setSelected does not run their listeners.
                enDisableNotesFields(showNotes.isSelected());
                showHarmonics.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_HARMONICS));
                harmonicsFromField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(AnalysisProperties.Name.HARMONICS_FROM)));
                fundamental = analysisProperties.getDoubleProperty(AnalysisProperties.Name.HARMONICS_FROM);
                enDisableNotesHarmonics();
                String temprament = analysisProperties.getStringProperty(AnalysisProperties.Name.TEMPERAMENT);
                temperamentBox.setSelectedIndex(ourTemperaments.getIndexOfTemperament(temprament));
                ourTemperaments.setTemperament(temprament);
                double a = analysisProperties.getDoubleProperty(AnalysisProperties.Name.FREQ_OF_A);
                ourTemperaments.setA(a);
                freqA = a;
                aField.setText(decimalFormat.format(a));
                showInput.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_INPUT));
                ftShowWindow.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_WINDOW));
                ftShowFrames.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_FRAMES));
                ftShowOriginal.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_ORIGINAL));
                ftShowFinal.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_FINAL));
                //play sound properties
                fromStartButton.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.PLAY_FROM_START));
                fromMark1Button.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.PLAY_FROM_MARK1));
                fromMark2Button.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.PLAY_FROM_MARK2));
                toMark1Button.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.PLAY_TO_MARK1));
                toMark2Button.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.PLAY_TO_MARK2));
                toEndButton.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.PLAY_TO_END));
                playLoopBox.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.PLAY_LOOP));
                playDurationSpinner.setValue(analysisProperties.getIntProperty(AnalysisProperties.Name.PLAY_LOOP_TIMES));
                volumeSlider.setValue(analysisProperties.getIntProperty(AnalysisProperties.Name.PLAY_VOLUME));
                enDisableLoop(playLoopBox.isSelected());
                //decayproperties
                decaySpanSpinner.setValue(analysisProperties.getIntProperty(AnalysisProperties.Name.DECAY_SPAN));
                String decayAvg = analysisProperties.getStringProperty(AnalysisProperties.Name.DECAY_AVG);
                // The expected texts are the DecayAvgRMS constant names written by the export;
                // anything else shows a dialog and leaves the current choice.
                switch (decayAvg) {
                    case "DECAY_AVG":
                        decayAvgButton.setSelected(true);
                        break;
                    case "DECAY_RMS":
                        decayRmsButton.setSelected(true);
                        break;
                    default:
                        JOptionPane.showMessageDialog(mainGUI, "Invalid Decay Avg/RMS in properties  "
                                + analysisProperties.getStringProperty(AnalysisProperties.Name.DECAY_AVG));
                }
                String decayLogLin = analysisProperties.getStringProperty(AnalysisProperties.Name.DECAY_LIN);
                switch (decayLogLin) {
                    case "DECAY_LIN":
                        decayLinButton.setSelected(true);
                        break;
                    case "DECAY_LOG":
                        decayLogRelButton.setSelected(true);
                        break;
                    default:
                        JOptionPane.showMessageDialog(mainGUI, "Invalid Decay Lin/Log.Rel. in properties  "
                                + analysisProperties.getStringProperty(AnalysisProperties.Name.DECAY_LIN));
                }
                //FTproperties
                String wFunction = analysisProperties.getStringProperty(AnalysisProperties.Name.FT_WINDOW_FUNCTION);

                // An unknown window name shows a dialog and falls back to index 0, the rectangle
                // window.
                int idx = getIndexOfWindowFuntion(wFunction);
                if (idx < 0) {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid window function in properties "
                            + analysisProperties.getStringProperty(AnalysisProperties.Name.FT_WINDOW_FUNCTION));
                    idx = 0;
                }
                // setSelectedIndex also makes the combo box run ftWindowBoxListener; the following
                // lines then set the name, parameter field and window from the imported values.
                ftWindowBox.setSelectedIndex(idx);
                functionName = (String) ftWindowBox.getSelectedItem();
                ftWindowParameter(functionName);
                double parameter = analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_WINDOW_PARAMETER);
                // Checked with set true, so a valid imported value becomes both the window's own
                // parameter and ftWindowParameter; an invalid one leaves the values shown by
                // ftWindowParameter.
                boolean ok = validateParameter((String) ftWindowBox.getSelectedItem(), parameter, true);
                if (ok) {
                    ftParameterField.setText(decimalFormat.format(parameter));
                } else {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid window function parameter in properties  "
                            + analysisProperties.getStringProperty(AnalysisProperties.Name.FT_WINDOW_PARAMETER));
                }
                calculateWindowFunction();

                String ftType = analysisProperties.getStringProperty(AnalysisProperties.Name.FT_DFT_FFT_CZT);
                switch (ftType) {
                    case "DFT":
                        dftButton.setSelected(true);
                        dFTfFTcZT = FourierTransform.FTtype.DFT;
                        enDisableCZT(false);
                        break;
                    case "FFT":
                        fftButton.setSelected(true);
                        dFTfFTcZT = FourierTransform.FTtype.FFT;
                        enDisableCZT(false);
                        break;
                    case "CZT":
                        cztButton.setSelected(true);
                        dFTfFTcZT = FourierTransform.FTtype.CZT;
                        enDisableCZT(true);
                        break;
                    default: {
                        JOptionPane.showMessageDialog(mainGUI, "Invalid FT type in properties  "
                                + analysisProperties.getStringProperty(AnalysisProperties.Name.FT_DFT_FFT_CZT));
                    }
                }

                zeroPadSpinner.setValue(analysisProperties.getIntProperty(AnalysisProperties.Name.FT_ZERO_PAD));
                // CZT values are copied straight into the fields and backing values without the
                // checks the focus listener applies, then the step count and its label are
                // recomputed from them.
                f0Field.setText(decimalFormat.format(analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_CZT_FO)));
                fMaxField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_CZT_FN)));
                deltaField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_CZT_DF)));
                cztF0 = analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_CZT_FO);
                cztFmax = analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_CZT_FN);
                cztDeltaF = analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_CZT_DF);
                cztSteps = calculateCZTsteps();
                cztStepsLabel.setText("=" + String.valueOf(cztSteps) + " steps");
                ftFilterDCbox.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.FT_FILTER_DC));

                String linLog = analysisProperties.getStringProperty(AnalysisProperties.Name.FT_LIN_LOGFS_LOGREL);
                // The stored text is compared with the SpectrumScale constant names; setFtLinLog
                // afterwards takes the scale from whichever button ended up selected.
                if (linLog.equals(SpectrumScale.SpectrumLinear.name())) {
                    ftLinButton.setSelected(true);
                } else if (linLog.equals(SpectrumScale.SpectrumLogFS.name())) {
                    ftLogFSButton.setSelected(true);
                } else if (linLog.equals(SpectrumScale.SpectrumLogRel.name())) {
                    ftLogRelButton.setSelected(true);
                } else {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid Lin / Log FS / Log Rel in properties  "
                            + analysisProperties.getStringProperty(AnalysisProperties.Name.FT_LIN_LOGFS_LOGREL));
                }
                setFtLinLog();

                String singleAvg = analysisProperties.getStringProperty(AnalysisProperties.Name.FT_SINGLE_AVG_STFT);
                if (singleAvg.equals(FTcombine.FTsingle.toString())) {
                    ftSingleButton.setSelected(true);
                    currentFTcombine = FTcombine.FTsingle;
                    enDisableFrames(false);
                } else if (singleAvg.equals(FTcombine.FTaveraged.toString())) {
                    ftAveragedButton.setSelected(true);
                    currentFTcombine = FTcombine.FTaveraged;
                    enDisableFrames(true);
                } else if (singleAvg.equals(FTcombine.STFT.toString())) {
                    ftStftButton.setSelected(true);
                    currentFTcombine = FTcombine.STFT;
                    enDisableFrames(true);
                } else {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid Single / Averaged / STFT in properties  "
                            + analysisProperties.getStringProperty(AnalysisProperties.Name.FT_SINGLE_AVG_STFT));
                }
                // Frames and step are taken as stored, without the minimum of 2 frames and 1 step
                // that the focus listener enforces, and updateDuration then refreshes the label
                // and marks the transform stale.
                int tmp = analysisProperties.getIntProperty(AnalysisProperties.Name.FT_FRAMES);
                nFramesField.setText(String.valueOf(tmp));
                ftNframes = tmp;
                tmp = analysisProperties.getIntProperty(AnalysisProperties.Name.FT_STEP);
                ftStepSamples = tmp;
                stepSamplesField.setText(String.valueOf(tmp));
                updateDuration();

                // Marks are capped at the last sample of the loaded wave, so a file saved for a
                // longer recording still puts them inside this one. Marks and zoom are set before
                // markMovedActions, the stale marks and the pan limits, so the limits are worked
                // out for the restored positions.
                if (analysis != null) {
                    analysis.getFtInputPanel().setMark1Samples(Math.min(analysisProperties.getIntProperty(AnalysisProperties.Name.MARK1_INPUT_SAMPLE), getRawWave().getFrameLength() - 1));
                    analysis.getFtInputPanel().setMark2Samples(Math.min(analysisProperties.getIntProperty(AnalysisProperties.Name.MARK2_INPUT_SAMPLE), getRawWave().getFrameLength() - 1));
                    analysis.getFtInputPanel().getWavePanel().setInputYMag(analysisProperties.getIntProperty(AnalysisProperties.Name.INPUT_YMAG));
                    analysis.getFtInputPanel().getWavePanel().getZoomPanPanel().setSliderValue(analysisProperties.getIntProperty(AnalysisProperties.Name.INPUT_XMAG));
                    analysis.getFtInputPanel().getWavePanel().getZoomPanPanel().setScrollValue(analysisProperties.getIntProperty(AnalysisProperties.Name.INPUT_PAN));
                    analysis.getSpectrumPanel().getSpectrumYMagPanel().setSliderValue(analysisProperties.getIntProperty(AnalysisProperties.Name.SPECTRUM_YMAG));
                    analysis.getSpectrumZoomPanel().setInvSliderValue(analysisProperties.getIntProperty(AnalysisProperties.Name.SPECTRUM_XMAG));
                    analysis.getSpectrumZoomPanel().setScrollValue(analysisProperties.getIntProperty(AnalysisProperties.Name.SPECTRUM_PAN));
                    analysis.getDecayInputPanel().setMark1Samples(Math.min(analysisProperties.getIntProperty(AnalysisProperties.Name.MARK1_DECAY_SAMPLE), getRawWave().getFrameLength() - 1));
                    analysis.getDecayInputPanel().setMark2Samples(Math.min(analysisProperties.getIntProperty(AnalysisProperties.Name.MARK2_DECAY_SAMPLE), getRawWave().getFrameLength() - 1));
                    analysis.getDecayInputPanel().getWavePanel().setInputYMag(analysisProperties.getIntProperty(AnalysisProperties.Name.DECAY_YMAG));
                    analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().setSliderValue(analysisProperties.getIntProperty(AnalysisProperties.Name.DECAY_XMAG));
                    analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().setScrollValue(analysisProperties.getIntProperty(AnalysisProperties.Name.DECAY_PAN));
                    analysis.getFtInputPanel().markMovedActions();
                    analysis.getDecayInputPanel().markMovedActions();
                    analysis.getFtInputPanel().getWavePanel().getQuickPanel().setZoomSync(analysisProperties.getBooleanProperty(AnalysisProperties.Name.ZOOM_SYNC));
                    analysis.getFtInputPanel().getWavePanel().getQuickPanel().setMarksSync(analysisProperties.getBooleanProperty(AnalysisProperties.Name.MARK_SYNC));
                    analysis.getDecayInputPanel().getWavePanel().getQuickPanel().setZoomSync(analysisProperties.getBooleanProperty(AnalysisProperties.Name.ZOOM_SYNC));
                    analysis.getDecayInputPanel().getWavePanel().getQuickPanel().setMarksSync(analysisProperties.getBooleanProperty(AnalysisProperties.Name.MARK_SYNC));
                    analysis.getVideoPanel().setSpeed(analysisProperties.getDoubleProperty(AnalysisProperties.Name.STFT_SPEED));
                    analysis.getFtInputPanel().setAnalysisIsStale(true);
                    analysis.getDecayInputPanel().setAnalysisIsStale(true);
                    analysis.configurePanels(true);
                    analysis.getFtInputPanel().getWavePanel().inputPanLimits();
                    analysis.getDecayInputPanel().getWavePanel().inputPanLimits();
                    analysis.getSpectrumPanel().spectrumPanLimits();
                    analysis.repaint();
                }
            }
        });

        // Writes every setting to a properties file: the input file and time, view options, play
        // options, decay options and transform options. The marks, zoom, pan, sync and video speed
        // keys are written only when an analysis window exists, matching the import, which reads
        // them only when one exists.
        buttonParamExport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentExportDir == "") {
                    if (currentImportDir == "") {
                        currentExportDir = System.getProperty("user.home");
                    } else {
                        currentExportDir = currentImportDir;
                    }
                }
                JFileChooser outFileChooser = new JFileChooser(currentExportDir);
                outFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                outFileChooser.setDialogTitle("Save transform properties to File");
                outFileChooser.setApproveButtonText("Save");
                outFileChooser.setMultiSelectionEnabled(false);
                FileNameExtensionFilter filter = new FileNameExtensionFilter("Properties files", "properties");
                outFileChooser.setFileFilter(filter);
                outFileChooser.setFileHidingEnabled(true);
                outFileChooser.setSelectedFile(new File("newTransform.properties"));

                int outfolderChoice = outFileChooser.showSaveDialog(mainGUI);
                if (outfolderChoice != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File chosenFolder = outFileChooser.getSelectedFile();  // this provides the chosen file name
                currentExportDir = chosenFolder.getAbsolutePath();

                File saveFile = outFileChooser.getSelectedFile();
                if (saveFile.exists()) {
                    int newOverwriteSelection = JOptionPane.showConfirmDialog(mainGUI,
                            newOverwriteDialog,
                            "That File Already Exists - overwrite it?",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (newOverwriteSelection == JOptionPane.NO_OPTION) {
                        return;
                    }
                }
                try {
                    saveFile.createNewFile();                           // returns false if it exists
                    String path = saveFile.getAbsolutePath();
                    Writer outWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
                    outBuffer = new BufferedWriter(outWriter);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(mainGUI, "Properties File: IO Exception opening or writing roperties file.");
                    return;
                }

                //now build up the properties into the chosen file  
                analysisProperties = new AnalysisProperties(mainGUI);
                // The properties object writes into the writer just opened; writeFile at the end
                // puts all the collected values into it.
                analysisProperties.openWriteFile(outBuffer);

                // source WAV file
                analysisProperties.setStringProperty(AnalysisProperties.Name.INPUT_FILE, actualFilePath);

                //date and time
                LocalDateTime now = LocalDateTime.now();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                String formattedNow = now.format(formatter);
                analysisProperties.setStringProperty(AnalysisProperties.Name.TIMESTAMP, formattedNow);

                // View
                analysisProperties.setIntProperty(AnalysisProperties.Name.CHANNEL, getChannel());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_DECAY, getShowAvg());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_SPECTRUM, getFFTShowSpectrum());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_PHASE, getFFTShowPhase());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_NOTES, getShowNotes());
                analysisProperties.setStringProperty(AnalysisProperties.Name.TEMPERAMENT, getSelectedTemperament());
                analysisProperties.setDoubleProperty(AnalysisProperties.Name.FREQ_OF_A, getFreqA());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_HARMONICS, getShowHarmonics());
                analysisProperties.setDoubleProperty(AnalysisProperties.Name.HARMONICS_FROM, getFundamental());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_INPUT, getFFTShowInput());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_WINDOW, getFFTShowWindow());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_FRAMES, getFFTShowFrames());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_ORIGINAL, getFFTShowOriginal());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.SHOW_FINAL, getFFTShowFinal());

                // Play Sound properties
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.PLAY_FROM_START, fromStartButton.isSelected());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.PLAY_FROM_MARK1, fromMark1Button.isSelected());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.PLAY_FROM_MARK2, fromMark2Button.isSelected());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.PLAY_TO_MARK1, toMark1Button.isSelected());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.PLAY_TO_MARK2, toMark2Button.isSelected());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.PLAY_TO_END, toEndButton.isSelected());
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.PLAY_LOOP, playLoopBox.isSelected());
                analysisProperties.setIntProperty(AnalysisProperties.Name.PLAY_LOOP_TIMES, (Integer) playDurationSpinner.getValue());
                analysisProperties.setIntProperty(AnalysisProperties.Name.PLAY_VOLUME, volumeSlider.getValue());

                // Decay properties
                analysisProperties.setIntProperty(AnalysisProperties.Name.DECAY_SPAN, (Integer) decaySpanSpinner.getValue());
                analysisProperties.setStringProperty(AnalysisProperties.Name.DECAY_AVG, getDecayAvgRMS().toString());
                analysisProperties.setStringProperty(AnalysisProperties.Name.DECAY_LIN, getAvgLinLog().toString());

                // FT properties
                analysisProperties.setStringProperty(AnalysisProperties.Name.FT_WINDOW_FUNCTION, (String) ftWindowBox.getSelectedItem());
                analysisProperties.setDoubleProperty(AnalysisProperties.Name.FT_WINDOW_PARAMETER, getFFTparameterValue());
                analysisProperties.setStringProperty(AnalysisProperties.Name.FT_DFT_FFT_CZT, dFTfFTcZT.toString());
                analysisProperties.setIntProperty(AnalysisProperties.Name.FT_ZERO_PAD, (Integer) zeroPadSpinner.getValue());
                analysisProperties.setDoubleProperty(AnalysisProperties.Name.FT_CZT_FO, cztF0);
                analysisProperties.setDoubleProperty(AnalysisProperties.Name.FT_CZT_FN, cztFmax);
                analysisProperties.setDoubleProperty(AnalysisProperties.Name.FT_CZT_DF, cztDeltaF);
                analysisProperties.setBooleanProperty(AnalysisProperties.Name.FT_FILTER_DC, ftFilterDCbox.isSelected());
                // currentSpectrumScale reflects the scale buttons as of the last transform or
                // import, since setFtLinLog is not called here.
                analysisProperties.setStringProperty(AnalysisProperties.Name.FT_LIN_LOGFS_LOGREL, currentSpectrumScale.toString());
                analysisProperties.setStringProperty(AnalysisProperties.Name.FT_SINGLE_AVG_STFT, currentFTcombine.toString());
                analysisProperties.setIntProperty(AnalysisProperties.Name.FT_FRAMES, ftNframes);
                analysisProperties.setIntProperty(AnalysisProperties.Name.FT_STEP, ftStepSamples);

                if (analysis != null) {  // the analysis and graphs may not be open
                    analysisProperties.setIntProperty(AnalysisProperties.Name.MARK1_INPUT_SAMPLE, analysis.getFtInputPanel().getMark1Samples());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.MARK2_INPUT_SAMPLE, analysis.getFtInputPanel().getMark2Samples());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.INPUT_YMAG, analysis.getFtInputPanel().getWavePanel().getInputYMag());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.INPUT_XMAG, analysis.getFtInputPanel().getWavePanel().getZoomPanPanel().getSliderValue());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.INPUT_PAN, analysis.getFtInputPanel().getWavePanel().getZoomPanPanel().getScrollValue());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.SPECTRUM_YMAG, analysis.getSpectrumPanel().getSpectrumYMagPanel().getSliderValue());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.SPECTRUM_XMAG, analysis.getSpectrumZoomPanel().getSliderValue());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.SPECTRUM_PAN, analysis.getSpectrumZoomPanel().getScrollValue());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.MARK1_DECAY_SAMPLE, analysis.getDecayInputPanel().getMark1Samples());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.MARK2_DECAY_SAMPLE, analysis.getDecayInputPanel().getMark2Samples());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.DECAY_YMAG, analysis.getDecayInputPanel().getWavePanel().getInputYMag());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.DECAY_XMAG, analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().getSliderValue());
                    analysisProperties.setIntProperty(AnalysisProperties.Name.DECAY_PAN, analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().getScrollValue());
                    analysisProperties.setBooleanProperty(AnalysisProperties.Name.ZOOM_SYNC, analysis.getFtInputPanel().getWavePanel().getQuickPanel().isZoomSynced());
                    analysisProperties.setBooleanProperty(AnalysisProperties.Name.MARK_SYNC, analysis.getFtInputPanel().getWavePanel().getQuickPanel().isMarkSynced());
                    analysisProperties.setDoubleProperty(AnalysisProperties.Name.STFT_SPEED, analysis.getVideoPanel().getSpeed());
                }

                analysisProperties.writeFile();
            }
        });

        // Opens the synthesis window if needed and passes the first frame's spectrum with a base
        // frequency and a bin count: for CZT these are cztF0 and cztSteps, otherwise the input
        // panel's fundamental and expToSynthBins, where 0 stands for all bins.
        buttonToSynth.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (mainGUI.getSynthParams().getSynthesisWindow() == null) {    // open window if not already open
                    mainGUI.getSynthParams().createSynthesisWindow();
                }
                // get all settings
                double freq = 0.0;
                int nBins = 0;
                if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
                    freq = cztF0;
                    nBins = cztSteps;
                } else {
                    freq = analysis.getFtInputPanel().getFundamental();
                    nBins = expToSynthBins;
                }
                // pass the spectrum to the synthesis
                mainGUI.getSynthParams().spectrumToSynthesis(freqResults[0], freq, nBins);
                // show tab
                mainGUI.showSynthesisTab();

                // bring into focus
                EventQueue.invokeLater(new Runnable() {
                    // Deferred so it runs after the tab switch has been processed, bringing the
                    // synthesis window to the front once it is shown.
                    @Override
                    public void run() {
                        mainGUI.getSynthParams().getSynthesisWindow().toFront();
                        mainGUI.getSynthParams().getSynthesisWindow().repaint();
                    }
                });
            }

        });
        expToSynthBins = 0;
        expToSynthNum.setColumns(4);
        expToSynthNum.setText(String.valueOf(expToSynthBins));
        expToSynthNum.setHorizontalAlignment(JTextField.LEFT);
        expToSynthNum.setCaretPosition(0);
        expToSynthNum.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent f) {

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JTextField field = (JTextField) f.getSource();
                        field.selectAll();
                    }
                });
            }

            @Override
            public void focusLost(FocusEvent f) {
                if (f.isTemporary()) {
                    return;
                }
                JTextField field = (JTextField) f.getSource();
                int tmp = 0;
                try {
                    tmp = Integer.parseInt(field.getText());
                } catch (NumberFormatException n) {
                    JOptionPane.showMessageDialog(analysisParamsFrame, "Invalid number in First n bins to synthesis field");
                    return;
                }
                if (tmp < 0 || tmp > (analysis.getFtInputPanel().getSampleRate() / 2)) {
                    JOptionPane.showMessageDialog(analysisParamsFrame, "First n bins to synthesis must be between 0 and sample rate / 2 = " + (analysis.getFtInputPanel().getSampleRate() / 2));
                    return;
                }
                if (tmp != expToSynthBins) {
                    expToSynthBins = tmp;
                }
            }
        });

        buttonsPanel1.add(buttonAnalyse);
        buttonsPanel1.add(buttonSpectrumExport);
        buttonsPanel1.add(buttonToSynth);
        buttonsPanel1.add(expToSynthNumLabel);
        buttonsPanel1.add(expToSynthNum);
        buttonsPanel2.add(buttonParamImport);
        buttonsPanel2.add(buttonParamExport);

        //  FFT transformPanel   
        transformPanel.add(windowFunctionPanel);
        transformPanel.add(dftFftPanel);
        transformPanel.add(cztPanel);
        transformPanel.add(ftScalingPanel);
        transformPanel.add(ftCombinePanel);
        transformPanel.add(ftFramesPanel);
        transformPanel.add(buttonsPanel1);
        transformPanel.add(buttonsPanel2);

        // Result panel
        ftResultText = ftInitialResult;
        decayResultText = decayInitialResult;
        avgBtwMarksText = "";
        resultArea.setEditable(false);
        resultArea.setAlignmentX(LEFT_ALIGNMENT);
        resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
        TitledBorder resultPanelTitle = new TitledBorder(panelsBorder, "Results", TitledBorder.LEFT, TitledBorder.TOP);
        resultPanel.setBorder(resultPanelTitle);
        updateResults();

        // lay out on the main parameter panel
        Box top = Box.createVerticalBox();
        top.add(filePanel);
        top.add(viewPanel);
        top.add(playPanel);
        top.add(decayPanel);
        top.add(transformPanel);
        resultScrollPane = new JScrollPane(resultPanel);
        resultScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        resultScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel overallPanel = new JPanel(new BorderLayout());
        overallPanel.add(top, BorderLayout.NORTH);
        overallPanel.setAlignmentX(CENTER_ALIGNMENT);
        overallPanel.add(resultPanel, BorderLayout.CENTER);
        JScrollPane overallScrollPane = new JScrollPane(overallPanel);
        overallScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        overallScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        add(overallScrollPane);

        // Deferred until the panel has been laid out, then scrolls the view to the top.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                overallScrollPane.getVerticalScrollBar().setValue(0);

            }
        });
    }

    /**
     * The constant names are written as text by the parameter export and matched in the import's
     * switch.
     */
    enum DecayLinLog {
        DECAY_LIN,
        DECAY_LOG
    }

    private enum DecayAvgRMS {
        DECAY_AVG,
        DECAY_RMS
    }

    /**
     * Works out frames and threads from the combination, checks that averaged or STFT frames fit
     * in the file, clears the results, recalculates the window, disables the controls that would
     * disturb a running transform, replaces the results area with a cancel button and progress
     * bars, and finally creates the FTrunner; ftDoneActions collects the result.
     */
    private void doTransformActions() {

        int nFrames = 1;
        nUsedProcessors = 1;
        ftRunning = true;
        setFtLinLog();

        switch (currentFTcombine) {
            case FTsingle: {
                nFrames = 1;
                nUsedProcessors = 1;
                break;
            }
            case FTaveraged: {
                nFrames = ftNframes;
                // Example: with 6 threads available, 4 frames use 4 threads and 10 frames use 6.
                nUsedProcessors = Math.min(nAvailProcessors, ftNframes);
                break;
            }
            case STFT: {
                nFrames = ftNframes;
                nUsedProcessors = Math.min(nAvailProcessors, ftNframes);
                break;
            }
            default: {
                JOptionPane.showMessageDialog(analysisParamsFrame,"Unknown FT Combine in doTransfrom()");
                break;
            }
        }

        // Single transforms skip this check. For the others the last frame must end inside the
        // file: mark 1 at 1000, 3 frames, step 512 and window 1024 need 1000 + 2 * 512 + 1024 =
        // 3048 to be at most the frame length minus one.
        if (!currentFTcombine.equals(FTcombine.FTsingle) && (analysis.getFtInputPanel().getMark1Samples()
                + ((nFrames - 1) * ftStepSamples) + analysis.getFtInputPanel().getWindowSize() > rawWave.getFrameLength() - 1)) {
            JOptionPane.showMessageDialog(analysisParamsFrame,
                    "The selected frames go beyond the end of the file.\n"
                    + " Reduce the window size, reduce the number of frames, or shift the window backwards.");
            ftRunning = false;
            return;
        }

        // One empty list per frame, sized by ftNframes even for a single transform.
        freqResults = new SpectrumBinList[ftNframes];

        for (int i = 0; i < ftNframes; i++) {
            freqResults[i] = new SpectrumBinList();
        }

        mainStart = System.nanoTime();
        // Recalculated here so the window function matches the window size as it is now.
        calculateWindowFunction();  // Update fn.

        // Open, Analyse and Export are given back by ftDoneActions; Send to Synthesis comes back
        // only through enDisableSendToSynth after a successful run.
        buttonOpenFile.setEnabled(false);
        buttonAnalyse.setEnabled(false);
        buttonToSynth.setEnabled(false);
        expToSynthNum.setEnabled(false);
        expToSynthNumLabel.setEnabled(false);
        buttonSpectrumExport.setEnabled(false);

        ftProgressBars = new JProgressBar[nUsedProcessors];

        Box ftProgressPanel = Box.createVerticalBox();

        cancelButton.setAlignmentX(LEFT_ALIGNMENT);
        ftProgressPanel.add(cancelButton);
        // The button is kept from run to run, so the last run's listener is removed first.
        for (ActionListener old : cancelButton.getActionListeners()) {
            cancelButton.removeActionListener(old);
        }
        // Cancel asks the runner to stop, marks the spectrum stale and puts the "Transform
        // Cancelled" text back into the results area.
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ourFTrunner.cancel();
                ftRunning = false;
                analysis.getFtInputPanel().setAnalysisIsStale(true);
                ftResultText = ftCancelled;
                updateResults();
            }
        });
        resultArea.setText(ftCalculatingResult);
        
        
        JPanel cancelPanel = new JPanel(flowLayoutLeft);
        cancelPanel.add(resultArea);
        cancelPanel.add(cancelButton);
        ftProgressPanel.add(cancelPanel);

        for (int i = 0; i < nUsedProcessors; i++) {
            JProgressBar tmpPB = new JProgressBar(0, 100);
            tmpPB.setValue(0);
            tmpPB.setStringPainted(true);
            Dimension prefSize = tmpPB.getPreferredSize();
            prefSize.width = 200;
            tmpPB.setPreferredSize(prefSize);
            ftProgressBars[i] = tmpPB;

            JPanel tmpPBpanel = new JPanel(flowLayoutLeft);
            JLabel tmpPBlabel = new JLabel("Processor " + (i + 1));

            tmpPBpanel.add(tmpPBlabel);
            tmpPBpanel.add(tmpPB);
            ftProgressPanel.add(tmpPBpanel);
        }
        // The results area is swapped for the progress panel while the transform runs;
        // updateResults puts the results area back.
        resultPanel.removeAll();
        resultPanel.add(ftProgressPanel);
        resultPanel.revalidate();

        // The runner receives the mark, window size, frames and step as they are at this moment,
        // so later edits do not affect a running transform.
        ourFTrunner = new FTrunner(analysisParamsObject,
                analysis.getFtInputPanel().getMark1Samples(),
                analysis.getFtInputPanel().getWindowSize(),
                nFrames,
                ftStepSamples,
                ftProgressBars,
                dFTfFTcZT,
                currentFTcombine);
    }

    /**
     * For the four windows with a parameter, checks its range; with set true a valid value becomes
     * that window's stored parameter, with set false the field is rewritten from the stored value.
     * Every accepted value, including any value for windows without a parameter, becomes
     * ftWindowParameter. Example: Tukey 1.5 is rejected because alpha must lie from 0 to 1;
     * Kaiser-Bessel 0 is rejected, 3 accepted.
     */
    private boolean validateParameter(String function, double param, boolean set) {
        switch (function) {
            case "Kaiser-Bessel":
                if (Double.isNaN(param) || param == 0) {
                    JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Kaiser-Bessel window function parameter");
                    return false;
                }
                if (set) {
                    kaiserAlpha = param;
                } else {
                    ftParameterField.setText(decimalFormat.format(kaiserAlpha));
                }
                break;
            case "Gaussian":
                if (Double.isNaN(param) || param == 0) {
                    JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Gaussian window function parameter");
                    return false;
                }
                if (set) {
                    gaussianSigma = param;
                } else {
                    ftParameterField.setText(decimalFormat.format(gaussianSigma));
                }
                break;
            case "Tukey":
                if (Double.isNaN(param) || param < 0 || param > 1) {
                    JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Tukey window function parameter");
                    return false;
                }
                if (set) {
                    tukeyAlpha = param;
                } else {
                    ftParameterField.setText(decimalFormat.format(tukeyAlpha));
                }
                break;
            case "Exponential":
                if (Double.isNaN(param) || param < 0 || param > 10000) {
                    JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Exponentiao window function parameter");
                    return false;
                }
                if (set) {
                    exponentialTau = param;
                } else {
                    ftParameterField.setText(decimalFormat.format(exponentialTau));
                }
                break;
            default:
                break;
        }

        ftWindowParameter = param;
        return true;
    }

    /**
     * Takes the runner's result and gives back the controls disabled at the start. Only when the
     * run was not cancelled and the first frame has bins does it reset the video to frame 0,
     * adjust the spectrum zoom, and build the report with window, padding, window function,
     * overlap, CZT range, notes, harmonics, resolution and time. In every case updateResults then
     * redraws the results area.
     */
    public void ftDoneActions() {

        freqResults = ourFTrunner.getFTResult();
        buttonOpenFile.setEnabled(true);
        buttonAnalyse.setEnabled(true);
        buttonSpectrumExport.setEnabled(true);
        buttonParamImport.setEnabled(true);

        if (!ourFTrunner.isCancelled() && freqResults != null && freqResults[0].getSize() > 0) {
            analysis.setCurrentVideoFrame(0);
            analysis.getSpectrumPanel().getSpectrumPlotPanel().setFrame(0);
            analysis.getVideoPanel().updateFrame();

            // Zoom and pan are reset only after a change of transform type; the pan limits are
            // recomputed after every successful run because the number of bins can change.
            if (resetZoomPan) {
                analysis.getSpectrumPanel().spectrumPanLimits();
                analysis.getSpectrumZoomPanel().setSliderValue(0);
                analysis.getSpectrumZoomPanel().setScrollValue(0);
                resetZoomPan = false;
            }
            analysis.getSpectrumPanel().spectrumPanLimits();

            analysis.configurePanels(true);
            analysis.repaint();

            // Report new parameters.
            int paddedSize = analysis.getFtInputPanel().getWindowSize() + ((Integer) zeroPadSpinner.getValue());
            String paddedSizeString = "";
            expandedWindowWidth = ourFTrunner.getFFTexpandedSize();
            if ((Integer) zeroPadSpinner.getValue() > 0) {
                paddedSizeString = "Padded Window: " + paddedSize
                        + " samples = " + Utils.formatShortTime(Utils.convertSamplesToSecs(paddedSize, rawWave.getSampleRate())) + ".\n";
            }
            String expandedSize = "";
            if (dFTfFTcZT == FourierTransform.FTtype.FFT) {
                expandedSize = "FFT/CZT Expanded Window: " + expandedWindowWidth
                        + " samples = " + Utils.formatShortTime(Utils.convertSamplesToSecs(expandedWindowWidth, rawWave.getSampleRate()))
                        + ".\n";
            }
            String functionString = "Window Function: " + functionName;
            if (ftParameterField.isVisible()) {
                functionString = functionString + " " + ftParameterLabel.getText() + " " + ftParameterField.getText();
            }

            String overlaps = "";
            // Overlap is the part of a window shared with the next frame: window 1000 and step 50
            // give (1000 - 50) * 100 / 1000 = 95.000 % overlap.
            if (currentFTcombine == FTcombine.FTaveraged || currentFTcombine == FTcombine.STFT) {
                int windowWidth = getAnalysisWindow().getFtInputPanel().getWindowSize();
                overlaps = ftNframes + " frames at step size " + (ftStepSamples) + " = "
                        + String.format("%.3f", ((double) windowWidth - ftStepSamples) * 100 / windowWidth) + " % overlap covering "
                        + Utils.formatShortTime(Utils.convertFramesToSecs(ftNframes, rawWave.getSampleRate(), windowWidth, ftStepSamples)) + ".\n";
            }

            double windowDuration = ((double) analysis.getFtInputPanel().getWindowSize()) / rawWave.getSampleRate();
            // Resolution is the sample rate over the transformed length, e.g. 44100 / 1024 =
            // 43.066 Hz.
            String resolution = "Frequency resolution: "
                    + String.format("%.3f", (double) rawWave.getSampleRate() / expandedWindowWidth) + " Hz.\n";
            String notes = "";
            if (showNotes.isSelected()) {
                notes = "Notes temperament \"" + temperamentBox.getSelectedItem() + "\" A = "
                        + freqA + " Hz\n";
            }
            String harmonics = "";
            if (showHarmonics.isSelected()) {
                harmonics = "Harmonics from " + fundamental + " Hz\n";
            }
            String cztParameters = "";
            if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
                cztParameters = "";
                cztParameters = "Starting Frequency: " + Utils.niceK(cztF0, 3) + " Hz, "
                        + "End Freq.: " + Utils.niceK(cztFmax, 3) + " Hz, "
                        + "Delta F: " + Utils.niceK(cztDeltaF, 3)
                        + " Hz, " + cztSteps + " steps.\n";
            }
            double mainElapsed;
            long mainEnd = System.nanoTime();
            long mainElapsedl = mainEnd - mainStart;
            mainElapsed = mainElapsedl / 1000000.0;
            ftResultText = "";
            try {
                ftResultText = (
                        "Window: " + analysis.getFtInputPanel().getWindowSize() + " samples = "
                        + Utils.formatShortTime(windowDuration) + " from sample "
                        + analysis.getFtInputPanel().getMark1Samples() + " = "
                        + Utils.formatShortTime((Utils.convertSamplesToSecs(analysis.getFtInputPanel().getMark1Samples(), rawWave.getSampleRate()))) + ".\n"
                        + paddedSizeString
                        + expandedSize
                        + functionString + ".\n"
                        + overlaps
                        + cztParameters
                        + notes
                        + harmonics
                        + resolution
                        + "Processing Time: " + Utils.formatTime(mainElapsed) + ".");
            } catch (IllegalFormatException f) {
                System.out.println("Illegal format exception in AnalysisParamters ftDoneActions(): " + f.getMessage());
            }catch (FormatterClosedException c) {
                System.out.println("Formatter closed exception in AnalysisParamters ftDoneActions():" + c.getMessage());
            }

            // The spectrum is marked current before enDisableSendToSynth runs, so Send to
            // Synthesis becomes available whenever Lin is selected.
            ftRunning = false;
            analysis.getFtInputPanel().setAnalysisIsStale(false);
            enDisableSendToSynth();
        }
        updateResults();
    }

    /**
     * With an analysis window and the Decay box ticked, averages the absolute value or RMS over a
     * centred span for each sample between the decay marks, optionally converts to dB, and fits a
     * straight line by least squares. Whenever an analysis window exists it then writes the decay
     * rate in dB per second into the results; without the Decay box that report uses the values
     * from the previous run.
     */
    private void doDecay() {

        if (analysis != null) {
            if (decayShowBox.isSelected()) {

                // Initialise the average waveform array.
                int span = ((Integer) decaySpanSpinner.getValue());
                // An even span has no centre sample, so it is raised by one, e.g. 4 becomes 5 with
                // halfSpan 2, and the spinner is updated to show it.
                if ((span & 1) != 1) {
                    span++;
                    decaySpanSpinner.setValue(span);
                }
                int halfSpan = span / 2;

                // Check decay marks allow for span, adjust if necessary.
                if (analysis.getDecayInputPanel().getMark1Samples() - halfSpan < 0) {
                    analysis.getDecayInputPanel().setMark1Samples(Math.max(analysis.getDecayInputPanel().getMark1Samples(), halfSpan + 1));
                }
                if (analysis.getDecayInputPanel().getMark2Samples() + halfSpan >= rawWave.getFrameLength()) {
                    analysis.getDecayInputPanel().setMark2Samples(Math.min(analysis.getDecayInputPanel().getMark2Samples(), rawWave.getFrameLength() - halfSpan - 1));
                }

                // The range is mark 1 to mark 2 inclusive, matching the length of avgWave.
                int avgEndFrame = analysis.getDecayInputPanel().getMark2Samples() + 1;
                int avgStartFrame = analysis.getDecayInputPanel().getMark1Samples();

                double[] waveIn = rawWave.getAudioLin();          // Will normalise to   rawWave.getAbsMaxAmplitude() later.

                avgWave = new double[analysis.getDecayInputPanel().getMark2Samples() - analysis.getDecayInputPanel().getMark1Samples() + 1];
                avgWaveAbsMax = 0.0;

                // Variables for linear regression.
                int avgIdx = 0;
                double sumX = 0;
                double sumY = 0;
                double sumXsq = 0;
                double sumYsq = 0;
                double sumXY = 0;
                int toDo = avgWave.length;

                for (int i = avgStartFrame; i < avgEndFrame; i++) {
                    double tmpAvg = 0.0;
                    // The span is centred on sample i, from i - halfSpan to i + halfSpan. For
                    // samples 1, -2, 3 (span 3) Avg. gives (1 + 2 + 3) / 3 = 2 and RMS gives
                    // sqrt(14 / 3) = 2.16.
                    for (int j = -halfSpan; j <= +halfSpan; j++) {
                        // Progress is updated inside the inner loop so cancelling is noticed
                        // quickly; a cancel returns at once, leaving avgWave partly filled and the
                        // decay panel still stale.
                        if (decayProgress != null) {
                            if (decayProgress.isCanceled()) {
                                return;
                            }
                            // Percentage of output samples done, e.g. 250 of 1000 gives 25.
                            soFar = (100 * avgIdx) / toDo;
                            decayProgress.setProgress(soFar);
                            decayProgress.setNote(String.format(" Averaging %d%%. Completed\n", soFar));
                        }

                        if (getDecayAvgRMS().equals(DecayAvgRMS.DECAY_AVG)) {
                            tmpAvg = tmpAvg + abs(waveIn[i + j]);
                        } else {
                            tmpAvg = tmpAvg + waveIn[i + j] * waveIn[i + j];
                        }

                    }
                    if (getDecayAvgRMS().equals(DecayAvgRMS.DECAY_AVG)) {
                        avgWave[avgIdx] = tmpAvg / span;
                    } else {
                        avgWave[avgIdx] = sqrt(tmpAvg / span);
                    }

                    // Linear regression sums.
                    sumX = sumX + avgIdx;
                    sumY = sumY + avgWave[avgIdx];
                    sumXsq = sumXsq + (double) avgIdx * avgIdx;
                    sumYsq = sumYsq + avgWave[avgIdx] * avgWave[avgIdx];
                    sumXY = sumXY + avgIdx * avgWave[avgIdx];

                    avgWaveAbsMax = max(avgWaveAbsMax, avgWave[avgIdx]);

                    avgIdx++;

                }

                // If in logarithmic mode, do linear regression to produce slope.
                if (getAvgLinLog() == DecayLinLog.DECAY_LOG) {
                    sumX = 0;
                    sumY = 0;
                    sumXsq = 0;
                    sumYsq = 0;
                    sumXY = 0;
                    for (int i = 0; i < avgWave.length; i++) {

                        if (decayProgress != null) {
                            if (decayProgress.isCanceled()) {
                                return;
                            }
                            soFar = (100 * i) / toDo;
                            decayProgress.setProgress(soFar);
                            decayProgress.setNote(String.format(" Log %d%%. Completed\n", soFar));
                        }

                        avgWave[i] = 20 * log10(max(abs(avgWave[i]) / rawWave.getAbsMaxAmplitude(), expLimit));
                        sumX = sumX + i;
                        sumY = sumY + avgWave[i];

                        // Linear regression
                        sumXsq = sumXsq + (double) i * i;
                        sumYsq = sumYsq + avgWave[i] * avgWave[i];
                        sumXY = sumXY + i * avgWave[i];
                    }

                    avgWaveAbsMax = 0.0;
                    // Mean of the dB values between the marks, shown as an extra results line in
                    // Log Rel mode.
                    avgBtwMarks = sumY / avgWave.length;
                    avgBtwMarksText = "Avg. between marks: " + String.format("%.2f", avgBtwMarks) + "dB";
                }
                // Least-squares slope (n*Sxy - Sx*Sy) / (n*Sxx - Sx^2) and intercept (Sy -
                // slope*Sx) / n. For values 0, -1, -2 at indexes 0, 1, 2: (3 * -5 - 3 * -3) / (3 *
                // 5 - 9) = -1 per sample, intercept 0; at 44100 Hz that is -44100 per second.
                gradient = (avgWave.length * sumXY - sumX * sumY) / (avgWave.length * sumXsq - sumX * sumX);
                gradientPerSec = gradient * rawWave.getSampleRate();
                intersect = (sumY - gradient * sumX) / avgWave.length;
                analysis.getDecayInputPanel().setAnalysisIsStale(false);
            }       // if decayShowBox.isSelected()
            // This local value is what the result reports. In Log Rel mode it is the regression
            // slope in dB per second; in Lin mode it compares the first and last averages: a ratio
            // of 0.1 over 2 seconds gives 20 * log10(0.1) / 2 = -10 dB per second.
            double gradient;
            if (getAvgLinLog() == DecayLinLog.DECAY_LOG) {
                gradient = gradientPerSec;
            } else {
                // Normalise the decay rate to per second using sample Rate.
                double time = (double) (analysis.getDecayInputPanel().getMark2Samples() - analysis.getDecayInputPanel().getMark1Samples()) / analysis.getDecayInputPanel().getSampleRate();

                gradient = 20 * log10(avgWave[avgWave.length - 1] / avgWave[0]) / time;
            }
            String timeTo60 = "";
            // The time to -60 dB is added only when the regression slope is negative and uses the
            // reported rate: at -10 dB per second it shows 60 / 10 = 6.00 seconds.
            if (gradientPerSec < 0) {
                timeTo60 = "\n";
                timeTo60 = timeTo60 + String.format("%.2f", 60 / -gradient) + " Seconds to -60dB.";
            }
            decayResultText = "Decay Rate = " + String.format("%.2f", gradient) + " dB/Second." + timeTo60;
            updateResults();
            analysis.repaint();
        }       // if analysis != null
    }           // void doDecay()


    /**
     * Sets the parameter label, tool tip and field for the chosen window, filling the field with
     * that window's stored value; every other window hides both and sets the label to empty text,
     * which getFFTParameterName then returns.
     */
    private void ftWindowParameter(String name) {
        switch (name) {
            case "Gaussian" -> {
                ftParameterLabel.setText("Sigma");
                ftParameterLabel.setToolTipText(ftGaussianParameterTip);
                ftParameterLabel.setVisible(true);
                ftParameterField.setText(decimalFormat.format(gaussianSigma));
                ftParameterField.setToolTipText(ftGaussianParameterTip);
                ftParameterField.setVisible(true);
            }
            case "Kaiser-Bessel" -> {
                ftParameterLabel.setText("Alpha");
                ftParameterLabel.setToolTipText(ftKaiserParameterTip);
                ftParameterLabel.setVisible(true);
                ftParameterField.setText(decimalFormat.format(kaiserAlpha));
                ftParameterField.setToolTipText(ftKaiserParameterTip);
                ftParameterField.setVisible(true);
            }
            case "Tukey" -> {
                ftParameterLabel.setText("Alpha");
                ftParameterLabel.setToolTipText(ftTukeyParameterTip);
                ftParameterLabel.setVisible(true);
                ftParameterField.setText(decimalFormat.format(tukeyAlpha));
                ftParameterField.setToolTipText(ftTukeyParameterTip);
                ftParameterField.setVisible(true);
            }
            case "Exponential" -> {
                ftParameterLabel.setText("Tau");
                ftParameterLabel.setToolTipText(ftExponentialParameterTip);
                ftParameterLabel.setVisible(true);
                ftParameterField.setText(decimalFormat.format(exponentialTau));
                ftParameterField.setToolTipText(ftExponentialParameterTip);
                ftParameterField.setVisible(true);
            }
            default -> {
                ftParameterLabel.setText("");
                ftParameterLabel.setVisible(false);
                ftParameterField.setVisible(false);
            }
        }
    }


    /**
     * Runs on the sound thread. Picks the start from the pause point if one is set, otherwise from
     * the From buttons, and the end from the To buttons; packs the samples from start to end into
     * little-endian signed bytes of the converted sample size; then opens a clip, sets its volume,
     * adds the end-of-play listener and starts or loops it.
     */
    private void play() {
        // this is where we make the playback actually happen
        // calculate start and end points first
        if (audioPauseSample >= 0) {
            startFrame = audioPauseSample;
        } else  {
            if (fromStartButton.isSelected()) {
                startFrame = 0;
            }
            if (fromMark1Button.isSelected()) {
                startFrame = analysis.getFtInputPanel().getMark1Samples();
            }
            if (fromMark2Button.isSelected()) {
                startFrame = analysis.getFtInputPanel().getMark2Samples();
            }
        }
        endFrame = rawWave.getFrameLength();
        if (toMark1Button.isSelected()) {
            endFrame = analysis.getFtInputPanel().getMark1Samples();
        }
        if (toMark2Button.isSelected()) {
            endFrame = analysis.getFtInputPanel().getMark2Samples();
        }
        if (toEndButton.isSelected()) {
            endFrame = rawWave.getFrameLength();
        }
        // then play
        outClip = null;
        // create the audio format
        float sampleRate = rawWave.getSampleRate();
        int sampleSize = rawWave.getConvertedSampleSize();
        // Mono, signed and little-endian, matching how the samples are packed below.
        AudioFormat soundInFormat = new AudioFormat(sampleRate, sampleSize, 1, true, false);
        // turn real data into byte stream to play
        double soundIn[] = rawWave.getAudioLin(); // this is the sound data that was read in
        int lengthToPlay = (endFrame - startFrame + 1) * rawWave.getConvertedBytesPerChannel(); // in bytes
        if (lengthToPlay<=0) {
            return;
        }
        byte [] soundToPlay = new byte[lengthToPlay]; // now a byte stream for loop playback
        int outIdx=0;
        for(int i = startFrame; i < endFrame; i++) {
            // convert to little endian bytes for the converted sample size
            Integer soundSample = (int)Math.round(soundIn[i]);  // round - do not normalize
            // Each sample is written low byte first; -2 in 16 bits becomes 0xFE then 0xFF. A
            // 12-bit size is packed into two bytes like 16-bit.
            switch (sampleSize) {
                case 8 -> soundToPlay[outIdx] = (byte) (soundSample & 0xFF);
                case 12, 16-> {
                    soundToPlay[outIdx * 2] = (byte)(soundSample & 0xFF);
                    soundToPlay[outIdx * 2 + 1] = (byte)((soundSample >> 8 ) & 0xFF);
                }
                case 24 -> {
                    soundToPlay[outIdx * 3] = (byte)(soundSample & 0xFF);
                    soundToPlay[outIdx * 3 + 1] = (byte)((soundSample >> 8 ) & 0xFF);
                    soundToPlay[outIdx * 3 + 2] = (byte)((soundSample >> 16 ) & 0xFF);
                }
                case 32 -> {
                    soundToPlay[outIdx * 4] = (byte)(soundSample & 0xFF);
                    soundToPlay[outIdx * 4 + 1] = (byte)((soundSample >> 8 ) & 0xFF);
                    soundToPlay[outIdx * 4 + 2] = (byte)((soundSample >> 16 ) & 0xFF);
                    soundToPlay[outIdx * 4 + 3] = (byte)((soundSample >> 24 ) & 0xFF);
                }
                case 64 -> {
                    soundToPlay[outIdx * 8] = (byte)(soundSample & 0xFF);
                    soundToPlay[outIdx * 8 + 1] = (byte)((soundSample >> 8 ) & 0xFF);
                    soundToPlay[outIdx * 8 + 2] = (byte)((soundSample >> 16 ) & 0xFF);
                    soundToPlay[outIdx * 8 + 3] = (byte)((soundSample >> 24 ) & 0xFF);
                    soundToPlay[outIdx * 8 + 4] = (byte)((soundSample >> 32 ) & 0xFF);
                    soundToPlay[outIdx * 8 + 5] = (byte)((soundSample >> 40 ) & 0xFF);
                    soundToPlay[outIdx * 8 + 6] = (byte)((soundSample >> 48 ) & 0xFF);
                    soundToPlay[outIdx * 8 + 7] = (byte)((soundSample >> 56 ) & 0xFF);
                }
                default -> {
                    String error = String.valueOf(sampleSize) + " bits per sample not supported!";
                    JOptionPane.showMessageDialog(mainGUI, "Analysis Parameters: " + error);
                }
            }
            outIdx++;
        }
        // now play (or not)
        try {
            outClip = AudioSystem.getClip();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(soundToPlay);
            AudioInputStream soundStream = new AudioInputStream(
                    byteStream, soundInFormat, soundToPlay.length);
            outClip.open(soundStream);
            // set volume
            if (outClip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                volumeSlider.setEnabled(true);
                float gain = volumeSlider.getValue();
                gainDB = Utils.convertGainToDB(gain);
                gainControl = (FloatControl) outClip.getControl(FloatControl.Type.MASTER_GAIN);
                gainControl.setValue(gainDB);
            } else {
                volumeSlider.setEnabled(false);
            }
            // A STOP event while the state is PLAYING means the sound reached its end, so the clip
            // is closed, the cursor thread stopped and the state set to STOPPED; a pause sets
            // PAUSED before stopping, so this listener leaves the clip alone then.
            outClip.addLineListener(new LineListener() {
                @Override
                public void update(LineEvent evt) {
                    if (evt.getType() == LineEvent.Type.STOP && currentAudioState == AudioState.PLAYING) {
                        buttonPlayPause.setText(play);
                        outClip.stop();
                        outClip.flush();
                        outClip.drain();
                        outClip.close();
                        audioCursorUpdateThread.interrupt();
                        audioPauseSample = -1;
                        currentAudioState = AudioState.STOPPED;
                    }
                }
            });
            if (playLoopBox.isSelected()) {
                outClip.loop((Integer) playDurationSpinner.getValue() - 1);
                // note that the duration number is number of times through, but the API wants number
                // of repeats after the first play, so 1, or no loop would be 0, requiring value - 1
            } else {
                outClip.start();
            }

        } catch (LineUnavailableException l) {
                JOptionPane.showMessageDialog(mainGUI, "Audio Line Unavailable Error!\n" + Utils.displayError(l));
        } catch (IOException io) {
                JOptionPane.showMessageDialog(mainGUI, "Audio I/O Error!\n" + Utils.displayError(io));
        } catch (IllegalArgumentException ia) {
                JOptionPane.showMessageDialog(mainGUI, "Audio I/O Error!\n" + Utils.displayError(ia));
        }
    }


    /**
     * Stops and closes any clip, marks audio as stopped and disables the data controls, leaving
     * Open enabled so another file can be loaded.
     */
    public void analWinCloseActions() {
        // when analysis window is closed
        if (outClip != null) {
            outClip.stop();
            outClip.flush();
            outClip.drain();
            outClip.close();
        }
        currentAudioState = AudioState.STOPPED;
        enDisAbleButtonsForData(false);
        buttonOpenFile.setEnabled(true);
    }


    /**
     * Handles the outcome of reading a wave. With no errors it creates the analysis window,
     * computes the window function, records the file and channel actually read, enables the data
     * controls except the export and synthesis ones, shows the window and resets its pan, video
     * and STFT label. With errors it disposes any window and disables the data controls. Either
     * way the audio cursor and pause point are cleared.
     */
    public void postNewLogic(int errors) {
        // calculate and display the data received
        if (errors == 0) {
            analysis = new AnalysisWindow(mainGUI);
            calculateWindowFunction();

            actualFilePath = myFilePath;
            // actual description
            actualFilePath = rawWave.getInfoWindow().getFilename();
            actualChannel = rawWave.getChannelActuallyRead();

            ftResultText = ftInitialResult;
            updateResults();
            if (fileInfoWindow != null) {
                fileInfoWindow.dispose();
            }
            enDisAbleButtonsForData(true);
            buttonReread.setEnabled(true);
            buttonSpectrumExport.setEnabled(false);
            buttonToSynth.setEnabled(false);
            expToSynthNum.setEnabled(false);
            expToSynthNumLabel.setEnabled(false);
            buttonStop.setEnabled(false);
            analysis.setVisible(true);
            analysis.setAnalysisTitle(myFilePath + " Channel " + actualChannel);
            analysis.getFtInputPanel().getWavePanel().inputPanLimits();
            analysis.getDecayInputPanel().getWavePanel().inputPanLimits();
            analysis.stopVideo();
            analysis.setCurrentVideoFrame(0);
            // Refreshes the "covering" label and marks the new transform stale, now with the
            // loaded file's sample rate and window size.
            updateSTFTParameters();
        } else {
            if (analysis != null)
                analysis.dispose();
            ourFTrunner = null;
            ftResultText = ftInitialResult;
            updateResults();
            if (fileInfoWindow != null) {
                fileInfoWindow.dispose();
            }
            enDisAbleButtonsForData(false);
            buttonReread.setEnabled(false);
        }
        audioCursor = -1;
        audioPauseSample = -1;
    }


    /**
     * Builds the whole results text from the file, channel, properties path, transform title,
     * transform result and decay result, adding the between-marks average only in Log Rel mode. It
     * puts the results area back into the panel, replacing the progress panel a transform may have
     * left there.
     */
    private void updateResults() {
        String transformTitle = "";
        if (dFTfFTcZT == FourierTransform.FTtype.FFT) {
            transformTitle = "FAST FOURIER TRANSFORM";
        } else if (dFTfFTcZT == FourierTransform.FTtype.DFT) {
            transformTitle = "DISCRETE FOURIER TRANSFORM";
        } else if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
            transformTitle = "CHIRP Z-TRANSFORM";
        }
        if (currentFTcombine == FTcombine.FTaveraged) {
            transformTitle = transformTitle + " - AVERAGED";
        }
        if (currentFTcombine == FTcombine.STFT) {
            transformTitle = transformTitle + " - SHORT TERM FT ANIMATION";
        }
        String resultText = "DATA SOURCE\n";
        resultText = resultText + "Input file: " + actualFilePath + "\n";
        resultText = resultText + "Channel: " + actualChannel + "\n";
        resultText = resultText + "Parameters from: " + currentPropertiesPath + "\n";
        resultText = resultText + transformTitle + "\n";
        resultText = resultText + ftResultText + "\n";
        resultText = resultText + "DECAY\n";
        resultText = resultText + decayResultText + "\n";
        if (getAvgLinLog() == DecayLinLog.DECAY_LOG) {
            resultText = resultText + avgBtwMarksText;
        }
        resultArea.setText(resultText);
        resultPanel.removeAll();
        resultPanel.add(resultArea);
        resultPanel.revalidate();
        resultPanel.repaint();
    }


    /**
     * Only refreshes the duration label, which also marks the transform stale when an analysis
     * window exists.
     */
    public void updateSTFTParameters() {
        // update controls for STFT
        updateDuration();
    }


    /**
     * The span divided by the step, rounded up, plus one for the starting point: 0 to 1000 Hz in
     * steps of 3 gives ceil(333.33) + 1 = 335 points.
     */
    private int calculateCZTsteps() {
        return (int) Math.ceil((cztFmax - cztF0) / cztDeltaF) + 1;
    }


    /**
     * Enables or disables the loop count spinner and its label together, following the Loop box.
     */
    private void enDisableLoop(boolean state) {
        playLoopTimes.setEnabled(state);
        playDurationSpinner.setEnabled(state);
        playLoopTimes.setEnabled(state);
    }


    /**
     * Notes and harmonics only make sense on the spectrum, so their boxes follow the Spectrum box,
     * while their input fields follow the ticks of their own boxes.
     */
    private void enDisableNotesHarmonics() {
        showNotes.setEnabled(ftShowSpectrum.isSelected());
        enDisableNotesFields(showNotes.isSelected());
        showHarmonics.setEnabled(ftShowSpectrum.isSelected());
        enDisableHarmonicsFields(showHarmonics.isSelected());
    }


    private void enDisableNotesFields(boolean state) {
        temperamentBox.setEnabled(state);
        aLabel.setEnabled(state);
        aField.setEnabled(state);
        aHzLabel.setEnabled(state);
    }


    private void enDisableHarmonicsFields(boolean state) {
        harmonicsFromLabel.setEnabled(state);
        harmonicsFromField.setEnabled(state);
        harmonicsHzLabel.setEnabled(state);
    }


    /**
     * The CZT start, end and step fields are used only for the CZT type.
     */
    private void enDisableCZT(boolean state) {
        f0Label.setEnabled(state);
        f0Field.setEnabled(state);
        fNLabel.setEnabled(state);
        fMaxField.setEnabled(state);
        deltaFLabel.setEnabled(state);
        deltaField.setEnabled(state);
        cztStepsLabel.setEnabled(state);
    }


    /**
     * The frames and step fields are used only for Averaged and STFT.
     */
    private void enDisableFrames(boolean state) {
        // for STFT - transform frames
        nFramesLabel.setEnabled(state);
        nFramesField.setEnabled(state);
        stepLabel.setEnabled(state);
        stepSamplesField.setEnabled(state);
        durationLabel.setEnabled(state);
    }


    /**
     * Keeps the end after the start: from Mark1, To Mark1 is disabled and moved to End if chosen;
     * from Mark2, only End is allowed and is selected.
     */
    private void playButtonLogic() {
        // combinations for play button radios - makes no sense to start after end as it plays nothing
        if (fromStartButton.isSelected()) {
            toMark1Button.setEnabled(true);
            toMark2Button.setEnabled(true);
            toEndButton.setEnabled(true);
        }
        if (fromMark1Button.isSelected()) {
            toMark1Button.setEnabled(false);
            toMark2Button.setEnabled(true);
            toEndButton.setEnabled(true);
            if (toMark1Button.isSelected()) {
                toEndButton.setSelected(true);
            }
        }
        if (fromMark2Button.isSelected()) {
            toMark1Button.setEnabled(false);
            toMark2Button.setEnabled(false);
            toEndButton.setEnabled(true);
            toEndButton.setSelected(true);
            if (toMark1Button.isSelected() || toMark2Button.isSelected()) {
                toEndButton.setSelected(true);
            }
        }
    }

    /**
     * Enables or disables the controls that need loaded data.
     *
     * @param state true to enable the controls
     */
    private void enDisAbleButtonsForData(boolean state) {
        buttonPlayPause.setEnabled(state);
        buttonStop.setEnabled(state);
        buttonShowInfo.setEnabled(state);
        buttonAnalyse.setEnabled(state);
        decayAnalyseButton.setEnabled(state);
        // With true this calls enDisableSendToSynth, which reads analysis, so it must only be
        // called with true once an analysis window exists.
        if (state) {
            enDisableSendToSynth();
        } else {
            buttonToSynth.setEnabled(false);
            expToSynthNum.setEnabled(false);
            expToSynthNumLabel.setEnabled(false);
        }
        buttonSpectrumExport.setEnabled(state);
    }

    /**
     * Send to Synthesis and its bin count are enabled only when the spectrum is linear and not
     * stale; any other case disables all three. It reads analysis, so it needs an analysis window.
     */
    private void enDisableSendToSynth() {
        if (!(ftLinButton.isSelected() && !analysis.getFtInputPanel().getAnalysisIsStale())) {
            buttonToSynth.setEnabled(false);
            expToSynthNum.setEnabled(false);
            expToSynthNumLabel.setEnabled(false);
        } else {
            buttonToSynth.setEnabled(true);
            expToSynthNum.setEnabled(true);
            expToSynthNumLabel.setEnabled(true);
        }
    }

    /**
     * requires ftStepSamples & ftNframes to set durationLabel.
     *
     * @return the covered duration in seconds
     */
    private double updateDuration() {
        int sRate = defaultSampleRate;
        int winSize = defaultWinSize; // defaults if no analysis yet
        // With an analysis window, its sample rate and window size replace the defaults, and the
        // transform is marked stale because the frames or step may have changed.
        if (analysis != null) {
            sRate = analysis.getFtInputPanel().getSampleRate();
            winSize = analysis.getFtInputPanel().getWindowSize();
            getAnalysisWindow().getFtInputPanel().setAnalysisIsStale(true);// marks the results invalid
            getAnalysisWindow().repaint();
        }
        double secs = Utils.convertFramesToSecs(ftNframes, sRate, winSize, ftStepSamples);
        durationLabel.setText("covering " + Utils.formatShortTime(secs));
        return secs;
    }
    
    public boolean isDecayRunning(){
        return decayRunning;
    }
    
    public boolean isFTrunning(){
        return ftRunning;
    }

    /**
     * 0 for the left channel, 1 for the right.
     */
    public int getChannel() {
        if (channelLeftButton.isSelected()) {
            return 0;
        }
        return 1;
    }
    
    /**
     * Set the Left Channel
     * @param c 0 => Left
     */
    public void setChannel(int c){
        // Only 0 selects left. Every other value selects the right button.
        if(c == 0){
            channelLeftButton.setSelected(true);
        }else{
            channelRightButton.setSelected(true);
        }
    }

    /**
     * Stores the frame as the pause point, so a later resume or new play starts there, and moves
     * the clip to it; this needs a clip from an earlier play.
     */
    public void setSoundFrame(int frame) {
        audioPauseSample = frame;
        outClip.setFramePosition(frame);

    }

    public SpectrumBinList[] getFTresult() {
        return freqResults;
    }

    public AudioState getAudioState() {
        return currentAudioState;
    }

    /**
     * Getter for the reference of the Analysis window
     *
     * @return reference to the AnalysisWindow
     */
    public AnalysisWindow getAnalysisWindow() {
        return analysis;
    }

    /**
     * Getter for the input wave
     *
     * @return the wave just read from file
     */
    public RawWavFile getRawWave() {
        return rawWave;
    }

    /**
     * Getter for the original sound file size;
     *
     * @return size of the originally read sound file
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Getter for the FFT window function just calculated.
     *
     * @return reference to the windowFunction[] array
     */
    public double[] getFFTWindowFunction() {
        return windowFunction;
    }

    /**
     * The currently selected window function.
     *
     * @return The selected window function name.
     */
    public String getFFTWindowFunctionName() {
        return (String) ftWindowBox.getSelectedItem();
    }

    /**
     * Implements a switch, to translate between human choice of windowFunction() and its
     * index
     *
     * @param name expected to match one of the windowNames[]
     * @return index of windowFunction[]. Returns -1 if no match is found
     */
    private int getIndexOfWindowFuntion(String name) {
        // Exact, case-sensitive comparison with each name in windowNames; a null name throws
        // because equals is called on it.
        for (int i = 0; i < windowNames.length; i++) {
            if (name.equals(windowNames[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Needed for scaling the windowFunction plot, windowFunctionMax is where the axis
     * will end.
     *
     * @return the maximum value of the last calculated windowFunction[]
     */
    public double getFFTWindowFunctionMax() {
        return windowFunctionMax;
    }

    /**
     * Returns the title/name of the optional parameter, ie. "Beta" or "alpha", or
     * "none".
     *
     * @return Parameter name
     */
    public String getFFTParameterName() {
        return ftParameterLabel.getText();
    }

    /**
     * read the parameter (the raw text version) of particular window functions.
     *
     * @return The (text version) of the parameter of the window function.
     */
    public String getRawFFTWindowParameter() {
        return ftParameterField.getText();
    }

    /**
     * read the parameter of particular window functions.
     *
     * @return The parameter of the window function.
     */
    public double getFFTparameterValue() {
        return ftWindowParameter;
    }

    /**
     * Returns the transform type selected by the buttons.
     *
     * @return choice.
     */
    public FourierTransform.FTtype getFTtype() {
        return dFTfFTcZT;
    }

    /**
     * Enumerated getter for FT type.
     *
     * @return FTsingle, FTaveraged, or STFT
     */
    public FTcombine getFTcombine() {
        return currentFTcombine;
    }

    /**
     * Getter for the (STFT) step size.
     *
     * @return Samples between transforms.
     */
    public int getFtStepSamples() {
        return ftStepSamples;
    }

    /**
     * Setter for the (STFT) step size.
     *
     * @param samplesIn number of samples
     */
    public void setStftStepSamples(int samplesIn) {
        ftStepSamples = samplesIn;
        stepSamplesField.setText(String.valueOf(samplesIn));
    }

    /**
     * Getter for the number of STFT frames.
     *
     * @return number of STFT frames.
     */
    public int getFtNframes() {
        return ftNframes;
    }

    /**
     * Number found in the zero Padding spinner to extend the FFT length.
     *
     * @return zero padding
     */
    public int getZeroPadding() {
        return (Integer) zeroPadSpinner.getValue();
    }

    /**
     * Getter for the first frequency
     *
     * @return first frequency
     */
    public double getCZTf0() {
        return cztF0;
    }

    /**
     * Getter for the last frequency
     *
     * @return last frequency
     */
    public double getCZTfN() {
        return cztFmax;
    }

    /**
     * Getter for the delta Frequency
     *
     * @return delta frequency
     */
    public double getCZTdeltaF() {
        return cztDeltaF;
    }

    /**
     *
     * @return number of frequency steps
     */
    public int getCZTnF() {
        return cztSteps;
    }

    /**
     * Returns the status of the FFTwindowDetail button for scaling the window parameter.
     *
     * @return Status of selection.
     */
    public boolean getFFTWindowDetail() {
        return ftWindowDetailButton.isSelected();
    }

    /**
     * Returns the status of the FFTshowWindow CheckBox.
     *
     * @return Status of selection.
     */
    public boolean getFFTShowWindow() {
        return ftShowWindow.isSelected();
    }

    /**
     * Returns the status of the FFTshowFrames CheckBox.
     *
     * @return Status of selection.
     */
    public boolean getFFTShowFrames() {
        return ftShowFrames.isSelected();
    }

    public boolean getFFTShowOriginal() {
        return ftShowOriginal.isSelected();
    }

    public boolean getFFTShowFinal() {
        return ftShowFinal.isSelected();
    }

    public boolean getFFTShowSpectrum() {
        return ftShowSpectrum.isSelected();
    }

    public boolean getFFTShowInput() {
        return showInput.isSelected();
    }

    public boolean getFFTShowPhase() {
        return ftShowPhase.isSelected();
    }

    /**
     * Returns the status of the showNotes CheckBox. For the Spectrum panel to select the
     * Temperament
     *
     * @return true if the ShowNotes checkbox is ticked
     */
    public boolean getShowNotes() {
        return showNotes.isSelected();
    }

    /**
     * Getter for the frequency of Axx.
     *
     * @return frequency of Axx in Hertz
     */
    public double getFreqA() {
        return freqA;
    }

    /**
     * The Temperaments combo box currently selected.
     *
     * @return The name of the current temperament.
     */
    public String getSelectedTemperament() {
        return (String) temperamentBox.getSelectedItem();
    }

    /**
     * Returns the status of the showHarmonics box
     *
     * @return true if the ShowHarmonics box is checked
     */
    public boolean getShowHarmonics() {
        return showHarmonics.isSelected();
    }

    /**
     * Getter
     *
     * @return fundamental frequency
     */
    public double getFundamental() {
        return fundamental;
    }

    /**
     * Getter for the reference to the loaded Temperaments instance.
     *
     * @return reference to the Temperaments object from which the temperaments are to be
     * read.
     */
    public Temperaments getTemperaments() {
        return ourTemperaments;
    }

    /**
     * The showAvg CheckBox.
     *
     * @return result
     */
    public boolean getShowAvg() {
        return decayShowBox.isSelected();
    }

    /**
     * The span of the Average/RMS calculation.
     *
     * @return The number of samples for the sliding window.
     */
    public int getDecaySpan() {
        return (Integer) decaySpanSpinner.getValue();
    }

    /**
     * The actual calculation of the built-in window function.
     */
    public void calculateWindowFunction() {
        if (analysis == null) {
            return;
        }
        int newWindowSize = analysis.getFtInputPanel().getWindowSize();
        if (newWindowSize == 0) {
            return;
        }
        windowFunction = WindowFunction.windowFunction(functionName, newWindowSize, ftWindowParameter);
        windowFunctionMax = 0.0;

        for (int i = 0; i < newWindowSize; ++i) {
            if (windowFunction[i] > windowFunctionMax) {
                windowFunctionMax = windowFunction[i];
            }
        }

        analysis.getFtInputPanel().setAnalysisIsStale(true); // window function has been updated
        analysis.repaint();
    }

    public FTrunner getFTrunner() {
        return ourFTrunner;
    }

    /**
     * Getter for the mark DCbox.
     *
     * @return State of selection.
     */
    public boolean getFilterDC() {
        return ftFilterDCbox.isSelected();
    }

    /**
     * Sets the spectrum scale from the selected scale button.
     */
    private void setFtLinLog() {
        // Any selection other than Lin or Log FS counts as Log Rel.
        if (ftLinButton.isSelected()) {
            currentSpectrumScale = SpectrumScale.SpectrumLinear;
        } else if (ftLogFSButton.isSelected()) {
            currentSpectrumScale = SpectrumScale.SpectrumLogFS;
        } else {
            currentSpectrumScale = SpectrumScale.SpectrumLogRel;
        }
    }

    /**
     * Getter for the linlog button.
     *
     * @return State of selection.
     */
    public SpectrumScale getFtLinLog() {
        return currentSpectrumScale;
    }

    public double[] getAvgWave() {
        return avgWave;
    }

    public double getAvgWaveAbsMax() {
        return avgWaveAbsMax;
    }

    public double getDecayGradient() {
        return gradient;
    }

    public double getDecayIntersect() {
        return intersect;
    }

    public DecayAvgRMS getDecayAvgRMS() {
        // Anything other than Avg. selected counts as RMS.
        if (decayAvgButton.isSelected()) {
            return DecayAvgRMS.DECAY_AVG;
        } else {
            return DecayAvgRMS.DECAY_RMS;
        }
    }

    public DecayLinLog getAvgLinLog() {
        // Anything other than Lin selected counts as Log Rel.
        if (decayLinButton.isSelected()) {
            return DecayLinLog.DECAY_LIN;
        } else {
            return DecayLinLog.DECAY_LOG;
        }
    }

    /**
     * Send the synthesised wave from SynthesisWindow to Analysis.
     *
     * @param sound the sound bytes
     * @param sampleRate the sample rate
     * @param sampleSize the sample size
     */
    public void waveFromSynthesis(byte[] sound, int sampleRate, int sampleSize) {
        // Loads a synthesised wave as if a file had been opened: resets the transform state,
        // builds a RawWavFile from the bytes, runs postNewLogic with zero errors to create the
        // analysis window, then renames the window and disables Reread because there is no file to
        // read again.
        channelLeftButton.setSelected(true);

        // reset as for a newly opened file
        freqResults = new SpectrumBinList[ftNframes];
        freqResults[0] = new SpectrumBinList();
        windowFunction = null;
        ftWindowBox.setSelectedIndex(0);
        ftParameterLabel.setVisible(false);
        ftParameterField.setVisible(false);
        // Disabled during the reset; postNewLogic enables it again with the other data controls.
        decayAnalyseButton.setEnabled(false);

        if (analysis != null) {
            analysis.dispose();
        }
        rawWave = new RawWavFile(mainGUI, sound, sampleRate, sampleSize);

        postNewLogic(0);
        calculateWindowFunction();

        mainGUI.showAnalysisTab();
        analysis.setTitle("Analysis: from Synthesis");
        buttonReread.setEnabled(false);
    }

    /**
     * Progress monitor listener for calculating the decay.
     */
    private class workPropertyChange implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Runs on the event thread for each property change of the worker and copies the
            // latest soFar into the monitor. If the user cancelled, the worker is cancelled too,
            // and on cancel or completion the button is re-enabled and the monitor closed.
            decayProgress.setProgress(soFar);
            decayProgress.setNote(String.format("Completed %d%%.\n", soFar));
            if (decayProgress.isCanceled()) {
                decayWorker.cancel(true);
            }

            if (decayProgress.isCanceled() || decayWorker.isDone()) {
                decayAnalyseButton.setEnabled(true);
                decayRunning = false;
                decayProgress.close();
            }
        }
    }

    /**
     * update the audio cursor
     */
    private class UpdateAudioCursor implements Runnable {

        /**
         * Audio cursor controlling the waveplot cursor marker
         */
        @Override
        public void run() {
            // Polls the clip roughly every 42 ms while the state is not STOPPED and moves the
            // input panel's cursor and view to the sample now playing; an interrupt clears the
            // cursor.
            long updateTime = 42;   // roughly 24 frames per second
            try {
                audioCursor = 0;// start at the beginning of the wave file
                int pos = 0;
                while (currentAudioState != AudioState.STOPPED) {
                    if (currentAudioState == AudioState.PLAYING) {
                        if (outClip != null) {
                            pos = outClip.getFramePosition();
                        }
                        // The clip position counts from the start of the played range and keeps
                        // growing while looping, so it is wrapped: start 1000, end 3000 and
                        // position 4500 give 4500 % 2000 + 1000 = 1500. Position 0 is skipped, so
                        // the cursor is not moved before sound begins.
                        if (pos > 0) {
                            audioCursor = pos % (endFrame - startFrame) + startFrame;
                            analysis.getFtInputPanel().setAudioCursor(audioCursor);
                            analysis.getftWavePanel().goToSample(audioCursor);
                        }

                    }// end if playing
                    
                    Thread.sleep(updateTime);
                }//end while not Stopped
            } catch (InterruptedException ex) {
                audioCursor = -1;
                analysis.getFtInputPanel().setAudioCursor(audioCursor);
            }
        }

    }
}
