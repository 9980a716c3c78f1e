/*
 * Turns a tensor of the configured width, height and depth into one depth-1 tensor holding every
 * value, slice after slice, and rejects any other shape. A backprop step registered with the graph
 * adds the flat gradients back into each input slice. Only depth, height and width are saved;
 * outSize is rebuilt from them on load.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

// converts a Tensor to a 1D array, and saves the input sizes to later use in the backwards pass
// to un-do the flattening operation so that the backwards flow keeps working.
public class ConvFlatten implements TensorLayer {

	private int inWidth;
	private int inHeight;
	private int inDepth;
	private int outSize;
	
	public ConvFlatten(int inWidth, int inHeight, int inDepth) {
		this.outSize = inWidth*inHeight*inDepth;
		this.inWidth = inWidth;
		this.inHeight = inHeight;
		this.inDepth = inDepth;
	}
	
	@Override
	public Tensor forward(Tensor t, Graph g) throws Exception {
	
		if (t.depth != inDepth) throw new Exception("Invalid tensor depth: Is " + Integer.toString(t.depth) + ", expected: " + Integer.toString(inDepth));
		if (t.width != inWidth) throw new Exception("Invalid tensor width: Is " + Integer.toString(t.width) + ", expected: " + Integer.toString(inWidth));
		if (t.height != inHeight) throw new Exception("Invalid tensor height: Is " + Integer.toString(t.height) + ", expected: " + Integer.toString(inHeight));
		
		// Holds outSize values, width*height*depth, computed in the constructor.
		Matrix outMatrix = new Matrix(outSize);
		
		for (int k = 0; k < inDepth; ++k) {

			// Slice k lands at offset k*width*height: with a 2x3 slice, slice 1 starts at index 6.
			System.arraycopy(t.matrices[k].w, 0, outMatrix.w, k*(inWidth*inHeight), inWidth*inHeight);
		}
		Tensor toReturn = new Tensor(outMatrix);
		
		// for backprop, the output matrix replaces the input tensor
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				@Override
				public void run() {
					// The flat tensor's matrix carries the gradients coming back from the next
					// layer.
					Matrix inMatrix = toReturn.matrices[0];
					
					for (int k = 0; k < inDepth; ++k) {
						Matrix outMat = t.matrices[k];
						int indx = k*(inWidth*inHeight);
						for (int l = 0; l < (inWidth*inHeight); ++l) {
							// Adds instead of assigning, so gradients from other consumers of the
							// input slices are kept.
							outMat.dw[l] += inMatrix.dw[indx+l];
						}
					}
				}
			});
		}
		
		return toReturn;
    }

	public int getOutSize() {
		return outSize;
	}
	@Override
	public void resetState() { }

	@Override
	public List<Matrix> getParameters() {
		return null;
	}

	@Override
	public TensorLayer clone() {
		return new ConvFlatten(this.inWidth, this.inHeight, this.inDepth);
	}
	
	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		// Written depth, height, width; loadState reads them back in that order.
		fos.writeInt(this.inDepth);
		fos.writeInt(this.inHeight);
		fos.writeInt(this.inWidth);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		this.inDepth = fis.readInt();
		this.inHeight = fis.readInt();
		this.inWidth = fis.readInt();
		this.outSize = this.inWidth*this.inHeight*this.inDepth;
	}

}
