/*
 * Trains a reinforcement-learning agent to play a paddle game from screen pixels. main builds a
 * convolutional network feeding two dense heads, opens three windows that show feature maps
 * through ViewerLayer, and hands the combined model to a DeepRLExample. Its constructor wraps the
 * model in a DeepRLAgent and restores weights and a game counter from two files. run then plays
 * games, feeding the agent the last four grayscale frames and each step's score change as reward,
 * training after every game and logging to a CSV file. The game counter ts sets the exploration
 * rate and is kept across runs.
 */
package examples.deepRL;

import pelnotec.GPUGraph;
import pelnotec.Graph;

import edu.cornell.lassp.houle.RngPack.RanMT;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.List;
import java.util.Random;

import javax.swing.UIManager;

import loss.LossSumOfSquares;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvDense;
import model.ConvFlatten;
import model.ConvLayer;
import model.Dropout;
import model.FeedForwardLayer;
import model.NeuralNetwork;
import model.NormalizeLayer;
import model.TensorLayer;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;

import zenneLio.lstmStuff.gameThingy.BreakoutGame;

import trainer.Adam;
import trainer.Optimizer;

import util.CLUtils;
import util.NNDevice;

public class DeepRLExample {
	
	/**
	 * Pass-through layer that returns its input unchanged and only draws chosen channels of it in
	 * a NeuralNetworkDisplay. The first three indices become red, green and blue, two indices
	 * leave blue to the display, and one index draws a grayscale map.
	 */
	public static class ViewerLayer implements TensorLayer {
		
		NeuralNetworkDisplay dp;
		int[] indices;
		private boolean showGradients;

		public ViewerLayer(NeuralNetworkDisplay dp, boolean showGradients, int... indices) {
			this.dp = dp;
			this.showGradients = showGradients;
			this.dp.setShowGradients(showGradients);
			// Copies the varargs array so later changes to the caller's array do not alter which
			// channels are shown.
			this.indices = new int[indices.length];
			for (int i = 0; i < indices.length; i++) {
				this.indices[i] = indices[i];
			}
		}

		@Override
		public Tensor forward(final Tensor input, Graph g) throws Exception {
			// Without gradient mode the activations are drawn at once during the forward pass.
			if (!showGradients) {
				if (indices.length >= 3) {
					dp.showFeatures(input.matrices[indices[0]], input.matrices[indices[1]], input.matrices[indices[2]]);
				}

				if (indices.length == 2) {
					dp.showFeatures(input.matrices[indices[0]], input.matrices[indices[1]]);
				}

				if (indices.length == 1) {
					dp.showFeatures(input.matrices[indices[0]]);
				}
			}
			// In gradient mode drawing is deferred to a step registered on the graph, so it
			// happens only while the graph applies backprop. The display's gradient flag changes
			// the output only for a single index, because the multi-channel path of the display
			// reads values, not gradients.
			if (showGradients && g.isApplyingBackprop()) {
				g.addBackprop(new Runnable() {

					@Override
					public void run() {
						if (indices.length >= 3) {
							dp.showFeatures(input.matrices[indices[0]], input.matrices[indices[1]], input.matrices[indices[2]]);
						}

						if (indices.length == 2) {
							dp.showFeatures(input.matrices[indices[0]], input.matrices[indices[1]]);
						}

						if (indices.length == 1) {
							dp.showFeatures(input.matrices[indices[0]]);
						}

					}

				});
			}
			return input;
		}

		public boolean isShowGradients() {
			return showGradients;
		}

		public void setShowGradients(boolean showGradients) {
			this.showGradients = showGradients;
			// Kept in step with the display, whose flag picks gradients over values in
			// single-channel drawing.
			dp.setShowGradients(showGradients);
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
			// The clone draws into the same display window as the original.
			return new ViewerLayer(dp, showGradients, indices);
		}

		@Override
		public void saveState(DataOutputStream fos) throws Exception {

		}

		@Override
		public void loadState(DataInputStream fis) throws Exception {

		}

	}

	private BreakoutGame game;
	private int ts;

	/**
	 * Starting exploration rate, also handed to the agent's constructor; replaced by the ts-based
	 * schedule once a counter file is read or a game finishes.
	 */
	private double epsilon = 0.1;

	private static NeuralNetworkDisplay dp;
	private static NeuralNetworkDisplay dp2;
	private static NeuralNetworkDisplay dp3;

	private DeepRLAgent agent = null;

