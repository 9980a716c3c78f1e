/*
 * Normalises all values of the input tensor together, using one mean and one variance over every
 * width * height * depth value, then scales by a single learned gain and adds a single learned
 * shift. Forward keeps the normalised values and the output. When the graph applies backprop,
 * forward records a step that reads the output's gradients and adds gradients to gain, shift and
 * the input. No state carries between calls.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

/**
 * Normalises the whole input tensor to zero mean and unit variance, then applies a learned gain
 * and shift: y = gain * (x - mean) / sqrt(variance + epsilon) + shift.
 */
public class NormalizeLayer implements TensorLayer {
	private double epsilon;
	private Matrix gain;
	private Matrix shift;
	
	/**
	 * The gain starts near 1 and the shift near 0, each off by a normal draw with the given
	 * standard deviation.
	 */
	public NormalizeLayer(double epsilon, double initParamsStdDev, Random rng) {
		this.epsilon = epsilon;
		gain = Matrix.rand(1, 1, initParamsStdDev, rng);
		gain.w[0] += 1.0;
		shift = Matrix.rand(1, 1, initParamsStdDev, rng);
	}
	
	private NormalizeLayer(double epsilon, Matrix gain, Matrix shift) {
		this.epsilon = epsilon;
		this.gain = gain;
		this.shift = shift;
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		// n counts every value. Both the mean and the variance divide by n, so this is the
		// population variance.
		int n = input.width * input.height * input.depth;
		double mean = 0;
		for (Matrix m : input.matrices) {
			for (double d : m.w) {
				mean += d;
			}
		}
		mean /= n;
		double variance = 0;
		for (Matrix m : input.matrices) {
			for (double d : m.w) {
				variance += (d - mean) * (d - mean);
			}
		}
		variance /= n;
		// epsilon keeps the divisor above zero on a constant input: values all 2 give mean 2,
		// variance 0, every xhat 0, and an output equal to shift.
		final double deviation = Math.sqrt(variance + epsilon);
		
		// The normalised values are kept because the recorded backward step needs them after
		// forward returns.
		final Tensor normalized = new Tensor(input.width, input.height, input.depth);
		final Tensor out = new Tensor(input.width, input.height, input.depth);
		for (int i = 0; i < input.depth; i++) {
			double[] x = input.matrices[i].w;
			double[] xhat = normalized.matrices[i].w;
			for (int j = 0; j < x.length; j++) {
				xhat[j] = (x[j] - mean) / deviation;
				out.matrices[i].w[j] = gain.w[0] * xhat[j] + shift.w[0];
			}
		}
		
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				public void run() {
					// With d = gain * dy: dx = (d - mean(d) - xhat * mean(d * xhat)) / deviation.
					double sumD = 0;
					double sumDXhat = 0;
					// The first pass collects the sums that every input gradient depends on, so dx
					// can only be written in the second pass.
					for (int i = 0; i < out.depth; i++) {
						double[] dy = out.matrices[i].dw;
						double[] xhat = normalized.matrices[i].w;
						for (int j = 0; j < dy.length; j++) {
							gain.dw[0] += dy[j] * xhat[j];
							shift.dw[0] += dy[j];
							sumD += gain.w[0] * dy[j];
							sumDXhat += gain.w[0] * dy[j] * xhat[j];
						}
					}
					for (int i = 0; i < out.depth; i++) {
						double[] dy = out.matrices[i].dw;
						double[] xhat = normalized.matrices[i].w;
						double[] dx = input.matrices[i].dw;
						for (int j = 0; j < dy.length; j++) {
							dx[j] += (gain.w[0] * dy[j] - sumD / n - xhat[j] * sumDXhat / n) / deviation;
						}
					}
				}
			});
		}
		return out;
	}

	@Override
	public void resetState() {
		
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		result.add(gain);
		result.add(shift);
		return result;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		// epsilon is written ahead of gain and shift, and loadState reads them back in that same
		// order.
		fos.writeDouble(epsilon);
		gain.save(fos);
		shift.save(fos);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		epsilon = fis.readDouble();
		gain.load(fis);
		shift.load(fis);
	}

	@Override
	public TensorLayer clone() {
		return new NormalizeLayer(epsilon, gain.clone(), shift.clone());
	}
}
