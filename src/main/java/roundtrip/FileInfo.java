package roundtrip;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * Window listing the facts of the file that was read.
 */
class FileInfo extends JFrame {

	private static final long serialVersionUID = 1L;
	private String filename;

	/**
	 * @param file the file read, or null for a wave from the synthesis
	 * @param format its audio format
	 * @param frames number of sample frames
	 * @param channel the channel read
	 */
	FileInfo(File file, AudioFormat format, int frames, int channel) {
		super("File Information");
		filename = file == null ? "" : file.getAbsolutePath();
		JTextArea text = new JTextArea();
		text.setEditable(false);
		text.setText("Path: " + filename + "\n"
				+ "Size: " + (file == null ? 0 : file.length()) + " bytes\n"
				+ "Format: " + format + "\n"
				+ "Sample rate: " + (int) format.getSampleRate() + " Hz\n"
				+ "Channels: " + format.getChannels() + "\n"
				+ "Bits per sample: " + format.getSampleSizeInBits() + "\n"
				+ "Frames: " + frames + "\n"
				+ "Duration: " + Utils.formatShortTime(Utils.convertSamplesToSecs(frames, (int) format.getSampleRate())) + "\n"
				+ "Channel read: " + channel);
		add(text);
		pack();
	}

	/**
	 * Shows the window in front.
	 */
	public void showWindow() {
		setVisible(true);
		toFront();
	}

	/**
	 * @return the absolute path of the file, empty for a wave from the synthesis
	 */
	public String getFilename() {
		return filename;
	}
}
