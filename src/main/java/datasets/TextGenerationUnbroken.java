package datasets;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import loss.LossSoftmax;

import matrix.Matrix;

import model.NeuralNetwork;

import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;

import util.Util;

/**
 * Character-level text generation over a file read as one unbroken text: the sequences are
 * excerpts cut at random places, each step one character (one-hot) with the next character as its
 * target.
 */
public class TextGenerationUnbroken extends DataSet {
	/**
	 * Whether DisplayReport also prints the perplexity over the training excerpts.
	 */
	public static boolean reportPerplexity = true;
	/**
	 * How many characters DisplayReport samples.
	 */
	public static int reportSequenceLength = 100;

	private String text;
	/**
	 * The characters of the whole text in order of first appearance, so two builds over one file
	 * give the same widths.
	 */
	private List<Character> vocabulary = new ArrayList<Character>();

	/**
	 * @param randomLengths true: each excerpt's length is drawn in [minLength, maxLength]; false:
	 *        every excerpt is maxLength long. Either is cut short on a text shorter than that.
	 */
	public TextGenerationUnbroken(String path, int totalSequences, int minLength, int maxLength, boolean randomLengths, Random rng) throws Exception {
		// One character per byte, as FileIO.readAllText reads, without its per-byte copying.
		text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
		// A linear contains check per character. The list order follows first appearance.
		for (char c : text.toCharArray()) {
			if (!vocabulary.contains(c)) {
				vocabulary.add(c);
			}
		}
		inputDimension = new TensorDimensions(1, vocabulary.size(), 1);
		outputDimension = new TensorDimensions(1, vocabulary.size(), 1);
		lossTraining = new LossSoftmax();
		lossReporting = new LossSoftmax();
		training = new ArrayList<DataSequence>();
		for (int i = 0; i < totalSequences; i++) {
			// minLength 5 and maxLength 8 give nextInt(4), so the length is 5 to 8.
			int length = randomLengths ? minLength + rng.nextInt(maxLength - minLength + 1) : maxLength;
			// Capped at length - 1 so that the last step still has a following character as its
			// target.
			length = Math.min(length, text.length() - 1);
			// start + length stays at most text.length() - 1, so charAt(j + 1) is in range. For a
			// 10-character text with length 9, start is always 0.
			int start = rng.nextInt(text.length() - length);
			DataSequence seq = new DataSequence();
			for (int j = start; j < start + length; j++) {
				seq.addDataStep(new DataStep(oneHot(text.charAt(j)), oneHot(text.charAt(j + 1))));
			}
			training.add(seq);
		}
	}

	private double[] oneHot(char c) {
		double[] vec = new double[vocabulary.size()];
		// Every character of the text is in the vocabulary, so indexOf finds it.
		vec[vocabulary.indexOf(c)] = 1.0;
		return vec;
	}

	/**
	 * Feeds the model a random character of the text, then each character it picks, and returns
	 * the steps characters picked: the likeliest with argmax, else drawn from the softmax at the
	 * temperature.
	 */
	public String generateText(NeuralNetwork model, int steps, boolean argmax, double temperature, Random rng) throws Exception {
		Graph g = new Graph(false);
		// Resets before sampling so that generation does not continue from earlier state. The
		// reset at the end leaves later calls clean.
		model.resetState();
		StringBuilder result = new StringBuilder();
		// The seed character is fed to the model but is not part of the returned text.
		char c = text.charAt(rng.nextInt(text.length()));
		for (int i = 0; i < steps; i++) {
			Matrix out = model.forward(new Matrix(oneHot(c)), g).matrices[0];
			int indx = 0;
			if (argmax) {
				for (int j = 1; j < out.w.length; j++) {
					if (out.w[j] > out.w[indx]) {
						indx = j;
					}
				}
			} else {
				// Temperatures below 1 sharpen the distribution, and those above 1 flatten it.
				indx = Util.pickIndexFromRandomVector(LossSoftmax.getSoftmaxProbs(out, temperature), rng);
			}
			c = vocabulary.get(indx);
			result.append(c);
		}
		model.resetState();
		return result.toString();
	}

	@Override
	public void DisplayReport(NeuralNetwork model, Random rng) throws Exception {
		System.out.println("Sample: " + generateText(model, reportSequenceLength, false, 1.0, rng));
		if (reportPerplexity) {
			Graph g = new Graph(false);
			double loss = 0;
			int steps = 0;
			for (DataSequence seq : training) {
				// Excerpts are cut from unrelated places, so state is reset for each one.
				model.resetState();
				for (int i = 0; i < seq.getSequenceLength(); i++) {
					DataStep step = seq.getDataStep(i);
					loss += lossReporting.measure(model.forward(step.input, g).matrices[0], step.targetOutput.matrices[0]);
					steps++;
				}
			}
			model.resetState();
			// The exponential of the mean cross-entropy per character: a mean loss of ln 4 gives
			// 4. With no steps, 0.0 / 0 gives NaN.
			System.out.println("Perplexity: " + Double.toString(Math.exp(loss / steps)));
		}
	}

	@Override
	public Nonlinearity getModelOutputUnitToUse() {
		// Linear outputs, because LossSoftmax applies the softmax itself.
		return new LinearUnit();
	}
}
