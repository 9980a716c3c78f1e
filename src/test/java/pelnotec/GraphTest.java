/*
 * Checks single graph operations and their compositions through GradientCheck: matrix arithmetic,
 * each nonlinearity, convolution, and vector concatenation. It also checks that a matrix used more
 * than once gets the sum of its gradients, and that shape mismatches or a backward call on a
 * non-recording graph throw.
 */
package pelnotec;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;
import nonlinearities.ReLuUnit;
import nonlinearities.RectifiedLinearUnit;
import nonlinearities.SigmoidUnit;
import nonlinearities.SineUnit;
import nonlinearities.TanhUnit;

public class GraphTest {
	private final Random r = new Random(3);

	@Test
	public void matrixOpsHaveExactGradients() throws Exception {
		Matrix a = GradientCheck.rand(3, 4, r);
		Matrix b = GradientCheck.rand(4, 2, r);
		Matrix c = GradientCheck.rand(3, 2, r);
		Matrix s = GradientCheck.rand(1, 1, r);
		// A 3x4 times 4x2 product gives 3x2 to match c. Because c enters through add, sub and
		// oneMinus, its gradient must sum three paths. s is a 1x1 matrix.
		GradientCheck.check(g -> new Tensor(g.scalMul(g.elmul(g.sub(g.add(g.mul(a, b), c), c), g.oneMinus(c)), s)), Arrays.asList(a, b, c, s));
	}

	@Test
	public void eachNonlinearityHasItsDerivative() throws Exception {
		Nonlinearity[] units = {new LinearUnit(), new SigmoidUnit(), new TanhUnit(), new SineUnit(), new ReLuUnit(), new RectifiedLinearUnit(0.1), new ExponentialLinearUnit(0.7)};
		for (Nonlinearity n : units) {
			// Each unit gets a new 5x3 input drawn from the shared generator.
			Matrix a = GradientCheck.rand(5, 3, r);
			GradientCheck.check(g -> new Tensor(g.nonlin(n, a)), Arrays.asList(a));
		}
	}

	@Test
	public void convolutionWithPadAndStrideHasExactGradients() throws Exception {
		Tensor in = Tensor.rand(7, 6, 2, 1.0, r);
		Matrix[] filters = new Matrix[3 * 2];
		for (int i = 0; i < filters.length; i++) {
			filters[i] = GradientCheck.rand(3, 3, r);
		}
		// Six 3x3 filters for a two-deep input. Both input depths are checked, but only the first
		// and last filter.
		GradientCheck.check(g -> g.convolution(1, 2, 3, in, filters), Arrays.asList(in.matrices[0], in.matrices[1], filters[0], filters[5]));
	}

	@Test
	public void concatPlacesTheSecondVectorAfterTheFirst() throws Exception {
		Matrix a = GradientCheck.rand(3, 1, r);
		Matrix b = GradientCheck.rand(2, 1, r);
		GradientCheck.check(g -> new Tensor(g.concatVectors(a, b)), Arrays.asList(a, b));
	}

	@Test
	public void vectorsUsedTwiceGetBothGradients() throws Exception {
		Matrix a = GradientCheck.rand(3, 1, r);
		Matrix b = GradientCheck.rand(2, 1, r);
		// a and b each appear in both concatenations at different offsets, and dot(a, a) uses a
		// twice. The gradients must therefore accumulate rather than overwrite.
		GradientCheck.check(g -> new Tensor(g.add(g.concatVectors(a, b), g.concatVectors(b, a))), Arrays.asList(a, b));
		GradientCheck.check(g -> new Tensor(g.dot(a, a)), Arrays.asList(a));
	}

	@Test
	public void mismatchedShapesAndDisabledBackpropThrow() {
		Graph g = new Graph(false);
		// Inner sizes 3 and 2 cannot multiply, and 2x3 plus 3x2 differ in shape.
		assertThrows(Exception.class, () -> g.mul(new Matrix(2, 3), new Matrix(2, 3)));
		assertThrows(Exception.class, () -> g.add(new Matrix(2, 3), new Matrix(3, 2)));
		assertThrows(Exception.class, () -> g.convolution(0, 1, 2, new Tensor(4, 4, 2), new Matrix(2, 2)));
		// The graph was built with false, so backward must throw.
		assertThrows(Exception.class, g::backward);
	}
}
