/*
 * Contract for matrix layers; NeuralNetwork wraps them in ConvDense, and loadState must read back
 * what saveState wrote, in the same order.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;

public interface DenseLayer {
	Matrix forward(Matrix input, Graph g) throws Exception;
	void resetState();
	List<Matrix> getParameters();
	void saveState(DataOutputStream fos) throws Exception;
	void loadState(DataInputStream fis) throws Exception;
	DenseLayer clone();
}
