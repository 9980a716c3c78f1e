package WavFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes PCM WAV files. Samples are doubles in [-1, 1], scaled to the file's valid bits
 * (8-bit samples unsigned, wider ones signed, little-endian). Frames hold one sample per channel;
 * the one-array read and write take them interleaved.
 */
public class WavFile {
	private InputStream in;
	private OutputStream out;
	private int numChannels;
	private long numFrames;
	private int validBits;
	private long sampleRate;
	private int bytesPerSample;
	private long framePos = 0;

	private WavFile() {
	}

	/**
	 * Creates the file and writes its header for numFrames frames; close pads any frames left
	 * unwritten with silence.
	 */
	public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate) throws Exception {
		WavFile wav = new WavFile();
		wav.numChannels = numChannels;
		wav.numFrames = numFrames;
		wav.validBits = validBits;
		wav.sampleRate = sampleRate;
		// Rounds the valid bits up to whole bytes: 12 valid bits take 2 bytes and 24 take 3.
		wav.bytesPerSample = (validBits + 7) / 8;
		int blockAlign = wav.bytesPerSample * numChannels;
		// For example, 1000 frames of 16-bit stereo have blockAlign 4 and dataSize 4000.
		long dataSize = numFrames * blockAlign;
		wav.out = new BufferedOutputStream(new FileOutputStream(file));
		wav.out.write("RIFF".getBytes("US-ASCII"));
		// The RIFF size counts every byte after this field. That is 36 header bytes plus the data,
		// plus one pad byte when the data size is odd. 4000 data bytes give 4036.
		wav.writeLE(36 + dataSize + (dataSize % 2), 4);
		wav.out.write("WAVEfmt ".getBytes("US-ASCII"));
		wav.writeLE(16, 4);
		wav.writeLE(1, 2);
		wav.writeLE(numChannels, 2);
		wav.writeLE(sampleRate, 4);
		// The byte rate: 44100 Hz stereo at 16 bits gives 44100 * 4 = 176400.
		wav.writeLE(sampleRate * blockAlign, 4);
		wav.writeLE(blockAlign, 2);
		wav.writeLE(validBits, 2);
		wav.out.write("data".getBytes("US-ASCII"));
		wav.writeLE(dataSize, 4);
		return wav;
	}

	/**
	 * Opens a PCM WAV file and reads up to the start of its samples.
	 */
	public static WavFile openWavFile(File file) throws Exception {
		WavFile wav = new WavFile();
		wav.in = new BufferedInputStream(new FileInputStream(file));
		// Reads past the RIFF id, the RIFF size and the form id.
		wav.readId();
		wav.readLE(4);
		wav.readId();
		int blockAlign = 0;
		while (true) {
			String id = wav.readId();
			long size = wav.readLE(4);
			if (id.equals("fmt ")) {
				wav.readLE(2);
				wav.numChannels = (int) wav.readLE(2);
				wav.sampleRate = wav.readLE(4);
				wav.readLE(4);
				blockAlign = (int) wav.readLE(2);
				wav.validBits = (int) wav.readLE(2);
				wav.bytesPerSample = (wav.validBits + 7) / 8;
				// Skips any fmt bytes past the first 16, plus the pad byte that follows an
				// odd-sized chunk.
				wav.skip(size - 16 + size % 2);
			} else if (id.equals("data")) {
				// The fmt chunk must come before data; otherwise blockAlign is still 0 and the
				// long division throws ArithmeticException.
				wav.numFrames = size / blockAlign;
				return wav;
			} else {
				// Chunks other than fmt and data are skipped whole, including the pad byte of an
				// odd size.
				wav.skip(size + size % 2);
			}
		}
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public long getFramesRemaining() {
		return numFrames - framePos;
	}

	/**
	 * Reads up to frames frames into the buffer, interleaved, and returns how many were read.
	 */
	public int readFrames(double[] buffer, int frames) throws Exception {
		int read = 0;
		// Stops at the end of the data, so it can return fewer than frames. The buffer needs
		// frames * numChannels slots.
		for (int f = 0; f < frames && framePos < numFrames; f++, framePos++, read++) {
			for (int c = 0; c < numChannels; c++) {
				buffer[f * numChannels + c] = fromRaw(readLE(bytesPerSample));
			}
		}
		return read;
	}

	/**
	 * Writes frames frames from the buffer, interleaved.
	 */
	public int writeFrames(double[] buffer, int frames) throws Exception {
		// The buffer must hold frames * numChannels values.
		for (int f = 0; f < frames; f++) {
			for (int c = 0; c < numChannels; c++) {
				writeLE(toRaw(buffer[f * numChannels + c]), bytesPerSample);
			}
			framePos++;
		}
		return frames;
	}

	/**
	 * Writes frames frames from the buffer, one array per channel.
	 */
	public int writeFrames(double[][] buffer, int frames) throws Exception {
		for (int f = 0; f < frames; f++) {
			for (int c = 0; c < numChannels; c++) {
				writeLE(toRaw(buffer[c][f]), bytesPerSample);
			}
			framePos++;
		}
		return frames;
	}

	public void close() throws Exception {
		if (out != null) {
			// Zeros are silence: 128 for 8-bit samples, 0 for wider ones.
			while (framePos < numFrames) {
				writeFrames(new double[numChannels], 1);
			}
			// Adds the pad byte that the RIFF size counted in newWavFile.
			if ((numFrames * numChannels * bytesPerSample) % 2 != 0) out.write(0);
			out.close();
		}
		if (in != null) in.close();
	}

	private long scale() {
		// 16 valid bits give 32767, and 8 give 127.
		return (1L << (validBits - 1)) - 1;
	}

	private long toRaw(double sample) {
		// Clamps to [-1, 1], so at 16 bits 1.0 becomes 32767 and -1.0 becomes -32767.
		long value = Math.round(Math.max(-1.0, Math.min(1.0, sample)) * scale());
		return validBits <= 8 ? value + 128 : value;
	}

	private double fromRaw(long raw) {
		if (validBits <= 8) return (raw - 128) / (double) scale();
		// sign-extend from the sample's width
		long shift = 64 - 8 * bytesPerSample;
		// At 16 bits the shift is 48, so the raw value 0xFFFF becomes -1.
		return ((raw << shift) >> shift) / (double) scale();
	}

	private void writeLE(long value, int bytes) throws Exception {
		for (int i = 0; i < bytes; i++) {
			// Only the low 8 * bytes bits are written, so negative values come out in two's
			// complement.
			out.write((int) (value >> (8 * i)) & 0xFF);
		}
	}

	private long readLE(int bytes) throws Exception {
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			int b = in.read();
			if (b < 0) throw new EOFException();
			value |= (long) b << (8 * i);
		}
		return value;
	}

	private String readId() throws Exception {
		byte[] id = new byte[4];
		// readFully throws EOFException if the file ends inside an id.
		new DataInputStream(in).readFully(id);
		return new String(id, "US-ASCII");
	}

	private void skip(long bytes) throws Exception {
		for (long i = 0; i < bytes; i++) {
			if (in.read() < 0) throw new EOFException();
		}
	}
}
