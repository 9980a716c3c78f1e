/*
 * A fully connected layer that builds f(W * x + b) from the graph's mul, add and nonlin and keeps
 * no state between calls. getParameters, saveState and loadState all take W first and then b.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import matrix.Matrix;

import nonlinearities.Nonlinearity;

/**
 * Fully connected layer: f(W * x + b).
 */
public class FeedForwardLayer implements DenseLayer {
	private Matrix W;
	private Matrix b;
	private Nonlinearity f;
	
	public FeedForwardLayer(int inputDimension, int outputDimension, Nonlinearity f, double initParamsStdDev, Random rng) {
		// W has outputDimension rows and inputDimension columns, so it maps an input column of
		// inputDimension to an output of outputDimension.
		W = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		// The bias starts at zero, since a new Matrix holds zeros.
		b = new Matrix(outputDimension);
		this.f = f;
	}
	
	private FeedForwardLayer(Matrix W, Matrix b, Nonlinearity f) {
		this.W = W;
		this.b = b;
		this.f = f;
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		return g.nonlin(f, g.add(g.mul(W, input), b));
	}

	@Override
	public void resetState() {
		
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		result.add(W);
		result.add(b);
		return result;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		W.save(fos);
		b.save(fos);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		// Matrix.load takes the saved shape, so W and b take the sizes stored in the stream.
		W.load(fis);
		b.load(fis);
	}

	@Override
	public DenseLayer clone() {
		// The clone copies W and b but shares the same nonlinearity object.
		return new FeedForwardLayer(W.clone(), b.clone(), f);
	}
}
