/*
 * Reshapes a depth-1, width-1 tensor of height inLength into a width by height by depth tensor.
 * Input values fill output columns top to bottom, columns left to right, then slices in order; the
 * backward step walks the same order to copy output gradients back. Only the four sizes are saved,
 * in the order inLength, height, width, depth.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

// does an opposite operation of ConvFlatten: converts a 1D array to a Tensor.
public class ConvExpand implements TensorLayer {

	private int inLength;
	private int outWidth;
	private int outHeight;
	private int outDepth;
	
	public ConvExpand(int inLength, int outWidth, int outHeight, int outDepth) {
		this.inLength = inLength;
		this.outWidth = outWidth;
		this.outHeight = outHeight;
		this.outDepth = outDepth;
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
	
		if (input.depth != 1) throw new Exception("Invalid tensor depth: Is " + Integer.toString(input.depth) + ", expected: 1");
		if (input.width != 1) throw new Exception("Invalid tensor width: Is " + Integer.toString(input.width) + ", expected: 1");
		if (input.height != inLength) throw new Exception("Invalid tensor height: Is " + Integer.toString(input.height) + ", expected: " + Integer.toString(inLength));
		
		Tensor toReturn = new Tensor(outWidth, outHeight, outDepth);
		
		int pos = 0;
		Matrix inMatrix = input.matrices[0];
		
		outer_loop:
		for (int i =0; i< outDepth; ++i) {
			Matrix outm = toReturn.matrices[i];
			for (int j =0 ; j < outWidth; ++j) {
				
				// Trims the last column when the input runs out: with inLength 10 and outHeight 4,
				// pos is 0, 4, 8, and at 8 loopEnd is 4 + (10 - 12) = 2.
				int loopEnd = pos+outHeight >= inLength ? outHeight + (inLength - (pos + outHeight)) : outHeight;
				for (int k =0 ; k < loopEnd; ++k) {
					outm.w[(k*outm.cols) + j] = inMatrix.w[pos + k];
				}
				
				pos+=outHeight;
				
				if (pos >= inLength) {
					
					// Stops once the input is used up; output cells past this point are left
					// untouched.
					break outer_loop;
				}
			}
		}
		
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				@Override
				public void run() {
					Matrix outMatrix = input.matrices[0];
					int pos = 0;
					
					outer_loop:
					for (int i =0; i< outDepth; ++i) {
						Matrix outm = toReturn.matrices[i];
						for (int j =0; j < outWidth; ++j) {
							int loopEnd = pos+outHeight >= inLength ? outHeight + (inLength - (pos + outHeight)) : outHeight;
							for (int k =0 ; k < loopEnd; ++k) {
								// Assigns rather than adds, so any gradient already in the input
								// is overwritten by this step.
								outMatrix.dw[pos + k] = outm.dw[(k*outm.cols) + j];
							}
							pos+=outHeight;
							if (pos >= inLength) break outer_loop;
						}
					}
				}
			});
		}
		
		return toReturn;
    }

	@Override
	public void resetState() { }

	@Override
	public List<Matrix> getParameters() {
		return null;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		fos.writeInt(this.inLength);
		fos.writeInt(this.outHeight);
		fos.writeInt(this.outWidth);
		fos.writeInt(this.outDepth);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		// Must read in the same order saveState writes.
		this.inLength = fis.readInt();
		this.outHeight = fis.readInt();
		this.outWidth = fis.readInt();
		this.outDepth = fis.readInt();
	}

	@Override
	public TensorLayer clone() {
		return new ConvExpand(this.inLength, this.outWidth, this.outHeight, this.outDepth);
	}
}
