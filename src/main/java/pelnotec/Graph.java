/*
 * Builds a reverse-mode automatic differentiation tape over Matrix and Tensor values. Each
 * operation computes its result into a fresh output and, when backprop is enabled, appends a
 * Runnable closure that adds the output's gradient (dw) into the inputs' dw. backward runs these
 * closures newest first, so each output's gradient is complete before it is spread to its inputs,
 * and removes each closure as it runs. Closures that catch an exception store it in
 * backpropException, which backward checks after every closure and rethrows, leaving the older
 * closures in the list. Gradients are always added, never assigned, so a value used by several
 * operations collects the sum.
 */
package pelnotec;

import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;

public class Graph{
	/**
	 * When false, operations compute only their forward results and record nothing on the tape,
	 * and backward refuses to run.
	 */
	protected boolean applyBackprop;
	public boolean isApplyingBackprop() {
		return applyBackprop;
	}
	public void setApplyingBackprop(boolean applyBackprop) {
		this.applyBackprop = applyBackprop;
	}
	/**
	 * Tape of gradient closures in the order the operations ran; MultiGPUGraph may set it to null,
	 * which cleanUp and resetBackprop tolerate.
	 */
	List<Runnable> backprop;
	public Graph(){
		applyBackprop=false;
		backprop = new ArrayList<>();
	}
	public Graph(boolean applyBackprop){
		this.applyBackprop=applyBackprop;
		backprop = new ArrayList<>();
	}
	/**
	 * Set by a failing closure, directly or through setBackpropException, and cleared at the start
	 * of each backward pass.
	 */
	Exception backpropException = null;

	public void backward() throws Exception{
		if(!applyBackprop){
			throw new Exception("Attempting to do backpropagation on a non-backprop enabled Graph");
		}
		backpropException= null;
		// Walks from the newest closure down; remove(i) takes the last element, so a completed
		// pass leaves the list empty, while an error stops the pass with the older closures still
		// queued.
		for(int i=backprop.size()-1;i>=0;i--) {
			backprop.remove(i).run();
			if(backpropException!= null) {
				throw backpropException;
			}
		}
	}
	public void cleanUp() {
		if(backprop==null) {
			return;
		}
		backprop.clear();
	}
	public void resetBackprop() {
		if(backprop!=null) {
			backprop.clear();
		}
	}

