package datasets;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.util.ArrayList;
import java.util.Random;

import loss.LossLogLoss;

import matrix.Matrix;
import matrix.Tensor;

import model.NeuralNetwork;

import nonlinearities.Nonlinearity;
import nonlinearities.SigmoidUnit;

import util.CifarLoader;

/**
 * Minibatches of the images a CifarLoader holds: each sequence is one minibatch of images drawn at
 * random, each step an image (32x32x3) with its category as a one-hot column vector of 10.
 */
public class CifarDataset extends DataSet {

	/**
	 * Images are drawn with replacement, so an image can appear in several steps or in none.
	 */
	public CifarDataset(CifarLoader loader, int imagesPerSequence, int sequences, Random rng) {
		inputDimension = new TensorDimensions(32, 32, 3);
		outputDimension = new TensorDimensions(1, 10, 1);
		// The network ends in a sigmoid per category against 0/1 targets.
		lossTraining = new LossLogLoss();
		lossReporting = new LossLogLoss();
		training = new ArrayList<DataSequence>();
		for (int i = 0; i < sequences; i++) {
			DataSequence seq = new DataSequence();
			for (int j = 0; j < imagesPerSequence; j++) {
				int indx = rng.nextInt(loader.getImageCount());
				Matrix target = new Matrix(10);
				// The category must lie in [0, 10) to index the 10-wide target.
				target.w[loader.getCategory(indx)] = 1.0;
				seq.addDataStep(new DataStep(CifarLoader.asTensor(loader.getImage(indx)), new Tensor(target)));
			}
			training.add(seq);
		}
	}

	/**
	 * Prints how many of the dataset's images the model puts in their category.
	 */
	@Override
	public void DisplayReport(NeuralNetwork model, Random rng) throws Exception {
		int right = 0;
		int total = 0;
		Graph g = new Graph(false);
		for (DataSequence seq : training) {
			for (int i = 0; i < seq.getSequenceLength(); i++) {
				DataStep step = seq.getDataStep(i);
				// The two argmax values are compared. On ties the lower category wins.
				if (argmax(model.forward(step.input, g).matrices[0]) == argmax(step.targetOutput.matrices[0])) {
					right++;
				}
				total++;
			}
		}
		// The count covers each drawn step, so an image drawn twice counts twice.
		System.out.println("Correctly classified: " + Integer.toString(right) + "/" + Integer.toString(total));
	}

	/**
	 * Ties go to the lowest index. An empty vector gives 0.
	 */
	private static int argmax(Matrix m) {
		int indx = 0;
		for (int i = 1; i < m.w.length; i++) {
			if (m.w[i] > m.w[indx]) {
				indx = i;
			}
		}
		return indx;
	}

	@Override
	public Nonlinearity getModelOutputUnitToUse() {
		return new SigmoidUnit();
	}
}
