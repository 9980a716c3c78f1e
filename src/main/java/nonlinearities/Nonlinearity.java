package nonlinearities;

/**
 * An activation applied to each value on its own. backward gives the derivative at the input x,
 * the value that went into forward.
 */
public interface Nonlinearity {
	double forward(double x);
	/**
	 * Receives the pre-activation input, so implementations recompute forward when they need it.
	 */
	double backward(double x);
}
