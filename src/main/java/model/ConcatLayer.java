/*
 * Runs two dense layers on the same input and joins their output vectors through the graph, first
 * n1's then n2's. Parameters, state saving and loading, resetting and cloning all delegate to both
 * in that same order. A saved stream therefore only loads into a layer built with the same two
 * sublayers.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;

// feeds the same input to two DenseLayers and concatenates their outputs into one vector.
public class ConcatLayer implements DenseLayer{

	private DenseLayer n1;
	private DenseLayer n2;
	
	public ConcatLayer(DenseLayer n1, DenseLayer n2) {
		this.n1 = n1;
		this.n2 = n2;
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		Matrix m1 = n1.forward(input, g);
		Matrix m2 = n2.forward(input,g);
		return g.concatVectors(m1, m2);
	}

	@Override
	public void resetState() {
		n1.resetState();
		n2.resetState();
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> params = new ArrayList<Matrix>();
		params.addAll(n1.getParameters());
		params.addAll(n2.getParameters());
		return params;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		n1.saveState(fos);
		n2.saveState(fos);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		n1.loadState(fis);
		n2.loadState(fis);
	}

	@Override
	public DenseLayer clone() {
		return new ConcatLayer(n1.clone(),n2.clone());
	}
}