	/**
	 * filters holds one matrix per (output depth, input depth) pair, at index i*t.depth+j, and all
	 * are assumed to share filters[0]'s size. Each output size is (in+2*pad-filterSize)/stride+1:
	 * width 5, pad 1, filter 3, stride 1 gives 5. Padded cells are never read; the filter loops
	 * are clipped to the part of the window inside the input.
	 */
	public Tensor convolution(int pad,int stride, int outDepth,final Tensor t,final Matrix... filters) throws Exception{
		if(filters.length!=t.depth*outDepth){
			throw new Exception("Filter count does not match tensor depth");
		}
		final Tensor out = new Tensor((t.width+pad*2-filters[0].cols)/stride+1,(t.height+pad*2-filters[0].rows)/stride+1,outDepth);

		for(int i=0;i<outDepth;i++) {
			final Matrix outm = out.matrices[i];
			for(int j=0;j<t.depth;j++) {
				Matrix inm = t.matrices[j];
				// Sums over all input depths into the same output matrix, so this relies on the
				// new Tensor starting at zero.
				Matrix currFilter = filters[i*t.depth+j];
				for(int k=0;k<outm.rows;k++) {
					for(int l=0;l<outm.cols;l++) {
						final int outIndx = k*outm.cols+l;
						int y =k*stride-pad;
						// Equals min(filter rows, t.height - y), the number of filter rows before
						// the window leaves the bottom; with height 5, 3 filter rows and y = 4 it
						// is 3+(5-6)-1 = 1, so only input row 4 is read.
						final int loopEnd1 = y+filters[0].rows-1 >= t.height? filters[0].rows+(t.height-(y+filters[0].rows-1))-1: filters[0].rows;
						int x =l*stride-pad;
						final int loopEnd2 = x+filters[0].cols-1 >= t.width? filters[0].cols+(t.width-(x+filters[0].cols-1))-1: filters[0].cols;
						// Starting at -y skips the filter rows above the top edge when padding
						// makes y negative; n likewise starts at -x for the left edge, which keeps
						// inIndx+n non-negative.
						for(int m=y<0?-y: 0;m<loopEnd1;m++) {
							final int inIndx = (y+m)*inm.cols+x;// starts outside
							final int filterIndx = m*currFilter.cols;// starts at first cell
							for(int n=x<0?-x: 0;n<loopEnd2;n++) {
								out.matrices[i].w[outIndx] += inm.w[inIndx+n]*currFilter.w[filterIndx+n];
							}
						}
					}
				}
			}
		}
		if(applyBackprop){
			Runnable bp = new Runnable(){
				public void run(){
					for(int i=0;i<outDepth;i++) {
						Matrix outm = out.matrices[i];
						for(int j=0;j<t.depth;j++) {
							Matrix inm = t.matrices[j];
							Matrix currFilter = filters[i*t.depth+j];
							for(int k=0;k<outm.rows;k++) {
								for(int l=0;l<outm.cols;l++) {
									// Revisits the same clipped windows as the forward pass,
									// sending each output cell's gradient to the input cells
									// weighted by the filter, and to the filter cells weighted by
									// the input.
									final double grad =outm.dw[k*outm.cols+l];
									final int y =k*stride-pad;
									final int loopEnd1 = y+filters[0].rows-1 >= t.height? filters[0].rows+(t.height-(y+filters[0].rows-1))-1: filters[0].rows;
									final int x =l*stride-pad;
									final int loopEnd2 = x+filters[0].cols-1 >= t.width? filters[0].cols+(t.width-(x+filters[0].cols-1))-1: filters[0].cols;
									for(int m=y<0?-y: 0;m<loopEnd1;m++) {
										final int inIndx = (y+m)*inm.cols+x;// starts outside
										final int filterIndx = m*currFilter.cols;// starts at first cell
										for(int n=x<0?-x: 0;n<loopEnd2;n++) {
											inm.dw[inIndx+n] += currFilter.w[filterIndx+n]*grad;
										}
										for(int n=x<0?-x: 0;n<loopEnd2;n++) {
											currFilter.dw[filterIndx+n] += inm.w[inIndx+n]*grad;
										}
									}
								}
							}
						}
					}
				}
			};
			backprop.add(bp);
		}
		return out;
	}

	public Matrix concatVectors(final Matrix m1,final Matrix m2) throws Exception{// assuming vectors
		if(m1.cols > 1 || m2.cols>1){
			throw new Exception("Expected column vectors");
		}
		// m2's values follow m1's, so a 3-entry m1 and a 2-entry m2 give 5 entries with m2 at
		// offsets 3 and 4; backward splits out.dw at the same offset.
		final Matrix out = new Matrix(m1.rows+m2.rows);
		System.arraycopy(m1.w,0,out.w,0,m1.w.length);
		System.arraycopy(m2.w,0,out.w,m1.w.length,m2.w.length);
		if(applyBackprop){
			Runnable bp = new Runnable(){
				public void run(){
					try {
						// Added, so gradients that other operations gave m1 and m2 are kept.
						for(int i=0;i<m1.dw.length;i++) m1.dw[i] += out.dw[i];
						for(int i=0;i<m2.dw.length;i++) m2.dw[i] += out.dw[m1.dw.length+i];
					} catch (Exception e){
						backpropException = e;
					}
				}
			};
			backprop.add(bp);
		}
		return out;
	}

