/*
 * Applies a bias-corrected Adam step to every weight of each parameter matrix, then zeroes its
 * gradient, so gradients must be accumulated again before the next call. Both moment estimates use
 * the gradient divided by batchSize. stepCache keeps the first moment at index i and the second at
 * i + w.length, so it needs twice the weight count.
 */
package trainer;

import java.util.List;

import matrix.Matrix;

/**
 * Adam optimizer
 * Combines RMSProp with SGD + momentum
 *
 */
public class Adam extends Optimizer {
	
	private double decayRateB1;
	private double decayRateB2;
	//used for smoothing
	private final double epsilon;
	private double regularization = 0.00025;
	
	public Adam(double decayRateB1, double decayRateB2, double epsilon) {
		this.decayRateB1 = decayRateB1;
		this.decayRateB2 = decayRateB2;
		this.epsilon = epsilon;
	}
	
	public Adam() {
		decayRateB1 = 0.9;
		decayRateB2 = 0.999;
		epsilon = 1e-08;
	}
	
	@Override
	public void updateParameters(List<Matrix> parameters, double learningRate, int timestep, int batchSize) throws Exception {
		// With the default rates and timestep 1 these are 0.1 and 0.001, which scale the small
		// early moments back up to gradient size.
		double decayB1Pow = 1.0 - Math.pow(decayRateB1, (double)timestep);
		double decayB2Pow = 1.0 - Math.pow(decayRateB2, (double)timestep);
		double scaledGrad = 0;
		
		for(Matrix m : parameters) {
			for(int i = 0; i<m.w.length;i++) {
				//update first moment estimate / m cache
				m.stepCache[i] = decayRateB1 * m.stepCache[i] + (1.0 - decayRateB1)/((double)batchSize) * m.dw[i];
				//update second moment estimate / v cache
				scaledGrad = m.dw[i] / (double)batchSize;
				m.stepCache[i+m.w.length] = decayRateB2 * m.stepCache[i+m.w.length] + (1.0 - decayRateB2) * (scaledGrad*scaledGrad);
				
				//update parameters
				m.w[i] = m.w[i] - m.stepCache[i]/(decayB1Pow) * learningRate/(Math.sqrt(m.stepCache[i+m.w.length]/decayB2Pow)  + epsilon) - regularization * m.w[i]; 
			    m.dw[i] = 0.0;
			}
		}
	
		
	}
	
}
