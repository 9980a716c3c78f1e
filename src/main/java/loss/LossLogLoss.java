/*
 * Binary log loss for targets that are exactly 0 or 1; any other target value throws. measure adds
 * -log(p) for a target of 1 and -log(1-p) for a target of 0, and backward adds (not assigns) the
 * matching derivatives to dw.
 */
package loss;

import matrix.Matrix;

public class LossLogLoss implements Loss {

	@Override
	public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception {
		for (int i = 0; i < targetOutput.w.length; i++) {
			if (targetOutput.w[i] == 1.0) {
				if (actualOutput.w[i] == 0.0) {
					// Clamps by writing into the output values themselves, so a 0 stays 1e-8 for
					// every later use of this matrix.
					actualOutput.w[i] = 0.00000001;
				}
				actualOutput.dw[i] += -1.0/actualOutput.w[i];
			} else if (targetOutput.w[i] == 0.0) {
				if (actualOutput.w[i] == 1.0) {
					actualOutput.w[i] = 0.99999999;
				}	
				actualOutput.dw[i] += 1.0/(1.0-actualOutput.w[i]);
			} else {
				throw new Exception("Invalid target");
			}
		}
	}

	@Override
	public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception {
		double sum = 0;
		for (int i = 0; i < targetOutput.w.length; i++) {
			if (targetOutput.w[i] == 1.0) {
				if (actualOutput.w[i] == 0.0) {
					actualOutput.w[i] = 0.00000001;
				}	
				sum += -Math.log(actualOutput.w[i]);
			} else if (targetOutput.w[i] == 0.0) {
				if (actualOutput.w[i] == 1.0) {
					actualOutput.w[i] = 0.99999999;
				}	
				sum += -Math.log(1-actualOutput.w[i]);
			} else {
				throw new Exception("Invalid target");
			}
		}
		return sum;
	}

}
