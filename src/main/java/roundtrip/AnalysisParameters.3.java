package roundtrip;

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
import java.io.BufferedWriter;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Control panel for the analysis. It covers file reading, view toggles, playback, decay and
 * Fourier transform settings, and properties import and export. It also keeps the current settings
 * as fields.
 */
class AnalysisParameters extends JPanel {
    private LineBorder panelsBorder;
    private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
    private NumberFormat decimalFormat;
    /**
     * Parsing uses the default locale, the same one decimalFormat writes with, so values shown in
     * a field parse back unchanged.
     */
    private NumberFormat genFormat = NumberFormat.getInstance(Locale.getDefault());
    private JPanel analysisParamsFrame;
    private AnalysisParameters analysisParamsObject;
    private FRTmain mainGUI;
    private AnalysisWindow analysis;
    private FileInfo fileInfoWindow;
    /**
     * An empty string in these paths means nothing has been chosen yet.
     */
    private String myFilePath = "";
    private String actualFilePath = "";
    private String currentFileDir = "";
    private String currentImportDir = "";
    private String currentExportDir = "";
    private String currentPropertiesPath = "";
    private long fileSize;
    private File fileIn;
    /**
     * Shared by the spectrum and properties exports. Each export opens a new writer into it.
     */
    private BufferedWriter outBuffer = null;
    private RawWavFile rawWave;
    private AnalysisProperties analysisProperties;

    // Read File 
    // - Channel
    private JLabel channelLabel = new JLabel("Channel");
    private JRadioButton channelLeftButton = new JRadioButton("Left");
    private JRadioButton channelRightButton = new JRadioButton("Right");
    private String channelTip = "Select the stereo channel to read.";
    // - Open file
    private JButton buttonOpenFile = new JButton("Open");
    private String openFileTip = "Open a new wave file and read the selected channel.";
    // - Reread
    private JButton buttonReread = new JButton("Reread");
    private String rereadTip = "Reread the file with the selected channel";
    private JButton buttonShowInfo = new JButton("Info");
    private String showInfoTip = "Bring up a window with information about the file.";

    // View
    // - Wave Plot
    private JCheckBox showInput = new JCheckBox("Input");
    private String showInputTip = "Show or hide the Input panel.";
    private JLabel showInputSeparator = new JLabel("-");
    // - Decay
    private JCheckBox decayShowBox = new JCheckBox("Decay");
    private String showAvgBoxTip = "Check to show the average and decay analysis.";
    private JCheckBox ftShowWindow = new JCheckBox("Window");
    private String ftShowWindowTip = "Show the window function - if none of window, frames, original and final are selected, the input wave panel will not be shown";
    private JCheckBox ftShowFrames = new JCheckBox("Frames");
    private String ftShowFramesTip = "Show the frames of Averaged or STFT";
    private JCheckBox ftShowOriginal = new JCheckBox("Original");
    private String ftShowOriginalTip = "Show the original wave - if none of window, original and final are selected, the input wave will not be shown";
    private JCheckBox ftShowFinal = new JCheckBox("Final");
    private String ftShowFinalTip = "show the final wave after applying the selected window - if none of window, original and final are selected, the input wave will not be shown";
    // - Spectrum
    private JCheckBox ftShowSpectrum = new JCheckBox("Spectrum");
    private String ftShowSpectrumTip = "Show the spectrum diagram";
    private JCheckBox ftShowPhase = new JCheckBox("Phase");
    private String ftShowPhaseTip = "Show Phase diagram";
    // -- Notes
    private JCheckBox showNotes = new JCheckBox("Notes -");
    private String showNotesTip = "Show the musical notes in the spectrum";
    // --- Temperament and Tuning for Notes
    private JComboBox<String> temperamentBox = new JComboBox<>();
    private String temperamentTip = "Select the temperament in which to show the frequencies of the notes";
    private JLabel aLabel = new JLabel("A:");
    private JTextField aField = new JTextField();
    private String aTip = "Set the frequency of A for the notes";
    private JLabel aHzLabel = new JLabel("Hz");
    // -- Harmonics
    private JCheckBox showHarmonics = new JCheckBox("Harmonics");
    private String showHarmonicsTip = "Check to show the harmonics in the spectrum";
    private JLabel harmonicsFromLabel = new JLabel("from");
    private String harmonicsFromTip = "Set the frequency of the first harmonic (fundamental) in Hz";
    private JTextField harmonicsFromField = new JTextField();
    private JLabel harmonicsHzLabel = new JLabel("Hz");

