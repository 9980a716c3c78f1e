package loss;

import matrix.Matrix;

// a loss is something you measure at the very end of the
// network, and is fed to the backward() function to calculate gradients
// in the entire circuit. Therefore Losses must produce valid Matrix
// objects: They must provide the derivative dw.
public interface Loss {
	/**
	 * Writes the loss gradient into actualOutput.dw; measure returns the scalar loss for the same
	 * pair.
	 */
	public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception;
	public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception;
}
