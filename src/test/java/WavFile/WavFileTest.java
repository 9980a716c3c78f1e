package WavFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WavFileTest {

	@Test
	public void writtenSamplesReadBackWithTheirLayout(@TempDir Path dir) throws Exception {
		File f = dir.resolve("a.wav").toFile();
		WavFile_2 out = WavFile_2.newWavFile(f, 2, 5, 16, 22050);
		out.writeFrames(new double[][] {{0.5, -1.0}, {0.25, 1.0}}, 2);
		assertEquals(3, out.getFramesRemaining());
		out.writeFrames(new double[] {-0.5, 0.125}, 1);
		assertThrows(Exception.class, () -> out.writeFrames(new double[8], 4));
		// The two frames left unwritten are padded with silence.
		out.close();
		assertEquals(44 + 5 * 4, f.length());

		WavFile_2 in = WavFile_2.openWavFile(f);
		assertEquals(22050, in.getSampleRate());
		assertEquals(5, in.getFramesRemaining());
		double[] frames = new double[12];
		assertEquals(5, in.readFrames(frames, 6));
		double[] expected = {0.5, 0.25, -1.0, 1.0, -0.5, 0.125, 0, 0, 0, 0, 0, 0};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], frames[i], 1.0 / 32767);
		}
		assertEquals(0, in.getFramesRemaining());
		in.close();

		File mono = dir.resolve("b.wav").toFile();
		WavFile_2 eight = WavFile_2.newWavFile(mono, 1, 2, 8, 11025);
		eight.writeFrames(new double[] {-0.5, 0.75}, 2);
		eight.close();
		WavFile_2 back = WavFile_2.openWavFile(mono);
		double[] samples = new double[2];
		back.readFrames(samples, 2);
		assertEquals(-0.5, samples[0], 1.0 / 127);
		assertEquals(0.75, samples[1], 1.0 / 127);
	}

	@Test
	public void writeExampleWritesTwoTonesForFiveSeconds(@TempDir Path dir) throws Exception {
		File f = dir.resolve("tones.wav").toFile();
		WriteExample.main(new String[] {f.getPath()});
		WavFile_2 in = WavFile_2.openWavFile(f);
		assertEquals(44100, in.getSampleRate());
		assertEquals(220500, in.getFramesRemaining());
		double[] frames = new double[2 * 220500];
		in.readFrames(frames, 220500);
		int[] crossings = new int[2];
		for (int i = 2; i < frames.length; i++) {
			if ((frames[i - 2] < 0) != (frames[i] < 0)) crossings[i % 2]++;
		}
		// Two zero crossings a period over 5 s: 400 Hz on the left, 500 Hz on the right.
		assertEquals(4000, crossings[0], 2);
		assertEquals(5000, crossings[1], 2);
	}
}
