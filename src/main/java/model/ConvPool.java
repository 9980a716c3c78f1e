/*
 * Max pooling per channel: each output cell takes the largest input in its filterHeight x
 * filterWidth window, windows stepped by stride with no padding. forward records where each
 * maximum came from and, when the graph collects backprop, registers a step sending each output
 * gradient only to that input cell.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

public class ConvPool implements TensorLayer {
	private int stride;
	private int inWidth;
	private int inHeight;
	private int inDepth;
	private int filterWidth;
	private int filterHeight;
	private int outWidth;
	private int outHeight;
	
	public ConvPool(int inWidth, int inHeight, int inDepth, int filterWidth, int filterHeight, int stride){
		this.stride = stride;
		this.inWidth = inWidth;
		this.inHeight = inHeight;
		this.inDepth = inDepth;
		this.filterHeight = filterHeight;
		this.filterWidth = filterWidth;
		// Windows never extend past the input: width 4, filter 2, stride 2 gives (4 - 2) / 2 + 1 =
		// 2, and columns past the last full window are dropped.
		outWidth = (inWidth-filterWidth)/stride+1;
		outHeight = (inHeight-filterHeight)/stride+1;
	}
	
	@Override
	public Tensor forward(Tensor t, Graph g) throws Exception {
		Tensor toReturn = new Tensor(outWidth, outHeight, inDepth);
		// Holds, for each output cell, the flat input index (row * inWidth + column) of its
		// window's maximum. The backward pass sends each output's gradient only to that cell.
		final Tensor maximums = new Tensor(outWidth, outHeight, inDepth);
		
		if (t.depth != inDepth)
			throw new Exception("Invalid tensor depth: Is "+Integer.toString(t.depth)+", expected: "+Integer.toString(inDepth));
		if (t.width != inWidth)
			throw new Exception("Invalid tensor width: Is "+Integer.toString(t.width)+", expected: "+Integer.toString(inWidth));
		if (t.height != inHeight)
			throw new Exception("Invalid tensor height: Is "+Integer.toString(t.height)+", expected: "+Integer.toString(inHeight));
			
		for (int j = 0; j < inDepth; j++){
			for (int k = 0; k < outHeight; k++){
				for (int l = 0; l < outWidth; l++){
					// A window with every value at or below -1000000 outputs -1000000 with maxM =
					// maxN = -1; its stored index -inWidth - 1 matches no cell, so it passes no
					// gradient. Strict > keeps the first maximum in row order on ties.
					double maximum = -1000000;
					int maxM = -1;
					int maxN = -1;
					for (int m = 0; m < filterHeight; m++){
						for (int n = 0; n < filterWidth; n++){
							double w = t.matrices[j].getW(k*stride+m, l*stride+n);
							if (w > maximum){
								maximum = w;
								maxM = k*stride+m;
								maxN = l*stride+n;
							}
						}
					}
					toReturn.matrices[j].setW(k,l, maximum);
					maximums.matrices[j].setW(k, l, maxM * inWidth + maxN);
				}
			}
		}
		if (g.isApplyingBackprop()){ // Max pooling backprop
			g.addBackprop(new Runnable() {
				public void run(){
					for (int j = 0; j < inDepth; j++){
						for (int k = 0; k < outHeight; k++){
							for (int l = 0; l < outWidth; l++){
								for (int m = 0; m < filterHeight; m++){
									for (int n = 0; n < filterWidth; n++){
										// Overlapping windows add their gradients into a shared cell.
										if (maximums.matrices[j].getW(k, l) == (k*stride+m) * inWidth + l*stride+n)
											t.matrices[j].setDW(k*stride+m, l*stride+n, t.matrices[j].getDW(k*stride+m, l*stride+n) + toReturn.matrices[j].getDW(k, l));
									}
								}
							}
						}
					}
				}
			});
		}
		return toReturn;
	}

	@Override
	public void resetState() {
		
	}

	@Override
	public List<Matrix> getParameters() {
		// No trainable parameters; returns null, not an empty list.
		return null;
	}

	@Override
	public TensorLayer clone() {
		return new ConvPool(inWidth, inHeight, inDepth, filterWidth, filterHeight, stride);
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		// Writes eight ints in the order loadState reads them.
		fos.writeInt(stride);
		fos.writeInt(inWidth);
		fos.writeInt(inHeight);
		fos.writeInt(inDepth);
		fos.writeInt(filterWidth);
		fos.writeInt(filterHeight);
		fos.writeInt(outWidth);
		fos.writeInt(outHeight);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		stride = fis.readInt();
		inWidth = fis.readInt();
		inHeight = fis.readInt();
		inDepth = fis.readInt();
		filterWidth = fis.readInt();
		filterHeight = fis.readInt();
		outWidth = fis.readInt();
		outHeight = fis.readInt();
	}
}
