package roundtrip;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.NumberFormat;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class AnalysisParameters extends JPanel {


    // for display of numbers
    private NumberFormat decimalFormat; // for main panels - mainly

    // cross references
    private FRTmain mainGUI; // reference to main GUI window
    private AnalysisWindow analysis;
    private FileInfo fileInfoWindow;

    // file access GUI variables
    private String myFilePath = "";
    private String actualFilePath = "";
    private String currentPropertiesPath = "";
    private RawWavFile rawWave;
    private JButton buttonOpenFile = new JButton("Open");
    private JButton buttonReread = new JButton("Reread");

    // output control GUI variables
    private JCheckBox ftShowSpectrum = new JCheckBox("Spectrum");
    private JCheckBox showNotes = new JCheckBox("Notes -");
    private JComboBox<String> temperamentBox = new JComboBox<String>();
    private JLabel aLabel = new JLabel("A:");
    private JTextField aField = new JTextField();
    private JLabel aHzLabel = new JLabel("Hz");
    private JCheckBox showHarmonics = new JCheckBox("Harmonics");
    private JLabel harmonicsFromLabel = new JLabel("from");
    private JTextField harmonicsFromField = new JTextField();
    private JLabel harmonicsHzLabel = new JLabel("Hz");

    private JRadioButton fromStartButton = new JRadioButton("Start");
    private JRadioButton fromMark1Button = new JRadioButton("Mark1");
    private JRadioButton fromMark2Button = new JRadioButton("Mark2");

    private JRadioButton toEndButton = new JRadioButton("End");
    private JRadioButton toMark1Button = new JRadioButton("Mark1");
    private JRadioButton toMark2Button = new JRadioButton("Mark2");

    private JCheckBox playLoopBox = new JCheckBox("Loop");
    private JLabel playLoopTimes = new JLabel("times");
    private JSpinner playDurationSpinner = new JSpinner(playDurationModel);
    /**
     * Range 0 to 100, starting at 10. The value is converted to dB before it is applied to the
     * clip's master gain.
     */
    private JSlider volumeSlider = new JSlider(0, 100, 10);

    private String play = "\u25BA";

    /**
     * The listener restores the play label on this button when playback ends.
     */
    private JButton buttonPlayPause = new JButton(play);
    private JButton buttonStop = new JButton("\u23F9");

    // transform parameters variables
    private JLabel ftParameterLabel = new JLabel("none");
    private JTextField ftParameterField = new JTextField();
    private String ftGaussianParameterTip = "The sigma value controls the width of the Gaussian window function";
    private String ftKaiserParameterTip = "The alpha value controls shape of the Kaiser-Bessel window function";
    private String ftTukeyParameterTip = "The alpha value controls the shape of the Tukey window function - 0 = rectangle, 1 = Hann";
    private String ftExponentialParameterTip = "The tau value controls the time constant";

    private JLabel f0Label = new JLabel("f\u2080");
    private JTextField f0Field = new JTextField(5);
    private JLabel fNLabel = new JLabel("f\u2099");
    private JTextField fMaxField = new JTextField(5);
    private JLabel deltaFLabel = new JLabel("\u0394f");
    private JTextField deltaField = new JTextField(5);
    private JLabel cztStepsLabel = new JLabel("= x steps");
    private JLabel nFramesLabel = new JLabel("Frames:");
    private JTextField nFramesField = new JTextField(5);
    private JLabel  stepLabel = new JLabel("Step:");
    private JTextField  stepSamplesField = new JTextField(5);
    private JLabel  durationLabel = new JLabel("");
    private JButton buttonSpectrumExport = new JButton("Export Spectrum");
    private JButton buttonToSynth = new JButton("Send to Synthesis");
    private JTextField expToSynthNum = new JTextField(3);
    private JLabel expToSynthNumLabel = new JLabel("No. of Bins");

    // results variables
    private JPanel resultPanel = new JPanel();
    private JTextArea resultArea = new JTextArea();

    private String ftInitialResult = "No Transform done.";
    private String ftResultText;
    private String decayResultText;
    private String avgBtwMarksText;

    // audio playback variables
    private AudioState currentAudioState;
    private int actualChannel = 0;
    private Clip outClip = null;
    private float gainDB;
    private FloatControl gainControl;
    /**
     * Frame indices into the array from getAudioLin. endFrame is exclusive in the copy loop.
     */
    private int startFrame, endFrame;
    private Thread audioCursorUpdateThread;
    /**
     * -1 means no cursor position and no paused position.
     */
    private int audioCursor = -1, audioPauseSample = -1;


    // transform variables
    private FTrunner ourFTrunner;

    // variables for transform
    private double ftWindowParameter = 0.5;

    private double gaussianSigma = 0.5;
    private double kaiserAlpha = 3.0;
    private double tukeyAlpha = 0.5;
    private double exponentialTau = 0.5;


    // variables controlling transform type
    private FourierTransform.FTtype dFTfFTcZT;
    private double cztF0 = 100.0;
    private double cztFmax = 110.0;
    private double cztDeltaF = 1.0;

    // variables for combining FT's
    private FTcombine currentFTcombine;

    // defines
    enum FTcombine {FTsingle, FTaveraged, STFT}

    enum DecayLinLog {DECAY_LIN, DECAY_LOG}

    /**
     * The PLAYING state gates the clip listener's end-of-play cleanup.
     */
    enum AudioState {STOPPED, PLAYING, PAUSED}


    /**
     * Shows the parameter field for windows that have one, filled with that window's own stored
     * value. Kaiser and Tukey share the "Alpha" label but keep separate values. Names must match
     * the combo box text exactly; any other name hides the field.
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
        // The last matching To button wins. End is checked last, so it overrides either mark.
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
        // Mono, signed, little-endian at the converted size, because only one channel is copied
        // and the switch below writes low byte first. For 12-bit data AudioFormat rounds the frame
        // size up to two bytes, which matches the 12/16 case.
        AudioFormat soundInFormat = new AudioFormat(sampleRate, sampleSize, 1, true, false);
        // turn real data into byte stream to play
        double soundIn[] = rawWave.getAudioLin(); // this is the sound data that was read in
        // The buffer length is in bytes: frames times bytes per channel. If endFrame is before
        // startFrame the length is zero or negative and play() returns without opening a clip. An
        // equal start and end still gives one frame.
        int lengthToPlay = (endFrame - startFrame + 1) * rawWave.getConvertedBytesPerChannel(); // in bytes
        if (lengthToPlay<=0) {
            return;
        }
        byte [] soundToPlay = new byte[lengthToPlay]; // now a byte stream for loop playback
        int outIdx=0;
        // The copy covers frames startFrame up to but not including endFrame. Each sample is
        // written little-endian at outIdx times its byte width, to match the signed little-endian
        // mono format built above.
        for(int i = startFrame; i < endFrame; i++) {
            // convert to little endian bytes for the converted sample size
            Integer soundSample = (int)Math.round(soundIn[i]);  // round - do not normalize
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
            outClip.addLineListener(new LineListener() {
                @Override
                public void update(LineEvent evt) {
                    // A STOP event is handled only while the state is PLAYING. The button is
                    // reset, the clip is closed and the pause point is cleared only for a stop
                    // that arrives during playback. A STOP arriving in any other state leaves the
                    // clip and the pause point alone.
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
                // The spinner value is cast to Integer, so its model must hold integers. A value
                // of 1 gives loop(0), a single pass.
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
     * Stops and releases any clip and resets the state so a later play starts clean. Only Open is
     * left enabled, since there is no data to act on.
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


    public void postNewLogic(int errors) {
        // calculate and display the data received
        if (errors == 0) {
            // Every successful read builds a fresh AnalysisWindow, and the mark and panel limits
            // are reset on it below.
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
            updateSTFTParameters();
        } else {
            // On a failed read the old analysis window and transform runner are dropped, so
            // nothing from the previous file stays usable.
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
        // Cleared on both success and failure, so the next play starts from the radio selection
        // rather than a position in the old data.
        audioCursor = -1;
        audioPauseSample = -1;
    }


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
        // The between-marks average text is shown only for log decay averaging.
        if (getAvgLinLog() == DecayLinLog.DECAY_LOG) {
            resultText = resultText + avgBtwMarksText;
        }
        resultArea.setText(resultText);
        // The panel is emptied before the text area is added again, so repeated updates never
        // stack copies.
        resultPanel.removeAll();
        resultPanel.add(resultArea);
        resultPanel.revalidate();
        resultPanel.repaint();
    }


    public void updateSTFTParameters() {
        // update controls for STFT
        updateDuration();
    }


    private int calculateCZTsteps() {
        // Number of CZT points including both ends, with the last step rounded up past fmax when
        // the span is not a whole number of steps. For example, 100 to 110 Hz by 1 Hz gives
        // ceil(10) + 1 = 11. By 3 Hz it gives ceil(3.33) + 1 = 5, ending at 112 Hz. Keep cztDeltaF
        // positive: with zero the quotient is infinite, the int cast yields Integer.MAX_VALUE and
        // the + 1 wraps to a negative count.
        int steps = (int) Math.ceil((cztFmax - cztF0) / cztDeltaF) + 1;
        return steps;
    }


    private void enDisableLoop(boolean state) {
        playLoopTimes.setEnabled(state);
        playDurationSpinner.setEnabled(state);
        playLoopTimes.setEnabled(state);
    }


    /**
     * The notes and harmonics fields follow their own checkboxes, whatever the state of Spectrum.
     * Only the two checkboxes themselves follow Spectrum.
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


    private void enDisableCZT(boolean state) {
        f0Label.setEnabled(state);
        f0Field.setEnabled(state);
        fNLabel.setEnabled(state);
        fMaxField.setEnabled(state);
        deltaFLabel.setEnabled(state);
        deltaField.setEnabled(state);
        cztStepsLabel.setEnabled(state);
    }


    private void enDisableFrames(boolean state) {
        // for STFT - transform frames
        nFramesLabel.setEnabled(state);
        nFramesField.setEnabled(state);
        stepLabel.setEnabled(state);
        stepSamplesField.setEnabled(state);
        durationLabel.setEnabled(state);
    }


    /**
     * Treats Mark1 as the earlier mark. A start at Mark1 cannot end at Mark1, and a start at Mark2
     * is forced to end at End. Any selection that would now be disabled moves to End.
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


}
