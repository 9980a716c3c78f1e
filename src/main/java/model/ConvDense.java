/*
 * Adapts a dense layer to the tensor pipeline: the single slice of a depth-1 tensor goes through
 * the dense layer, and its result is wrapped as a new depth-1 tensor. Parameters, state and reset
 * pass straight through to the wrapped layer.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

// preserves and forwards the input tensor to the dense layer specified.
// used to construct a FFN on top of a ConvNet.
public class ConvDense implements TensorLayer{

	private DenseLayer dense;
	
	public ConvDense(DenseLayer dense) {
		this.dense = dense;
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {

		if (input.depth != 1) throw new Exception("Invalid tensor depth: Is " + Integer.toString(input.depth) + ", expected: 1");
		
		Matrix m = dense.forward(input.matrices[0], g);
		
		// The matrix is stored as is, so gradients written into the returned tensor reach the
		// dense layer's output matrix.
		Tensor toReturn = new Tensor(m);
		
		return toReturn;
	}

	@Override
	public void resetState() {
		dense.resetState();
	}

	@Override
	public List<Matrix> getParameters() {
		return dense.getParameters();
	}

	public DenseLayer getDenseLayer() {
		return dense;
	}
	
	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		dense.saveState(fos);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		dense.loadState(fis);
	}

	@Override
	public TensorLayer clone() {
		return new ConvDense(dense.clone());
	}

}