    /**
     * Defaults for the notes and harmonics overlays. They change only when a field accepts a
     * value.
     */
    private double freqA = 440.0;
    private double fundamental = 256.0;
    // Play Sound
    // - From
    private JLabel playFromLabel = new JLabel("From");
    private JRadioButton fromStartButton = new JRadioButton("Start");
    private String fromStartButtonTip = "Play from start of file";
    private JRadioButton fromMark1Button = new JRadioButton("Mark1");
    private String fromMark1ButtonTip = "Play from Mark1";
    private JRadioButton fromMark2Button = new JRadioButton("Mark2");
    private String fromMark2ButtonTip = "Play from Mark2";
    // - To
    private JLabel playToLabel = new JLabel("To");
    private JRadioButton toEndButton = new JRadioButton("End");
    private String toEndButtonTip = "Play to end of file";
    private JRadioButton toMark1Button = new JRadioButton("Mark1");
    private String toMark1ButtonTip = "Play to Mark1";
    private JRadioButton toMark2Button = new JRadioButton("Mark2");
    private String toMark2ButtonTip = "Play to Mark2";
    // - Loop
    private JCheckBox playLoopBox = new JCheckBox("Loop");
    private JLabel playLoopTimes = new JLabel("times");
    private String playLoopTip = "Play selected range continually the given number of times.";
    private String playDurationTip = "Set the number of times to play the loop";
    private JSpinner playDurationSpinner = new JSpinner(playDurationModel);

    private int soFar;

