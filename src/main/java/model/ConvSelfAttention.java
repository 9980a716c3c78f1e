/*
 * Channel attention over a 3D tensor. Three linear convolutions turn the input into three
 * projections of the same size. Each projection is flattened to a matrix, and a depth x depth
 * score matrix is built from two of them and softmaxed row by row. That matrix mixes the third
 * projection's channels, is scaled by the learned gamma, and is added to the flattened input
 * before being reshaped back. Every reshape and the softmax register their own backprop closure on
 * the same Graph that the matrix operations use.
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

import nonlinearities.LinearUnit;

public class ConvSelfAttention implements TensorLayer {
	/**
	 * Three ConvLayers built with identical arguments and a LinearUnit, so they differ only in
	 * their random initial weights.
	 */
	private ConvLayer f,g,h;
	/**
	 * One-element learned scale on the attention term; since the output is gamma * attention +
	 * input, a tiny start makes the layer nearly an identity at first.
	 */
	private Matrix gamma;
	
	public ConvSelfAttention(int inWidth, int inHeight, int inDepth,
			double initParamsStdDev, Random rng) {
		// Defaults to no GPU, no multithreading and one core.
		this(inWidth, inHeight, inDepth, initParamsStdDev, rng, false, false, 1);
	}
	
	public ConvSelfAttention(int inWidth, int inHeight, int inDepth, double initParamsStdDev, Random rng,
			boolean gpu, boolean multithreading, int cores) {
		f = new ConvLayer(inWidth, inHeight, inDepth, 1, 1, inDepth, 1, 0, new LinearUnit(),
				initParamsStdDev, rng, gpu, multithreading, cores);
		g = new ConvLayer(inWidth, inHeight, inDepth, 1, 1, inDepth, 1, 0, new LinearUnit(),
				initParamsStdDev, rng, gpu, multithreading, cores);
		h = new ConvLayer(inWidth, inHeight, inDepth, 1, 1, inDepth, 1, 0, new LinearUnit(),
				initParamsStdDev, rng, gpu, multithreading, cores);
		gamma = new Matrix(1);
		gamma.w[0] = 1e-8; //small nonzero initial value
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		Tensor f_t = f.forward(input, g);
		Tensor g_t = this.g.forward(input, g);
		Tensor h_t = h.forward(input, g);
		
		// f is flattened transposed to N x depth (N = width*height), while g and h are depth x N,
		// so s at the next step is depth x depth and compares channels summed over all positions;
		// for a 4x4x8 input, g_m is 8x16, f_m is 16x8 and s is 8x8.
		Matrix f_m = hwFlatten(f_t, true, g);
		Matrix g_m = hwFlatten(g_t, false, g);
		Matrix h_m = hwFlatten(h_t, false, g);
		
		Matrix s = g.mul(g_m, f_m);
		Matrix beta = applySoftmax(s, g);
		Matrix mul = g.scalMul(beta, gamma);
		// The depth x depth weights times h_m (depth x N) give depth x N, the same shape as the
		// flattened input, so the residual add lines up.
		Matrix o = g.add(g.mul(mul, h_m), hwFlatten(input, false, g));
		return hwExpand(o, input.width, input.height, g);
	}
	
	/**
	 * Row-wise softmax that returns a new matrix and writes the score gradients back into in.dw
	 * during backprop.
	 */
	private Matrix applySoftmax(Matrix in, Graph g) {
		Matrix result = new Matrix(in.rows,in.cols);
		
		for (int i=0;i<in.rows;i++) {
			// The row's maximum is subtracted before exp, which leaves the softmax unchanged and
			// keeps exp from overflowing on large scores.
			double max = Double.NEGATIVE_INFINITY;
			for (int j=0;j<in.cols;j++) {
				max = Math.max(max, in.w[in.cols*i+j]);
			}
			double sum = 0;
			for (int j=0;j<in.cols;j++) {
				sum += Math.exp(in.w[in.cols*i+j]-max);
			}
			if (sum == 0.0) {
				sum = 1e-8;
			}
			for (int j=0;j<in.cols;j++) {
				result.w[result.cols*i+j] = Math.exp(in.w[in.cols*i+j]-max)/sum;
			}
		}
		
		
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				@Override
				public void run() {
					for (int i=0;i<in.rows;i++) {
						// The full softmax Jacobian: each score gets p_j * (dp_j - sum_k p_k dp_k).
						double dot = 0;
						for (int j=0;j<in.cols;j++) {
							dot += result.w[result.cols*i+j] * result.dw[result.cols*i+j];
						}
						for (int j=0;j<in.cols;j++) {
							in.dw[in.cols*i+j] = result.w[result.cols*i+j] * (result.dw[result.cols*i+j] - dot);
						}
					}
				}
			});
		}
		
		
		return result;
	}
	
	/**
	 * Inverse of the non-transposed flatten: row i of in becomes depth slice i, so in.cols must
	 * equal originalWidth*originalHeight.
	 */
	private Tensor hwExpand(Matrix in, int originalWidth, int originalHeight, Graph g) {
		Tensor result = new Tensor(originalWidth,originalHeight,in.rows);
		for (int i=0;i<result.depth;i++) {
			System.arraycopy(in.w, i*in.cols, result.matrices[i].w, 0, in.cols);
		}
		
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				@Override
				public void run() {
					for (int i=0;i<result.depth;i++) {
						int startIndx = i*in.cols;
						Matrix currMatrix = result.matrices[i];
						for (int j=0;j<in.cols;j++) {
							in.dw[startIndx+j] = currMatrix.dw[j];
						}
					}
				}
			});
		}
		
		return result;
	}
	
	/**
	 * With t true the result is N x depth and column i holds slice i; with t false it is depth x N
	 * and row i holds slice i; backprop adds the gradients back into the matching slice elements.
	 */
	private Matrix hwFlatten(Tensor in, boolean t, Graph g) {
		Matrix result = new Matrix((t) ? in.width*in.height : in.depth,(t) ? in.depth : in.width*in.height);
		
		int dim = in.width*in.height;
		if (t) {
			for (int i=0;i<in.depth;i++) {
				Matrix currMatrix = in.matrices[i];
				for (int j=0;j<dim;j++) {
					result.w[result.cols*j+i] = currMatrix.w[j];
				}
			}
		} 
		else {
			for (int i=0;i<in.depth;i++) {
				// Each slice is contiguous in row-major order, so it fills one whole row in a
				// single copy.
				System.arraycopy(in.matrices[i].w, 0, result.w, i*dim, dim);
			}
		}
		
		
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				@Override
				public void run() {
					if (t) {
						for (int i=0;i<in.depth;i++) {
							Matrix currMatrix = in.matrices[i];
							for (int j=0;j<dim;j++) {
								currMatrix.dw[j] += result.dw[result.cols*j+i];
							}
						}
					} else {
						for (int i=0;i<in.depth;i++) {
							int startIndx = i*dim;
							Matrix currInMatrix = in.matrices[i];
							for (int j=0;j<in.width*in.height;j++) {
								currInMatrix.dw[j] += result.dw[startIndx+j];
							}
						}
					}
				}
			});
		}
		
		
		return result;
	}
	
	@Override
	public void resetState() {
		f.resetState();
		g.resetState();
		h.resetState();
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> allParams = new ArrayList<Matrix>();
		allParams.addAll(f.getParameters());
		allParams.addAll(g.getParameters());
		allParams.addAll(h.getParameters());
		allParams.add(gamma);
		
		return allParams;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		// Write order f, g, h, gamma must match loadState exactly.
		f.saveState(fos);
		g.saveState(fos);
		h.saveState(fos);
		gamma.save(fos);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		f.loadState(fis);
		g.loadState(fis);
		h.loadState(fis);
		gamma.load(fis);
	}

	@Override
	public TensorLayer clone() {
		// The 4x4x4 layer is only a shell: all four parameter holders are replaced right after, so
		// its sizes never matter.
		ConvSelfAttention clone = new ConvSelfAttention(4, 4, 4, 1, new Random());
		clone.f = (ConvLayer) f.clone();
		clone.g = (ConvLayer) g.clone();
		clone.h = (ConvLayer) h.clone();
		clone.gamma = gamma.clone();
		return clone;
	}

}
