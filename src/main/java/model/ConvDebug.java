/*
 * Pass-through layer that prints each input slice on the forward pass. When backprop is on, it
 * also registers a step that prints each slice's gradients during the backward pass. With crash
 * set, the JVM exits right after the printing.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

// A debug layer. Useful for testing the output of your network.
public class ConvDebug implements TensorLayer{

	private boolean crash = false;
	private boolean forward;
	
	public ConvDebug(boolean crash, boolean forward) {
		this.crash = crash;
		this.forward = forward;
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
	
		if (forward) {
			for (int i= 0; i < input.depth; ++i) {
				System.out.println(input.matrices[i].toString()+"\n");
			}
			// Only reached when forward printing is enabled; crash alone does not stop the forward
			// pass.
			if (crash) System.exit(0);
		}
		
		if (g.isApplyingBackprop()) {
			g.addBackprop(new Runnable() { 
				public void run() { 
					for (int i= 0; i < input.depth; ++i) {
						System.out.println(input.matrices[i].dwToString()+"\n");
					}
					if (crash) System.exit(0);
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
		return new ConvDebug(crash,forward);
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
	}

}
