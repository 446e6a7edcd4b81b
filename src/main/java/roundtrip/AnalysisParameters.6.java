package roundtrip;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.sound.sampled.Clip;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

/**
 * Collect together various display and control bits and pieces common to two or more
 * FFT display panels, put them all in this one panel and add a few controls.
 */
class AnalysisParameters extends JPanel {

    private FRTmain mainGUI;
    private AnalysisWindow analysis;
    
    private long fileSize;

    private RawWavFile rawWave;

    private JRadioButton channelLeftButton = new JRadioButton("Left");

    private JButton buttonReread = new JButton("Reread");
    private JButton buttonShowInfo = new JButton("Info");

    private JCheckBox showInput = new JCheckBox("Input");
    private JCheckBox decayShowBox = new JCheckBox("Decay");
    private JCheckBox ftShowWindow = new JCheckBox("Window");
    private JCheckBox ftShowFrames = new JCheckBox("Frames");
    private JCheckBox ftShowOriginal = new JCheckBox("Original");
    private JCheckBox ftShowFinal = new JCheckBox("Final");
    private JCheckBox ftShowSpectrum = new JCheckBox("Spectrum");
    private JCheckBox ftShowPhase = new JCheckBox("Phase");
    private JCheckBox showNotes = new JCheckBox("Notes -");
    private JComboBox<String> temperamentBox = new JComboBox<>();
    private JCheckBox showHarmonics = new JCheckBox("Harmonics");
    /**
     * Reference pitch used for note calculations, in hertz.
     */
    private double freqA = 440.0D; // calibration A
    private double fundamental = 256.0D; // fundamental frequency
    private JButton buttonPlayPause = new JButton(play);
    private JButton buttonStop = new JButton("\u23f9");

    private JSpinner decaySpanSpinner = new JSpinner(avgSpanModel);
    private JRadioButton decayAvgButton = new JRadioButton("Avg.");
    private JRadioButton decayLinButton = new JRadioButton("Lin");

    private JButton decayAnalyseButton = new JButton("Do Decay");

    private ProgressMonitor decayProgress;

    private DecayWorker decayWorker;
    private int soFar;

    private JComboBox<String> ftWindowBox = new JComboBox<>(windowNames);
    private JLabel ftParameterLabel = new JLabel("none");
    private JTextField ftParameterField = new JTextField();
    private JButton ftWindowDetailButton = new JButton("Details");

    private JSpinner zeroPadSpinner = new JSpinner(zeroPadModel);
    private JCheckBox ftFilterDCbox = new JCheckBox("Filter DC");

    private JRadioButton ftLinButton = new JRadioButton("Lin");
    private JRadioButton ftLogFSButton = new JRadioButton("Log FS");
    private JTextField stepSamplesField = new JTextField(5);
    private JLabel durationLabel = new JLabel("");

    private JButton buttonAnalyse = new JButton("Do Transform");
    private JButton buttonSpectrumExport = new JButton("Export Spectrum");

    private JButton buttonToSynth = new JButton("Send to Synthesis");
    private JTextField expToSynthNum = new JTextField(3);
    private JLabel expToSynthNumLabel = new JLabel("No. of Bins");

    /**
     * Set while a decay calculation is in progress. Both the progress listener and done() clear
     * it.
     */
    private boolean decayRunning;
    private double[] avgWave;
    private double avgWaveAbsMax;
    private double gradient; // for regression line
    private double intersect; // for regression line

    private Temperaments ourTemperaments;

    private AudioState currentAudioState;
    private Clip outClip = null;
    private int startFrame;
    private int endFrame;
    /**
     * -1 marks that no cursor is shown.
     */
    private int audioCursor = -1;
    /**
     * -1 marks that there is no pause position.
     */
    private int audioPauseSample = -1;

    /**
     * Set while a transform is in progress. It is read through isFTrunning().
     */
    private boolean ftRunning;
    private SpectrumBinList[] freqResults;
    private FTrunner ourFTrunner;

    private double[] windowFunction;
    private String functionName;
    private double windowFunctionMax;
    /**
     * Initial value for window functions that take an extra parameter.
     */
    private double ftWindowParameter = 0.5D;

