package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * Layer over tensors, the mirror of DenseLayer. Layers without parameters return null from
 * getParameters.
 */
public interface TensorLayer {
	Tensor forward(Tensor input, Graph g) throws Exception;
	void resetState();
	List<Matrix> getParameters();
	/**
	 * saveState and loadState must write and read the same values in the same order.
	 */
	void saveState(DataOutputStream fos) throws Exception;
	void loadState(DataInputStream fis) throws Exception;
	TensorLayer clone();
}
