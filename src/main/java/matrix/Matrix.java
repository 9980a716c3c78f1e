package matrix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

/**
 * A row-major matrix of values (w), their gradients (dw) and the optimizer's per-value cache
 * (stepCache). Element (r, c) lies at c + cols * r. A matrix with one column is a column vector.
 */
public class Matrix {
	public int rows;
	public int cols;
	public double[] w;
	public double[] dw;
	/**
	 * Twice as long as w: Adam and AMSGrad keep their second moment at i + w.length.
	 */
	public double[] stepCache;
	
	/**
	 * A dim x 1 column vector.
	 */
	public Matrix(int dim) {
		this(dim, 1);
	}
	
	public Matrix(int rows, int cols) {
		this(rows, cols, true);
	}
	
	/**
	 * With isParameter false no stepCache is allocated; Optimizer.updateParameters makes it through
	 * initStepCache when the matrix is first updated.
	 */
	public Matrix(int rows, int cols, boolean isParameter) {
		this.rows = rows;
		this.cols = cols;
		w = new double[rows * cols];
		dw = new double[rows * cols];
		if (isParameter) {
			initStepCache();
		}
	}
	
	/**
	 * A column vector over the given array itself, not a copy.
	 */
	public Matrix(double[] vector) {
		this.rows = vector.length;
		this.cols = 1;
		w = vector;
		dw = new double[vector.length];
		initStepCache();
	}
	
	public void initStepCache() {
		// A 2x3 matrix gets a stepCache of 12.
		stepCache = new double[w.length * 2];
	}
	
	/**
	 * Values drawn from a normal distribution with the given standard deviation.
	 */
	public static Matrix rand(int rows, int cols, double initParamsStdDev, Random rng) {
		// Built as a parameter, so it has a stepCache.
		Matrix result = new Matrix(rows, cols);
		for (int i = 0; i < result.w.length; i++) {
			result.w[i] = rng.nextGaussian() * initParamsStdDev;
		}
		return result;
	}
	
	public static Matrix uniform(int rows, int cols, double s) {
		Matrix result = new Matrix(rows, cols);
		for (int i = 0; i < result.w.length; i++) {
			result.w[i] = s;
		}
		return result;
	}
	
	public static Matrix ones(int rows, int cols) {
		return uniform(rows, cols, 1.0);
	}
	
	public static Matrix negones(int rows, int cols) {
		return uniform(rows, cols, -1.0);
	}
	
	public static Matrix transpose(Matrix m) {
		// Only the values are copied, not dw. Element (0, 2) of a 2x3 matrix, at index 2, lands at
		// (2, 0), index 4 in the 3x2 result.
		Matrix result = new Matrix(m.cols, m.rows);
		for (int r = 0; r < m.rows; r++) {
			for (int c = 0; c < m.cols; c++) {
				result.setW(c, r, m.getW(r, c));
			}
		}
		return result;
	}
	
	public double getW(int row, int col) {
		// In a 3-column matrix, (1, 2) is at index 5.
		return w[col + cols * row];
	}
	
	public void setW(int row, int col, double val) {
		w[col + cols * row] = val;
	}
	
	public double getDW(int row, int col) {
		return dw[col + cols * row];
	}
	
	public void setDW(int row, int col, double val) {
		dw[col + cols * row] = val;
	}
	
	/**
	 * Writes rows, cols and the values; load reads them back in the same order.
	 */
	public void save(DataOutputStream fos) throws Exception {
		// DataOutputStream writes big-endian: a 2x3 matrix takes 8 + 48 = 56 bytes.
		fos.writeInt(rows);
		fos.writeInt(cols);
		for (int i = 0; i < w.length; i++) {
			fos.writeDouble(w[i]);
		}
	}
	
	/**
	 * Takes the saved shape, whatever this matrix held before, and clears the gradients.
	 */
	public void load(DataInputStream fis) throws Exception {
		rows = fis.readInt();
		cols = fis.readInt();
		w = new double[rows * cols];
		for (int i = 0; i < w.length; i++) {
			w[i] = fis.readDouble();
		}
		dw = new double[w.length];
		// Resets the optimizer cache to the new size only for matrices that had one.
		if (stepCache != null) {
			initStepCache();
		}
	}
	
	@Override
	public Matrix clone() {
		// Built without a stepCache, which is copied only if this matrix has one.
		Matrix result = new Matrix(rows, cols, false);
		System.arraycopy(w, 0, result.w, 0, w.length);
		System.arraycopy(dw, 0, result.dw, 0, dw.length);
		if (stepCache != null) {
			result.stepCache = stepCache.clone();
		}
		return result;
	}
	
	@Override
	public String toString() {
		return toString(w);
	}
	
	public String dwToString() {
		return toString(dw);
	}
	
	private String toString(double[] values) {
		StringBuilder result = new StringBuilder();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// String.format uses the default locale, so the decimal separator can differ
				// between machines.
				result.append(String.format("%.5f", values[c + cols * r]));
				result.append(c < cols - 1 ? "\t" : "\n");
			}
		}
		return result.toString();
	}
}
