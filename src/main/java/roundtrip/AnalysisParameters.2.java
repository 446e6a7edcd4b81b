package roundtrip;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.Locale;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel holding FT and decay analysis settings. Each change marks the matching analysis stale and
 * repaints it.
 */
class AnalysisParameters extends JPanel {
	
	private NumberFormat decimalFormat;			// for formatting parameter values
	private NumberFormat genFormat = 
			 NumberFormat.getInstance(Locale.getDefault());
	private JPanel analysisParamsFrame;			// the parent panel
	private FRTmain mainGUI;					// the main GUI
	private AnalysisWindow analysis;			// analysis window 
	private RawWavFile rawWave;					// the combined raw wave

	private JComboBox<String> ftWindowBox = 
							new JComboBox<String>( windowNames );
	private JTextField ftParameterField = new JTextField();		// window function parameter text field
	
	// FFT/DFT/CZT 
	private JRadioButton dftButton = new JRadioButton("DFT");
	private JRadioButton fftButton = new JRadioButton("FFT");
	private JRadioButton cztButton = new JRadioButton("CZT");
	private JTextField f0Field = new JTextField(5);		// start frequency
	private JTextField fMaxField = new JTextField(5);	// end frequency
	private JTextField deltaField = new JTextField(5);	// delta frequency
	private JLabel cztStepsLabel = new JLabel("= x steps");
	
	// single FFT or combine if N time frames in file, combine to 1 frequency graph
	// for sequential STFT, this is a matrix of frequency lists, one per time frame
	private JRadioButton ftSingleButton = new JRadioButton("Single");
	private JRadioButton ftAveragedButton = new JRadioButton("Averaged");
	private JTextField nFramesField = new JTextField(5);	// number of FFT frames
	private JTextField stepSamplesField = new JTextField(5);		// samples per sliding step
	private boolean resetZoomPan = true;		// true to force resetting zoom and pan
	private SpectrumBinList[] freqResults;		// the computed  frequencies/bins in each frame
	
	private String functionName;
	
	private double ftWindowParameter = 0.5;		// window function parameter
	/**
	 * Null until one of the type buttons fires.
	 */
	private FourierTransform.FTtype dFTfFTcZT;
	private double cztF0 = 100.0;				// starting frequency, Hz
	private double cztFmax = 110.0;				// final frequency, Hz
	private double cztDeltaF = 1.0;				// step frequency, Hz
	private int cztSteps = 100;					// number of steps for CZT, from other numbers
	
	private FTcombine currentFTcombine;			// single, averaged or STFT graph
	/**
	 * Stays 0 until a valid step is entered.
	 */
	private int ftStepSamples;					// remembers STFT step samples
	static enum FTcombine {FTsingle, FTaveraged, STFT};
	/**
	 * Starts at 1. The field accepts only 2 or more, but the end-of-file reduction can set it
	 * lower.
	 */
	private int ftNframes = 1;					// remembers STFT frames
	
