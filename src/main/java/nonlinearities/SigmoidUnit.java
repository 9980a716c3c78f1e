/*
 * Logistic activation; backward recomputes forward and returns s(1 − s), so at x = 0 it gives 0.5
 * × 0.5 = 0.25.
 */
package nonlinearities;

public class SigmoidUnit implements Nonlinearity {
	@Override
	public double forward(double x) {
		return 1.0 / (1.0 + Math.exp(-x));
	}

	@Override
	public double backward(double x) {
		double s = forward(x);
		return s * (1.0 - s);
	}
}
