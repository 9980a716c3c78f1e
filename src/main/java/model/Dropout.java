/*
 * Dropout works in place on the caller's tensor. Dropped positions are recorded as 1.0 in a mask
 * tensor, which backprop reads to zero their gradients. When not training, the input is returned
 * untouched.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

/**
 * Zeros each element with probability chance while the graph applies backprop, i.e. in training.
 * The kept values are not rescaled.
 */
public class Dropout implements TensorLayer {
	private double chance;
	private Random rng;
	public Dropout(double chance) {
		this.chance = chance;
		rng = new Random();
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		Tensor dropouts = new Tensor(input.width,input.height,input.depth);
		
		for (int i=0;i<input.width;i++) {
			for (int j=0;j<input.height;j++) {
				for (int k=0;k<input.depth;k++) {
					// A value is dropped when the draw is <= chance, so chance 0.25 drops about a
					// quarter and chance 1 drops every element.
					if (g.isApplyingBackprop() && rng.nextDouble() <= chance) {
						// setW takes row then column, so j (height) is the row and i (width) the
						// column; the caller's tensor itself is changed.
						input.matrices[k].setW(j, i, 0.0);
						dropouts.setValueAt(i, j, k, 1.0);
					}
				}
			}
		}
		
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				@Override
				public void run() {
					for (int i=0;i<input.width;i++) {
						for (int j=0;j<input.height;j++) {
							for (int k=0;k<input.depth;k++) {
								if (dropouts.getValueAt(i, j, k) == 1.0) {
									// Gradients at dropped positions are overwritten with zero, so
									// nothing flows back through them.
									input.matrices[k].setDW(j, i, 0.0);
								}
							}
						}
					}
				}
			});
		}
		
		
		return input;
	}

	@Override
	public void resetState() {
		
	}

	@Override
	public List<Matrix> getParameters() {
		return null;
	}

	@Override
	public TensorLayer clone() {
		return new Dropout(chance);
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		// Only chance is saved; a loaded or cloned layer gets a fresh Random.
		fos.writeDouble(chance);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		chance = fis.readDouble();
	}

}
