/*
 * Applies a nonlinearity separately to each channel of a tensor through the graph, keeping width,
 * height and depth; it has no parameters or saved state.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.Nonlinearity;

public class ConvNonlinLayer implements TensorLayer {
	private Nonlinearity nonlin;
	
	public ConvNonlinLayer(Nonlinearity nonlin){
		this.nonlin = nonlin;
	}

	@Override
	public Tensor forward(Tensor t, Graph g) throws Exception{
		Tensor toReturn = new Tensor(t.width, t.height, t.depth);
		for (int i = 0; i < t.depth; i++){
			toReturn.matrices[i] = g.nonlin(nonlin, t.matrices[i]);
		}
		return toReturn;
	}
	
	@Override
	public void resetState() {
		
	}

	@Override
	public List<Matrix> getParameters() {
		// Returns null rather than an empty list, so callers must check for it.
		return null;
	}

	@Override
	public TensorLayer clone() {
		return new ConvNonlinLayer(nonlin);
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		
	}

}
