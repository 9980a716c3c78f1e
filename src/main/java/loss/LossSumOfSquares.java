/*
 * Squared-error loss: measure sums half of each squared difference, and backward adds each
 * difference (actual minus target) to the output's gradient. Both loop over the target's length,
 * so the output must be at least as long.
 */
package loss;

import matrix.Matrix;

public class LossSumOfSquares implements Loss {

	@Override
	public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception {
		for (int i = 0; i < targetOutput.w.length; i++) {
			// Adds rather than assigns, so gradient from other sources already in dw is kept.
			actualOutput.dw[i] += actualOutput.w[i] - targetOutput.w[i];
		}
	}

	/**
	 * Half the summed squared error, so that backward is its exact gradient.
	 */
	@Override
	public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception {
		double sum = 0;
		for (int i = 0; i < targetOutput.w.length; i++) {
			double errDelta = actualOutput.w[i] - targetOutput.w[i];
			sum += 0.5 * errDelta * errDelta;
		}
		return sum;
	}

}
