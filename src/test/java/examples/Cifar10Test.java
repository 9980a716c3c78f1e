/*
 * Runs the Cifar10 example three times as a child process in one temporary folder, on synthetic
 * batches of 10000 images each: a training run killed after its first autosave, a second run that
 * must load that save without error, and a test-mode run that must print an accuracy.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import datasets.DatasetsTest;

import zenneLio.lstmStuff.main.ProgramRun;

/**
 * Cifar10 trains, autosaves, resumes, and in "true" mode reports its accuracy over the test batch
 * (10000 images: this one takes minutes).
 */
public class Cifar10Test {

	@Test
	public void trainsResumesAndTests(@TempDir Path path) throws Exception {
		File dir = path.toFile();
		for (String batch : new String[] {"data_batch_1", "data_batch_2", "data_batch_3", "data_batch_4", "test_batch"}) {
			// Four training batches and the test batch go under a cifar subfolder of the run's
			// folder.
			DatasetsTest.writeCifar(new File(dir, "cifar/" + batch + ".bin"), 10000);
		}
		Process train = ProgramRun.start(dir, "examples.Cifar10");
		String output = ProgramRun.waitForOutput(train, dir, "Autosaving model...\nComplete!", 10);
		// Kills the child and waits for it to end, so it no longer writes to the folder the next
		// run reads.
		train.destroyForcibly().waitFor();
		assertTrue(output.contains("Trainer: epoch[1/2]") && output.contains("train loss = "), output);
		assertTrue(new File(dir, "cifar_test.dat").exists());

		Process resume = ProgramRun.start(dir, "examples.Cifar10");
		output = ProgramRun.waitForOutput(resume, dir, "Trainer: epoch[1/2]", 5);
		resume.destroyForcibly().waitFor();
		assertTrue(output.contains("initializing model from saved state...") && !output.contains("Oops"), output);

		Process test = ProgramRun.start(dir, "examples.Cifar10", "true");
		output = ProgramRun.waitForOutput(test, dir, "Displaying result...", 20);
		test.destroyForcibly().waitFor();
		// (?s) lets .* cross line breaks, so the accuracy line only has to come somewhere before
		// the closing message.
		assertTrue(output.matches("(?s).*Model accuracy is [0-9.]+%.*Done. Displaying result.*"), output);
	}
}
