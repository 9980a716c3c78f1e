package trainer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import matrix.Matrix;

/**
 * One update of each optimizer on a single weight 1.0 with gradient 0.4 over a batch of 2.
 */
public class OptimizerTest {

	private static double step(Optimizer o, int timestep) throws Exception {
		Matrix m = new Matrix(1, 1, false);
		m.initStepCache();
		m.w[0] = 1.0;
		m.dw[0] = 0.4;
		// A batch of 2 halves the gradient to 0.2 for RMSProp, Adam and AMSGrad. The BasicSGD step
		// below uses the full 0.4.
		o.updateParameters(Arrays.asList(m), 0.1, timestep, 2);
		assertEquals(0.0, m.dw[0], 0.0);
		return m.w[0];
	}

	@Test
	public void eachOptimizerTakesItsStep() throws Exception {
		assertEquals(1.0 - 0.1 * 0.4, step(new BasicSGD(), 1), 1e-12);
		// A cache of 0.0004 has root 0.02, so the step is about 0.1 * 0.2 / 0.02 = 1.
		double cache = 0.01 * 0.2 * 0.2;
		assertEquals(1.0 - 0.1 * 0.2 / Math.sqrt(cache + 1e-8) - 0.00025, step(new RMSProp(), 1), 1e-9);
		// At the first step the bias-corrected moments are the scaled gradient and its square.
		assertEquals(1.0 - 0.1 * 0.2 / (0.2 + 1e-8) - 0.00025, step(new Adam(), 1), 1e-9);
		assertEquals(1.0 - 0.1 * 0.2 / (0.2 + 1e-8) - 0.00025, step(new AMSGrad(), 1), 1e-9);
	}
}
