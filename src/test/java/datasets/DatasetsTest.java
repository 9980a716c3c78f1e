/*
 * Builds small datasets from synthetic files in a temporary folder and checks the steps they
 * produce: CIFAR steps pair an image with a one-hot category and feed a report that counts correct
 * answers, and text steps are excerpts whose target at each step is the next character.
 */
package datasets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prinofen.DataSequence;
import prinofen.DataStep;

import matrix.Matrix;

import model.ConvFlatten;
import model.FeedForwardLayer;
import model.NeuralNetwork;

import nonlinearities.SigmoidUnit;

import util.CifarLoader;

public class DatasetsTest {

	/**
	 * Writes count images in the CIFAR-10 binary layout: a label byte, then 1024 red, 1024 green and
	 * 1024 blue bytes; the label is i % 10 and every byte of image i is i.
	 */
	public static void writeCifar(File file, int count) throws Exception {
		// Each record is 3073 bytes: one label byte followed by 3072 pixel bytes.
		byte[] bytes = new byte[count * 3073];
		for (int i = 0; i < count; i++) {
			bytes[i * 3073] = (byte) (i % 10);
			for (int j = 1; j < 3073; j++) {
				// Pixel bytes hold 7i cut to a byte; with 30 images the largest is 203, so every
				// image's value stays distinct.
				bytes[i * 3073 + j] = (byte) (i * 7);
			}
		}
		// Creates missing parent folders, such as the cifar subfolder Cifar10Test writes into.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	/**
	 * Returns the first index of the largest entry, so ties go to the lowest index.
	 */
	private static int argmax(Matrix m) {
		int indx = 0;
		for (int i = 1; i < m.w.length; i++) {
			if (m.w[i] > m.w[indx]) indx = i;
		}
		return indx;
	}

	@Test
	public void cifarStepsHoldTheImageAndItsCategoryOneHot(@TempDir Path dir) throws Exception {
		writeCifar(dir.resolve("data_batch_1.bin").toFile(), 30);
		CifarLoader loader = new CifarLoader(dir.toFile());
		loader.load(1, 30);
		CifarDataset data = new CifarDataset(loader, 64, 10, new Random(1));
		// With 30 images, 10 sequences and 64 steps each, the checks below cover 640 steps, so
		// images recur.
		assertEquals(10, data.training.size());
		int categoryZero = 0;
		for (DataSequence seq : data.training) {
			assertEquals(64, seq.getSequenceLength());
			for (int i = 0; i < 64; i++) {
				DataStep step = seq.getDataStep(i);
				Matrix target = step.targetOutput.matrices[0];
				assertEquals(10, target.rows);
				assertEquals(1.0, target.w[argmax(target)], 0.0);
				assertEquals(1.0, java.util.Arrays.stream(target.w).sum(), 0.0);
				// Every byte of image i is 7i, and its category is i % 10.
				int image = (int) Math.round(step.input.matrices[1].w[5] * 255) / 7;
				assertEquals(image % 10, argmax(target));
				if (argmax(target) == 0) categoryZero++;
			}
		}

		// A model that always answers category 0 is right exactly on the category-0 images.
		NeuralNetwork model = new NeuralNetwork();
		model.addLayer(new ConvFlatten(32, 32, 3));
		// With 0.0 given to the dense layer and one entry of its second parameter matrix set to
		// 1.0, the test relies on output 0 being the argmax for every image.
		FeedForwardLayer dense = new FeedForwardLayer(3072, 10, new SigmoidUnit(), 0.0, new Random());
		dense.getParameters().get(1).w[0] = 1.0;
		model.addLayer(dense);
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// DisplayReport prints to System.out, so its output is captured here and the old stream
		// restored in finally even if the report throws.
		System.setOut(new PrintStream(out, true));
		try {
			data.DisplayReport(model, new Random());
		} finally {
			System.setOut(old);
		}
		// The report must show the count of category-0 steps out of all 640 steps.
		assertTrue(out.toString().contains(categoryZero + "/640"), out.toString());
	}

	@Test
	public void textExcerptsPredictTheNextCharacterWithinTheirLengths(@TempDir Path dir) throws Exception {
		String text = "abracadabra, said the magician to the rabbit. ";
		File f = dir.resolve("t.txt").toFile();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		TextGenerationUnbroken random = new TextGenerationUnbroken(f.getPath(), 30, 5, 12, true, new Random(1));
		for (DataSequence seq : random.training) {
			// The 5 and 12 passed above are the shortest and longest excerpt lengths accepted
			// here.
			assertTrue(seq.getSequenceLength() >= 5 && seq.getSequenceLength() <= 12);
			for (int i = 0; i + 1 < seq.getSequenceLength(); i++) {
				// Each step's target one-hot must name the same character as the next step's
				// input.
				assertEquals(argmax(seq.getDataStep(i).targetOutput.matrices[0]), argmax(seq.getDataStep(i + 1).input.matrices[0]));
			}
		}
		// The input is one-hot over the distinct characters of the text: 17 of them, spelled out
		// here in first-seen order, comma, space and full stop included.
		assertEquals("abrcd, sithemgno.".length(), random.inputDimension.getHeight());
	}
}
