package trainer;

import pelnotec.GPUGraph;
import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

import model.NeuralNetwork;

import util.CLUtils;
import util.FileIO;
import util.NNDevice;

/**
 * Class for training a Boundary Equilibrium Generative Adversarial Network
 *
 */
public class GANTrainer {

	
	private Optimizer method;
	private double gamma; // parameter used to balance image diversity / quality. A common value to use would be 0.75
 	/**
 	 * Set to null by dispose(), after which train() throws.
 	 */
 	private Graph trainGraph;
	
	/**
	 * Create a new trainer for BEGAN networks using CPU calculation
	 * @param method optimization method to use
	 * @param gamma ridgidity parameter (recommend 0.75)
	 */
	public GANTrainer(Optimizer method, double gamma) {
		this.method = method;
		this.gamma = gamma;
		trainGraph = new Graph(true);
	}
	
	/**
	 * Create a new trainer for BEGAN networks
	 * @param method optimization method to use
	 * @param gamma ridgidity parameter (recommend 0.75)
	 * @param dev null if CPU calculation should be used. dev[0] specifies GPU to use during calculation, while dev[1] used to cache necessary parameters, which can be null
	 * @throws Exception thrown if invalid device is given
	 */
	public GANTrainer(Optimizer method, double gamma, NNDevice... dev) throws Exception {
		this.method = method;
		this.gamma = gamma;
		// Device choice is made in createGraph.
		trainGraph = createGraph(dev, true);
	}
	