	/**
	 * savePath holds the agent's own saved state; savePath2, the same name plus a suffix, holds
	 * only the int game counter ts.
	 */
	private File savePath;
	private File savePath2;

	public DeepRLExample(NeuralNetwork model, String savePath, double tau, double alpha, int bufferSize, Optimizer method)
			throws Exception {
		this(model, savePath, tau, alpha, bufferSize, method, (NNDevice[]) null);
	}
	
	public DeepRLExample(NeuralNetwork model, String savePath, double tau, double alpha, int bufferSize, Optimizer method, NNDevice... dev)
			throws Exception {
		agent = new DeepRLAgent(model, 3, 0.0001, method, new LossSumOfSquares(), 0.8, epsilon, bufferSize, new Random(), dev);
		agent.setAlpha(alpha);
		agent.setTau(tau);

		this.savePath = new File(savePath);
		savePath2 = new File(savePath + "_a.dat");
		agent.setRandomActFrames(2);
		// Loading runs after the agent is configured, so a restored exploration rate overrides the
		// default.
		loadNetwork();

	}

	/**
	 * Each file is read only if it exists; any failure while loading falls back to ts 0 and an
	 * exploration rate of 0.1.
	 */
	private void loadNetwork() {
		try {
			if (savePath.exists()) agent.load(savePath);
			if (savePath2.exists()) {
				FileInputStream fis = new FileInputStream(savePath2);
				DataInputStream dis = new DataInputStream(fis);
				ts = dis.readInt();

				// The rate oscillates with sin(ts/4) and decays by 0.9995 per game. At ts 0 sin is
				// 0, so the rate is 0 and the floor below lifts it to 0.05; at ts 6 it is about
				// 0.9975 × 0.997 ≈ 0.99.
				epsilon = Math.abs(Math.sin(ts / 4.0)) * Math.pow(0.9995, ts);
				// Values under 0.05 get 0.05 added, so the rate never drops below 0.05.
				if (epsilon < 0.05) {
					epsilon += 0.05;
				}

				agent.setExplorationRate(epsilon);
				dis.close();
			}
		} catch (Exception e) {
			System.err.println("Error loading settings (using defaults): ");
			e.printStackTrace();
			ts = 0;
			epsilon = 0.1;
			agent.setExplorationRate(epsilon);
		}
	}

	/**
	 * Writes the weights through the agent, then the counter; a failure is printed and training
	 * carries on.
	 */
	private void saveNetwork() {
		try {
			agent.save(savePath);
			FileOutputStream fos = new FileOutputStream(savePath2);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(ts);
			dos.close();
		} catch (Exception e) {
			System.err.println("Error saving settings: ");
			e.printStackTrace();
		}
	}

	public void startGame() {
		game = new BreakoutGame();
		game.create();
		game.init();
		game.renderNextFrame();
	}

	public void stopGame() {
		game.destroy();
		game = null;
	}

