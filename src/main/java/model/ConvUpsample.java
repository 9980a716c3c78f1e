/*
 * Nearest-neighbour upsampling. Each input element is copied into a sizeMultiplier x
 * sizeMultiplier block of a larger tensor, and backprop sums each block's gradients back into its
 * source element. The layer has no parameters; only the multiplier is saved.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

public class ConvUpsample implements TensorLayer {
	private int sizeMultiplier;
	
	public ConvUpsample(int sizeMultiplier) {
		this.sizeMultiplier = sizeMultiplier;
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		Tensor patchedTensor = new Tensor(input.width*sizeMultiplier, input.height*sizeMultiplier, input.depth);

		for (int i=0;i<input.depth;i++) {
			Matrix patchedMatrix = patchedTensor.matrices[i];
			Matrix toPatch = input.matrices[i];
			
			for (int j=0;j<toPatch.rows;j++) {
				for (int k=0;k<toPatch.cols;k++) {
					int baseIndx1 = j*toPatch.cols+k;
					// Top-left of the block in the output; with multiplier 2 and 3 input columns
					// the output has 6, so element (1,2) has base1 5 and base2 12+4=16, filling
					// 16,17 then 28,29.
					int baseIndx2 = j*sizeMultiplier*patchedMatrix.cols+k*sizeMultiplier;
					for (int j1=0;j1<sizeMultiplier;j1++) {
						for (int k1=0;k1<sizeMultiplier;k1++) {
							patchedMatrix.w[baseIndx2+k1] = toPatch.w[baseIndx1];
						}
						// Steps down to the next output row of the same block.
						baseIndx2 += patchedMatrix.cols;
					}
				}
			}
		}
		
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				public void run() {
					for (int i=0;i<input.depth;i++) {
						Matrix toReverse = patchedTensor.matrices[i];
						Matrix reversedMatrix = input.matrices[i];
						
						for (int j=0;j<reversedMatrix.rows;j++) {
							for (int k=0;k<reversedMatrix.cols;k++) {
								int baseIndx1 = j*reversedMatrix.cols+k;
								int baseIndx2 = j*sizeMultiplier*toReverse.cols+k*sizeMultiplier;
								for (int j1=0;j1<sizeMultiplier;j1++) {
									for (int k1=0;k1<sizeMultiplier;k1++) {
										// Each source gradient accumulates all m*m block
										// gradients.
										reversedMatrix.dw[baseIndx1] += toReverse.dw[baseIndx2+k1];
									}
									baseIndx2 += toReverse.cols;
								}
							}
						}
					}
				}
			});
		}
		
		
		return patchedTensor;
	}

	@Override
	public void resetState() {
		
	}

	@Override
	public List<Matrix> getParameters() {
		// Null means no parameters; NeuralNetwork skips null lists.
		return null;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		fos.writeInt(sizeMultiplier);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		sizeMultiplier = fis.readInt();
	}

	@Override
	public TensorLayer clone() {
		return new ConvUpsample(sizeMultiplier);
	}

}
