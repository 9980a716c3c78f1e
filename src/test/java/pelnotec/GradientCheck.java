/*
 * The order matters: dw is zeroed, the forward runs once on the given graph, output dw is seeded
 * with the coefficients, and backward runs. Only after that is each entry of each matrix perturbed
 * in turn, with the forward rerun on non-recording graphs.
 */
package pelnotec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

/**
 * Compares the gradients that a Graph's backward pass leaves on the given matrices with central
 * differences of the loss sum(out * c), for fixed random coefficients c.
 */
public class GradientCheck {
	/**
	 * The forward is rerun for every perturbed entry, so it must rebuild its output from the
	 * current weights on whatever graph it is given.
	 */
	public interface Forward {
		Tensor run(Graph g) throws Exception;
	}

	public static void check(Forward f, List<Matrix> params) throws Exception {
		check(f, params, new Graph(true));
	}

	public static void check(Forward f, List<Matrix> params, Graph g) throws Exception {
		for (Matrix m : params) {
			// Zeroing first means the comparison sees only the gradient from this one backward
			// pass.
			java.util.Arrays.fill(m.dw, 0.0);
		}
		Tensor out = f.run(g);
		// Seed 7 draws the coefficients in a fixed order, depth by depth and entry by entry, so
		// the loss reruns reuse exactly the values seeded here.
		Random r = new Random(7);
		double[][] coef = new double[out.depth][];
		for (int i = 0; i < out.depth; i++) {
			coef[i] = new double[out.matrices[i].w.length];
			for (int j = 0; j < coef[i].length; j++) {
				coef[i][j] = r.nextDouble() * 2 - 1;
				out.matrices[i].dw[j] = coef[i][j];
			}
		}
		g.backward();
		double h = 1e-5;
		for (Matrix m : params) {
			// Copied before any perturbation, so every comparison uses the gradient from the
			// single backward pass.
			double[] analytic = m.dw.clone();
			for (int i = 0; i < m.w.length; i++) {
				double old = m.w[i];
				m.w[i] = old + h;
				double plus = loss(f, coef);
				m.w[i] = old - h;
				double minus = loss(f, coef);
				m.w[i] = old;
				double numeric = (plus - minus) / (2 * h);
				// The tolerance is an absolute 1e-5 below magnitude 1 and relative above it.
				assertEquals(numeric, analytic[i], 1e-5 * Math.max(1.0, Math.abs(numeric)), "gradient " + i + " of a " + m.rows + "x" + m.cols);
			}
		}
	}

	private static double loss(Forward f, double[][] coef) throws Exception {
		// Backprop is off, so the perturbed reruns record nothing for any backward pass.
		Tensor out = f.run(new Graph(false));
		double sum = 0;
		for (int i = 0; i < out.depth; i++) {
			for (int j = 0; j < coef[i].length; j++) {
				sum += out.matrices[i].w[j] * coef[i][j];
			}
		}
		return sum;
	}

	public static Matrix rand(int rows, int cols, Random r) {
		return Matrix.rand(rows, cols, 1.0, r);
	}
}
