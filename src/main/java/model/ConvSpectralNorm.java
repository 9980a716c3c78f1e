/*
 * Wraps a ConvLayer and rescales each filter matrix by an estimate of its largest singular value
 * before the convolution runs. The estimate comes from one power-iteration step per filter, using
 * a vector u kept per filter. The unscaled filters are restored afterwards: immediately when not
 * training, or from a backprop closure when training. Rescaled copies are cached and reused until
 * a recompute. A recompute happens on the first call, and in training whenever test.w[0] has
 * become nonzero after being set to zero.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

public class ConvSpectralNorm implements TensorLayer {
	private ConvLayer conv;
	private Matrix[] u;
	private Matrix test;
	private double epsilon = 1e-12;
	/**
	 * A separate Graph used only for the power-iteration products, distinct from the graph passed
	 * to forward.
	 */
	private Graph g = new Graph(false);
	private Matrix[] clonedFilters;
	private Matrix[] iteredFilters;
	
	public ConvSpectralNorm(ConvLayer conv, Random rng) {
		this.conv = conv;
		
		test = new Matrix(1);
		test.dw[0] = 1.0;
		
		int filterWidth = conv.getFilterWidth();
		int filterHeight = conv.getFilterHeight();
		
		// Only a warning is printed; construction continues with non-square filters.
		if (filterWidth != filterHeight) {
			System.err.println("Filters must be square");
		}
		
		u = new Matrix[conv.getFilterCount()];
		
		for (int i=0;i<conv.getFilterCount();i++) {
			// One 1 x filterWidth vector per filter, carried between calls so each power-iteration
			// step continues from the last.
			u[i] = Matrix.rand(1, filterWidth, 1.0, rng);
		}
		
		clonedFilters = new Matrix[conv.getFilterCount()];
		iteredFilters = new Matrix[conv.getFilterCount()];
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		// && binds tighter than ||: recompute if (test is nonzero and training) or nothing is
		// cached yet.
		if (test.w[0] != 0.0 && g.isApplyingBackprop() || iteredFilters[0] == null) {
			test.w[0] = 0.0;
			test.dw[0] = 1.0;
			test.stepCache[0] = 0.0;
			test.stepCache[1] = 0.0;
			for (int i=0;i<conv.getFilterCount();i++) {
				// clonedFilters keeps the unscaled filter, powerIter scales the layer's filter in
				// place, and iteredFilters keeps that scaled result.
				clonedFilters[i] = conv.getFilter(i).clone();
				powerIter(i);
				iteredFilters[i] = conv.getFilter(i).clone();
			}
		} else {
			for (int i=0;i<conv.getFilterCount();i++) {
				conv.setFilter(i, iteredFilters[i]);
			}
		}
		
		if (g.isApplyingBackprop()) {
			// Unscaled filters are put back only once backprop runs.
			g.addBackprop(new Runnable() {
				public void run() {
					for (int i=0;i<conv.getFilterCount();i++) {
						conv.setFilter(i, clonedFilters[i]);
					}
				}
			});
		}
		
		Tensor t = conv.forward(input, g);
		
		// Outside training no closure runs, so the unscaled filters are restored right away.
		if (!g.isApplyingBackprop()) {
			for (int i=0;i<conv.getFilterCount();i++) {
				conv.setFilter(i, clonedFilters[i]);
			}
		}
		
		return t;
	}
	
	
	/**
	 * v = uW and u' = vW^T, each L2-normalized; summing (u'W) element-wise times v gives u'Wv^T,
	 * the singular-value estimate; W is divided by it in place and u' replaces u.
	 */
	private void powerIter(int indx) throws Exception {
		Matrix W = conv.getFilter(indx);
		Matrix newv = g.mul(u[indx], W);
		L2Normalize(newv);
		Matrix newu = g.mul(newv,Matrix.transpose(W));
		L2Normalize(newu);
		
		Matrix W_sn = g.elmul(g.mul(newu, W), newv);
		
		//Scale the filter weights according to 1/sigma
		
		double sum = 0;
		for (double d : W_sn.w) {
			sum += d;
		}
		
		for (int i=0;i<W.w.length;i++) {
			W.w[i] /= sum;
		}
		
		u[indx] = newu;
	}
	
	/**
	 * Normalizes in place; epsilon keeps an all-zero vector at zero instead of dividing by zero.
	 */
	private void L2Normalize(Matrix m) throws Exception {
		double sum = 0;
		for (double d : m.w) {
			sum += d*d;
		}
		
		sum = Math.pow(sum,0.5);
		sum += epsilon;
		
		for (int i=0;i<m.w.length;i++) {
			m.w[i] /= sum;
		}
	}

	@Override
	public void resetState() {
		conv.resetState();
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> params = conv.getParameters();
		// test is appended so it is returned with the convolution's parameters.
		params.add(test);
		return params;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		// Requires a prior forward call, since clonedFilters and iteredFilters are empty until
		// then; the order conv, per-filter u/cloned/itered, test, epsilon must match loadState.
		conv.saveState(fos);
		
		for (int i=0;i<conv.getFilterCount();i++) {
			u[i].save(fos);
			clonedFilters[i].save(fos);
			iteredFilters[i].save(fos);
		}
		
		test.save(fos);
		
		fos.writeDouble(epsilon);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		conv.loadState(fis);
		
		// u is reallocated from the loaded filter count, but the cache arrays keep the size set at
		// construction.
		u = new Matrix[conv.getFilterCount()];
		
		for (int i=0;i<conv.getFilterCount();i++) {
			u[i] = new Matrix(1);
			u[i].load(fis);
			clonedFilters[i] = new Matrix(1);
			clonedFilters[i].load(fis);
			iteredFilters[i] = new Matrix(1);
			iteredFilters[i].load(fis);
		}
		
		test.load(fis);
		
		epsilon = fis.readDouble();
	}

	@Override
	public TensorLayer clone() {
		// The clone gets fresh random u vectors and empty caches, so it recomputes on its first
		// forward.
		return new ConvSpectralNorm((ConvLayer) conv.clone(), new Random());
	}

}
