package roundtrip;
import static java.lang.Math.abs;
import static java.lang.Math.log10;
import static java.lang.Math.max;
import static java.lang.Math.sqrt;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

/**
 * AnalysisParameters holds the analysis settings.
 * It also initiates the Fourier Transform, then displays the results.
 * Displaying the decay envelope is also done here.
 */
@SuppressWarnings("serial")
class AnalysisParameters extends JPanel {

    private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
    private AnalysisWindow       analysis;
    private RawWavFile rawWave;

    private JPanel analysisParamsFrame;
    private AnalysisParameters analysisParamsObject;
    private FRTmain mainGUI;

    private JButton buttonOpenFile = new JButton("Open");
    private JCheckBox decayShowBox = new JCheckBox("Decay");
    private JCheckBox showNotes = new JCheckBox("Notes -");
    private JComboBox<String> temperamentBox=new JComboBox<>();
    private JCheckBox showHarmonics = new JCheckBox("Harmonics");
    private NumberFormat decimalFormat;
    private double freqA = 440;
    private double fundamental = 256.0;
    private JSpinner decaySpanSpinner = new JSpinner(avgSpanModel);

    private ProgressMonitor decayProgress;
    private int soFar;
    private JLabel ftParameterLabel = new JLabel("none");
    private JTextField ftParameterField = new JTextField();

    private JSpinner zeroPadSpinner = new JSpinner(zeroPadModel);
    private JButton buttonAnalyse = new JButton("Do Transform");
    private JButton buttonSpectrumExport =  new JButton("Export Spectrum");
    private JButton buttonToSynth = new JButton("Send to Synthesis");
    private JLabel expToSynthNumLabel = new JLabel("No. of Bins");
    private JTextField expToSynthNum = new JTextField(3);
    
    private JButton buttonParamImport =  new JButton("Import Parameters");

    private JPanel resultPanel = new JPanel();
    private JButton cancelButton = new JButton("Cancel");
    private JTextArea resultArea = new JTextArea();
    private String ftCalculatingResult = "Calculating";
    private String ftCancelled = "Transform Cancelled";
    private String ftResultText;
    private String decayResultText;
    private String avgBtwMarksText;

    private double[]         avgWave;              // Averaged, abs., decay data.
    private double           avgWaveAbsMax;        // Max value of avgWave
    private double           avgBtwMarks;          // Average between markers.
    private double           expLimit;             // Lower limit, avoids log of zero.
    private double gradient;
    private double gradientPerSec;
    private double intersect;                      // Intercept
    private boolean resetZoomPan = true;           // Used to reset Zoom and Pan on first display after a transform.

    private boolean ftRunning;
    private SpectrumBinList[]      freqResults;            // Transform Result.
    private FTrunner               ourFTrunner;

    private String functionName;

    private double ftWindowParameter = 0.5;
    private double gaussianSigma = 0.5;
    private double kaiserAlpha = 3.0;
    private double tukeyAlpha = 0.5;
    private double exponentialTau = 0.5;

    private int expandedWindowWidth;

    private long mainStart;                         // Nanoseconds at start of transform.
    private JProgressBar[] ftProgressBars;          // User feedback while running.

    // Used by FFT
    private int nUsedProcessors;
    private FourierTransform.FTtype dFTfFTcZT;
    private double cztF0 = 100;          // Starting freq
    private double cztFmax = 110;        // Ending freq
    private double cztDeltaF = 1;           // Freq increment.
    private int cztSteps = 100;             // No. of steps for CZT
    private FTcombine currentFTcombine;
    private int nAvailProcessors;
    private int ftStepSamples;
    private int ftNframes = 1;

    enum FTcombine {
        FTsingle,
        FTaveraged,
        STFT
    }

    enum DecayLinLog {
        DECAY_LIN,
        DECAY_LOG
    }

    private enum DecayAvgRMS {
        DECAY_AVG,
        DECAY_RMS
    }

