package roundtrip;
import java.awt.FlowLayout;
import java.io.BufferedWriter;
import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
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
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

/**
 * The panel holds all controls and session state for the Fourier and decay analyses, file reading
 * and audio playback.
 */
class AnalysisParameters extends JPanel {
//Fourier parameters
	//Settings for Spectrum
	enum SpectrumScale {
		/**
		 * One value for each spectrum scale radio button: Lin, Log FS and Log Rel.
		 */
		SpectrumLinear, SpectrumLogFS, SpectrumLogRel
	}
	enum FTcombine {
		/**
		 * One value for each combining radio button: Single, Averaged and STFT.
		 */
		FTsingle, FTaveraged, STFT
	}

	//Runs the decay analysis in the background and resets the controls when finished
	private class DecayWorker extends SwingWorker <Void, Void>{
		@Override
		public Void doInBackground() {
			// This runs on the worker thread, not the event dispatch thread.
			doDecay ();
			// The Void result type allows only null.
			return null;
		}
		@Override
		public void done() {
			decayProgress.setProgress(0);
			decayAnalyseButton.setEnabled(true);
			decayRunning = false;
		}
	}

	enum AudioState {
		/**
		 * The three states of the playback controls.
		 */
		STOPPED, PLAYING, PAUSED
	}
	private static final long serialVersionUID = 1L;
//General
	//Panels
	private LineBorder panelsBorder;
	/**
	 * 0 is the value of FlowLayout.LEFT. cztPanel and ftFramesPanel share this one layout
	 * instance.
	 */
	private FlowLayout flowLayoutLeft = new FlowLayout(0);
//Number formats
	private NumberFormat decimalFormat;
	/**
	 * Formatting follows the default locale, so 440.5 may show as "440,5" where a comma is the
	 * decimal separator.
	 */
	private NumberFormat genFormat = NumberFormat.getInstance(Locale.getDefault());
	private JPanel analysisParamsFrame;
	private AnalysisParameters analysisParamsObject;
	private FRTmain mainGUI;
	private AnalysisWindow analysis;
//File info
	private FileInfo fileInfoWindow;
	private String myFilePath = "";
	private String actualFilePath = "";
	private String currentFileDir = "";
	private String currentImportDir = "";
	private String currentExportDir = "";
	private String currentPropertiesPath = "";
	private long fileSize;
	private File fileIn;
	private BufferedWriter outBuffer = null;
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
		 * Keep each default equal to the starting value of its field below, freqA for A and
		 * fundamental for the harmonics, so both start from the same frequency.
		 */
		private static final double defaultA = 440.0;
		private double freqA = 440.0;
		private static final double defaultFundamental = 256.0;
		private double fundamental = 256.0;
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
	 * The loop count starts at 10 plays and runs from 1 to 1,000,000 in steps of 1.
	 */
	private SpinnerNumberModel playDurationModel = new SpinnerNumberModel (10,1,1000000,1);
	private JSpinner playDurationSpinner = new JSpinner (playDurationModel);
	//Play Volume
		private JLabel volumeLabel = new JLabel("Volume:");
		/**
		 * The volume slider spans 0 to 100 and starts at 10.
		 */
		private JSlider volumeSlider = new JSlider (0,100, 10);
		private String volumeSliderTip = "Use the slider to change the sound volume.";
	/**
	 * The button label switches between these two glyphs, a pause symbol and a right-pointing play
	 * symbol.
	 */
	private String pause = "\u23F8", play = "\u25BA";
	private JButton buttonPlayPause = new JButton (play);
	private String buttonPlayPauseTip = "Play or pause the sound"; 
	/**
	 * The stop glyph, a black square.
	 */
	private JButton buttonStop = new JButton ("\u23F9");
	private String buttonStopTip = "Stop the sound";
//Average Decay range
	private JLabel decaySpanLabel = new JLabel("Span");
	/**
	 * The step of 2 from a minimum of 1 keeps arrow-key values odd (1, 3, 5, ...), as the span
	 * tooltip requires, and the maximum 100001 is odd too. The model does not round typed values
	 * onto the step, so an even span can still be entered.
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
	private ProgressMonitor decayProgress;
	private DecayWorker decayWorker;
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
		 * The combo box index follows the order of windowNames, so inserting or reordering an
		 * entry shifts the index of every later window.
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
		 * Zero padding runs from 0, meaning none, to 100000 samples appended after the window.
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
		private String ftResultText;
		private String decayInitialResult = "No Average done.";
		private String decayResultText;

		private String avgBtwMarksText;
	//Decay Analysis
		private boolean decayRunning;
		private double[] avgWave;
		private double avgWaveAbsMax;
		private double avgBtwMarks;	
		/**
		 * The decay analysis cuts off at -100 dB.
		 */
		private double dBLimit = -100;
		private double expLimit;
		private double gradient;
		private double gradientPerSec;
		private double intersect;
		private Temperaments ourTemperaments;
//Zooming Pan Imaging
		private boolean resetZoomPan = true;
//Audio
	//Player
	private AudioState currentAudioState;
	private int actualChannel = 0;
	private Clip outClip = null;
	private Thread soundThread = null;
	//Volume
	private float gainDB;
	private FloatControl gainControl;
	private int startFrame;
	private int endFrame;
	private Thread audioCursorUpdateThread;
	/**
	 * Both start at -1, which lies outside any valid sample index.
	 */
	private int audioCursor = -1;
	private int audioPauseSample = -1;
//Fourier
	//FT run
		private boolean ftRunning;
		private SpectrumBinList[] freqResults;
	//Output results
		private int expToSynthBins = 0;
		private FTrunner ourFTrunner;
	//Input for FFT
		private double[] windowFunction;
		private String functionName;
		private double windowFunctionMax;
		/**
		 * Each window with a parameter has its own default: Gaussian sigma 0.5, Kaiser-Bessel
		 * alpha 3, Tukey alpha 0.5 and exponential tau 0.5. A Tukey alpha of 0 gives a rectangle
		 * and 1 gives Hann.
		 */
		private double ftWindowParameter = 0.5;
		private double gaussianSigma = 0.5, kaiserAlpha = 3, tukeyAlpha = 0.5,
				exponentialTau = 0.5; //exponentialTau = exponential time constant
		private WindowFunctionWindow infoWindow;
		
		private int expandedWindowWidth;
	//FT Run
	private long mainStart;
	//Progress bar
	private JProgressBar[] ftProgressBars;
	private int nUsedProcessors;
	//FT Types
	private FourierTransform.FTtype dFTfFTcZT;
	//CZT parameters
	private double cztF0 = 100, cztFmax = 110, cztDeltaF = 1;
	private int cztSteps = 100;
	//FT Recombination
	private FTcombine currentFTcombine;
	private SpectrumScale currentSpectrumScale;
	private int nAvailProcessors;
	//Stepping
		private int ftStepSamples;
		private int ftNframes =1;

//Storage of preferences during session	
	private static final int defaultSampleRate = 44000;
	private static final int defaultStepSamples = 50;
	private static final int defaultnFrames = 2;
	/**
	 * FFT raises the window size to a power of 2, per its tooltip, so this default of 1000 samples
	 * would become 1024.
	 */
	private static final int defaultWinSize = 1000;
	private static final double defaultCZTf0 = 100, defaultCZTdeltaF = 1;
	private static final int defaultCZTnSteps = 100;
	private static final double defaultCZTfMax = 110.0;
}
