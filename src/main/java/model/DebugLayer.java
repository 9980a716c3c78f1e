/*
 * Pass-through layer that prints the input's values during forward, or the input's gradients
 * during backprop, and exits with status 1 afterwards if crash is set. The input is returned
 * unchanged.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;

public class DebugLayer implements DenseLayer {
	private boolean crash, forward;
	public DebugLayer(boolean crash, boolean forward) {
		this.crash = crash;
		this.forward = forward;
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		if (forward) {
			System.out.println(input.toString());
			if (crash) System.exit(1);
		} else if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() {
				@Override
				public void run() {
					System.out.println(input.dwToString());
					if (crash) System.exit(1);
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
	public void saveState(DataOutputStream fos) throws Exception {
		
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		
	}

	@Override
	public DenseLayer clone() {
		return new DebugLayer(crash,forward);
	}

}