    /**
     * Works out frame and processor counts from the combine mode and checks that the frames fit in
     * the file. It then builds the progress display and hands the work to FTrunner.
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
                // Processors are capped at the frame count, so no progress bar sits idle. With 8
                // available and 3 frames, 3 are used.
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

        // Frames after the first start ftStepSamples apart, so the last frame ends at mark1 +
        // (nFrames - 1) * step + windowSize. For example, mark1 1000, 4 frames, step 512 and
        // window 1024 end at 3560, which must not pass frameLength - 1. A single frame skips this
        // check.
        if (!currentFTcombine.equals(FTcombine.FTsingle) && (analysis.getFtInputPanel().getMark1Samples()
                + ((nFrames - 1) * ftStepSamples) + analysis.getFtInputPanel().getWindowSize() > rawWave.getFrameLength() - 1)) {
            JOptionPane.showMessageDialog(analysisParamsFrame,
                    "The selected frames go beyond the end of the file.\n"
                    + " Reduce the window size, reduce the number of frames, or shift the window backwards.");
            ftRunning = false;
            return;
        }

        freqResults = new SpectrumBinList[ftNframes];

        for (int i = 0; i < ftNframes; i++) {
            freqResults[i] = new SpectrumBinList();
        }

        // Taken before the window function is computed, so the reported processing time includes
        // it.
        mainStart = System.nanoTime();
        calculateWindowFunction();  // Update fn.

        // Controls stay disabled while the transform runs. ftDoneActions re-enables them.
        buttonOpenFile.setEnabled(false);
        buttonAnalyse.setEnabled(false);
        buttonToSynth.setEnabled(false);
        expToSynthNum.setEnabled(false);
        expToSynthNumLabel.setEnabled(false);
        buttonSpectrumExport.setEnabled(false);

        // One progress bar per processor used. The array is handed to FTrunner, so it must exist
        // before that call.
        ftProgressBars = new JProgressBar[nUsedProcessors];

        Box ftProgressPanel = Box.createVerticalBox();

        cancelButton.setAlignmentX(LEFT_ALIGNMENT);
        ftProgressPanel.add(cancelButton);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ourFTrunner.cancel();
                ftRunning = false;
                // A cancelled run leaves the input panel marked stale.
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
        resultPanel.removeAll();
        resultPanel.add(ftProgressPanel);
        resultPanel.revalidate();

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
     * When set is true, a valid param is stored in the selected function's own field. When false,
     * the field text is rewritten from the stored value. Kaiser-Bessel and Gaussian reject only
     * NaN and zero. Tukey needs 0 to 1, Exponential 0 to 10000. Returns false after showing a
     * message.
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

        // Reached for every function name, including ones with no check, and whether or not set is
        // true.
        ftWindowParameter = param;
        return true;
    }

    /**
     * Collects the FTrunner result, restores the controls and, on a successful run, refreshes the
     * panels and builds the report text.
     */
    public void ftDoneActions() {

        freqResults = ourFTrunner.getFTResult();
        buttonOpenFile.setEnabled(true);
        buttonAnalyse.setEnabled(true);
        buttonSpectrumExport.setEnabled(true);
        buttonParamImport.setEnabled(true);

        // Results are shown only when the run was not cancelled and the first frame holds bins.
        // The buttons above are re-enabled either way.
        if (!ourFTrunner.isCancelled() && freqResults != null && freqResults[0].getSize() > 0) {
            analysis.setCurrentVideoFrame(0);
            analysis.getSpectrumPanel().getSpectrumPlotPanel().setFrame(0);
            analysis.getVideoPanel().updateFrame();

            // Zoom and scroll are reset only while resetZoomPan is true. Pan limits are recomputed
            // on every display.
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
            // The expanded size is reported only for the FFT type.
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
            if (currentFTcombine == FTcombine.FTaveraged || currentFTcombine == FTcombine.STFT) {
                int windowWidth = getAnalysisWindow().getFtInputPanel().getWindowSize();
                // Overlap is (window - step) / window. A window of 1024 with step 256 shows 75.000
                // %.
                overlaps = ftNframes + " frames at step size " + (ftStepSamples) + " = "
                        + String.format("%.3f", ((double) windowWidth - (double) ftStepSamples) * 100 / windowWidth) + " % overlap covering "
                        + Utils.formatShortTime(Utils.convertFramesToSecs(ftNframes, rawWave.getSampleRate(), expandedWindowWidth, ftStepSamples)) + ".\n";
            }

            double windowDuration = ((double) expandedWindowWidth) / rawWave.getSampleRate();
            // Resolution uses the expanded width. 44100 Hz over 4096 samples is 10.767 Hz per bin.
            String resolution = "Frequency resolution: "
                    + String.format("%.3f", (double) ((double) rawWave.getSampleRate() / (double) expandedWindowWidth)) + " Hz.\n";
            String notes = "";
            if (showNotes.isSelected()) {
                notes = "Notes temperament \"" + (String) temperamentBox.getSelectedItem() + "\" A = "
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
            // Nanoseconds to milliseconds: 2,500,000 ns is 2.5.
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

            // Running and stale flags are cleared here only on success. A cancel clears them in
            // the cancel listener.
            ftRunning = false;
            analysis.getFtInputPanel().setAnalysisIsStale(false);
            enDisableSendToSynth();
        }
        updateResults();
    }

    /**
     * Builds a moving average (mean of absolute values, or RMS) between the decay marks. In log
     * mode it converts that to dB first. It then fits a line and reports the decay rate and time
     * to -60 dB.
     */
    private void doDecay() {

        if (analysis != null) {
            if (decayShowBox.isSelected()) {

                // Initialise the average waveform array.
                int span = ((Integer) decaySpanSpinner.getValue());
                // The span is forced odd so each average is centred on its sample. A span of 4
                // becomes 5, halfSpan is 2, and sample i averages i-2 to i+2.
                if ((span & 1) != 1) {
                    span++;
                    decaySpanSpinner.setValue(span);
                }
                int halfSpan = span / 2;

                // Check decay marks allow for span, adjust if necessary.
                if (analysis.getDecayInputPanel().getMark1Samples() - halfSpan < 0) {
                    analysis.getDecayInputPanel().setMark1Samples(Math.max(analysis.getDecayInputPanel().getMark1Samples(), halfSpan + 1));
                }
                if (analysis.getDecayInputPanel().getMark2Samples() + halfSpan > rawWave.getFrameLength()) {
                    analysis.getDecayInputPanel().setMark2Samples(Math.min(analysis.getDecayInputPanel().getMark2Samples(), rawWave.getFrameLength() - halfSpan - 1));
                }

                // The end is exclusive, so the sample at mark2 is included and avgWave holds mark2
                // - mark1 + 1 values.
                int avgEndFrame = analysis.getDecayInputPanel().getMark2Samples() + 1;
                int avgStartFrame = analysis.getDecayInputPanel().getMark1Samples();

                double[] waveIn = rawWave.getAudioLin();          // Will normalise to   rawWave.getAbsMaxAmplitude() later.

                // One value per sample from mark1 to mark2 inclusive.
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
                    for (int j = -halfSpan; j <= +halfSpan; j++) {
                        // Progress and cancel are checked for every tap. Cancelling returns early,
                        // leaving avgWave partly filled and the decay text unchanged.
                        if (decayProgress != null) {
                            if (decayProgress.isCanceled()) {
                                return;
                            }
                            // Progress counts output samples, not taps. 50 of 200 done shows 25%.
                            soFar = (100 * avgIdx) / toDo;
                            decayProgress.setProgress(soFar);
                            decayProgress.setNote(String.format(" Averaging %d%%. Completed\n", soFar));
                        }

                        // DECAY_AVG takes the mean of absolute values. The other mode sums
                        // squares, and the square root of their mean is the RMS.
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
                    sumXsq = sumXsq + (double) avgIdx * (double) avgIdx;
                    sumYsq = sumYsq + avgWave[avgIdx] * avgWave[avgIdx];
                    sumXY = sumXY + avgIdx * avgWave[avgIdx];

                    avgWaveAbsMax = max(avgWaveAbsMax, avgWave[avgIdx]);

                    avgIdx++;

                }

                // If in logarithmic mode, do linear regression to produce slope.
                if (getAvgLinLog() == DecayLinLog.DECAY_LOG) {
                    // The linear-mode sums are thrown away here and rebuilt from the dB values.
                    // The log-mode slope is therefore in dB per sample.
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

                        // Converts to dB relative to the file's absolute maximum amplitude.
                        // expLimit is a floor that keeps log10 away from zero. Half the maximum
                        // gives 20 * log10(0.5), about -6.02 dB.
                        avgWave[i] = 20 * log10(max(abs(avgWave[i]) / rawWave.getAbsMaxAmplitude(), expLimit));
                        sumX = sumX + i;
                        sumY = sumY + avgWave[i];

                        // Linear regression
                        sumXsq = sumXsq + (double) i * i;
                        sumYsq = sumYsq + avgWave[i] * avgWave[i];
                        sumXY = sumXY + i * avgWave[i];
                    }

                    avgWaveAbsMax = 0.0;
                    // The mean of the dB values, so it is a log-domain average.
                    avgBtwMarks = sumY / avgWave.length;
                    avgBtwMarksText = "Avg. between marks: " + String.format("%.2f", avgBtwMarks) + "dB";
                }
                // This is the least-squares slope (n*Sxy - Sx*Sy) / (n*Sxx - Sx^2), in units per
                // sample. When mark1 equals mark2, n is 1, both terms are 0, and gradient is NaN.
                gradient = (avgWave.length * sumXY - sumX * sumY) / (avgWave.length * sumXsq - sumX * sumX);
                // Per-sample slope times the sample rate gives a slope per second. -0.0001
                // dB/sample at 44100 Hz is -4.41 dB/s.
                gradientPerSec = gradient * rawWave.getSampleRate();
                intersect = (sumY - gradient * sumX) / avgWave.length;
                analysis.getDecayInputPanel().setAnalysisIsStale(false);
            }       // if decayShowBox.isSelected()
            // This local gradient hides the field. Log mode reports the regression slope. Linear
            // mode uses only the first and last averages.
            double gradient;
            if (getAvgLinLog() == DecayLinLog.DECAY_LOG) {
                gradient = gradientPerSec;
            } else {
                // Normalise the decay rate to per second using sample Rate.
                double time = ((double) ((analysis.getDecayInputPanel().getMark2Samples() - analysis.getDecayInputPanel().getMark1Samples())) / (double) analysis.getDecayInputPanel().getSampleRate());

                // The end-to-start ratio is turned into dB per second. A ratio of 0.1 over 2 s
                // gives -20 dB / 2 = -10 dB/s. A zero first value makes the result infinite.
                gradient = 20 * log10(avgWave[avgWave.length - 1] / avgWave[0]) / time;
            }
            String timeTo60 = "";
            // The sign test uses the regression value gradientPerSec in both modes. The displayed
            // gradient may come from the endpoint ratio instead.
            if (gradientPerSec < 0) {
                timeTo60 = "\n";
                // The time to fall 60 dB at a constant rate: -10 dB/s gives 6.00 seconds.
                timeTo60 = timeTo60 + String.format("%.2f", (double) (60 / -gradient)) + " Seconds to -60dB.";
            }
            decayResultText = "Decay Rate = " + String.format("%.2f", gradient) + " dB/Second." + timeTo60;
            updateResults();
            analysis.repaint();
        }       // if analysis != null
    }           // void doDecay()
}
