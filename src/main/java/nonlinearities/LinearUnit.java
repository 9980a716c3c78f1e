/*
 * Identity activation: forward passes x through unchanged and backward is always 1.
 */
package nonlinearities;

public class LinearUnit implements Nonlinearity {
	@Override
	public double forward(double x) {
		return x;
	}

	@Override
	public double backward(double x) {
		return 1.0;
	}
}
