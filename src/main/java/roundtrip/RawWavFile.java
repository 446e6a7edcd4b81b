package roundtrip;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;

/**
 * One channel of a WAV file, or of a wave from the synthesis, as signed sample values.
 */
class RawWavFile {

	/**
	 * What happens once the file has been read.
	 */
	enum PostProcessing {
		/**
		 * Hand the result to the analysis panel, which opens the analysis window.
		 */
		Logic1
	}

	private FRTmain mainGUI;
	private File file;
	private AudioFormat format;
	private double[] audioLin = new double[0];
	private double absMaxAmplitude;
	private int frameLength;
	private int sampleRate;
	private int sampleSize;
	private int channelActuallyRead;
	private FileInfo infoWindow;

	/**
	 * A WAV file still to be read with readFile.
	 *
	 * @param mainGUI the main window
	 * @param file the WAV file
	 */
	RawWavFile(FRTmain mainGUI, File file) {
		this.mainGUI = mainGUI;
		this.file = file;
	}

	/**
	 * A wave from the synthesis: mono, signed, little-endian.
	 *
	 * @param mainGUI the main window
	 * @param sound the sample bytes
	 * @param sampleRate samples per second
	 * @param sampleSize bits per sample
	 */
	RawWavFile(FRTmain mainGUI, byte[] sound, int sampleRate, int sampleSize) {
		this.mainGUI = mainGUI;
		format = new AudioFormat(sampleRate, sampleSize, 1, true, false);
		convert(sound, 0);
	}

	/**
	 * Reads the channel chosen in the analysis panel (channel 0 of a mono file), then hands on as
	 * the post processing says. A file that is not an 8, 16, 24 or 32 bit integer PCM WAV gives a
	 * message and counts as an error.
	 *
	 * @param post what to do once read
	 */
	public void readFile(PostProcessing post) {
		int errors = 0;
		try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
			format = in.getFormat();
			AudioFormat.Encoding encoding = format.getEncoding();
			int bits = format.getSampleSizeInBits();
			if (!(encoding.equals(AudioFormat.Encoding.PCM_SIGNED) || encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED))
					|| bits % 8 != 0 || bits < 8 || bits > 32) {
				throw new UnsupportedAudioFileException(encoding + " " + bits + " bit samples are not supported");
			}
			int channel = Math.min(mainGUI.getAnalysisParamsWindow().getChannel(), format.getChannels() - 1);
			convert(in.readAllBytes(), channel);
		} catch (UnsupportedAudioFileException | IOException e) {
			JOptionPane.showMessageDialog(mainGUI, "Cannot read " + file.getAbsolutePath()
					+ " as a WAV file.\n" + Utils.displayError(e));
			errors++;
		}
		if (post == PostProcessing.Logic1) {
			mainGUI.getAnalysisParamsWindow().postNewLogic(errors);
		}
	}

	/**
	 * Takes one channel out of interleaved frames and turns its samples into signed values.
	 */
	private void convert(byte[] data, int channel) {
		int bytes = format.getSampleSizeInBits() / 8;
		int frameSize = bytes * format.getChannels();
		boolean unsigned = format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED);
		sampleRate = (int) format.getSampleRate();
		sampleSize = format.getSampleSizeInBits();
		channelActuallyRead = channel;
		frameLength = data.length / frameSize;
		audioLin = new double[frameLength];
		absMaxAmplitude = 0;
		for (int i = 0; i < frameLength; i++) {
			int start = i * frameSize + channel * bytes;
			long value = 0;
			for (int b = 0; b < bytes; b++) {
				int shift = format.isBigEndian() ? (bytes - 1 - b) * 8 : b * 8;
				value |= (long) (data[start + b] & 0xFF) << shift;
			}
			if (unsigned) {
				value -= 1L << (sampleSize - 1);
			} else if ((value & (1L << (sampleSize - 1))) != 0) {
				value -= 1L << sampleSize;
			}
			audioLin[i] = value;
			absMaxAmplitude = Math.max(absMaxAmplitude, Math.abs(value));
		}
	}

	/**
	 * @return number of sample frames
	 */
	public int getFrameLength() {
		return frameLength;
	}

	/**
	 * @return samples per second
	 */
	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * @return bits per sample of the values in getAudioLin
	 */
	public int getConvertedSampleSize() {
		return sampleSize;
	}

	/**
	 * @return bytes per sample of one channel
	 */
	public int getConvertedBytesPerChannel() {
		return sampleSize / 8;
	}

	/**
	 * @return the samples of the channel read, signed, not normalised
	 */
	public double[] getAudioLin() {
		return audioLin;
	}

	/**
	 * @return the largest absolute sample value
	 */
	public double getAbsMaxAmplitude() {
		return absMaxAmplitude;
	}

	/**
	 * @return the channel that was read, 0 for left
	 */
	public int getChannelActuallyRead() {
		return channelActuallyRead;
	}

	/**
	 * @return the file information window, made on first call
	 */
	public FileInfo getInfoWindow() {
		if (infoWindow == null) {
			infoWindow = new FileInfo(file, format, frameLength, channelActuallyRead);
		}
		return infoWindow;
	}
}
