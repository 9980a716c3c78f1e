/*
 * A fully connected layer that returns W * x through the graph, with no bias or nonlinearity and
 * no state between calls.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import matrix.Matrix;

/**
 * Fully connected layer without bias or nonlinearity: W * x.
 */
public class LinearLayer implements DenseLayer {
	private Matrix W;
	
	public LinearLayer(int inputDimension, int outputDimension, double initParamsStdDev, Random rng) {
		// W has outputDimension rows and inputDimension columns, drawn from a normal distribution.
		// With no bias, a zero input always gives a zero output.
		W = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
	}
	
	private LinearLayer(Matrix W) {
		this.W = W;
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		return g.mul(W, input);
	}

	@Override
	public void resetState() {
		
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		result.add(W);
		return result;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		W.save(fos);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		W.load(fis);
	}

	@Override
	public DenseLayer clone() {
		// W is copied by Matrix.clone, so training one layer leaves the other's weights unchanged.
		return new LinearLayer(W.clone());
	}
}
