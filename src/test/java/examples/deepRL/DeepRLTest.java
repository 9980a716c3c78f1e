/*
 * Tests the deep-Q pieces: a child JVM plays and trains on Breakout and then resumes from its
 * saves, the game scores bricks and lost balls, the aggregation layer computes and differentiates
 * value plus centred advantage, and training copes with an overstated priority total.
 */
package examples.deepRL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelnotec.GradientCheck;
import pelnotec.Graph;

import loss.LossSumOfSquares;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvDense;
import model.ConvFlatten;
import model.ConvLayer;
import model.Dropout;
import model.FeedForwardLayer;
import model.NeuralNetwork;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;
import nonlinearities.TanhUnit;

import trainer.Adam;

import zenneLio.lstmStuff.gameThingy.BreakoutGame;
import zenneLio.lstmStuff.main.ProgramRun;

public class DeepRLTest {

	/**
	 * DeepRLExample with a small model: plays two games of Breakout, training after each, then
	 * exits. Started as a child JVM in the test's folder.
	 */
	public static class SmallRound {
		public static void main(String[] args) throws Exception {
			Random random = new Random();
			NeuralNetwork shared = new NeuralNetwork();
			// Its output is flattened as 20 × 20 × 4 = 1600 values, the input size of both heads
			// below.
			shared.addLayer(new ConvLayer(84, 84, 4, 8, 8, 4, 4, 0, new ExponentialLinearUnit(1.0), 0.05, random, true, true, 2));
			shared.addLayer(new ConvFlatten(20, 20, 4));
			NeuralNetwork a = new NeuralNetwork();
			a.addLayer(new Dropout(0.1));
			// This head has three outputs and the value head one; the aggregation layer combines
			// them into three values.
			a.addLayer(new ConvDense(new FeedForwardLayer(1600, 3, new LinearUnit(), 0.02, random)));
			NeuralNetwork v = new NeuralNetwork();
			v.addLayer(new Dropout(0.1));
			v.addLayer(new ConvDense(new FeedForwardLayer(1600, 1, new LinearUnit(), 0.02, random)));
			NeuralNetwork model = new NeuralNetwork();
			model.addLayer(new AggregationLayer(shared, a, v));
			DeepRLExample ai = new DeepRLExample(model, "D:\\models\\CatchAI.dat", 0.001, 0.75, 2048, new Adam(0.9, 0.999, 1e-8));
			ai.run(2);
			// Ends the child JVM with status 0, which the test checks.
			ai.stopGame();
			System.exit(0);
		}
	}

	@Test
	public void agentPlaysTrainsSavesAndResumes(@TempDir Path path) throws Exception {
		File dir = path.toFile();
		ProgramRun first = ProgramRun.run(dir, SmallRound.class.getName());
		assertEquals(0, first.exitCode, first.output);
		assertTrue(first.output.contains("[DEBUG]: Final score was ") && first.output.contains("[DEBUG]: Training done."), first.output);
		// Both the model file and its _a.dat companion must be written.
		assertTrue(new File(dir, "D:\\models\\CatchAI.dat").exists() && new File(dir, "D:\\models\\CatchAI.dat_a.dat").exists());
		// scores.csv gains one line per game, so two after the first run.
		assertEquals(2, Files.readAllLines(new File(dir, "scores.csv").toPath()).size());

		// Resumed at game 3, whose exploration rate is |sin(3/4)| * 0.9995^3.
		ProgramRun second = ProgramRun.run(dir, SmallRound.class.getName());
		// The expected text is built with the same operations the run uses, so the printed double
		// matches exactly; it is about 0.6816 × 0.9985 ≈ 0.6806.
		assertTrue(second.output.contains("Epsilon: " + Math.abs(Math.sin(3 / 4.0)) * Math.pow(0.9995, 3)), second.output);
		assertTrue(!second.output.contains("Error loading settings"), second.output);
		// The two resumed games append to the same file: 2 + 2 = 4 lines.
		assertEquals(4, Files.readAllLines(new File(dir, "scores.csv").toPath()).size());
	}

