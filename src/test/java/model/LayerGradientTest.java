/*
 * Runs each layer kind through GradientCheck, checking the layer's parameters and its inputs
 * together. Other tests check behaviour that gradients alone cannot show: LSTM state carrying over
 * and resetting, the statistics that normalization produces, and the single- and multithreaded
 * convolution paths giving the same output. Two more check that dropped convolution clones leave
 * no pool threads, and that dropout acts only on a graph built with true.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import pelnotec.GradientCheck;
import pelnotec.Graph;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.RectifiedLinearUnit;
import nonlinearities.TanhUnit;

public class LayerGradientTest {
	/**
	 * JUnit makes a new instance for each test by default, so every test draws from its own
	 * generator seeded with 5.
	 */
	private final Random r = new Random(5);

	/**
	 * The parameters are copied into a new list before the extra matrices are added, so the list
	 * the layer returned is not extended.
	 */
	private static List<Matrix> with(List<Matrix> params, Matrix... more) {
		List<Matrix> result = new ArrayList<Matrix>(params);
		for (Matrix m : more) {
			result.add(m);
		}
		return result;
	}

	@Test
	public void denseLayersHaveExactGradients() throws Exception {
		Matrix x = GradientCheck.rand(4, 1, r);
		DenseLayer ff = new FeedForwardLayer(4, 3, new TanhUnit(), 0.5, r);
		// Writes a fixed value into one entry of the second parameter, so the check runs with that
		// entry at 0.3.
		ff.getParameters().get(1).w[2] = 0.3;
		GradientCheck.check(g -> new Tensor(ff.forward(x, g)), with(ff.getParameters(), x));
		DenseLayer linear = new LinearLayer(4, 2, 0.5, r);
		GradientCheck.check(g -> new Tensor(linear.forward(x, g)), with(linear.getParameters(), x));
	}

	@Test
	public void lstmBackpropagatesThroughTime() throws Exception {
		Matrix[] xs = {GradientCheck.rand(3, 1, r), GradientCheck.rand(3, 1, r), GradientCheck.rand(3, 1, r)};
		LstmLayer lstm = new LstmLayer(3, 4, 0.5, r);
		// Every LSTM weight is replaced with Gaussian noise of scale 0.5, so the check runs at
		// random weights rather than at the constructor's values.
		for (Matrix m : lstm.getParameters()) {
			for (int i = 0; i < m.w.length; i++) {
				m.w[i] = r.nextGaussian() * 0.5;
			}
		}
		// Only the last step's output is in the loss, so the earlier inputs get their gradient
		// through the carried state alone.
		GradientCheck.check(g -> {
			// resetState sits inside the lambda because GradientCheck reruns it for every
			// perturbed entry. Without it, each rerun would start from the state the previous run
			// left behind.
			lstm.resetState();
			lstm.forward(xs[0], g);
			lstm.forward(xs[1], g);
			return new Tensor(lstm.forward(xs[2], g));
		}, with(lstm.getParameters(), xs));
	}

	@Test
	public void lstmStateCarriesUntilReset() throws Exception {
		LstmLayer lstm = new LstmLayer(2, 3, 0.5, r);
		Matrix x = GradientCheck.rand(2, 1, r);
		Graph g = new Graph(false);
		double first = lstm.forward(x, g).w[0];
		// The input is the same, so the output differs only because the state from the first call
		// is carried into the second.
		assertNotEquals(first, lstm.forward(x, g).w[0]);
		lstm.resetState();
		// After resetState the first output must come back exactly, with zero tolerance.
		assertEquals(first, lstm.forward(x, g).w[0], 0.0);
	}

	@Test
	public void normalizeLayerHasExactGradients() throws Exception {
		Tensor in = Tensor.rand(4, 3, 2, 2.0, r);
		NormalizeLayer norm = new NormalizeLayer(1e-8, 0.1, r);
		Tensor out = norm.forward(in, new Graph(false));
		// The first entries of the two parameters are used as gain and shift and undone element by
		// element. The 24 values (4 x 3 x 2) must then have mean 0 and mean square 1.
		double gain = norm.getParameters().get(0).w[0];
		double shift = norm.getParameters().get(1).w[0];
		double sum = 0;
		double sq = 0;
		for (Matrix m : out.matrices) {
			for (double d : m.w) {
				sum += (d - shift) / gain;
				sq += (d - shift) / gain * (d - shift) / gain;
			}
		}
		assertEquals(0.0, sum / 24, 1e-9);
		assertEquals(1.0, sq / 24, 1e-6);
		GradientCheck.check(g -> norm.forward(in, g), with(norm.getParameters(), in.matrices));
	}

	@Test
	public void convLayerGradientsOnBothCpuPaths() throws Exception {
		// Each path builds its own input and layer, so the false and true passes differ only in
		// the threading flag.
		for (boolean multithreading : new boolean[] {false, true}) {
			Tensor in = Tensor.rand(6, 5, 2, 1.0, r);
			ConvLayer conv = new ConvLayer(6, 5, 2, 3, 3, 3, 2, 1, new RectifiedLinearUnit(0.1), 0.5, r, false, multithreading, 2);
			// The parameter at index 6 is filled as biases 0.2, 0.4, 0.6, so the check runs at
			// distinct nonzero values instead of the initial ones.
			Matrix biases = conv.getParameters().get(6);
			for (int i = 0; i < biases.w.length; i++) {
				biases.w[i] = 0.2 * (i + 1);
			}
			GradientCheck.check(g -> conv.forward(in, g), with(conv.getParameters(), in.matrices));
		}
	}

	@Test
	public void convLayerGivesTheSameOutputOnBothCpuPaths() throws Exception {
		Tensor in = Tensor.rand(8, 8, 3, 1.0, r);
		ConvLayer single = new ConvLayer(8, 8, 3, 3, 3, 4, 1, 1, new TanhUnit(), 0.5, r, false, false, 1);
		single.getParameters().get(12).w[1] = 0.5;
		// The clone is taken after the write, and only its threading flag is changed, so any
		// difference in output comes from the two paths.
		ConvLayer multi = (ConvLayer) single.clone();
		multi.setMultithreading(true);
		Tensor a = single.forward(in, new Graph(false));
		Tensor b = multi.forward(in, new Graph(false));
		// Every entry of every depth is compared at 1e-12, so the paths may differ only by
		// rounding.
		for (int i = 0; i < a.depth; i++) {
			for (int j = 0; j < a.matrices[i].w.length; j++) {
				assertEquals(a.matrices[i].w[j], b.matrices[i].w[j], 1e-12);
			}
		}
	}

	@Test
	public void droppedClonesLeaveNoThreadsBehind() throws Exception {
		ConvLayer conv = new ConvLayer(6, 5, 2, 3, 3, 3, 1, 1, new TanhUnit(), 0.5, r, false, true, 2);
		// Snapshot of the live threads. Any later thread whose name starts with pool- and is not
		// in this set counts as left behind.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		for (int i = 0; i < 4; i++) {
			// Each clone runs one forward pass and is then dropped without any shutdown call.
			conv.clone().forward(Tensor.rand(6, 5, 2, 1.0, r), new Graph(false));
		}
		// Waits 2.5 seconds so that threads belonging to the dropped clones have time to end
		// before they are counted.
		Thread.sleep(2500);
		assertEquals(0, Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).count());
	}

	@Test
	public void overlappingPoolWindowsEachPassTheirGradient() throws Exception {
		Tensor in = Tensor.rand(5, 4, 2, 1.0, r);
		ConvPool pool = new ConvPool(5, 4, 2, 2, 2, 1);
		// Only the input matrices are checked, since the pool is given no parameter list.
		GradientCheck.check(g -> pool.forward(in, g), Arrays.asList(in.matrices));
	}

	@Test
	public void selfAttentionHasExactGradientsAndStaysFiniteOnLargeScores() throws Exception {
		Tensor in = Tensor.rand(3, 2, 2, 1.0, r);
		ConvSelfAttention attention = new ConvSelfAttention(3, 2, 2, 0.5, r);
		List<Matrix> params = attention.getParameters();
		// The last parameter's first entry is set to 1.0 before the check, so that parameter is
		// not at its initial value.
		params.get(params.size() - 1).w[0] = 1.0;
		GradientCheck.check(g -> attention.forward(in, g), with(params, in.matrices));
		// Inputs scaled by 100 make the attention scores large, and every output entry must still
		// be finite.
		for (Matrix m : attention.forward(Tensor.rand(3, 2, 2, 100.0, r), new Graph(false)).matrices) {
			for (double d : m.w) {
				assertTrue(Double.isFinite(d));
			}
		}
	}

	@Test
	public void dropoutOnlyDropsWhileTraining() throws Exception {
		Tensor in = Tensor.rand(4, 4, 2, 1.0, r);
		// The copy is taken before forward, so the comparison below also catches forward changing
		// the input in place.
		Tensor copy = in.clone();
		Dropout dropout = new Dropout(0.5);
		Tensor out = dropout.forward(in, new Graph(false));
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 16; j++) {
				assertEquals(copy.matrices[i].w[j], out.matrices[i].w[j], 0.0);
			}
		}
		out = dropout.forward(in, new Graph(true));
		// Passes only if at least one of the 32 entries across both depths comes out exactly zero.
		assertTrue(Arrays.stream(out.matrices[0].w).filter(d -> d == 0.0).count() + Arrays.stream(out.matrices[1].w).filter(d -> d == 0.0).count() > 0);
	}
}