    /**
     * Builds every sub-panel, installs the listeners and sets the defaults. Data-dependent buttons
     * stay disabled until a file is read.
     */
    public AnalysisParameters(FRTmain parentGUI) {
        mainGUI = parentGUI;
        // Both references point to this panel. analysisParamsFrame is used as the parent of the
        // dialogs from the synthesis bin field.
        analysisParamsFrame = this;
        analysisParamsObject = this;

        // Converts the dB limit to a linear amplitude ratio, so -60 dB would give 0.001.
        expLimit = Math.pow(10.0, dBLimit / 20.0);

        panelsBorder = new LineBorder(Color.lightGray, 3);
        decimalFormat = new DecimalFormat("#.###");
        // The locale instance replaces the pattern format, so fields show the user's decimal
        // separator. With the digit limits below, 440 shows as 440.0 and 1/3 as 0.33333, or with a
        // comma in comma locales.
        decimalFormat = NumberFormat.getInstance(Locale.getDefault());
        decimalFormat.setMaximumFractionDigits(5);
        decimalFormat.setMinimumFractionDigits(1);
        ourTemperaments = new Temperaments();
        temperamentBox = new JComboBox<>(ourTemperaments.getTemperamentNames());

        aField.setText(decimalFormat.format(256.0));

        harmonicsFromField.setText(decimalFormat.format(256.0));

        // The array is sized from ftNframes as it stands here, before it is set to 2 further down.
        // Each list starts with one bin rather than empty.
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

        // Nothing can be analysed or replayed before a file is open, so the data buttons and
        // Reread start disabled.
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
        buttonOpenFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Playback is stopped only when both the clip and its thread exist. The state is
                // forced to STOPPED either way.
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
                // Results from the previous file are dropped, and the window function returns to
                // the first entry with its parameter controls hidden.
                freqResults[0] = new SpectrumBinList();
                windowFunction = null;
                ftWindowBox.setSelectedIndex(0);
                functionName = (String) ftWindowBox.getSelectedItem();
                ftParameterLabel.setVisible(false);
                ftParameterField.setVisible(false);
                decayAnalyseButton.setSelected(false);

                // With no file opened yet, the chooser starts in the user's home directory.
                if (currentFileDir == "") {
                    currentFileDir = System.getProperty("user.home");
                }
                JFileChooser openChooser = new JFileChooser(currentFileDir);
                openChooser.setDialogTitle("Open an Existing File");
                int openChoice = openChooser.showOpenDialog(mainGUI);
                // Cancelling keeps the resets already made above, and Reread stays disabled even
                // if a file was open before.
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

                // The old analysis window is disposed and the earlier transform runner and
                // averaged wave cleared, so nothing from the previous file carries over into
                // readFile.
                if (analysis != null) {
                    analysis.dispose();   // close any existing analysis window
                }
                ourFTrunner = null;
                avgWave = null;

                rawWave.readFile(RawWavFile.PostProcessing.Logic1);
            }
        });
        buttonReread.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (outClip != null) {  //  stop any playing sound
                    outClip.stop();
                    soundThread.interrupt();
                    audioCursorUpdateThread.interrupt();
                }
                currentAudioState = AudioState.STOPPED;
                buttonStop.setEnabled(false);

                // Reread acts only once actualFilePath holds a path. It reads that file again with
                // the channel now selected.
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

        buttonShowInfo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Info is shown only while an analysis window with an input panel exists.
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
        // The field states are set from the default check box values before the listeners are
        // attached.
        enDisableNotesHarmonics();
        enDisableNotesFields(showNotes.isSelected());
        enDisableHarmonicsFields(showHarmonics.isSelected());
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
        temperamentBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (analysis != null) {
                    // Without an analysis window, the new temperament is not passed to
                    // ourTemperaments here.
                    ourTemperaments.setTemperament(getSelectedTemperament());
                    analysis.repaint();
                }
            }
        });
        aField.setText(decimalFormat.format(440.0));
        aField.setColumns(4);
        aField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent f) {

                // Selecting in a later event keeps the caret placement from the click that gave
                // focus from clearing the selection.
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
                // A temporary loss, such as switching to another window, skips validation. The
                // value is checked only when focus leaves for good.
                if (f.isTemporary()) {
                    return;
                }
                JTextField field = (JTextField) f.getSource();
                boolean f0OK = true;
                Number tmp = 0;
                double tmp2 = 440.0;
                try {
                    // NumberFormat.parse reads the leading number and ignores the rest, so "440Hz"
                    // gives 440. Empty text throws and shows the message.
                    tmp = genFormat.parse(field.getText());
                } catch (Exception n) {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid number in A");
                    f0OK = false;
                }
                // On a parse failure or a value of 0 or less, freqA keeps its previous value and
                // the field keeps the rejected text.
                if (f0OK) {
                    tmp2 = tmp.doubleValue();
                    if (tmp2 <= 0.0) {
                        JOptionPane.showMessageDialog(mainGUI, "A must be greater than 0");
                        f0OK = false;
                    }
                }
                if (f0OK) {
                    freqA = tmp2;
                    ourTemperaments.setA(freqA);
                }
                // The repaint happens whether or not the new value was accepted.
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
        harmonicsFromField.setText(decimalFormat.format(256.0));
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
                if (f.isTemporary()) {
                    return;
                }
                JTextField field = (JTextField) f.getSource();
                boolean f0OK = true;
                Number tmp = 0;
                double tmp2 = 256.0;
                try {
                    // Same parsing as the A field: the leading number is taken, and a failure or a
                    // value of 0 or less leaves fundamental unchanged.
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
                // Only an accepted value reaches fundamental. The field text is not reset on
                // rejection.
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
        // Called after both groups have their defaults so the enabled states match Start and End.
        playButtonLogic();
        // GridLayout fills row by row, so the From column reads Start, Mark1, Mark2 and the To
        // column reads Mark1, Mark2, End under the two labels.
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
        // The Loop box stays usable so looping can be switched on. Only its count controls start
        // disabled.
        playLoopBox.setEnabled(true);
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
        buttonPlayPause.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The three states form a cycle. PLAYING pauses, PAUSED resumes from the saved
                // frame, and STOPPED starts fresh threads. Each branch flips the button text
                // between play and pause.
                if (currentAudioState.equals(AudioState.PLAYING)) {
                    buttonPlayPause.setText(play);
                    currentAudioState = AudioState.PAUSED;
                    // The frame position is read before stop(), so a resume restarts at the same
                    // frame.
                    audioPauseSample = outClip.getFramePosition();
                    outClip.stop();
                    return;
                }
                if (currentAudioState.equals(AudioState.PAUSED)) {
                    buttonPlayPause.setText(pause);
                    currentAudioState = AudioState.PLAYING;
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
                    // The state is set before the thread starts, so it already reads PLAYING when
                    // play() begins.
                    currentAudioState = AudioState.PLAYING;
                    soundThread.start();
                    audioCursorUpdateThread = new Thread(new UpdateAudioCursor());
                    audioCursorUpdateThread.start();
                    buttonStop.setEnabled(true);  // can stop it now!
                }
            }
        });
        buttonStop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // flush discards buffered audio, so the clip does not keep sounding before it is
                // closed. After close, a new play starts from STOPPED.
                if (outClip != null) {  //  stop any playing sound
                    outClip.stop();
                    outClip.flush();
                    outClip.drain();
                    outClip.close();
                    soundThread.interrupt();
                }
                currentAudioState = AudioState.STOPPED;
                audioCursorUpdateThread.interrupt();
                // -1 marks that there is no cursor and no pause position until playback starts
                // again.
                audioCursor = -1;
                analysis.getFtInputPanel().setAudioCursor(audioCursor);
                audioPauseSample = -1;
                buttonPlayPause.setText(play);
                buttonStop.setEnabled(false);
                buttonPlayPause.setEnabled(true);
            }
        });

        volumeSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JSlider source = (JSlider) e.getSource();
                float gain = (float) source.getValue();
                // gainDB is kept even when no clip is open. gainControl is null until playback
                // provides one.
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
        JComponent decayEd = decaySpanSpinner.getEditor();
        Dimension prefSize = decayEd.getPreferredSize();
        // Keeps the editor's height but fixes its width at 50 px.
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
        decayAnalyseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button stays disabled while the worker runs, so only one decay pass runs at
                // a time.
                decayAnalyseButton.setEnabled(false);
                decayRunning = true;
                decayProgress = new ProgressMonitor(mainGUI, "Averaging", "", 0, 100);
                //Initialize progress property and progress bar.
                soFar = 0;
                decayProgress.setProgress(soFar);
                // The note starts as "0 Completed 0%."
                decayProgress.setNote(String.format("0 Completed %d%%.\n", soFar));
                // if running task completes in 100 ms, don't pop up the progress window.
                decayProgress.setMillisToDecideToPopup(100);
                // After 100 ms the monitor estimates the total time, and it pops up only if that
                // estimate exceeds 500 ms.
                decayProgress.setMillisToPopup(500);
                //Instances of javax.swing.SwingWorker are not reusuable, so
                //we create new instances as needed.
                decayWorker = new DecayWorker();
                decayWorker.addPropertyChangeListener(new workPropertyChange());
                decayWorker.execute();
            }
        });

        // FFT panel
        //  control portion
        JPanel windowFunctionPanel = new JPanel(flowLayoutLeft);
        ftWindowBox.addActionListener(ftWindowBoxListener);
        ftWindowBox.setSelectedIndex(0);
        ftParameterLabel.setVisible(false);
        ftParameterField.setVisible(false);
        ftParameterField.setColumns(5);
        // The hidden parameter field ends up showing 1, replacing the text set from
        // ftWindowParameter earlier.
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
                // A rejected value leaves the current window function untouched. Only a valid one
                // triggers the recalculation.
                double tmpParameter = Utils.parseLocalDouble(ftParameterField.getText());
                if (!validateParameter((String) ftWindowBox.getSelectedItem(), tmpParameter, true)) {
                    return;
                }
                calculateWindowFunction();
            }
        });
        ftWindowDetailButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //  work out the size of the graphics configuration(s)
                GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
                // virtualBounds is the union of all screens' bounds. The overflow checks below
                // compare against this combined size, not a single screen.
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
                // Each new window cascades 20 px from the previous one on that window's screen.
                // For example, one at (300, 200) places the next at (320, 220).
                if (infoWindow != null) {
                    newX = infoWindow.getX() + 20;
                    newY = infoWindow.getY() + 20;
                    gc = infoWindow.getGraphicsConfiguration();
                }

                // The previous window is not closed here; only the reference is replaced.
                infoWindow = new WindowFunctionWindow(gc, mainGUI);

                // get relevant screen insets to check window will actually be visible (taskbars etc)
                Insets insets = AnalysisParameters.this.getToolkit().getScreenInsets(gc);

                // If the window would not fit within the usable height or width, that coordinate
                // restarts at 40.
                if (infoWindow.getSize().getHeight() + newY > (virtualBounds.height - insets.bottom - insets.top)) {
                    newY = 40;
                }
                if (infoWindow.getSize().getWidth() + newX > (virtualBounds.width - insets.left - insets.right)) {
                    newX = 40;
                }
                // newX is used as an absolute x, while newY is offset from the top of the chosen
                // screen.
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
        // dFTfFTcZT is kept in step with the selected button. The CZT fields are disabled until
        // CZT is chosen.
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
        // Any zero-padding change marks the existing spectrum as stale.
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
        cztF0 = 100.0;
        f0Field.setText(decimalFormat.format(cztF0));
        f0Field.addFocusListener(cztFieldListener);

        cztDeltaF = 1.0;
        deltaField.setText(decimalFormat.format(cztDeltaF));
        deltaField.addFocusListener(cztFieldListener);

        cztFmax = 110.0;
        fMaxField.setText(decimalFormat.format(cztFmax));
        fMaxField.addFocusListener(cztFieldListener);

        // The step count is recomputed from the start, end and step frequencies. The label shows
        // it as "=N steps".
        cztSteps = 100;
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
        // A single transform uses no frames, so the frame and step fields start disabled.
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
        // Defaults of 2 frames and a 50-sample step. The fields show them left-aligned from the
        // first character.
        ftNframes = 2;
        nFramesField.setText(String.valueOf(ftNframes));
        nFramesField.setHorizontalAlignment(JTextField.LEFT);
        nFramesField.setCaretPosition(0);
        nFramesField.addFocusListener(stftFieldListener);

        ftStepSamples = 50;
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

        buttonSpectrumExport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The spectrum export always starts in the home directory, unlike the properties
                // import and export, which remember their folders.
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
                    // Only an explicit No cancels. Closing the dialog goes on and overwrites the
                    // file.
                    if (newOverwriteSelection == JOptionPane.NO_OPTION) {
                        return;
                    }
                }
                try {
                    // The return value is not checked. FileOutputStream below truncates an
                    // existing file, so the export replaces its contents.
                    saveFile.createNewFile();                           // returns false if it exists
                    String path = saveFile.getAbsolutePath();
                    Writer outWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
                    outBuffer = new BufferedWriter(outWriter);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(mainGUI, "Spectrum Output CSV File: IO Exception opening file for write");
                    return;
                }
                try {
                    Locale here = Locale.getDefault();
                    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault(Locale.Category.FORMAT));
                    char decSep = decimalFormatSymbols.getDecimalSeparator();
                    // use ';' as the field separator where ',' is the decimal separator
                    String sep = ",";
                    // For example, in a locale whose decimal separator is ',', a data row reads
                    // 440,000000;0,500000;90,000000. This keeps the decimal commas from splitting
                    // fields.
                    if (",".equals(new String(new char[]{decSep}))) {
                        sep = ";";
                    }
                    // The first line names the field separator for spreadsheet programs that read
                    // a sep= line. It must come before any data.
                    outBuffer.write("sep=" + sep + "\n");
                    LocalDateTime now = LocalDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    String formattedNow = now.format(formatter);
                    String title = analysis.getTitle() + " " + formattedNow;
                    outBuffer.write("Description" + sep + title + "\n");
                    // expToSynthBins starts at 0, so unless the user sets it, a non-CZT export
                    // writes only the header rows. CZT always writes cztSteps rows.
                    int nBins = expToSynthBins;
                    String freq = "";
                    if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
                        freq = String.format(here, "%f", cztF0);
                        nBins = cztSteps;
                    } else {
                        // Without the double cast this would be integer division. With 44100 Hz
                        // and expandedWindowWidth 4096, %f writes 10.766602 instead of 10.
                        freq = String.format(here, "%f", (double) rawWave.getSampleRate() / expandedWindowWidth);
                    }
                    // This row holds the bin spacing (or the CZT start frequency) followed by the
                    // input's sample rate.
                    outBuffer.write("Frequency" + sep + freq + sep + analysis.getFtInputPanel().getSampleRate() + "\n");
                    outBuffer.write("Noise" + sep + "false" + sep + "0\n");

                    outBuffer.write("Frequency" + sep + "Amplitude" + sep + "Phase" + "\n");
                    for (int i = 0; i < nBins; i++) {
                        String buffer = "";
                        // If a format exception occurs, the row holds only the fields formatted
                        // before it, possibly none, and is still written.
                        try {
                            buffer += String.format(here, "%f", freqResults[0].getBinByIndex(i).getFreqFactor()) + sep;
                            buffer += String.format(here, "%f", freqResults[0].getBinByIndex(i).getAmplitude()) + sep;
                            // The phase is converted from radians, so π/2 is written as 90.000000.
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
                }
            }
        });

        buttonParamImport.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Import falls back to the last export folder, then to home. Export mirrors this
                // the other way round.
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
                // The import folder is the file's parent, so the next import opens there.
                currentImportDir = chosenOpenFile.getParent();
                currentPropertiesPath = chosenOpenFile.getAbsolutePath();
                analysisProperties = new AnalysisProperties(mainGUI);
                analysisProperties.readFromFile(chosenOpenFile);

                // work through the list setting each property into the parameters and analysis objects as appropriate
                setChannel(analysisProperties.getIntProperty(AnalysisProperties.Name.CHANNEL));
                decayShowBox.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_DECAY));
                ftShowSpectrum.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_SPECTRUM));
                ftShowPhase.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_PHASE));
                showNotes.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_NOTES));
                enDisableNotesFields(showNotes.isSelected());
                showHarmonics.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.SHOW_HARMONICS));
                harmonicsFromField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(AnalysisProperties.Name.HARMONICS_FROM)));
                enDisableNotesHarmonics();
                String temprament = analysisProperties.getStringProperty(AnalysisProperties.Name.TEMPERAMENT);
                // Selecting the index fires temperamentBox's listener, but that listener passes
                // the choice to ourTemperaments only when an analysis window exists. The explicit
                // call below covers the case without one.
                temperamentBox.setSelectedIndex(ourTemperaments.getIndexOfTemperament(temprament));
                ourTemperaments.setTemperament(temprament);
                double a = analysisProperties.getDoubleProperty(AnalysisProperties.Name.FREQ_OF_A);
                ourTemperaments.setA(a);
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
                // Only these literal names are accepted. They must match the toString of
                // getDecayAvgRMS() that the export writes, or the message appears and the previous
                // selection stays.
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
                // Same rule as above: these names must match getAvgLinLog().toString() as written
                // on export.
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

                // An unknown window function name falls back to the first entry after the message.
                int idx = getIndexOfWindowFuntion(wFunction);
                if (idx < 0) {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid window function in properties "
                            + analysisProperties.getIntProperty(AnalysisProperties.Name.FT_WINDOW_FUNCTION));
                    idx = 0;
                }
                ftWindowBox.setSelectedIndex(idx);
                functionName = (String) ftWindowBox.getSelectedItem();
                ftWindowParameter(functionName);
                double parameter = analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_WINDOW_PARAMETER);
                // An invalid parameter leaves the field text as it was. The window function is
                // recalculated either way.
                boolean ok = validateParameter((String) ftWindowBox.getSelectedItem(), parameter, true);
                if (ok) {
                    ftParameterField.setText(decimalFormat.format(parameter));
                } else {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid window function parameter in properties  "
                            + analysisProperties.getIntProperty(AnalysisProperties.Name.FT_WINDOW_PARAMETER));
                }
                calculateWindowFunction();

                String ftType = analysisProperties.getStringProperty(AnalysisProperties.Name.FT_DFT_FFT_CZT);
                switch (ftType) {
                    case "DFT":
                        dftButton.setSelected(true);
                        enDisableCZT(false);
                        break;
                    case "FFT":
                        fftButton.setSelected(true);
                        enDisableCZT(false);
                        break;
                    case "CZT":
                        cztButton.setSelected(true);
                        enDisableCZT(true);
                        break;
                    default: {
                        JOptionPane.showMessageDialog(mainGUI, "Invalid FT type in properties  "
                                + analysisProperties.getIntProperty(AnalysisProperties.Name.FT_DFT_FFT_CZT));
                    }
                }

                // Setting the spinner fires its change listener, which marks the spectrum stale
                // when an analysis window exists.
                zeroPadSpinner.setValue(analysisProperties.getIntProperty(AnalysisProperties.Name.FT_ZERO_PAD));
                f0Field.setText(decimalFormat.format(analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_CZT_FO)));
                fMaxField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_CZT_FN)));
                deltaField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(AnalysisProperties.Name.FT_CZT_DF)));
                ftFilterDCbox.setSelected(analysisProperties.getBooleanProperty(AnalysisProperties.Name.FT_FILTER_DC));

                String linLog = analysisProperties.getStringProperty(AnalysisProperties.Name.FT_LIN_LOGFS_LOGREL);
                // Scale names are compared with the enum names that the export writes.
                if (linLog.equals(SpectrumScale.SpectrumLinear.name())) {
                    ftLinButton.setSelected(true);
                } else if (linLog.equals(SpectrumScale.SpectrumLogFS.name())) {
                    ftLogFSButton.setSelected(true);
                } else if (linLog.equals(SpectrumScale.SpectrumLogRel.name())) {
                    ftLogRelButton.setSelected(true);
                } else {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid Lin / Log FS / Log Rel in properties  "
                            + analysisProperties.getIntProperty(AnalysisProperties.Name.FT_LIN_LOGFS_LOGREL));
                }

                String singleAvg = analysisProperties.getStringProperty(AnalysisProperties.Name.FT_SINGLE_AVG_STFT);
                // Because setSelected fires no ActionEvent, currentFTcombine and the frame fields
                // are set here by hand rather than through ftCombineButtonListener.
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
                            + analysisProperties.getIntProperty(AnalysisProperties.Name.FT_SINGLE_AVG_STFT));
                }
                // Frames and step are taken as stored, without the range checks of the field
                // listeners. updateDuration refreshes the duration label.
                int tmp = analysisProperties.getIntProperty(AnalysisProperties.Name.FT_FRAMES);
                nFramesField.setText(String.valueOf(tmp));
                ftNframes = tmp;
                tmp = analysisProperties.getIntProperty(AnalysisProperties.Name.FT_STEP);
                ftStepSamples = tmp;
                stepSamplesField.setText(String.valueOf(tmp));
                updateDuration();

                if (analysis != null) {
                    // Stored marks are clamped to the last sample index. For example, a mark of
                    // 60000 in a 48000-frame file becomes 47999. This needs getRawWave() to be set
                    // whenever analysis exists.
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
                    // Mark positions and zoom values are applied before markMovedActions, then
                    // everything is marked stale. Pan limits are rechecked only after
                    // configurePanels, so they see the final panel layout.
                    analysis.getFtInputPanel().markMovedActions();
                    analysis.getDecayInputPanel().markMovedActions();
                    analysis.getFtInputPanel().getWavePanel().getQuickPanel().setZoomSync(analysisProperties.getBooleanProperty(AnalysisProperties.Name.ZOOM_SYNC));
                    analysis.getFtInputPanel().getWavePanel().getQuickPanel().setMarksSync(analysisProperties.getBooleanProperty(AnalysisProperties.Name.MARK_SYNC));
                    analysis.getDecayInputPanel().getWavePanel().getQuickPanel().setZoomSync(analysisProperties.getBooleanProperty(AnalysisProperties.Name.ZOOM_SYNC));
                    analysis.getDecayInputPanel().getWavePanel().getQuickPanel().setMarksSync(analysisProperties.getBooleanProperty(AnalysisProperties.Name.MARK_SYNC));
                    analysis.getVideoPanel().setSpeed(analysisProperties.getDoubleProperty(AnalysisProperties.Name.STFT_SPEED));
                    analysis.getFtInputPanel().setAnalysisIsStale(true);
                    analysis.getDecayInputPanel().setAnalysisIsStale(true);
                    // setSelected on the check boxes above fires no ActionEvent, so none of their
                    // listeners ran. The panels are reconfigured here once, after all flags are in
                    // place.
                    analysis.configurePanels(true);
                    analysis.getFtInputPanel().getWavePanel().inputPanLimits();
                    analysis.getDecayInputPanel().getWavePanel().inputPanLimits();
                    analysis.getSpectrumPanel().spectrumPanLimits();
                    analysis.repaint();
                }
            }
        });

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
                    // As in the spectrum export, only an explicit No cancels the write.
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
                // outBuffer is handed to analysisProperties before any property is set. This
                // listener never closes it itself.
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
                // The cast requires the spinner models to hold Integer values. The import side
                // sets them from getIntProperty.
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
                analysisProperties.setStringProperty(AnalysisProperties.Name.FT_LIN_LOGFS_LOGREL, currentSpectrumScale.toString());
                analysisProperties.setStringProperty(AnalysisProperties.Name.FT_SINGLE_AVG_STFT, currentFTcombine.toString());
                analysisProperties.setIntProperty(AnalysisProperties.Name.FT_FRAMES, ftNframes);
                analysisProperties.setIntProperty(AnalysisProperties.Name.FT_STEP, ftStepSamples);

                // Without an analysis window, the mark, zoom, pan, sync and speed keys are not
                // written at all.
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
                    // Zoom and mark sync are saved from the FT input panel only. On import the one
                    // value is applied to both the FT and the decay panels.
                    analysisProperties.setBooleanProperty(AnalysisProperties.Name.ZOOM_SYNC, analysis.getFtInputPanel().getWavePanel().getQuickPanel().isZoomSynced());
                    analysisProperties.setBooleanProperty(AnalysisProperties.Name.MARK_SYNC, analysis.getFtInputPanel().getWavePanel().getQuickPanel().isMarkSynced());
                    analysisProperties.setDoubleProperty(AnalysisProperties.Name.STFT_SPEED, analysis.getVideoPanel().getSpeed());
                }

                analysisProperties.writeFile();
            }
        });

        buttonToSynth.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (mainGUI.getSynthParams().getSynthesisWindow() == null) {    // open window if not already open
                    mainGUI.getSynthParams().createSynthesisWindow();
                }
                // get all settings
                double freq = 0.0;
                int nBins = 0;
                // CZT passes its start frequency and step count. The other transforms pass the
                // input panel's fundamental and the user's bin count.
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
                // The accepted range is 0 to half the sample rate, inclusive; 44100 Hz allows up
                // to 22050. Out-of-range or unparsable text leaves expToSynthBins unchanged.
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
        // Called after the three result texts have their initial values.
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
        // Adding resultPanel here takes it out of resultScrollPane's viewport, because a Swing
        // component has only one parent. The result area therefore scrolls with overallScrollPane,
        // and resultScrollPane is left without a view.
        overallPanel.add(resultPanel, BorderLayout.CENTER);
        JScrollPane overallScrollPane = new JScrollPane(overallPanel);
        overallScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        overallScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        add(overallScrollPane);

        // Deferred until the pending layout has run, so the view starts at the top instead of
        // where layout left it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                overallScrollPane.getVerticalScrollBar().setValue(0);

            }
        });
    }
}