    private FourierTransform.FTtype dFTfFTcZT;
    /**
     * Chirp-Z defaults: a 100 to 110 Hz band in 1 Hz steps, with 100 steps.
     */
    private double cztF0 = 100.0D;
    private double cztFmax = 110.0D;
    private double cztDeltaF = 1.0D;
    private int cztSteps = 100;

    private FTcombine currentFTcombine;
    private SpectrumScale currentSpectrumScale;

    private int ftStepSamples;
    /**
     * Starts at 1 so the first result array always has a slot 0.
     */
    private int ftNframes = 1;

    /**
     * Enables or disables the controls that need loaded data.
     *
     * @param x true to enable the controls
     */
    private void enDisAbleButtonsForData(boolean x) {
        buttonPlayPause.setEnabled(x);
        buttonStop.setEnabled(x);
        buttonShowInfo.setEnabled(x);
        buttonAnalyse.setEnabled(x);
        decayAnalyseButton.setEnabled(x);
        // Enabling does not switch the synthesis controls on directly. They still depend on the
        // scale and staleness test. Disabling always switches them off.
        if (x) {
            enDisableSendToSynth();
        } else {
            buttonToSynth.setEnabled(false);
            expToSynthNum.setEnabled(false);
            expToSynthNumLabel.setEnabled(false);
        }
        buttonSpectrumExport.setEnabled(x);
    }

