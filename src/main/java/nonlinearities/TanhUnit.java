/*
 * Hyperbolic tangent; backward recomputes tanh(x) and returns 1 − tanh²(x), which is 1 at zero.
 */
package nonlinearities;

public class TanhUnit implements Nonlinearity {
	@Override
	public double forward(double x) {
		return Math.tanh(x);
	}

	@Override
	public double backward(double x) {
		double t = Math.tanh(x);
		return 1.0 - t * t;
	}
}
