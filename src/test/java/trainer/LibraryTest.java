/*
 * Builds one network with convolution, normalization, pooling, flattening, dropout, dense and LSTM
 * layers, and trains it on a small synthetic set. The tests check that each optimizer at least
 * halves the reported loss, that a network saved by FileIO and loaded into a differently seeded
 * copy gives identical outputs in both file modes, and that a NaN validation loss is returned
 * rather than thrown.
 */
package trainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import loss.LossSumOfSquares;

import matrix.Tensor;

import model.ConvFlatten;
import model.ConvLayer;
import model.ConvPool;
import model.Dropout;
import model.FeedForwardLayer;
import model.LstmLayer;
import model.NeuralNetwork;
import model.NormalizeLayer;

import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;
import nonlinearities.RectifiedLinearUnit;
import nonlinearities.TanhUnit;

import util.FileIO;

/**
 * A network of every kind of layer trains under each optimizer, and FileIO
 * saves it and loads it back.
 */
public class LibraryTest {

	/**
	 * Sizes chain from layer to layer: 6x6x1 in, 6x6x2 after the convolution, 3x3x2 after pooling,
	 * 18 after flattening, then 8, 6 and finally 2 outputs.
	 */
	private static NeuralNetwork build(Random rng, double dropChance) {
		NeuralNetwork net = new NeuralNetwork();
		// The true argument sits where the layer tests pass the multithreading flag.
		net.addLayer(new ConvLayer(6, 6, 1, 3, 3, 2, 1, 1, new RectifiedLinearUnit(0.1), 0.3, rng, false, true, 2));
		net.addLayer(new NormalizeLayer(1e-8, 0.05, rng));
		net.addLayer(new ConvPool(6, 6, 2, 2, 2, 2));
		net.addLayer(new ConvFlatten(3, 3, 2));
		// The drop chance is a parameter so the save test can build both networks with 0.0.
		net.addLayer(new Dropout(dropChance));
		net.addLayer(new FeedForwardLayer(18, 8, new TanhUnit(), 0.3, rng));
		net.addLayer(new LstmLayer(8, 6, 0.3, rng));
		net.addLayer(new FeedForwardLayer(6, 2, new LinearUnit(), 0.3, rng));
		return net;
	}

	/**
	 * Each step's target is the sum of the image's left half and of its right half, scaled down.
	 */
	private static class HalvesDataSet extends DataSet {
		HalvesDataSet(Random rng) {
			// The same loss object is used for training and for reporting.
			lossTraining = lossReporting = new LossSumOfSquares();
			training = new ArrayList<DataSequence>();
			for (int s = 0; s < 6; s++) {
				DataSequence seq = new DataSequence();
				for (int step = 0; step < 3; step++) {
					Tensor in = Tensor.rand(6, 6, 1, 1.0, rng);
					// x / 3 sends columns 0 to 2 to entry 0 and columns 3 to 5 to entry 1, each
					// pixel divided by 6. If every pixel were 0.6, both entries would be 18 x 0.6
					// / 6 = 1.8.
					Tensor target = new Tensor(1, 2, 1);
					for (int x = 0; x < 6; x++) {
						for (int y = 0; y < 6; y++) {
							target.matrices[0].w[x / 3] += in.getValueAt(x, y, 0) / 6.0;
						}
					}
					seq.addDataStep(new DataStep(in, target));
				}
				training.add(seq);
			}
		}

		@Override
		public void DisplayReport(NeuralNetwork model, Random rng) throws Exception {}

		@Override
		public Nonlinearity getModelOutputUnitToUse() {
			return new LinearUnit();
		}
	}

	@Test
	public void eachOptimizerLowersTheLoss() throws Exception {
		Optimizer[] optimizers = {new BasicSGD(0.5), new RMSProp(), new Adam(), new AMSGrad()};
		// Learning rates are paired with the optimizers above by index.
		double[] rates = {0.05, 0.003, 0.01, 0.01};
		for (int i = 0; i < optimizers.length; i++) {
			// A new generator with seed 11 for each optimizer, so every optimizer starts from the
			// same network and data.
			Random rng = new Random(11);
			NeuralNetwork net = build(rng, 0.05);
			HalvesDataSet data = new HalvesDataSet(rng);
			Trainer trainer = new Trainer(optimizers[i]);
			// The call with 1 as its third argument gives the baseline. The call with 30 continues
			// on the same network, and its result must fall below half the baseline.
			double first = trainer.train(net, rates[i], 1, data, 100, null, false, false, rng);
			double last = trainer.train(net, rates[i], 30, data, 100, null, false, false, rng);
			assertTrue(last < 0.5 * first, optimizers[i].getClass().getSimpleName() + ": " + first + " -> " + last);
		}
	}

	@Test
	public void savedNetworksLoadToTheSameOutputs(@TempDir Path dir) throws Exception {
		Random rng = new Random(4);
		NeuralNetwork net = build(rng, 0.0);
		new Trainer(new Adam()).train(net, 0.01, 2, new HalvesDataSet(rng), 100, null, false, false, rng);
		Tensor in = Tensor.rand(6, 6, 1, 1.0, rng);
		for (boolean compressed : new boolean[] {false, true}) {
			// One file per mode, named netfalse.dat and nettrue.dat.
			File f = dir.resolve("net" + compressed + ".dat").toFile();
			FileIO.saveNeuralNetwork(f.getPath(), net, compressed);
			// Built from seed 99, so its weights differ from the trained ones until loading
			// replaces them.
			NeuralNetwork loaded = build(new Random(99), 0.0);
			FileIO.loadNeuralNetwork(f.getPath(), loaded, compressed);
			// Clears the LSTM state that training left in the trained network, since the freshly
			// built one has none.
			net.resetState();
			double[] expected = net.forward(in.clone(), new Graph(false)).matrices[0].w;
			double[] actual = loaded.forward(in.clone(), new Graph(false)).matrices[0].w;
			for (int i = 0; i < expected.length; i++) {
				assertEquals(expected[i], actual[i], 0.0);
			}
			// The counter t must also survive the save and load.
			assertEquals(net.t, loaded.t);
		}
	}

	@Test
	public void aNaNValidationLossLeavesTrainingOn() throws Exception {
		Random rng = new Random(5);
		NeuralNetwork net = build(rng, 0.0);
		HalvesDataSet data = new HalvesDataSet(rng);
		DataSequence nan = new DataSequence();
		Tensor target = new Tensor(1, 2, 1);
		// The only validation sequence has a NaN target, so train must return NaN rather than
		// throw.
		target.matrices[0].w[0] = Double.NaN;
		nan.addDataStep(new DataStep(Tensor.rand(6, 6, 1, 1.0, rng), target));
		data.validation = new ArrayList<DataSequence>();
		data.validation.add(nan);
		assertTrue(Double.isNaN(new Trainer(new Adam()).train(net, 0.01, 2, data, 100, null, false, false, rng)));
	}
}
