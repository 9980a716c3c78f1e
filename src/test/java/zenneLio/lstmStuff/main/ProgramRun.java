package zenneLio.lstmStuff.main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Starts a program's main class in a child JVM (the programs end in System.exit), in the given
 * working folder, on PoCL, as README says.
 */
public class ProgramRun {
	public final int exitCode;
	public final String output;

	private ProgramRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	public static Process start(File dir, String mainClass, String... args) throws Exception {
		return start(dir, new String[0], mainClass, args);
	}

	/**
	 * As start above, with JVM options (such as system properties) before the main class.
	 */
	public static Process start(File dir, String[] options, String mainClass, String... args) throws Exception {
		// The child uses the same java and class path as the test, with OpenCL pinned through the
		// cl.platform and cl.device properties.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dcl.platform=Portable", "-Dcl.device=pthread"));
		// Options must come before the main class, because anything after it reaches the program
		// as arguments.
		command.addAll(Arrays.asList(options));
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		File log = new File(dir, "run.log");
		// stderr joins stdout, and redirecting to a file truncates it, so each start in a folder
		// replaces the previous run.log.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
	}

	public static ProgramRun run(File dir, String mainClass, String... args) throws Exception {
		Process p = start(dir, mainClass, args);
		if (!p.waitFor(10, TimeUnit.MINUTES)) {
			p.destroyForcibly();
		}
		return new ProgramRun(p.exitValue(), new String(Files.readAllBytes(new File(dir, "run.log").toPath())));
	}

	/**
	 * Waits until the started program has printed text (or ended, or minutes have passed) and
	 * returns what it printed so far.
	 */
	public static String waitForOutput(Process p, File dir, String text, int minutes) throws Exception {
		// The multiplication is done in long so that large minute counts cannot overflow int.
		long end = System.currentTimeMillis() + minutes * 60000L;
		String output = "";
		while (System.currentTimeMillis() < end) {
			// Liveness is read before the log, so a program found dead has its full output in this
			// read.
			boolean alive = p.isAlive();
			output = new String(Files.readAllBytes(new File(dir, "run.log").toPath()));
			if (output.contains(text) || !alive) break;
			Thread.sleep(500);
		}
		return output;
	}

	/**
	 * Writes count PNGs of a random colour with a disc of another, the same for the same seed and
	 * index whatever the size.
	 */
	public static void images(File dir, int count, int size, long seed) throws Exception {
		dir.mkdirs();
		// Each image takes eight draws whatever the size, so its colours depend only on seed and
		// index.
		Random r = new Random(seed);
		for (int i = 0; i < count; i++) {
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
			g.fillRect(0, 0, size, size);
			g.setColor(new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
			// size must be at least 2, or nextInt(0) throws.
			g.fillOval(r.nextInt(size / 2), r.nextInt(size / 2), size / 2, size / 2);
			// Zero-padded names keep the files in index order, and a later call on the same folder
			// overwrites them.
			ImageIO.write(img, "png", new File(dir, String.format("img%03d.png", i)));
		}
	}
}