	public void run(int games) {
		startGame();
		game.renderNextFrame();
		BufferedImage t = null;
		// Input tensor of four frames, oldest in slot 0 and newest in slot 3.
		Tensor inBuffer = new Tensor(84, 84, 4);
		double previousScore = 0.0;

		RanMT random = new RanMT();

		try {
			game.renderNextFrame();
			game.setPaddleSpeed(3);
			// Opened in append mode, so rows from earlier runs are kept.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File("scores.csv"), true));
			for (int x = 0; x < games; x++) {
				int stillCount = 0;
				int rightCount = 0;
				int leftCount = 0;
				int stepCounter = 0;
				inBuffer = new Tensor(84, 84, 4);
				// Prefills slots 1 to 3 with three consecutive frames, each with added noise
				// scaled by 0.05. Slot 0 keeps the new tensor's contents until the first step
				// shifts it out.
				for (int i = 0; i < 3; i++) {
					t = game.getCurrentFrame();
					game.renderNextFrame();
					Matrix t_m = grayscale(t);

					for (int j = 0; j < t_m.w.length; j++) {
						t_m.w[j] += random.raw() * 0.05;
					}

					inBuffer.matrices[i + 1] = t_m;
				}
				// This frame follows the prefilled ones and becomes the newest input at the first
				// step.
				t = game.getCurrentFrame();

				System.out.println(Integer.toString(x + 1) + "," + Integer.toString(games));
				previousScore = 0.0;

				if (agent.graph instanceof GPUGraph) {
					((GPUGraph) agent.graph).forceKeepParameters(true);
				}

				// Per step: shift the frame stack one slot toward 0, append the current frame, let
				// the agent choose, apply the choice, advance one frame, and report the score
				// change as reward.
				while (!game.isGameOver()) {
					stepCounter++;

					inBuffer.matrices[0] = inBuffer.matrices[1];
					inBuffer.matrices[1] = inBuffer.matrices[2];
					inBuffer.matrices[2] = inBuffer.matrices[3];
					
					Matrix t_m = grayscale(t);

					// Noise at each step is smaller than in the prefill, scaled by 0.01.
					for (int i = 0; i < t_m.w.length; i++) {
						t_m.w[i] += random.raw() * 0.01;
					}

					inBuffer.matrices[3] = t_m;
					int action = agent.think(inBuffer);
					if (action == 0) stillCount++;
					if (action == 1) rightCount++;
					if (action == 2) leftCount++;
					
					// Action 0 releases both keys, 1 holds right and 2 holds left; any other value
					// is treated like 0.
					if (action == 0) {
						game.setRight(false);
						game.setLeft(false);
					} else if (action == 1) {
						game.setRight(true);
						game.setLeft(false);
					} else if (action == 2) {
						game.setRight(false);
						game.setLeft(true);
					} else {
						game.setRight(false);
						game.setLeft(false);
					}
					game.renderNextFrame();
					// Reward is the score change over one frame; a score going from 4 to 5 gives
					// 1.
					double reward = game.getScore() - previousScore;
					previousScore = game.getScore();
					// A negative reward is passed as the terminal flag.
					agent.feedback(inBuffer, action, reward, reward < 0.0);
					t = game.getCurrentFrame();
				}

				System.out.println("[DEBUG]: Final score was " + Double.toString(game.getScore()));

				System.out.println("[DEBUG]: Now training...");

				// Training runs once per finished game and is given the number of steps played.
				double loss = agent.train(stepCounter);
				// A non-finite loss closes the log and leaves run at once, skipping both saves and
				// the graph cleanup.
				if(Double.isInfinite(loss) || Double.isNaN(loss)) {
					System.err.println("[ERR]: Invalid loss of " + Double.toString(loss) + "!");
					bw.close();
					return;
				}
				
				System.out.println("[DEBUG]: Training done.");
				
				// CSV row: final score, loss, then the share of steps spent moving right, moving
				// left and standing still as percentages, followed by a trailing comma.
				bw.write(Double.toString(game.getScore()) + "," + Double.toString(loss) + "," + Double.toString((double)rightCount/(double)stepCounter * 100.0) + "," + Double.toString((double)leftCount/(double)stepCounter * 100.0) + "," + Double.toString((double)stillCount/(double)stepCounter * 100.0)+"," );
				bw.newLine();
				bw.flush();

				game.init();
				System.gc();

				// ts counts finished games across runs, since it is restored from the counter file
				// and saved back to it.
				ts++;
				epsilon = Math.abs(Math.sin(ts / 4.0)) * Math.pow(0.9995, ts);
				if (epsilon < 0.05) {
					epsilon += 0.05;
				}
				agent.setExplorationRate(epsilon);
				System.out.println("[DEBUG]: Epsilon: " + epsilon);
				// Autosaves after games 1, 17, 33 and so on, because x starts at 0.
				if (x % 16 == 0) {
					System.out.println("[DEBUG]: Autosaving...");
					saveNetwork();
				}
			}
			bw.close();
			System.out.println("[DEBUG]: Autosaving...");
			saveNetwork();
			agent.cleanUpGraphs();
		} catch (Exception e) {
			System.err.println("Error while playing game: ");
			e.printStackTrace();
		}
	}

	/**
	 * Converts an image to a matrix of brightness in 0..1 by averaging red, green and blue; a pure
	 * red pixel gives 85/255 ≈ 0.33.
	 */
	private Matrix grayscale(BufferedImage in) throws Exception {
		Matrix toReturn = new Matrix(in.getHeight(), in.getWidth());

		for (int i = 0; i < in.getWidth(); i++) {
			for (int j = 0; j < in.getHeight(); j++) {
				int argb = in.getRGB(i, j);
				int r = (argb >> 16 & 0xFF);
				int g = (argb >> 8 & 0xFF);
				int b = (argb & 0xFF);
				double gray = r / 3.0 + g / 3.0 + b / 3.0;
				// image x maps to the matrix column, image y to the row
				toReturn.setW(j, i, gray / 255.0);

			}
		}
		
		return toReturn;
	}

	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each window's pixel size roughly matches a conv output size scaled up: 20×12 = 240, 9×27
		// = 243, 7×35 = 245.
		dp = new NeuralNetworkDisplay(20, 20, 12);
		dp2 = new NeuralNetworkDisplay(9, 9, 27);
		dp3 = new NeuralNetworkDisplay(7, 7, 35);

