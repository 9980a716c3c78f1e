/*
 * Updates each parameter matrix with an Adam-style step whose second-moment estimate never
 * shrinks, then clears its gradient. Gradients are divided by batchSize. stepCache must hold twice
 * the weight count: the first moment sits at i and the running maximum second moment at i +
 * w.length. On every step, regularization times the weight is also subtracted.
 */
package trainer;

import java.util.List;

import matrix.Matrix;

/**
 * AMSGrad optimizer.
 *
 */
public class AMSGrad extends Optimizer{
	
	private double decayRateB1;
	private double decayRateB2;
	//used for smoothing
	private final double epsilon;
	private double regularization = 0.00025;
	
	public AMSGrad(double decayRateB1, double decayRateB2, double epsilon) {
		this.decayRateB1 = decayRateB1;
		this.decayRateB2 = decayRateB2;
		this.epsilon = epsilon;
	}
	
	public AMSGrad() {
		decayRateB1 = 0.99;
		decayRateB2 = 0.999;
		epsilon = 1e-08;
	}
	
	@Override
	public void updateParameters(List<Matrix> parameters, double learningRate, int timestep, int batchSize) throws Exception {
		// Bias corrections: with the default rates and timestep 1 these are 0.01 and 0.001. At
		// timestep 0 both are zero, so timestep must be at least 1.
		double decayB1Pow = 1.0 - Math.pow(decayRateB1, (double)timestep);
		double decayB2Pow = 1.0 - Math.pow(decayRateB2, (double)timestep);
		double scaledGrad = 0;
		
		for(Matrix m : parameters) {
			for(int i = 0; i<m.w.length;i++) {
				//update first moment estimate / m cache
				m.stepCache[i] = decayRateB1 * m.stepCache[i] + (1.0 - decayRateB1)/((double)batchSize) * m.dw[i];
				//update second moment estimate / v cache
				scaledGrad = m.dw[i] / (double)batchSize;
				double v_t = decayRateB2 * m.stepCache[i+m.w.length] + (1.0 - decayRateB2) * (scaledGrad*scaledGrad);
				// Keeping the larger value means the divisor for this weight can only grow, so its
				// effective step size never increases.
				m.stepCache[i+m.w.length] = Math.max(m.stepCache[i+m.w.length], v_t);
				
				//update parameters
				m.w[i] = m.w[i] - m.stepCache[i]/(decayB1Pow) * learningRate/(Math.sqrt(m.stepCache[i+m.w.length]/decayB2Pow)  + epsilon) - regularization * m.w[i];
			    m.dw[i] = 0.0;
			}
		}
	
		
	}
	
}