	// -------- Analysis FFT parameter field listener -----------
	private FocusListener stftFieldListener = new FocusListener() {
		public void focusGained( FocusEvent event ) {
			// Selecting is deferred until this focus event has been handled, so the whole text is
			// selected once the field actually holds focus.
			SwingUtilities.invokeLater( new Runnable() {
			      public void run() { 
			    	  JTextField field = (JTextField)event.getSource();
			    	  field.selectAll();
			      }
			});
		}
		public void focusLost( FocusEvent event ) {
			// Only a permanent focus change validates. A temporary loss, such as another window
			// activating, leaves the field and stored values alone.
			if (event.isTemporary() ) return;
			JTextField field = (JTextField)event.getSource();
			
			if (field == stepSamplesField) { 
				int tmp = 50;
				boolean stepOK = true;
				try {
					tmp = Integer.parseInt(field.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog( mainGUI, 
							"Invalid number in step Samples field");
					stepOK = false; 	// not a legal number
				}
				if (stepOK && tmp < 1 ) { 
					JOptionPane.showMessageDialog( mainGUI, 
							"Step Samples must be at least 1");
					stepOK = false; 	// not a legal number
				}
				// On an invalid entry the previous step is kept and the field text is left as
				// typed.
				if (stepOK) ftStepSamples = tmp;
			} else if (field == nFramesField) {				// frames field
				int tmp = 2;
				boolean framesOK = true;
				try {
					tmp = Integer.parseInt(field.getText());
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog( mainGUI, 
							"Invalid number in duration Frames field");
					framesOK = false; 	// not a legal number;
				}
				if (framesOK) {
					if (tmp < 2) {
						JOptionPane.showMessageDialog( mainGUI, 
								"Frames must be at least 2");
						framesOK = false; 	// not a legal number
					}
					// Averaging and STFT need at least two frames.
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
				// past the file, the frame count becomes the number of whole steps that fit. With
				// 10000 frames, mark1 at 1000, window 1024 and step 512: (10000 - 1000 - 1024) /
				// 512 = 15.58, truncated to 15. The last window then ends at 1000 + 14*512 + 1024
				// = 9192.
				ftNframes= (int)(
						( (double)rawWave.getFrameLength()
							- analysis.getFtInputPanel().getMark1Samples() 
							- analysis.getFtInputPanel().getWindowSize() ) / ftStepSamples);
				nFramesField.setText(String.valueOf(ftNframes));
				JOptionPane.showMessageDialog( analysisParamsFrame, 
						"The selected frames go beyond the end of the file.\n"
						+ " The number of frames has been reduced to make it fit");
			}
			updateDuration();				
		}
	};
	
	// -------- FFT Averaged or Single Listener for radio buttons -----------
	private ActionListener ftCombineButtonListener = new ActionListener() {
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
			// Changing how frames combine invalidates the current FT result, so it is redrawn.
			if (analysis!=null) {				
				analysis.getFtInputPanel().setAnalysisIsStale(true);
				analysis.repaint();
			}
		}
	}; 
	
	// -------- DFT, FFT or CZT Listener for radio buttons -----------
	private ActionListener ftTypeButtonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == dftButton) {
				// Zoom and pan are reset only when the transform type actually changes.
				if (dFTfFTcZT != FourierTransform.FTtype.DFT) resetZoomPan = true;
				// Results are reallocated only when switching between CZT and DFT/FFT. DFT to FFT
				// keeps them. Only the first of the ftNframes entries is filled.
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
				// Coming from a null type, when no button has fired yet, nothing is reallocated.
				if (dFTfFTcZT==FourierTransform.FTtype.DFT || 
						dFTfFTcZT==FourierTransform.FTtype.FFT) {
					freqResults = new SpectrumBinList[ftNframes];
					freqResults[0] = new SpectrumBinList();	// initialize just 1st frame
				}
				dFTfFTcZT = FourierTransform.FTtype.CZT;
				enDisableCZT(true);				
			} else {
				JOptionPane.showMessageDialog( mainGUI, 
						"DDFT/FFT/CZT Type action listener on non-existent field");
				// An unknown source leaves the type unchanged and the analysis not marked stale.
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
		public void actionPerformed(ActionEvent e) {
			playButtonLogic();
		}
	};

	
	private ActionListener ftLogLinButtonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// With no analysis window the send-to-synth state is not updated either.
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
				double tmp2 = 100.0;
				try {
					// NumberFormat uses the default locale, so a locale's decimal separator is
					// accepted. It parses the leading number and ignores trailing text; text with
					// no leading number throws and keeps the old value.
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
				double tmp2 = 1.0;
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
				double tmp2 = 110.0;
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
					// Above Nyquist is only warned about. The value is still stored.
					if ( analysis != null && tmp2 > analysis.getFtInputPanel().getSampleRate()/2) {
						JOptionPane.showMessageDialog( mainGUI, "The maximum frequency is greater than the Nyquist frequency "
							+ analysis.getFtInputPanel().getSampleRate()/2 + "Hz and would give aliasing.");
					}
				}
				if (nfOK) cztFmax = tmp2;
			} else {
				JOptionPane.showMessageDialog( mainGUI, "Focus listener on non-existent field");
			}
			// Only a warning; f0 and fN are stored even when they are out of order.
			if (cztFmax <= cztF0) { 
				JOptionPane.showMessageDialog( mainGUI, "CZT end frequency must be greater than starting frequency.");
			}			
			// Steps and their label are recomputed after every permanent focus loss, even if the
			// entry was rejected.
			cztSteps = calculateCZTsteps();		// automatically update
			cztStepsLabel.setText("=" + String.valueOf(cztSteps)+" steps");
		}
	};
	
	private ChangeListener decaySpinnerListener = new ChangeListener() {

		@Override
		public void stateChanged(ChangeEvent e) {
			
			if (analysis!=null) {
				// Any decay setting change invalidates only the decay analysis, not the FT one.
				analysis.getDecayInputPanel().setAnalysisIsStale(true);
				analysis.repaint();
			}			
		}	
	};
	
	private ActionListener decayAvgRMSListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (analysis!=null) {				
				analysis.getDecayInputPanel().setAnalysisIsStale(true);
				analysis.repaint();	
			}
		}
	}; 
	
	private ActionListener decayLogLinButtonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

			if (analysis == null) return;
			analysis.getDecayInputPanel().setAnalysisIsStale(true);
			analysis.repaint();			
		}
	};
	
	private ActionListener ftWindowBoxListener = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			JComboBox<?> which = (JComboBox<?>)event.getSource();
			functionName = (String)which.getSelectedItem();
			ftWindowParameter(functionName);					// then update any labels & functions
            which.transferFocus(); 			// take focus away from jComboBox so further focus events don't get intercepted
            // The current parameter is reformatted only if it is valid for the newly chosen
            // window.
            double parameter = Utils.parseLocalDouble( ftParameterField.getText() );
            if ( validateParameter((String)ftWindowBox.getSelectedItem(), parameter, false) ) {
            	ftParameterField.setText(decimalFormat.format(parameter));
            }
            // The window function is recomputed even when the parameter was not accepted.
            calculateWindowFunction();
		}
	};
	


}
