/*
 * Cross-entropy loss: measure sums -target*log(output) over every target element, and backward
 * writes -target/output into the output gradient.
 */
package loss;

import matrix.Matrix;

public class LossCrossEntropy implements Loss{

	@Override
	public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception {
		for (int i = 0; i < targetOutput.w.length; i++) {
			double d = actualOutput.w[i];
			// A zero output is nudged to 1e-8 so the division stays finite.
			if (d == 0.0) d = 0.00000001;
			actualOutput.dw[i] = - targetOutput.w[i] / d; // negate target to minimize
		}
	}

	@Override
	public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception {
		double sum = 0;
		for (int i = 0; i < targetOutput.w.length; i++) {
			double d = actualOutput.w[i];
			if (d == 0.0) d = 0.00000001;
			sum += targetOutput.w[i] * -Math.log(d);
		}
		return sum;
	}

}
