/*
 * Applies gradient descent with optional momentum: each weight moves by a velocity kept in
 * stepCache, then its gradient is cleared.
 */
package trainer;

import java.util.List;

import matrix.Matrix;

/**
 * Basic stochastic gradient descent method
 *
 */
public class BasicSGD extends Optimizer {
	
	private double momentum;
	
	public BasicSGD() {
		momentum = 0.0;
	}
	
	public BasicSGD(double momentum) {
		this.momentum = momentum;
	}
	
	@Override
	public void updateParameters(List<Matrix> parameters, double learningRate, int timestep, int batchSize) throws Exception {
		for(Matrix m : parameters) {
			for(int i = 0; i<m.w.length;i++) {
				// batchSize and timestep are ignored, so the summed gradient is scaled only by
				// learningRate.
				m.stepCache[i] = momentum * m.stepCache[i] + learningRate * m.dw[i];
				m.w[i] = m.w[i] - m.stepCache[i];
			    m.dw[i] = 0.0;
			}
		}
	}
	
}
