package nonlinearities;

/**
 * ELU: x above zero, slope * (e^x - 1) below, where slope is the alpha.
 */
public class ExponentialLinearUnit implements Nonlinearity {
	public double slope;
	
	public ExponentialLinearUnit(double slope) {
		this.slope = slope;
	}

	@Override
	public double forward(double x) {
		return x > 0 ? x : slope * (Math.exp(x) - 1.0);
	}

	@Override
	public double backward(double x) {
		// Below zero this equals forward(x) + slope; at 0 it is slope, so only slope 1 is
		// continuous.
		return x > 0 ? 1.0 : slope * Math.exp(x);
	}
}