		// Four ints resolve to the varargs overload, giving the title "Layer 0, outputs 0,1,2".
		dp.setTitle(0, 0, 1, 2);
		dp.setLocation(700, 150);

		dp2.setTitle(1, 0, 1, 2);
		dp2.setLocation(700, 300);

		dp3.setTitle(2, 0, 1, 2);
		dp3.setLocation(700, 450);

		Random random = new Random();
		int cores = 4;
		NeuralNetwork model1 = new NeuralNetwork();
		// Spatial sizes chain as (in − kernel)/stride + 1: (84−8)/4+1 = 20, then (20−4)/2+1 = 9,
		// then (9−3)/1+1 = 7. Each following layer and display therefore takes 20, 9 and 7.
		model1.addLayer(new ConvLayer(84, 84, 4, 8, 8, 32, 4, 0, new ExponentialLinearUnit(1.0), 0.010, random, true, true, cores));
		model1.addLayer(new NormalizeLayer(1e-8, 0.08, random));
		model1.addLayer(new ViewerLayer(dp, false, 0, 1, 2));
		model1.addLayer(new ConvLayer(20, 20, 32, 4, 4, 64, 2, 0, new ExponentialLinearUnit(1.0), 0.010, random, true, true, cores));
		model1.addLayer(new NormalizeLayer(1e-8, 0.08, random));
		model1.addLayer(new ViewerLayer(dp2, false, 0, 1, 2));
		model1.addLayer(new ConvLayer(9, 9, 64, 3, 3, 64, 1, 0, new ExponentialLinearUnit(1.0), 0.013888888888888888, random, true, true, cores));
		model1.addLayer(new ViewerLayer(dp3, false, 0, 1, 2));
		// Flattening 7×7×64 gives the 3136 inputs that both dense heads expect.
		model1.addLayer(new ConvFlatten(7, 7, 64));
		
		// Two heads share the flattened features: a_net yields three outputs, matching the three
		// actions run applies, and v_net yields one. AggregationLayer combines them with model1.
		NeuralNetwork a_net = new NeuralNetwork();
		a_net.addLayer(new Dropout(0.1));
		a_net.addLayer(new ConvDense(new FeedForwardLayer(7 * 7 * 64, 3, new LinearUnit(), Math.sqrt(0.0033333333333333335), random)));
		NeuralNetwork v_net = new NeuralNetwork();
		v_net.addLayer(new Dropout(0.1));
		v_net.addLayer(new ConvDense(new FeedForwardLayer(7 * 7 * 64, 1, new LinearUnit(), 0.0625, random)));
		NeuralNetwork finalModel = new NeuralNetwork();
		finalModel.addLayer(new AggregationLayer(model1, a_net, v_net));
		
		// Counts only model1's weights; the heads' parameters are not included.
		long total = 0;
		for (Matrix m : model1.getParameters()) {
			total += m.w.length;
		}

		System.out.println(Long.toString(total) + " total parameters.");

		dp.setVisible(true);
		dp2.setVisible(true);
		dp3.setVisible(true);

		DeepRLExample ai = null;

		NNDevice[] dev = null;
		
		dev = CLUtils.findDevice("AMD", "Tahiti");

		try {
			// tau 0.001 and alpha 0.75 go to the agent's setters, and the agent's buffer size is
			// 16384.
			ai = new DeepRLExample(finalModel, "D:\\models\\CatchAI.dat" , 0.001, 0.75, 16384, new Adam(0.9, 0.999, 1e-8), dev);
		} catch (Exception e) {
			System.err.println("Error creating AI: ");
			e.printStackTrace();
			System.exit(1);
		}
		// Plays 10240 games; the game is stopped only after run returns.
		ai.run(10240);
		try {
			Thread.sleep(1000);
			ai.stopGame();
		} catch (Exception e) {
			System.err.println("Error closing game: ");
			e.printStackTrace();
			System.exit(1);
		}
		if (dp != null) dp.setVisible(false);
		if (dp2 != null) dp2.setVisible(false);
		if (dp3 != null) dp3.setVisible(false);
		System.exit(0);

	}

}
