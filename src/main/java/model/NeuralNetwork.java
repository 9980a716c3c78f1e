/*
 * A sequential container. Forward passes each layer's output to the next with the same Graph, so
 * closures are registered in layer order. Dense layers are wrapped in ConvDense. loadState
 * restores states only, so the same layers must already be added in the same order.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

public class NeuralNetwork implements TensorLayer {
	private List<TensorLayer> layers;

	/**
	 * Public counter copied by clone and saved first; nothing else in this class reads it.
	 */
	public int t = 0;
	
	public NeuralNetwork() {
		layers = new ArrayList<TensorLayer>();
	}
	
	public Tensor forward(Tensor input, Graph g) throws Exception {
		Tensor prev = input;
		for (TensorLayer l : layers) {
			prev = l.forward(prev, g);
		}
		
		return prev;
	}
	
	public Tensor forward(Matrix input, Graph g) throws Exception {
		return forward(new Tensor(input), g);
	}
	
	public void addLayer(TensorLayer layer) {
		layers.add(layer);
	}
	
	public void addLayer(DenseLayer layer) {
		layers.add(new ConvDense(layer));
	}
	
	public TensorLayer getLayer(int indx) {
		return layers.get(indx);
	}
	
	public int getLayerCount() {
		return layers.size();
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public synchronized List<TensorLayer> getLayers() {
		return layers;
	}
	
	@Override
	public void resetState() {
		for (TensorLayer l : layers) {
			l.resetState();
		}
	}
	
	public void resetGradients() {
		for (TensorLayer l : layers) {
			List<Matrix> params = l.getParameters();
			// Parameterless layers return null and are skipped.
			if (params == null) continue;
			for (Matrix m : params) {
				// Zeroes gradients only; weights are left as they are.
				Arrays.fill(m.dw, 0.0);
			}
		}
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> toReturn = new ArrayList<Matrix>();
		for (TensorLayer l : layers) {
			List<Matrix> params = l.getParameters();
			if (params != null)
				toReturn.addAll(params);
		}
		
		return toReturn;
	}

	@Override
	public TensorLayer clone() {
		NeuralNetwork clone = new NeuralNetwork();
		clone.t = t;
		for (int i=0;i<layers.size();i++) {
			// Each layer is cloned through its own clone, so the copy shares no layer objects.
			clone.layers.add(layers.get(i).clone());
		}
		return clone;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		fos.writeInt(t);
		for (TensorLayer tl : layers) {
			tl.saveState(fos);
		}
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		t = fis.readInt();
		for (TensorLayer tl : layers) {
			tl.loadState(fis);
		}
	}
}
