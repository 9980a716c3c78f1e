package zenneLio.lstmStuff.main;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;

/**
 * Encodes frames into an H.264 MP4 through ffmpeg's x264 encoder (libx264), run as a child
 * process that takes the frames as raw RGB on its standard input. ffmpeg must be on the PATH.
 */
public class VideoEncoder
{
	private final int width;
	private final int height;
	private final Process ffmpeg;
	private final OutputStream frames;

	/**
	 * @param bitDepth bits per colour sample of the video: 8 gives yuv420p, more gives yuv420p10le
	 * @param preset the x264 preset, from "ultrafast" to "placebo"
	 * @param crf the x264 constant rate factor: lower is better quality
	 * @param overwrite whether an existing output file is replaced; if not, encoding it fails
	 */
	public VideoEncoder(File output, int fps, int width, int height, int bitDepth, String preset, int crf, boolean overwrite) throws Exception
	{
		this.width = width;
		this.height = height;
		// Frames arrive on standard input ("-i -") as headerless rgb24, so each must be exactly
		// width * height * 3 bytes at the size given by -s. With yuv420p, libx264 needs an even
		// width and height. ffmpeg's output and errors go to this process's console.
		ffmpeg = new ProcessBuilder("ffmpeg", overwrite ? "-y" : "-n", "-loglevel", "error",
				"-f", "rawvideo", "-pix_fmt", "rgb24", "-s", width + "x" + height, "-r", Integer.toString(fps), "-i", "-",
				"-c:v", "libx264", "-preset", preset, "-crf", Integer.toString(crf),
				"-pix_fmt", bitDepth > 8 ? "yuv420p10le" : "yuv420p", output.getPath())
				.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		frames = new BufferedOutputStream(ffmpeg.getOutputStream());
	}

	/**
	 * Adds one frame; an image of another size is scaled to the video's.
	 */
	public void encodeFrame(BufferedImage image) throws Exception
	{
		if (image.getWidth() != width || image.getHeight() != height)
		{
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			scaled.getGraphics().drawImage(image, 0, 0, width, height, null);
			image = scaled;
		}
		byte[] rgb = new byte[width * height * 3];
		int pos = 0;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int c = image.getRGB(x, y);
				// getRGB gives packed ARGB. The shifts keep red, green and blue and drop alpha;
				// for example, 0xFF336699 gives 0x33, 0x66, 0x99.
				rgb[pos++] = (byte) (c >> 16);
				rgb[pos++] = (byte) (c >> 8);
				rgb[pos++] = (byte) c;
			}
		}
		frames.write(rgb);
	}

	/**
	 * Ends the stream and waits for ffmpeg to write the file.
	 */
	public void finishEncode() throws Exception
	{
		// Closing stdin ends ffmpeg's input, and ffmpeg finishes the file only after that, so
		// waitFor must follow.
		frames.close();
		int exit = ffmpeg.waitFor();
		if (exit != 0)
			throw new Exception("ffmpeg failed with exit code " + exit);
	}
}
