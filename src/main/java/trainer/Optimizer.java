package trainer;

import java.util.List;

import matrix.Matrix;

import model.NeuralNetwork;

/**
 * A method used to update parameters during training
 * Some parameters such as learning rate and regularization are changed depending on the optimization method
 *
 */
public abstract class Optimizer {
	
	public abstract void updateParameters(List<Matrix> parameters, double learningRate, int timestep, int batchSize) throws Exception;
	
	public void updateParameters(NeuralNetwork network, double learningRate, int batchSize) throws Exception {
		network.t++; //needs to start with nonzero timestep, iterates before the actual update call
		List<Matrix> params = network.getParameters();
		
		// Step caches are created on first use, before the concrete update reads them.
		for(Matrix m : params) {
			if(m.stepCache == null) {
				m.initStepCache();
			}
		}
		// The timestep passed on is the network's count after the increment above.
		updateParameters(params, learningRate, network.t, batchSize);
	}
	
}
