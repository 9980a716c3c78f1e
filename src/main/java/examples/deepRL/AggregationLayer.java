package examples.deepRL;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import model.NeuralNetwork;
import model.TensorLayer;

/**
 * Duelling head for deep-Q learning: the input runs through the shared network, whose output feeds
 * the advantage network (one output per action) and the value network (one output). The result is
 * the column vector Q = V + (A - mean of A).
 */
public class AggregationLayer implements TensorLayer {
	private NeuralNetwork shared;
	private NeuralNetwork advantage;
	private NeuralNetwork value;

	public AggregationLayer(NeuralNetwork shared, NeuralNetwork advantage, NeuralNetwork value) {
		this.shared = shared;
		this.advantage = advantage;
		this.value = value;
	}

	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		final Tensor features = shared.forward(input, g);
		// Each head gets its own copy, since a layer such as Dropout changes its input in place.
		final Tensor forAdvantage = features.clone();
		final Tensor forValue = features.clone();
		if (g.isApplyingBackprop()) {
			// Recorded before the heads, so it runs after their backprop and collects both
			// gradients into the shared output.
			g.addBackprop(new Runnable() {
				public void run() {
					for (int i = 0; i < features.depth; i++) {
						double[] dw = features.matrices[i].dw;
						for (int j = 0; j < dw.length; j++) {
							dw[j] += forAdvantage.matrices[i].dw[j] + forValue.matrices[i].dw[j];
						}
					}
				}
			});
		}
		final Matrix a = advantage.forward(forAdvantage, g).matrices[0];
		final Matrix v = value.forward(forValue, g).matrices[0];
		// One Q per action, the length of the advantage output.
		final Matrix q = new Matrix(a.w.length);
		double mean = 0;
		for (double d : a.w) {
			mean += d;
		}
		// An empty advantage output gives a mean of NaN.
		mean /= a.w.length;
		for (int i = 0; i < q.w.length; i++) {
			// A = (1, 3) and V = 2 give a mean of 2 and Q = (1, 3).
			q.w[i] = v.w[0] + a.w[i] - mean;
		}
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				public void run() {
					double sum = 0;
					for (double d : q.dw) {
						sum += d;
					}
					// Each Q_i has slope 1 in V, so V gets the sum of the Q gradients.
					v.dw[0] += sum;
					for (int i = 0; i < q.dw.length; i++) {
						// dQ_i/dA_j is 1 when i equals j, minus 1/n. dQ = (1, 0) gives dA = (0.5,
						// -0.5) and dV = 1.
						a.dw[i] += q.dw[i] - sum / q.dw.length;
					}
				}
			});
		}
		return new Tensor(q);
	}

	@Override
	public void resetState() {
		shared.resetState();
		advantage.resetState();
		value.resetState();
	}

	@Override
	public List<Matrix> getParameters() {
		// The order is shared, advantage, value, the same as saveState and loadState.
		List<Matrix> result = shared.getParameters();
		result.addAll(advantage.getParameters());
		result.addAll(value.getParameters());
		return result;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		// loadState must read back in this order.
		shared.saveState(fos);
		advantage.saveState(fos);
		value.saveState(fos);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		shared.loadState(fis);
		advantage.loadState(fis);
		value.loadState(fis);
	}

	@Override
	public TensorLayer clone() {
		return new AggregationLayer((NeuralNetwork) shared.clone(), (NeuralNetwork) advantage.clone(), (NeuralNetwork) value.clone());
	}
}