	@Test
	public void bricksRaiseTheScoreAndEachLostBallLowersIt() throws Exception {
		BreakoutGame game = new BreakoutGame();
		// init loops until the panel hands out a Graphics, which needs the window created and
		// shown first.
		game.create();
		try {
			game.init();
			List<Double> changes = new ArrayList<Double>();
			double score = game.getScore();
			// The paddle is never moved, so play ends once the third ball is lost; the 20000-frame
			// cap stops a game that never ends.
			for (int i = 0; i < 20000 && !game.isGameOver(); i++) {
				game.renderNextFrame();
				// At most one brick breaks per frame, and bricks lie far above where a ball is
				// lost, so each recorded change is +1 or -1.
				if (game.getScore() != score) changes.add(game.getScore() - score);
				score = game.getScore();
			}
			assertTrue(game.isGameOver());
			// The paddle stays put, so the three lives are lost and some bricks are hit.
			assertEquals(3, changes.stream().filter(d -> d == -1.0).count());
			assertTrue(changes.stream().allMatch(d -> d == 1.0 || d == -1.0));
			assertTrue(changes.contains(1.0));
		} finally {
			// Disposes the window whether or not the checks pass.
			game.destroy();
		}
	}

	@Test
	public void aggregationIsValuePlusCentredAdvantageWithExactGradients() throws Exception {
		Random r = new Random(3);
		NeuralNetwork shared = new NeuralNetwork();
		shared.addLayer(new FeedForwardLayer(4, 5, new TanhUnit(), 0.5, r));
		NeuralNetwork a = new NeuralNetwork();
		a.addLayer(new FeedForwardLayer(5, 3, new LinearUnit(), 0.5, r));
		NeuralNetwork v = new NeuralNetwork();
		v.addLayer(new FeedForwardLayer(5, 1, new LinearUnit(), 0.5, r));
		AggregationLayer layer = new AggregationLayer(shared, a, v);
		Tensor in = Tensor.rand(1, 4, 1, 1.0, r);

		Graph g = new Graph(false);
		// These separate passes use the layer's own sub-networks, which hold no random layers
		// here, so they reproduce what the layer combines.
		Tensor features = shared.forward(in, g);
		double[] adv = a.forward(features, g).matrices[0].w;
		double value = v.forward(features, g).matrices[0].w[0];
		double[] q = layer.forward(in, g).matrices[0].w;
		// For example, advantages 1, 2, 3 with value 0.5 give mean 2 and q = -0.5, 0.5, 1.5.
		double mean = (adv[0] + adv[1] + adv[2]) / 3;
		for (int i = 0; i < 3; i++) {
			assertEquals(value + adv[i] - mean, q[i], 1e-12);
		}
		List<Matrix> params = layer.getParameters();
		// Adding the input matrix makes the gradient check cover the gradient reaching the input
		// as well as the weights.
		params.add(in.matrices[0]);
		GradientCheck.check(gr -> layer.forward(in, gr), params);
	}

	@Test
	public void aPrioritySumAboveTheRealOneStillDrawsReplays() throws Exception {
		Random r = new Random(8);
		NeuralNetwork model = new NeuralNetwork();
		model.addLayer(new FeedForwardLayer(4, 3, new LinearUnit(), 0.5, r));
		DeepRLAgent agent = new DeepRLAgent(model, 3, 0.001, new Adam(), new LossSumOfSquares(), 0.8, 0.1, 64, r, null);
		for (int i = 0; i < 20; i++) {
			// Twenty transitions, with actions cycling 0, 1, 2, rewards alternating 0 and 1, and
			// none terminal.
			agent.feedback(Tensor.rand(1, 4, 1, 1.0, r), i % 3, i % 2, false);
		}
		// As rounding drift over many priority updates can leave it.
		Field sum = DeepRLAgent.class.getDeclaredField("prioritySum");
		sum.setAccessible(true);
		// Leaves the recorded total ten times the real one; train must still return a finite
		// result.
		sum.setDouble(agent, sum.getDouble(agent) * 10);
		assertTrue(Double.isFinite(agent.train(20)));
	}
}
