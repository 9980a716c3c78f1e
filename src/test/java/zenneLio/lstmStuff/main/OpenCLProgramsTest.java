/*
 * Runs the OpenCL programs GPUTestNonlins, GANTest and DeconvTest in child JVMs through
 * ProgramRun, which points them at the PoCL platform and its pthread device. GANTest is first fed
 * bad arguments and folders to check each error message, then trains once with default device
 * settings and once with device arguments that resume from the saved state, and finally generates
 * images until two exist. DeconvTest trains on one input and output image pair, then converts a
 * folder of block images.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One short run of each program that runs on OpenCL (GANTest and DeconvTest open windows, so they
 * need a display).
 */
public class OpenCLProgramsTest {

	@Test
	public void gpuTestNonlinsCountsForwardPassesOnTwoDevices(@TempDir Path dir) throws Exception {
		// ProgramRun.run waits up to 10 minutes and returns the exit code and the whole run.log.
		ProgramRun run = ProgramRun.run(dir.toFile(), "zenneLio.lstmStuff.main.GPUTestNonlins");
		assertEquals(0, run.exitCode, run.output);
		String[] lines = run.output.trim().split("\n");
		// The output must hold a line that is exactly "0", and its last line must parse as a
		// positive number.
		assertTrue(run.output.contains("\n0\n"), run.output);
		assertTrue(Double.parseDouble(lines[lines.length - 1]) > 0, run.output);
	}

	@Test
	public void ganTestTrainsOnCpuAndDeviceResumesAndGenerates(@TempDir Path path) throws Exception {
		File dir = path.toFile();
		String gan = "zenneLio.lstmStuff.main.GANTest";
		assertTrue(ProgramRun.run(dir, gan, "help").output.contains("Usage: [path to images]"));
		assertTrue(ProgramRun.run(dir, gan, "clList").output.contains("0:Portable Computing Language"));
		// The images folder does not exist yet, so the program must report it as missing.
		assertTrue(ProgramRun.run(dir, gan, "images", "1", "1", "1", "0.0001", "Adam").output.contains("images: folder not found"));
		// 127 images, one short of the 128 the program requires.
		ProgramRun.images(new File(dir, "images"), 127, 64, 1);
		assertTrue(ProgramRun.run(dir, gan, "images", "1", "1", "1", "0.0001", "Adam").output.contains("128 images minimum"));
		// Rewrites the folder with 130 images; the same seed and index give the first 127 files
		// the same content as before.
		ProgramRun.images(new File(dir, "images"), 130, 64, 1);
		// An unknown optimizer name is rejected even with enough images.
		assertTrue(ProgramRun.run(dir, gan, "images", "1", "1", "1", "0.0001", "Nesterov").output.contains("Nesterov: Invalid optimizer name"));
		// The GAN folder must exist before the real run, which should then leave exactly two files
		// in it.
		new File(dir, "GAN").mkdir();

		ProgramRun cpu = ProgramRun.run(dir, gan, "images", "1", "1", "1", "0.0001", "Adam");
		assertEquals(0, cpu.exitCode, cpu.output);
		assertTrue(cpu.output.contains("WAIT!") && cpu.output.contains("K_s: ") && cpu.output.contains("Convergence measure"), cpu.output);
		for (String f : new String[] {"convergence.csv", "Pony_GAN_generator.dat", "Pony_GAN_discriminator.dat", "Pony_GAN_info.dat"}) {
			assertTrue(new File(dir, f).exists(), f);
		}
		assertEquals(2, new File(dir, "GAN").list().length);

		// The four extra arguments run the same training on the Portable platform's pthread
		// device; it must load the saved state, so "WAIT!" must not appear.
		ProgramRun device = ProgramRun.run(dir, gan, "images", "1", "1", "1", "0.0001", "Adam", "1", "Portable", "pthread", "0");
		assertEquals(0, device.exitCode, device.output);
		assertTrue(!device.output.contains("WAIT!") && device.output.contains("Total iterations: 1"), device.output);
		// convergence.csv has been written by both runs by this point, and the expected line count
		// covers both.
		assertEquals(3, new String(java.nio.file.Files.readAllBytes(new File(dir, "convergence.csv").toPath())).split("\n").length);

		// Generating all 200 images takes minutes on the CPU: the first two show it works.
		Process generate = ProgramRun.start(dir, gan, "generate");
		File second = new File(dir, "GAN/GAN_output2.png");
		// Polls every 200 ms for at most 600 rounds (120 s), stopping as soon as the second image
		// exists or the process has ended.
		for (int i = 0; i < 600 && !second.exists() && generate.isAlive(); i++) {
			Thread.sleep(200);
		}
		generate.destroyForcibly().waitFor();
		assertTrue(new File(dir, "GAN/GAN_output1.png").exists() && second.exists());
	}

	@Test
	public void deconvTestTrainsOnTheDeviceAndConverts(@TempDir Path path) throws Exception {
		File dir = path.toFile();
		// One image, one more than a multiple of 64, fills the first sequence and starts no other.
		ProgramRun.images(new File(dir, "minceraft/inputs"), 1, 16, 2);
		ProgramRun.images(new File(dir, "minceraft/outputs"), 1, 32, 2);
		ProgramRun run = ProgramRun.run(dir, "zenneLio.lstmStuff.main.DeconvTest");
		assertEquals(0, run.exitCode, run.output);
		// With one image the run must still reach iteration 24 of 25.
		assertTrue(run.output.contains("Loaded 1 images") && run.output.contains("Iteration 24/25"), run.output);
		for (String f : new String[] {"deconvTest.dat", "deconvTest_original.png", "deconvTest_output.png"}) {
			assertTrue(new File(dir, f).exists(), f);
		}

		// On a Unix file system this Windows-style path is one folder name inside dir; three
		// 16-pixel images go there and two into the items folder.
		String blocks = "C:\\Users\\someuser\\workspace\\LSTMStuff\\minceraft\\test\\blocks\\";
		ProgramRun.images(new File(dir, blocks), 3, 16, 3);
		ProgramRun.images(new File(dir, "C:\\Users\\someuser\\workspace\\LSTMStuff\\minceraft\\test\\items\\"), 2, 16, 4);
		ProgramRun convert = ProgramRun.run(dir, "zenneLio.lstmStuff.main.DeconvTest", "LOLXD");
		assertTrue(convert.output.contains("Done."), convert.output);
		// The "_out" folder must hold one result for each of the three block images.
		assertEquals(3, new File(dir, blocks + "_out").list().length);
	}
}
