package nonlinearities;

/**
 * Leaky ReLU: x above zero, slope * x below.
 */
public class RectifiedLinearUnit implements Nonlinearity {
	public double slope;
	
	public RectifiedLinearUnit(double slope) {
		this.slope = slope;
	}

	@Override
	public double forward(double x) {
		return x > 0 ? x : slope * x;
	}

	@Override
	public double backward(double x) {
		// At exactly zero the lower branch applies and slope is returned.
		return x > 0 ? 1.0 : slope;
	}
}