	/**
	 * Called to begin the training process
	 * @param generator Generator network to train
	 * @param discriminator Discriminator network to train
	 * @param learningRate learning rate to use. This value is scaided depending on update method used
	 * @param epochs number of epochs to train
	 * @param batchSize minibatch size to use during training. Each minibatch performs one update
	 * @param data original data set
	 * @param reportEveryNthEpoch interval for how many epochs should pass before a report is displayed
	 * @param generatorSavefile filename to use for saving the trained generator model
	 * @param discriminatorSavefile filename to use for saving the trained discriminator model
	 * @param loadFromSave if true, networks will load values from the specified save file before training. An error message will pop up and training will continue using freshly initialized model if loading fails
	 * @param autosave if true, network will save network state into the specified save file after every epoch
	 * @param rng Random object to use for sampling and noise
	 * @return GAN loss reported for the last epoch
	 * @throws Exception thrown during invalid state (disposed) or invalid calculations
	 */
	public double train(NeuralNetwork generator, NeuralNetwork discriminator, double learningRate, int epochs, int batchSize, DataSet data, int reportEveryNthEpoch, String generatorSavefile, String discriminatorSavefile, boolean loadFromSave, boolean autosave, Random rng) throws Exception {
		// Returned as is when epochs <= 0.
		double result = 1.0;
		if(trainGraph == null) {
			throw new Exception("Trainer disposed");
		}
		// A load failure is only printed, and training goes on with the networks' current values.
		if(loadFromSave == true) {
			System.out.println("initializing model from saved state...");
			try {
				FileIO.loadNeuralNetwork(generatorSavefile, generator);
				FileIO.loadNeuralNetwork(discriminatorSavefile, discriminator);
			}catch(Exception e) {
				System.out.println("Oops. Unable to load from a saved state.");	
				System.out.println("WARNING: " + e.getMessage());
				System.out.println("Continuing from freshly initialized model instead.");
			}
		}
		for(int epoch = 0; epoch<epochs; epoch++) {
			//string format
			String show = "Trainer: epoch[";
			show += Integer.toString(epoch+1);
			show += "/";
			show += Integer.toString(epochs);
			show += "]";
			System.out.println(show);
			
			// Each epoch is one passTensors call: batchSize random samples followed by a single
			// parameter update.
			double reportedLossTrain = passTensors(learningRate, generator, discriminator, batchSize, data.inputDimension, data.training, true, rng);
			result = reportedLossTrain;
			// Throwing here skips this epoch's autosave, so the save files keep the last finite
			// state. The weights in memory have already been updated.
			if(Double.isNaN(reportedLossTrain) || Double.isInfinite(reportedLossTrain)) {
				throw new Exception("WARNING: invalid value for training loss. Try lowering learning rate."); 
			}
			show = "train loss = ";
			show += String.format("%.5f",reportedLossTrain);
			System.out.println(show);
			
			// With N=5, reports follow epochs 5, 10 and so on. N must not be 0, since the modulo
			// would throw ArithmeticException.
			if(epoch % reportEveryNthEpoch == reportEveryNthEpoch-1) {
				data.DisplayReport(generator, rng);
			}
			if(autosave == true) {
				System.out.println("Autosaving model...");
				FileIO.saveNeuralNetwork(generatorSavefile, generator);
				FileIO.saveNeuralNetwork(discriminatorSavefile, discriminator);
				System.out.println("Complete!");
			} 
			// Only an exactly zero loss ends training early.
			if(reportedLossTrain==0) {
				System.out.println("Optimal loss reached. Trainer done.");
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Cleans up resources used to train the neural networks. Must be called after last calling train()
	 */
	public void dispose() {
		trainGraph.cleanUp();
		trainGraph = null;
	}
	
	/**
	 * Null, empty, or a null first entry gives a CPU graph. One device computes; a second one
	 * caches parameters. Further entries are ignored.
	 */
	private synchronized Graph createGraph(NNDevice[] dev, boolean applyTraining) throws Exception {
		if(dev == null || dev.length==0 || dev[0] == null) {
			return new Graph(applyTraining);
		}	
		if(dev.length==1) {
			return CLUtils.createGraph(dev[0], applyTraining);
		}else {
			return CLUtils.createGraph(dev[0], dev[1], applyTraining);
		}
	}
	/**
	 * BEGAN balance term, kept across calls and epochs and clamped to [0.001, 1]. m_s holds the
	 * value for the last sample only.
	 */
	public double k_s = 0;
	public double m_s = 0;
	
	/**
	 * passes one minibatch through generator and discriminator, accumulates the adversarial losses and applies the update
	 * @return averaged discriminator and generator loss of the minibatch
	 * @throws Exception
	 */
	private double passTensors(double learningRate, NeuralNetwork generator, NeuralNetwork discriminator, int batchSize, DataSet.TensorDimensions seedSize, List<DataSequence> sequences, boolean applyTraining, Random rng) throws Exception {
		
		double numLossDisc = 0;
		double denomLossDisc = 0;
		double numLossGen = 0;
		double denomLossGen = 0;
	
		Tensor genIn = null;
		Tensor real_in = null;
		Tensor fakeImg = null;
		Tensor fakeEnergy = null;
		Tensor realEnergy = null;
		
		//show minibatch progress
		System.out.print("|");
		// A 100-character ruler, matching the 100 '>' marks printed over the minibatch.
		for(int i = 0;i<98;i++) {
			System.out.print("-");
		}
		System.out.println("|");
		
		int totalSteps = batchSize;
		int prevPercent = 0;
		// Parameters stay on the device for the whole minibatch and are released after the update.
		if(trainGraph instanceof GPUGraph) {
			((GPUGraph) trainGraph).forceKeepParameters(true);
		}
		for(int j = 0;j<batchSize;j++) {
			
			//show mini progress
			int currPercent = (int)(((double)j/(double)totalSteps)*100);
			while(currPercent > prevPercent) {
				System.out.print(">");
				prevPercent++;
			}
			
			discriminator.resetState();
			generator.resetState();
			
			genIn = betterRandom(seedSize, rng);
			// The generator's first pass is not recorded for backprop.
			trainGraph.setApplyingBackprop(false);
			fakeImg = generator.forward(genIn, trainGraph);
			trainGraph.setApplyingBackprop(true);
			// The sample is cloned so the noise below does not change the data set.
			real_in = getRandomTensorStep(sequences, rng).input.clone();
			//add noise before the discriminator
			for(int i = 0;i<fakeImg.depth;i++) {
				Matrix m1 = fakeImg.matrices[i];
				Matrix m2 = real_in.matrices[i];
				for(int l = 0;l<m1.w.length;l++) {
					// Uniform noise in [-0.1, 0.1) is added to both tensors in place. Real and
					// fake tensors must match in depth and matrix size.
					m1.w[l] += (2.0*rng.nextDouble() - 1.0) * 0.1;
					m2.w[l] += (2.0*rng.nextDouble() - 1.0) * 0.1;
				}
			}
			Tensor fake_in = fakeImg.clone();
			// The discriminator output is decoded by the generator, so the energy is a
			// reconstruction of the input. fake_in is cloned after the noise, so it carries the
			// same noise.
			fakeEnergy = generator.forward(discriminator.forward(fake_in, trainGraph), trainGraph);
			realEnergy = generator.forward(discriminator.forward(real_in, trainGraph), trainGraph);
			numLossDisc += full_d_loss(real_in, fake_in, realEnergy, fakeEnergy, k_s);
			// The denominators count samples, so the returned losses are per-sample means.
			denomLossDisc += 1.0;
			numLossGen += L_loss(fakeImg, fakeEnergy);
			denomLossGen += 1.0;
			if(applyTraining) {
				full_d_loss_backward(real_in, fake_in, realEnergy, fakeEnergy, k_s);
				L_loss_backward(fakeImg, fakeEnergy, 1.0);
			}
			// Example: gamma 0.75, real loss 0.2 and fake loss 0.1 give a balance of 0.05. With
			// batchSize 10, k_s then grows by 0.000005.
			double balance = gamma * L_loss(real_in, realEnergy) - L_loss(fakeImg, fakeEnergy);
			k_s = k_s + 0.001 / (double)batchSize * balance;
			m_s = L_loss(real_in, realEnergy) + abs(balance);
			k_s = Math.max(0.001, Math.min(1.0, k_s));

				
		}
		
		if(applyTraining == true) {
			// Backward runs once for the whole minibatch, and both networks are then updated with
			// the same learning rate.
			trainGraph.backward();
			method.updateParameters(discriminator, learningRate,batchSize);
			method.updateParameters(generator, learningRate, batchSize);
		}
		if(trainGraph instanceof GPUGraph) {
			((GPUGraph) trainGraph).forceKeepParameters(false);
		}
		
		//finish minibatch
		for(int i = 0;i<100-prevPercent;i++) {
			System.out.print(">");
		}
		System.out.println();
		// With batchSize 0 both denominators are 0, the result is NaN, and train() throws.
		return Math.abs(numLossDisc / denomLossDisc + numLossGen/denomLossGen) * 0.5;
		
	}
	
	private DataStep getRandomTensorStep(List<DataSequence> s, Random rng) {
		// The list and the chosen sequence must be non-empty, since nextInt(0) throws
		// IllegalArgumentException.
		DataSequence seq = s.get(rng.nextInt(s.size()));
		return seq.getDataStep(rng.nextInt(seq.getSequenceLength()));
	}
	
	private Tensor betterRandom(DataSet.TensorDimensions dim, Random r) {
		Tensor t = new Tensor(dim.getWidth(),dim.getHeight(),dim.getDepth());
		double d = 0;
		for(int i = 0;i<dim.getDepth();i++) {
			Matrix m = t.matrices[i];
			for(int j = 0;j<m.w.length;j++) {
				d = r.nextGaussian();
				// Rejection sampling keeps only Gaussian draws in [0, 1]. About 34% of draws are
				// accepted, giving a truncated half-normal.
				while(d < 0 || d > 1) {
					d = r.nextGaussian();
				}
				m.w[j] = d;
			}
		}
		return t;
	}
	
	
	/**
	 * discriminator loss: loss on real data minus k times loss on generated data
	 */
	private double full_d_loss(Tensor real_original, Tensor fake_original, Tensor real_D, Tensor fake_D, double k) throws Exception {
		// Loss on real data minus k times the loss on generated data.
		return (L_loss(real_original, real_D) - k * L_loss(fake_original, fake_D));
	}
	
	/**
	 * derivative of full_d_loss
	 * @param real_original
	 * @param fake_original
	 * @param real_D
	 * @param fake_D
	 * @param k
	 * @throws Exception
	 */
	private void full_d_loss_backward(Tensor real_original, Tensor fake_original, Tensor real_D, Tensor fake_D, double k) throws Exception {
		L_loss_backward(real_original, real_D, 1.0);
		L_loss_backward(fake_original, fake_D, -k);
	}
	
	/**
	 * reconstruction loss between the original tensor and the network output
	 */
	private double L_loss(Tensor original, Tensor d_out) throws Exception {
		//mean squared error
		if(!(d_out.depth == original.depth && d_out.height == original.height && d_out.width == original.width)) {
			throw new Exception("Invalid dims");
		}
		//number of neurons
		int n = d_out.depth * d_out.width * d_out.height;
		double res = 0;
		for(int i = 0;i<d_out.depth; i++) {
			Matrix m1 = original.matrices[i];
			Matrix m2 = d_out.matrices[i];
			for(int j = 0;j<m1.w.length;j++) {
				res += Math.pow(abs(m1.w[j] - m2.w[j]), 2);
			}
		}
		//average / expected value
		res = res / (double)n;
		return res;
	}
	
	/**
	 * derivative of L_loss scaled by coefficient k
	 * @param original
	 * @param d_out
	 * @param k
	 * @throws Exception
	 */
	private void L_loss_backward(Tensor original, Tensor d_out, double k) throws Exception {
		if(!(d_out.depth == original.depth && d_out.height == original.height && d_out.width == original.width)) {
			throw new Exception("Invalid dims");
		}
		//number of neurons, as in L_loss
		int n = d_out.depth * d_out.width * d_out.height;
		for(int i = 0;i<d_out.depth; i++) {
			Matrix m1 = original.matrices[i];
			Matrix m2 = d_out.matrices[i];
			for(int j = 0;j<m1.dw.length;j++) {
				//derivative of the averaged squared error
				double inner = (m1.w[j] - m2.w[j]) / (double)n;
				inner *= 2;
				inner *= -1;
				// Adds, so the gradients of several losses on the same d_out all count.
				m2.dw[j] += k * inner;
			}
		}
	}
	
	private double abs(double value) {
		// Returns 0 for zero input.
		if(value <= 0) {
			return 0 - value;
		}else return value;
	}
	

}