    private void enDisableSendToSynth() {
        // Send to Synthesis is offered only with the linear scale selected and results that are
        // not stale. Any other state disables all three controls.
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
        // These defaults apply only while no analysis window exists. They keep the label
        // computable before any file is loaded.
        int sRate = 44000;
        int winSize = 1000; // defaults if no analysis yet
        if (analysis != null) {
            sRate = analysis.getFtInputPanel().getSampleRate();
            winSize = analysis.getFtInputPanel().getWindowSize();
            // Changing the step or frame count makes earlier transform results invalid, so they
            // are flagged stale before the label is updated.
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

    public int getChannel() {
        // Channel 0 is left. Anything other than the left button being selected reports 1.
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
        // Only 0 selects left. Every other value deselects the left button.
        if(c == 0){
            channelLeftButton.setSelected(true);
        }else{
            channelLeftButton.setSelected(false);
        }
    }

    public void setSoundFrame(int frame) {
        // Remembers where playback was paused so it can resume from this frame.
        audioPauseSample = frame;
        // outClip must already be open here, otherwise this dereferences null.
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
        // Returns null when the combo box has no selection.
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
        for (int i = 0; i < windowNames.length; i++) {
            // Returns the first matching index. A null name throws, because equals is called on
            // it.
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
    public FourierTransform.FTtype getFTdORf() {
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
        // Keeps the text field in step with the stored value so the UI shows what will be used.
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
        // The spinner model must yield Integer values, or the cast throws ClassCastException.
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
        // The spinner model must yield Integer values, or the cast throws ClassCastException.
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
        // A zero window size leaves the previous windowFunction and windowFunctionMax unchanged.
        if (newWindowSize == 0) {
            return;
        }
        windowFunction = WindowFunction.windowFunction(functionName, newWindowSize, ftWindowParameter);
        // The maximum starts at 0, so a function with no positive value reports 0 as its maximum.
        // The loop assumes the returned array holds at least newWindowSize values.
        windowFunctionMax = 0.0D;

        for (int i = 0; i < newWindowSize; ++i) {
            if (windowFunction[i] > windowFunctionMax) {
                windowFunctionMax = windowFunction[i];
            }
        }

        // Any new window function invalidates the existing transform results.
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
        // The checks run in order Lin, then Log FS. With neither selected, the scale falls back to
        // log relative.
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
        // Any state other than Avg selected counts as RMS.
        if (decayAvgButton.isSelected()) {
            return DecayAvgRMS.DECAY_AVG;
        } else {
            return DecayAvgRMS.DECAY_RMS;
        }
    }

    public DecayLinLog getAvgLinLog() {
        // Any state other than Lin selected counts as log.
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
        channelLeftButton.setSelected(true);

        // reset as for a newly opened file
        freqResults = new SpectrumBinList[ftNframes];
        freqResults[0] = new SpectrumBinList();
        windowFunction = null;
        ftWindowBox.setSelectedIndex(0);
        ftParameterLabel.setVisible(false);
        ftParameterField.setVisible(false);
        decayAnalyseButton.setEnabled(false);

        if (analysis != null) {
            // The old analysis window is discarded before the new wave replaces rawWave.
            analysis.dispose();
        }
        rawWave = new RawWavFile(mainGUI, sound, sampleRate, sampleSize);

        postNewLogic(0);
        // Runs after postNewLogic(0) because it does nothing while analysis is null or its window
        // size is 0.
        calculateWindowFunction();

        mainGUI.showAnalysisTab();
        analysis.setTitle("Analysis: from Synthesis");
        // The wave has no file behind it, so there is nothing to reread.
        buttonReread.setEnabled(false);
    }

    /**
     * Progress monitor listener for calculating the decay.
     */
    private class workPropertyChange implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // soFar is shown as a percentage in the note, so it is expected to stay within the
            // monitor's 0..100 progress range.
            decayProgress.setProgress(soFar);
            decayProgress.setNote(String.format("Completed %d%%.\n", soFar));
            if (decayProgress.isCanceled()) {
                // cancel(true) may interrupt the worker thread while doDecay is running.
                decayWorker.cancel(true);
            }

            // Both a cancel and normal completion restore the button and clear the running flag.
            // done() also does this, so either path leaves the controls usable.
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
            // 42 ms between updates is about 1000 / 24, so roughly 24 cursor moves per second.
            long updateTime = 42;   // roughly 24 frames per second
            try {
                audioCursor = 0;// start at the beginning of the wave file
                int pos = 0;
                // The loop ends only on STOPPED. While PAUSED it keeps polling but never moves the
                // cursor.
                while (currentAudioState != AudioState.STOPPED) {
                    if (currentAudioState == AudioState.PLAYING) {
                        if (outClip != null) {
                            pos = outClip.getFramePosition();
                        }
                        // A position of 0 means playback has not moved yet, so the cursor is left
                        // where it is. When outClip is null, pos keeps its last value.
                        if (pos > 0) {
                            // Maps the clip position into the selected range so the cursor wraps
                            // on looped playback. Example: startFrame 1000, endFrame 5000, pos
                            // 4500 gives 4500 % 4000 + 1000 = 1500. Requires endFrame >
                            // startFrame, since equal values make the modulus throw
                            // ArithmeticException.
                            audioCursor = pos % (endFrame - startFrame) + startFrame;
                            analysis.getFtInputPanel().setAudioCursor(audioCursor);
                            analysis.getftWavePanel().goToSample(audioCursor);
                        }

                    }// end if playing
                    
                    Thread.sleep(updateTime);
                }//end while not Stopped
            } catch (InterruptedException ex) {
                // Interrupting the thread resets the cursor to -1, the same value it starts with,
                // so the panel shows no cursor.
                audioCursor = -1;
                analysis.getFtInputPanel().setAudioCursor(audioCursor);
            }
        }

    }

    enum SpectrumScale {SpectrumLinear, SpectrumLogFS, SpectrumLogRel};

    /**
     * Ways of combining the transform frames.
     */
    enum FTcombine {

        /**
         * FTsingle uses one frame, FTaveraged combines frames, and STFT keeps each frame
         * separately.
         */
        FTsingle, FTaveraged, STFT;
    }

    /**
     * SwingWorker for the lengthy decay calculation.
     */
    private class DecayWorker extends SwingWorker<Void, Void> {

        @Override
        public Void doInBackground() {
            doDecay();
            return null;
        }

        @Override
        public void done() {
            // Runs after doInBackground ends, whether it finished or was cancelled.
            decayProgress.setProgress(0);
            decayAnalyseButton.setEnabled(true);
            decayRunning = false;
        }
    }

    enum DecayLinLog {

        DECAY_LIN, DECAY_LOG;
    }

    private enum DecayAvgRMS {

        DECAY_AVG, DECAY_RMS;
    }

    enum AudioState {

        /**
         * UpdateAudioCursor polls this state. Only STOPPED ends its loop.
         */
        STOPPED, PLAYING, PAUSED;
    }
}
