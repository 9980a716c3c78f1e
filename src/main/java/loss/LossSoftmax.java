package loss;

import matrix.Matrix;

/**
 * Softmax cross-entropy over the output vector, against a target distribution (usually one-hot).
 */
public class LossSoftmax implements Loss {

	@Override
	public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception {
		Matrix probs = getSoftmaxProbs(actualOutput, 1.0);
		for (int i = 0; i < probs.w.length; i++) {
			// Softmax cross-entropy has the gradient probs - target with respect to the logits,
			// when the target sums to 1.
			actualOutput.dw[i] += probs.w[i] - targetOutput.w[i];
		}
	}

	@Override
	public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception {
		Matrix probs = getSoftmaxProbs(actualOutput, 1.0);
		double sum = 0;
		for (int i = 0; i < probs.w.length; i++) {
			// Zero targets are skipped, so a probability that underflows to 0 never gives 0 *
			// -Infinity.
			if (targetOutput.w[i] != 0.0) {
				sum -= targetOutput.w[i] * Math.log(probs.w[i]);
			}
		}
		return sum;
	}

	/**
	 * exp(x / temperature), normalised to sum to 1. The maximum is subtracted first so that exp
	 * cannot overflow.
	 */
	public static Matrix getSoftmaxProbs(Matrix logprobs, double temperature) throws Exception {
		Matrix probs = new Matrix(logprobs.w.length);
		double maxval = Double.NEGATIVE_INFINITY;
		for (double d : logprobs.w) {
			// The maximum is taken after scaling, so it matches the exponents below.
			maxval = Math.max(maxval, d / temperature);
		}
		double sum = 0;
		for (int i = 0; i < logprobs.w.length; i++) {
			// Logits (2, 4) at temperature 2 scale to (1, 2) and give probs of about (0.27, 0.73).
			// The largest term is exp(0) = 1, so sum is at least 1.
			probs.w[i] = Math.exp(logprobs.w[i] / temperature - maxval);
			sum += probs.w[i];
		}
		for (int i = 0; i < probs.w.length; i++) {
			probs.w[i] /= sum;
		}
		return probs;
	}
}