	/**
	 * For a LinearUnit the values are copied unchanged and the backward step passes gradients
	 * straight through; otherwise each entry goes through neuron.forward.
	 */
	public Matrix nonlin(final Nonlinearity neuron,final Matrix m) throws Exception{
		final Matrix out = new Matrix(m.rows,m.cols);
		final int n= m.w.length;
		if (!(neuron instanceof LinearUnit)) {
			for (int i = 0; i < n; i++) {
				out.w[i] = neuron.forward(m.w[i]);
			}
		}else{
			System.arraycopy(m.w,0,out.w,0,m.w.length);
		}
		if(applyBackprop){
			Runnable bp = new Runnable(){
				public void run(){
					try {
						if(neuron instanceof LinearUnit){
							for(int i=0;i<n;i++){
								m.dw[i] += out.dw[i];
							}
						}else {
							for (int i = 0; i < n; i++) {
								// The derivative comes from neuron.backward at the input value
								// m.w[i], not at the output, and is scaled by the output gradient.
								m.dw[i] += neuron.backward(m.w[i])*out.dw[i];
							}
						}
					}catch(Exception e){
						backpropException=e;
					}
				}
			};
			backprop.add(bp);
		}
		return out;
	}

	/**
	 * Lets closures added through addBackprop report failures the same way the built-in operations
	 * do.
	 */
	public void setBackpropException(Exception e) {
		backpropException=e;
	}

	/**
	 * Appends a caller-made closure to the tape, where it runs in reverse order with the rest
	 * during backward.
	 */
	public void addBackprop(Runnable r) {
		backprop.add(r);
	}

	/**
	 * Both inputs must be column vectors of equal length; the result is a single-entry matrix
	 * whose w array is replaced by the sum of products. Backward gives each input the other's
	 * values times the result's gradient.
	 */
	public Matrix dot(final Matrix m1,final Matrix m2) throws Exception{// assuming column vectors and same sized
		if(m1.rows!=m2.rows||m1.cols!=m2.cols){
			throw new Exception("matrix dimension mismatch");
		}
		if(m1.cols > 1 || m2.cols>1){
			throw new Exception("Expected column vectors");
		}
		final Matrix dot = new Matrix(1);
		double dotp =0;
		for(int i=0;i<m1.rows;i++){
			dotp+=m1.getW(i,0)*m2.getW(i,0);
		}
		dot.w = new double[]{dotp};
		if(applyBackprop){
			Runnable bp = new Runnable(){
				public void run(){
					double dotp2 = dot.getDW(0,0);
					for(int i=0;i<m1.rows;i++){
						m1.setDW(i,0,m1.getDW(i,0)+m2.getW(i,0)*dotp2);
						m2.setDW(i,0,m2.getDW(i,0)+m1.getW(i,0)*dotp2);
					}
				}
			};
			backprop.add(bp);
		}
		return dot;
	}

