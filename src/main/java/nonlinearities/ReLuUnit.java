/*
 * Rectifier without a leak; backward is 1 above zero and 0 otherwise, including at exactly zero.
 */
package nonlinearities;

/**
 * max(0, x).
 */
public class ReLuUnit implements Nonlinearity {
	@Override
	public double forward(double x) {
		return x > 0 ? x : 0.0;
	}

	@Override
	public double backward(double x) {
		return x > 0 ? 1.0 : 0.0;
	}
}
