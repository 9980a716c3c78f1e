/*
 * Pairs an input Tensor with its target output Tensor, built from tensors, matrix arrays, single
 * matrices or double arrays.
 */
package prinofen;

import matrix.Matrix;
import matrix.Tensor;

public class DataStep {
	public Tensor input;
	public Tensor targetOutput;
	
	public DataStep() {
		input = null;
		targetOutput = null;
	}
	
	public DataStep(Tensor input, Tensor targetOutput) {
		this.input = input;
		this.targetOutput = targetOutput;
	}
	
	/**
	 * Each matrix is cloned into a tensor sized from the first matrix, so all matrices are taken
	 * to share its shape; a null target leaves targetOutput null.
	 */
	public DataStep(Matrix[] input, Matrix[] targetOutput) {
		this.input = new Tensor(input[0].cols,input[0].rows,input.length);
		for(int i = 0; i < input.length; i++) {
			this.input.matrices[i] = input[i].clone();
		}
		if(targetOutput != null) {
			this.targetOutput = new Tensor(targetOutput[0].cols,targetOutput[0].rows,targetOutput.length);
			for(int i = 0; i < targetOutput.length; i++) {
				this.targetOutput.matrices[i] = targetOutput[i].clone();
			}
		}
	}
	
	public DataStep(Matrix input, Matrix targetOutput) {
		this.input = new Tensor(input);
		this.targetOutput = new Tensor(targetOutput);
	}
	
	/**
	 * Wraps each array in a Matrix, then in a one-matrix Tensor through the constructor above.
	 */
	public DataStep(double[] input, double[] targetOutput) {
		this(new Matrix(input),new Matrix(targetOutput));
	}
}