	/**
	 * Row-major product: entry (r, c) of a matrix with C columns lives at w[r*C+c]. A 2x3 times a
	 * 3x4 gives a 2x4, each entry a 3-term dot product.
	 */
	public Matrix mul(final Matrix m1,final Matrix m2) throws Exception{
		if(m1.cols!=m2.rows){
			throw new Exception("matrix dimension mismatch");
		}
		final int m1rows = m1.rows;
		final int m1cols = m1.cols;
		final int m2cols = m2.cols;
		final Matrix out = new Matrix(m1rows,m2cols);
		final int outcols = m2cols;
		for(int i=0;i<m1rows;i++){
			final int m1col = m1cols*i;
			for (int j = 0; j < m2cols; j++) {
				double dot = 0;
				for (int k = 0; k < m1cols; k++) {
					dot+=m1.w[k+m1col]*m2.w[j+m2cols*k];
				}
				out.w[j+outcols*i]=dot;
			}
		}
		if(applyBackprop){
			Runnable bp = new Runnable(){
				public void run() {
					try{
						// For each row i of m1, the first loop adds the sum over j of
						// m2[k,j]*out.dw[i,j] into m1[i,k], and the second adds
						// m1[i,k]*out.dw[i,j] into m2[k,j], which summed over every i gives m1
						// transposed times out.dw.
						for(int i=0;i<m1.rows;i++){
							int outcol = outcols*i;
							for(int j=0;j<m2.cols;j++){
								double b = out.dw[j+outcol];
								for(int k=0;k<m1.cols;k++){
									m1.dw[k+m1cols*i]+=m2.w[j+m2cols*k]*b;
								}
							}
							for(int k=0;k<m1.cols;k++){
								for(int j=0;j<m2.cols;j++){
									m2.dw[j+m2cols*k]+=m1.w[k+m1cols*i]*out.dw[j+outcol];
								}
							}
						}
					}catch(Exception e){
						backpropException=e;
					}
				}
			};
			backprop.add(bp);
		}
		return out;
	}
	/**
	 * Inputs must have equal shapes; the output gradient reaches both inputs unchanged.
	 */
	public Matrix add(final Matrix m1,final Matrix m2) throws Exception{
		if(m1.rows!=m2.rows||m1.cols!=m2.cols){
			throw new Exception("matrix dimension mismatch");
		}
		final Matrix out = new Matrix(m1.rows,m1.cols);
		for(int i=0;i<m1.w.length;i++){
			out.w[i]=m1.w[i]+m2.w[i];
		}
		if(applyBackprop){
			Runnable bp = new Runnable(){
				public void run(){
					try{
						for(int i=0;i<m1.w.length;i++){
							m1.dw[i]+=out.dw[i];
							m2.dw[i]+=out.dw[i];
						}
					}catch(Exception e){
						backpropException=e;
					}
				}
			};
			backprop.add(bp);
		}
		return out;
	}
	/**
	 * Built from a ones matrix and sub, so the tape gains the closures of neg and add, and the
	 * ones matrix collects a gradient that nothing reads.
	 */
	public Matrix oneMinus(final Matrix m) throws Exception{
		Matrix ones = Matrix.ones(m.rows,m.cols);
		return sub(ones,m);
	}
	/**
	 * Computed as m1 + (-1 * m2), recording two closures: one from the elmul inside neg and one
	 * from add.
	 */
	public Matrix sub(final Matrix m1,final Matrix m2) throws Exception{
		return add(m1,neg(m2));
	}
	/**
	 * s is read as a scalar through its first entry only; backward sums out.dw[i]*m.w[i] into
	 * s.dw[0].
	 */
	public Matrix scalMul(final Matrix m,final Matrix s) throws Exception{
		final Matrix out = new Matrix(m.rows,m.cols);
		double scalar = s.w[0];
		for(int i=0;i<m.w.length;i++){
			out.w[i]=m.w[i]*scalar;
		}
		if(applyBackprop){
			Runnable bp = new Runnable(){
				public void run(){
					double scalar = s.w[0];
					for(int i=0;i<m.w.length;i++){
						m.dw[i]+=out.dw[i]*scalar;
						s.dw[0]+=out.dw[i]*m.w[i];
					}
				}
			};
			backprop.add(bp);
		}
		return out;
	}
	@Deprecated
	public Matrix smul(final Matrix m,double s) throws Exception{
		// Fills a matrix with s and multiplies element by element, so the tape records an elmul
		// whose constant operand collects an unused gradient.
		Matrix m2 = Matrix.uniform(m.rows,m.cols, s);
		return elmul(m,m2);
	}
	@Deprecated
	public Matrix smul(double s,final Matrix m) throws Exception{
		return smul(m,s);
	}
	@Deprecated
	public Matrix neg(final Matrix m) throws Exception{
		Matrix negones = Matrix.negones(m.rows,m.cols);
		return elmul(negones,m);
	}
	/**
	 * Product rule: each input's gradient is the other input's value times the output's gradient,
	 * entry by entry.
	 */
	public Matrix elmul(final Matrix m1,final Matrix m2) throws Exception{
		if(m1.rows!=m2.rows||m1.cols!=m2.cols){
			throw new Exception("matrix dimension mismatch");
		}
		final Matrix out = new Matrix(m1.rows,m1.cols);
		for(int i=0;i<m1.w.length;i++){
			out.w[i]=m1.w[i]*m2.w[i];
		}
		if(applyBackprop){
			Runnable bp = new Runnable(){
				public void run(){
					try {
						for (int i = 0; i < m1.w.length; i++) {
							m1.dw[i] += m2.w[i] * out.dw[i];
							m2.dw[i] += m1.w[i] * out.dw[i];
						}
					}catch(Exception e){
						backpropException=e;
					}
				}
			};
			backprop.add(bp);
		}
		return out;
	}

}
