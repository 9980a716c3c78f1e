/*
 * Checks each loss against its own measure: the gradient that backward leaves on the output must
 * match central differences of measure. The softmax test uses logits large enough that exp(1000)
 * would overflow a double, so it pins the probabilities and the loss on those values.
 */
package loss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

import matrix.Matrix;

public class LossTest {

	/**
	 * backward must add the derivative of measure to the output's dw.
	 */
	private static void checkGradient(Loss loss, Matrix out, Matrix target) throws Exception {
		loss.backward(out, target);
		double h = 1e-6;
		// backward runs once before this loop, so dw already holds the analytic gradient. Each
		// entry is moved by h both ways and then restored, so every difference sees all the other
		// entries unchanged.
		for (int i = 0; i < out.w.length; i++) {
			double old = out.w[i];
			out.w[i] = old + h;
			double plus = loss.measure(out, target);
			out.w[i] = old - h;
			double minus = loss.measure(out, target);
			out.w[i] = old;
			assertEquals((plus - minus) / (2 * h), out.dw[i], 1e-6);
		}
	}

	@Test
	public void lossesGiveTheGradientOfWhatTheyMeasure() throws Exception {
		Random r = new Random(2);
		checkGradient(new LossSumOfSquares(), Matrix.rand(5, 1, 1.0, r), Matrix.rand(5, 1, 1.0, r));
		checkGradient(new LossSoftmax(), Matrix.rand(5, 1, 1.0, r), new Matrix(new double[] {0, 0, 1, 0, 0}));
		checkGradient(new LossLogLoss(), new Matrix(new double[] {0.2, 0.7, 0.9}), new Matrix(new double[] {1, 0, 1}));
	}

	@Test
	public void softmaxProbabilitiesFollowTheTemperature() throws Exception {
		Matrix logits = new Matrix(new double[] {1000.0, 999.0, 0.0});
		Matrix probs = LossSoftmax.getSoftmaxProbs(logits, 1.0);
		// At temperature 1 the third logit is 1000 below the first, so the first probability
		// reduces to the logistic of the gap 1000 - 999 = 1.
		assertEquals(1.0 / (1.0 + Math.exp(-1.0)), probs.w[0], 1e-9);
		assertEquals(1.0, probs.w[0] + probs.w[1] + probs.w[2], 1e-12);
		// Dividing by 1000 turns the logits into 1, 0.999 and 0, so the first probability is
		// exp(1) over the sum of those three exponentials.
		Matrix hot = LossSoftmax.getSoftmaxProbs(logits, 1000.0);
		assertEquals(Math.exp(1.0) / (Math.exp(1.0) + Math.exp(0.999) + 1.0), hot.w[0], 1e-9);
		assertEquals(Math.log(1.0 + Math.exp(-1.0)), new LossSoftmax().measure(logits, new Matrix(new double[] {1, 0, 0})), 1e-9);
	}
}
