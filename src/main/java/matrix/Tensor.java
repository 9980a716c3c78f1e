/*
 * Holds a stack of depth matrices, each height rows by width columns, with x indexing columns, y
 * rows and z the slice. Tensors can be built empty, around an existing vector or matrix, or filled
 * with uniform random values. They serialize as a width, height, depth header followed by each
 * slice in order.
 */
package matrix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

// a tensor is defined as a collection of matrices (i.e. depth x width x height)
// and is used as an input to any Tensor layers.
public class Tensor {

	public Matrix[] matrices;
	public int width;
	public int height;
	public int depth;
	
	public Tensor(int width, int height, int depth) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		matrices = new Matrix[depth];
		for (int i = 0 ; i < depth; ++i) {
			matrices[i] = new Matrix(height, width);
		}
	}
	
	public Tensor(int width, int height, int depth, boolean isParameter) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		matrices = new Matrix[depth];
		for (int i = 0 ; i < depth; ++i) {
			matrices[i] = new Matrix(height, width, isParameter);
		}
	}
	
	public Tensor(double[] vec) {
		this(1, vec.length, 1);
		// Installs the given array itself, so later writes through either reference affect both.
		matrices[0].w = vec;
	}
	
	public Tensor(Matrix m) {
		this.width = m.cols;
		this.height = m.rows;
		this.depth = 1;
		matrices = new Matrix[] {m};
	}
	
	public static Tensor rand(int width, int height, int depth, double initParamStdDev, Random random) {
		Tensor toReturn = new Tensor(width, height, depth);
		for (Matrix m : toReturn.matrices) {
			for (int i =0; i < m.w.length; i++) {
				// Maps nextDouble in [0,1) to [-1,1), then scales, so values lie in
				// [-initParamStdDev, initParamStdDev).
				m.w[i] = (2.0 * random.nextDouble() - 1.0) * initParamStdDev; 
			}
		}
		return toReturn;
	}
	
	public double getValueAt(int x, int y, int z) {
		return matrices[z].getW(y, x);
	}
	public void setValueAt(int x, int y, int z, double val) {
		matrices[z].setW(y, x, val);
	}
	
	public void save(DataOutputStream fos) throws Exception{
		fos.writeInt(width);
		fos.writeInt(height);
		fos.writeInt(depth);
		for (Matrix m : matrices) {
			m.save(fos);
		}
	}
	public void load(DataInputStream fis) throws Exception{
		this.width = fis.readInt();
		this.height = fis.readInt();
		this.depth = fis.readInt();
		matrices = new Matrix[this.depth];
		for (int i = 0; i < matrices.length; i++) {
			matrices[i] = new Matrix(1, 1);
			matrices[i].load(fis);
		}
	}
	
	@Override
	public Tensor clone() {
		// Built with depth 0 so no fresh matrices are allocated; the array and depth are then set
		// from the source, with each slice cloned.
		Tensor clone = new Tensor(this.width, this.height, 0);
		clone.matrices = new Matrix[this.depth];
		clone.depth = this.depth;
		for (int i = 0; i < this.depth; ++i) {
			clone.matrices[i] = this.matrices[i].clone();
		}
		return clone;
	}
}
