package trainer;

import java.util.List;

import matrix.Matrix;

/**
 * RMSProp optimizer, Adagrad with a moving average
 */
public class RMSProp extends Optimizer {
	
	private double decayRate;
	/**
	 * Default used by the constructors that take no epsilon.
	 */
	private double smoothEpsilon = 1e-8;
	private double gradientClipValue = 5;
	//regulization for preventing overfitting
	private final double regularization = 0.00025;
	
	public RMSProp(double decayRate, double gradientClipValue, double smoothEpsilon) {
		this.decayRate = decayRate;
		this.gradientClipValue = gradientClipValue;
		this.smoothEpsilon = smoothEpsilon;
	}
	
	public RMSProp(double decayRate, double gradientClipValue) {
		this.decayRate = decayRate;
		this.gradientClipValue = gradientClipValue;
	}
	
	public RMSProp(double decayRate) {
		this.decayRate = decayRate;
		gradientClipValue = 5;
	}
	
	public RMSProp() {
		decayRate = 0.99;
		gradientClipValue = 5;
	}
	
	@Override
	public void updateParameters(List<Matrix> parameters, double learningRate, int timestep, int batchSize) throws Exception {
		for(Matrix m : parameters) {
			for(int i = 0; i<m.w.length;i++) {
				double mdwi = m.dw[i] / (double)batchSize;
				// The cache and the step both use the batch-averaged gradient; the cache sees it
				// before clipping.
				m.stepCache[i] = m.stepCache[i] * decayRate + (1.0 - decayRate) * (mdwi * mdwi);
				//clip values bigger than threshold (prevent exploding gradient)
				if (mdwi > gradientClipValue) {
					mdwi = gradientClipValue;
				}
				if (mdwi < -gradientClipValue) {
					mdwi = -gradientClipValue;
				}
				//update parameters
				m.w[i] = m.w[i] - learningRate * mdwi/Math.sqrt(m.stepCache[i] + smoothEpsilon) - regularization * m.w[i];
			    // Clears the gradient for the next batch.
			    m.dw[i] = 0.0;
			}
		}
	}

}
