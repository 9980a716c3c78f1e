package prinofen;

import java.util.List;
import java.util.Random;

import loss.Loss;

import model.NeuralNetwork;

import nonlinearities.Nonlinearity;

/**
 * Base of every dataset: the sequences to train, validate and test on, the shapes of a step's
 * input and target, and the losses to train and report with. validation and testing may be null.
 */
public abstract class DataSet {
	public TensorDimensions inputDimension;
	public TensorDimensions outputDimension;
	public Loss lossTraining;
	public Loss lossReporting;
	public List<DataSequence> training;
	public List<DataSequence> validation;
	public List<DataSequence> testing;
	
	public abstract void DisplayReport(NeuralNetwork model, Random rng) throws Exception;
	/**
	 * The nonlinearity that a model built for this dataset should end with.
	 */
	public abstract Nonlinearity getModelOutputUnitToUse();
	
	/**
	 * Shape of one step's input or target. It is fixed once built and read only through the
	 * getters.
	 */
	public static class TensorDimensions {
		private int width;
		private int height;
		private int depth;
		
		public TensorDimensions(int width, int height, int depth) {
			this.width = width;
			this.height = height;
			this.depth = depth;
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public int getDepth() {
			return depth;
		}
	}
}
