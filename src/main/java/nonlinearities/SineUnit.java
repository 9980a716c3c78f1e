/*
 * Sine activation; backward gives its derivative cos(x) at the same input.
 */
package nonlinearities;

public class SineUnit implements Nonlinearity {
	@Override
	public double forward(double x) {
		return Math.sin(x);
	}

	@Override
	public double backward(double x) {
		return Math.cos(x);
	}
}
