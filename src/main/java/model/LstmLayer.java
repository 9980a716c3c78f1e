/*
 * An LSTM cell. Each forward computes the input, forget and output gates (sigmoid) and the cell
 * input (tanh) from the input and the previous hidden state. It then forms the cell state c =
 * forget * c_prev + input * cellInput and the output h = outputGate * tanh(c). Both h and c are
 * kept as context for the next call until resetState sets them to zeros. The twelve weight
 * matrices sit in one array, which getParameters, saveState, loadState and clone all walk in the
 * same order.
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
import nonlinearities.SigmoidUnit;
import nonlinearities.TanhUnit;

/**
 * LSTM cell. The hidden and cell state carry from one forward call to the next until resetState,
 * so a sequence is forwarded step by step and backpropagated once through all of it.
 */
public class LstmLayer implements DenseLayer {
	private int outputDimension;
	// input, forget and output gate, then the cell input; each has an x weight, an h weight and a
	// bias, in that order.
	private Matrix[] params;
	private Matrix hiddenContext;
	private Matrix cellContext;
	private final Nonlinearity fInputGate = new SigmoidUnit();
	private final Nonlinearity fCellInput = new TanhUnit();
	private final Nonlinearity fCellOutput = new TanhUnit();
	
	public LstmLayer(int inputDimension, int outputDimension, double initParamsStdDev, Random rng) {
		this.outputDimension = outputDimension;
		params = new Matrix[12];
		// i takes the values 0, 3, 6 and 9, one for each group of three.
		for (int i = 0; i < params.length; i += 3) {
			params[i] = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
			params[i + 1] = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
			params[i + 2] = new Matrix(outputDimension);
		}
		resetState();
	}
	
	private LstmLayer(int outputDimension, Matrix[] params) {
		this.outputDimension = outputDimension;
		this.params = params;
		resetState();
	}
	
	private Matrix gate(int indx, Nonlinearity f, Matrix input, Graph g) throws Exception {
		// This reads hiddenContext from the previous call, so all four gates must be computed
		// before forward overwrites it.
		Matrix sum = g.add(g.mul(params[indx], input), g.mul(params[indx + 1], hiddenContext));
		return g.nonlin(f, g.add(sum, params[indx + 2]));
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		Matrix inputGate = gate(0, fInputGate, input, g);
		// The forget and output gates also use fInputGate, the sigmoid.
		Matrix forgetGate = gate(3, fInputGate, input, g);
		Matrix outputGate = gate(6, fInputGate, input, g);
		Matrix cellInput = gate(9, fCellInput, input, g);
		
		Matrix cellAct = g.add(g.elmul(forgetGate, cellContext), g.elmul(inputGate, cellInput));
		Matrix output = g.elmul(outputGate, g.nonlin(fCellOutput, cellAct));
		
		hiddenContext = output;
		cellContext = cellAct;
		return output;
	}

	@Override
	public void resetState() {
		hiddenContext = new Matrix(outputDimension);
		cellContext = new Matrix(outputDimension);
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		for (Matrix m : params) {
			result.add(m);
		}
		return result;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		for (Matrix m : params) {
			m.save(fos);
		}
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		for (Matrix m : params) {
			m.load(fis);
		}
		// The size is taken from the loaded input-gate weight's rows, so the zeroed contexts match
		// the loaded weights.
		outputDimension = params[0].rows;
		resetState();
	}

	@Override
	public DenseLayer clone() {
		Matrix[] cloned = new Matrix[params.length];
		for (int i = 0; i < params.length; i++) {
			cloned[i] = params[i].clone();
		}
		return new LstmLayer(outputDimension, cloned);
	}
}
