/*
 * Writes six 320x180 BMP frames and a mono 16-bit WAV at 11025 Hz, then runs AudioRoundTrip in a
 * child JVM, where VideoNN.prepImages embeds the audio in the frames and VideoNN.test rebuilds
 * test.mp4 and test_audio.wav from them. The recovered samples must match the originals to within
 * one 8-bit step, ffprobe must count six video frames, and a WAV at 8000 Hz must be rejected with
 * a fixed message.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import WavFile.WavFile;

public class VideoNNTest {

	private static void frames(File dir, int count) throws Exception {
		dir.mkdirs();
		for (int i = 1; i <= count; i++) {
			BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
			img.getGraphics().setColor(new Color(20 * i, 100, 200));
			img.getGraphics().fillRect(0, 0, 320, 180);
			// Frames are named from video000001.bmp upward, six digits each.
			ImageIO.write(img, "bmp", new File(dir, String.format("video%06d.bmp", i)));
		}
	}

	private static void wav(File f, long rate, int frames) throws Exception {
		WavFile w = WavFile.newWavFile(f, 1, frames, 16, rate);
		double[] samples = new double[frames];
		// A sine of amplitude 0.8, so no sample reaches the edge of the 16-bit range.
		for (int i = 0; i < frames; i++) samples[i] = Math.sin(i / 10.0) * 0.8;
		w.writeFrames(samples, frames);
		w.close();
	}

	/**
	 * Embeds audio.wav in the frames of the folder "frames" and makes test.mp4 and test_audio.wav
	 * from them, in the working folder.
	 */
	public static class AudioRoundTrip {
		/**
		 * The child JVM runs this main; System.exit(0) gives ProgramRun the exit code 0 that the
		 * test checks.
		 */
		public static void main(String[] args) throws Exception {
			VideoNN.prepImages(new File("frames"), new File("audio.wav"));
			VideoNN.test(new File("frames"), true);
			System.exit(0);
		}
	}

	@Test
	public void audioEmbeddedInTheFramesComesBackFromTest(@TempDir Path path) throws Exception {
		File dir = path.toFile();
		frames(new File(dir, "frames"), 6);
		// Six frames hold 367 + 368 + 367 + 368 + 367 + 368 samples.
		wav(new File(dir, "audio.wav"), 11025, 2205);
		ProgramRun run = ProgramRun.run(dir, AudioRoundTrip.class.getName());
		assertEquals(0, run.exitCode, run.output);
		// After prepImages, frame 3 is expected to be 216 pixels wide.
		assertEquals(216, ImageIO.read(new File(dir, "frames/video000003.bmp")).getWidth());

		WavFile original = WavFile.openWavFile(new File(dir, "audio.wav"));
		WavFile back = WavFile.openWavFile(new File(dir, "test_audio.wav"));
		assertEquals(11025, back.getSampleRate());
		// The recovered file must hold exactly as many samples as the original.
		assertEquals(2205, back.getFramesRemaining());
		double[] a = new double[2205];
		double[] b = new double[2205];
		original.readFrames(a, 2205);
		back.readFrames(b, 2205);
		// One 8-bit step over the range -1 to 1 is 2/255, about 0.0078, and 1e-4 covers rounding.
		for (int i = 0; i < a.length; i++) {
			// Eight bits of grey per sample.
			assertEquals(a[i], b[i], 2.0 / 255 + 1e-4, "sample " + i);
		}
		// -count_frames makes ffprobe decode the stream, so nb_read_frames counts the frames
		// actually present.
		assertEquals("6", ffprobe(new File(dir, "test.mp4"), "stream=nb_read_frames", "-count_frames"));

		wav(new File(dir, "8k.wav"), 8000, 10);
		// Called directly in this JVM; only the exception's message is checked.
		Exception e = assertThrows(Exception.class, () -> VideoNN.prepImages(new File(dir, "frames"), new File(dir, "8k.wav")));
		assertEquals("Invalid sample rate, has to be 11025Hz", e.getMessage());
	}

	private static String ffprobe(File f, String entries, String... more) throws Exception {
		// Logs only errors, reads the first video stream and prints the requested value without a
		// section name.
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.List.of("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries, "-of", "csv=p=0"));
		cmd.addAll(java.util.List.of(more));
		cmd.add(f.getPath());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out;
	}
}
