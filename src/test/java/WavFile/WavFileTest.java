/*
 * Runs the stereo write example into a temporary file, reads it back and checks the sample rate,
 * the length of 220500 frames (5 s at 44100 Hz) and the tone in each channel by counting sign
 * changes.
 */
package WavFile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WavFileTest {

	@Test
	public void writeExampleWritesTwoTonesForFiveSeconds(@TempDir Path dir) throws Exception {
		File f = dir.resolve("tones.wav").toFile();
		WriteExample.main(new String[] {f.getPath()});
		WavFile in = WavFile.openWavFile(f);
		assertEquals(44100, in.getSampleRate());
		assertEquals(220500, in.getFramesRemaining());
		double[] frames = new double[2 * 220500];
		in.readFrames(frames, 220500);
		int[] crossings = new int[2];
		// Samples are interleaved left, right, so index i is compared with i − 2 of the same
		// channel and i % 2 picks that channel.
		for (int i = 2; i < frames.length; i++) {
			if ((frames[i - 2] < 0) != (frames[i] < 0)) crossings[i % 2]++;
		}
		// Two zero crossings a period over 5 s: 400 Hz on the left, 500 Hz on the right.
		assertEquals(4000, crossings[0], 2);
		assertEquals(5000, crossings[1], 2);
	}
}
