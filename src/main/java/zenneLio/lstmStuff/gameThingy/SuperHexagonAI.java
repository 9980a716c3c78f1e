package zenneLio.lstmStuff.gameThingy;

import pelnotec.GPUGraph;

import edu.cornell.lassp.houle.RngPack.BetterRandom;
import edu.cornell.lassp.houle.RngPack.RanMT;
import edu.cornell.lassp.houle.RngPack.Ranecu;

import examples.deepRL.AggregationLayer;
import examples.deepRL.DeepRLAgent;
import examples.deepRL.DeepRLExample;
import examples.deepRL.NeuralNetworkDisplay;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import loss.Loss;
import loss.LossSumOfSquares;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvDense;
import model.ConvFlatten;
import model.ConvLayer;
import model.FeedForwardLayer;
import model.NeuralNetwork;

import net.dv8tion.jda.core.entities.TextChannel;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;

import zenneLio.botLogger.main.TheGhastBotLogger;

import trainer.Adam;
import trainer.Optimizer;

import util.CLUtils;
import util.NNDevice;

/**
 * Implementation of an AI intended for the game Super Hexagon.
 * @see SuperHexagonWrapper
 * 
 *
 */
public class SuperHexagonAI {
	
	/**
	 * Reinforcement learning agent
	 */
	private DeepRLAgent agent;
	
	/**
	 * Number of actions that the AI can do: left, right, do-nothing
	 */
	private final int actions = 3;
	
	/**
	 * Discount factor
	 */
	private final double discount = 0.75;
	
	/**
	 * Exploration rate, varies with training progess
	 */
	private double explore = 0.1;
	
	/**
	 * Number of training epochs per game
	 */
	private int trainEpochs;
	
	/**
	 * Total number of games played
	 */
	private int totalGames = 0;
	
	/**
	 * Is the game currently running?
	 */
	private boolean isGameStarted;
	
	/**
	 * Game wrapper
	 */
	private SuperHexagonWrapper wrapper;
	
	/**
	 * Robot used to press the game's keys
	 */
	private Robot robot;
	
	/**
	 * Constructor; Loads up the genius algorithms
	 * @param model - Neural network that the agent should use
	 * @param trainEpochs - Number of training epochs per game
	 * @param learningRate - Learning rate
	 * @param optimizer - Optimizer to use for training
	 * @param lossToUse - Loss function to use in training
	 * @param bufferSize - Replay memory/buffer size
	 * @param devices - NNDevice devices for to set up the models on
	 * @throws Exception
	 */
	public SuperHexagonAI(NeuralNetwork model, int trainEpochs, double learningRate, Optimizer optimizer, Loss lossToUse, int bufferSize, NNDevice ... devices) throws Exception {
		// actions is 3, matching the three key cases in run and the three outputs of a_net built
		// in main. The random source is seeded from both clocks added together.
		this.trainEpochs = trainEpochs;
		agent = new DeepRLAgent(model, actions, learningRate, optimizer, lossToUse, discount, 0.1, bufferSize, new BetterRandom(new Ranecu(System.currentTimeMillis() + System.nanoTime())), devices);
		isGameStarted = false;
		robot = new Robot();
		agent.setAlpha(0.75);
		agent.setTau(0.002);
	}
	
	/**
	 * Saves the AI to the disk
	 * @param f - File to save to
	 * @throws Exception From the guts of Java when saving to the disk
	 */
	public void save(File f) throws Exception {
		// Two files sit next to the given path, f + "_model.dat" and f + "_a.dat"; f itself is
		// never created.
		File modelFile = new File(f.getPath() + "_model.dat");
		File settingsFile = new File(f.getPath() + "_a.dat");
		
		//save AI's model
		agent.save(modelFile);
		
		//save epochs & exploration rate
		FileOutputStream fos = new FileOutputStream(settingsFile);
		DataOutputStream dos = new DataOutputStream(fos);
		// The settings file is 16 bytes: int epochs, double exploration rate, int games played.
		// load reads them back in this exact order, so both sides must change together.
		dos.writeInt(trainEpochs);
		dos.writeDouble(explore);
		dos.writeInt(totalGames);
		dos.close();
	}
	
	/**
	 * Loads a save from disk
	 * @param f - File to load from
	 * @throws Exception
	 */
	public void load(File f) throws Exception {
		File modelFile = new File(f.getPath() + "_model.dat");
		File settingsFile = new File(f.getPath() + "_a.dat");
		
		// Both files must exist; if either is missing nothing is loaded and the current settings
		// stay in place.
		if(modelFile.exists() && settingsFile.exists()) {
			agent.load(modelFile);
			
			//read in epochs & exploration rate
			FileInputStream fis = new FileInputStream(settingsFile);
			DataInputStream dis = new DataInputStream(fis);
			trainEpochs = dis.readInt();
			explore = dis.readDouble();
			totalGames = dis.readInt();

			dis.close();
		} else {
			System.err.println("Savefile incomplete/missing!");
		}
	}
	
	/*
	 * Variables used for multithreading
	 */
	private Exception testE = null;
	private boolean gameOver = false;
	private int prevAction; //action taken in the last frame
	private Tensor prevState; //state of the game
	
	/**
	 * Number of game frames
	 */
	private int frameCntr;
	
	private static NeuralNetworkDisplay dp;
	private static NeuralNetworkDisplay dp2;
	private static NeuralNetworkDisplay dp3;
	private static TheGhastBotLogger botLogger;
	
	/**
	 * Tells AI to play 'n' games for testing
	 * @param games - Number of games to play
	 * @param savefile - Savefile location
	 * @param autosave - Should AI autosave during execution?
	 */
	public void run(int games, File savefile, boolean autosave) {
		try {
			// 66,666,666 ns is 1/15 s, so frames are taken at most 15 times a second.
			long frametime = 66666666; //~15 hertz
			long startTime;
			long lastFrametime;
			// Append mode: each run adds rows below those of earlier runs.
			BufferedWriter csvWriter = new BufferedWriter(new FileWriter(new File("superhexagon.csv"), true));
			Ranecu ran = new Ranecu(System.currentTimeMillis());
			for(int i = 0; i < games; i++) {
				System.out.println("Game " + Integer.toString(i+1) + " of " + Integer.toString(games));
				if(botLogger != null)
					botLogger.log("Game " + Integer.toString(i+1) + " of " + Integer.toString(games));
				
				//reset a few things
				Tensor inBuffer = new Tensor(240,240,4);
				//wait for PC to catch up
				Thread.sleep(5000);
				//restart game
				startGame();
				Thread.sleep(250);
				//restart timer
				frameCntr = 0;
				//scale exploration
				totalGames++;
				// Exploration swings with |sin| over about 25 games (period 8π) while decaying by
				// 0.9991 per game. Game 1 gives 0.247, game 6 gives 0.992; by game 1000 the peak
				// is about 0.41.
				explore = Math.abs(Math.sin(totalGames/4.0)) * Math.pow(0.9991, totalGames);
				if(explore < 0.05)
					explore = 0.05;
				// The exact comparison only matches after the clamp above; then one such game in
				// four plays with no exploration.
				if(explore == 0.05 && ran.coin(0.25))
					explore = 0.00;
				agent.setExplorationRate(explore);
				System.out.println("Maximum Exploration rate: " + Double.toString(explore));
				//start stopwatch
				startTime = System.currentTimeMillis();
				
				System.out.println("Now playing a game.");
				lastFrametime = System.nanoTime();
				
				//set up training
				((GPUGraph)agent.graph).forceKeepParameters(true);
				
				// At 15 frames a second, +1 every 60 frames is one reward per roughly 4 seconds
				// survived.
				int rewardFrame = 60;
				ThreadPoolExecutor test = (ThreadPoolExecutor) Executors.newCachedThreadPool();
				
				//game loop
				testE = null;
				gameOver = false;
				// Feedback runs on a pool thread so the loop keeps capturing. It reports the
				// previous frame's state and action: death gives -1 and ends the episode, every
				// 60th frame gives +1, otherwise 0. The 17 ms sleep lets the game see the held key
				// before release.
				Runnable testr = new Runnable() {
					@Override
					public void run() {
						try {
							//give game some time to process keypresses and update screen
							Thread.sleep(17);

							//release key
							robot.keyRelease(KeyEvent.VK_LEFT);
							robot.keyRelease(KeyEvent.VK_RIGHT);
							
							//take action
							if(!wrapper.isInStage()) { //poor AI; died
								//give negative feedback and begin next game
								agent.feedback(prevState, prevAction, -1, true);
								gameOver = true;
							} else if(frameCntr % rewardFrame == 0) { //good AI; survived
								//give positive feedback
								agent.feedback(prevState, prevAction, 1, false);
							} else { //normal feedback
								agent.feedback(prevState, prevAction, 0, false);						
							}
						} catch (Exception e) {
							// Exceptions can't leave the pool thread; the main loop rethrows this
							// after its next wait.
							testE = e;
						}
					}
				};
				while(true) { //play game
					//check if it's time to play
					if(System.nanoTime() - lastFrametime >= frametime) {
						//update timer
						lastFrametime = System.nanoTime();
						// Wall time of this frame's work, checked below against the 250 ms lag
						// limit.
						long lastFramelength = System.currentTimeMillis();
						
						//grab frame data (as grayscale)
						Matrix currFrame = grayscale(wrapper.getGameScreen());
						
						//update input buffer (to aggregate consecutive observations)
						inBuffer.matrices[3] = inBuffer.matrices[2];
						// Slot 0 is newest, slot 3 oldest. Shifting from the oldest end first
						// matters; the other order would copy one frame into every slot.
						inBuffer.matrices[2] = inBuffer.matrices[1];
						inBuffer.matrices[1] = inBuffer.matrices[0];
						inBuffer.matrices[0] = currFrame;
						
						
						//calculate next action
						int act = agent.think(inBuffer);
						
						//wait for feedback to complete
						while(test.getActiveCount() != 0);
						
						//if there's been an exception, err, yeah, throw it and exit
						if(testE != null) {
							csvWriter.close();
							throw testE;
						}
						
						//preserve current state and last action
						prevAction = act;
						// prevState and prevAction change only after the busy wait, so pending
						// feedback still reads the previous frame's values.
						prevState = inBuffer.clone();
						
						//press key
						switch(act) {
						// Cases are action indices: 0 left, 1 right, 2 nothing. The key stays down
						// until the next feedback task releases it.
						case 0:
							robot.keyPress(KeyEvent.VK_LEFT);
							Thread.sleep(17);
							break;
						case 1:
							robot.keyPress(KeyEvent.VK_RIGHT);
							Thread.sleep(17);
							break;
						case 2:
							//restore CPU cycles
							Thread.sleep(8);
							break;
						}
						
						//move to next frame
						frameCntr++;
						
						//check if frame was completed
						if(gameOver) {
							((GPUGraph) agent.graph).forceKeepParameters(false);
							
							System.out.println("Game Over.");
							robot.keyRelease(KeyEvent.VK_LEFT);
							robot.keyRelease(KeyEvent.VK_RIGHT);
							if(botLogger != null)
								botLogger.log("Game Over.");
							
							//calc game time
							long endTime = System.currentTimeMillis() - startTime;
							
							//show stats
							System.out.println(Double.toString(1/((double)endTime/(double)frameCntr/1000.0)) + " FPS");
							// FPS is frames over seconds played, e.g. 900 frames in 60,000 ms
							// gives 15.
							if(botLogger != null)
								botLogger.log(Double.toString(1/((double)endTime/(double)frameCntr/1000.0)) + " FPS");
							
							//train AI
							System.out.println("Now training for " + Integer.toString(frameCntr) + " iterations...");
							if(botLogger != null)
								botLogger.log("Now training for " + Integer.toString(frameCntr) + " iterations...");
							startTime = System.currentTimeMillis();
							// Displays are frozen during the training passes and unfrozen
							// afterwards.
							dp.setFrozen(true);
							dp2.setFrozen(true);
							dp3.setFrozen(true);
							System.gc();
							double nomLoss = 0;
							// Four passes of frameCntr/4 iterations; integer division drops the
							// remainder, e.g. 903 frames train 4 x 225 = 900. The reported loss is
							// the mean of the four passes.
							for(int j = 0; j < 4; j++) {
								System.out.println(Double.toString((double)j/4.0 * 100.0) + "% done...");
								((GPUGraph)agent.graph).forceKeepParameters(true);
								nomLoss += agent.train(frameCntr/4);
								((GPUGraph)agent.graph).forceKeepParameters(false);
							}
							System.out.println("100% done...");
							System.gc();
							dp.setFrozen(false);
							dp2.setFrozen(false);
							dp3.setFrozen(false);
							System.out.println("Training done, final loss is " + Double.toString(nomLoss/4) + ".");
							if(botLogger != null)
								botLogger.log("Training done, final loss is " + Double.toString(nomLoss/4) + ".");

							//log game stats to the CSV file
							if(frameCntr > 8) {
								// Only games longer than 8 frames are logged. Row layout: loss,
								// game length in seconds, exploration rate, trailing comma;
								// movingAverageCalculator reads column 1 and writes column 3.
								csvWriter.write(String.format("%.8f",nomLoss/4)+ "," + Double.toString((endTime)/1000.0) + "," + Double.toString(agent.getExplorationRate()) + ",");
								csvWriter.newLine();
								csvWriter.flush();
							}
							
							//autosave the AI if set to
							if(autosave && i % 2 == 0)
								save(savefile);
							
							//continue to next game
							break;
						}
						
						//check for lag
						lastFramelength = System.currentTimeMillis() - lastFramelength;
						// Frames slower than 250 ms submit no feedback, so that transition never
						// reaches the agent and keys are released instead. Game over is only
						// detected by a submitted feedback task.
						if(lastFramelength < 250) {
							test.submit(testr);
						} else {
							System.err.println("LAG!!");
							robot.keyRelease(KeyEvent.VK_RIGHT);
							robot.keyRelease(KeyEvent.VK_LEFT);
						}
					}
					
				}
			}

			System.out.println("All games completed successfully!");
			
			//clean up
			csvWriter.close();
		} catch (Exception e) {
			System.err.println("Error running game: ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads up local copy of Super Hexagon. Assumes a shortcut called 'AI.bat.lnk' which runs the game.
	 * @throws Exception
	 */
	public void openGame() throws Exception {
		//open game
		wrapper = new SuperHexagonWrapper(new File("./AI.bat.lnk"));	
		wrapper.start();

		//skip menus
		Robot robot = new Robot();
		// Pauses let the menu register each key: Right, then Enter, which starts a stage.
		Thread.sleep(500);
		robot.keyPress(KeyEvent.VK_RIGHT);
		Thread.sleep(60);
		robot.keyRelease(KeyEvent.VK_RIGHT);
		Thread.sleep(500);
		robot.keyPress(KeyEvent.VK_ENTER);
		Thread.sleep(60);
		robot.keyRelease(KeyEvent.VK_ENTER);
		Thread.sleep(1000);
		// From now on startGame restarts with R instead of reopening.
		isGameStarted = true;
		// Captures the counter at stage start; isInStage compares against it.
		wrapper.reset();
	}
	
	/**
	 * Starts the game
	 * @throws Exception
	 */
	public void startGame() throws Exception {
		// The first call only opens the game; openGame already starts a stage, so R is not
		// pressed.
		if(!isGameStarted) {
			openGame();
			return;
		}
		robot.keyPress(KeyEvent.VK_R);
		Thread.sleep(60);
		robot.keyRelease(KeyEvent.VK_R);
		Thread.sleep(1000);
		// Re-read the counter after the restart so the new stage counts as running.
		wrapper.reset();
	}
	
	/**
	 * Closes the game.
	 */
	public void closeGame() {
		try {
			wrapper.stop();
			robot.keyPress(KeyEvent.VK_ALT);
			robot.keyPress(KeyEvent.VK_F4);
			Thread.sleep(100);
			robot.keyRelease(KeyEvent.VK_ALT);
			robot.keyRelease(KeyEvent.VK_F4);
			Thread.sleep(2500);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Cleared even when closing throws, so the next startGame launches the game again.
		isGameStarted = false;
	}
	
	/**
	 * Main method for testing; loads the AI from the disk and runs a ton of iterations
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			//set up graphs
			dp = new NeuralNetworkDisplay(60,60,4);
			dp2 = new NeuralNetworkDisplay(14,14,17);
			dp3 = new NeuralNetworkDisplay(7,7,34);
			dp.setTitle(0, 0, 1 ,2);
			dp.setLocation(700, 450);
			dp2.setTitle(1, 0, 1 ,2);
			dp2.setLocation(1100, 450);
			dp3.setTitle(2, 0, 1 ,2);
			dp3.setLocation(1500, 450);
			
			//build ai
			int cores = 4;
			Random rng = new BetterRandom(new RanMT());
			
			NeuralNetwork network = new NeuralNetwork();
			// Each layer's input must equal the previous output: 240x240x4 → 60x60x32 → 14x14x72 →
			// 7x7x128 → 5x5x96, and 5*5*96 = 2400 feeds the dense layer. The 240x240 input is the
			// halved 480x480 capture.
			network.addLayer(new ConvLayer(240,240,4,8,8,32,4,2,new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
			network.addLayer(new DeepRLExample.ViewerLayer(dp, false, 0, 1, 2));
			network.addLayer(new ConvLayer(60,60,32,8,8,72,4,0,new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
			network.addLayer(new DeepRLExample.ViewerLayer(dp2, false, 0, 1, 2));
			network.addLayer(new ConvLayer(14,14,72,4,4,128,2,1,new ExponentialLinearUnit(1), 0.01, rng, true, true, cores));
			network.addLayer(new DeepRLExample.ViewerLayer(dp3, false, 0, 1, 2));
			network.addLayer(new ConvLayer(7,7,128,3,3,96,1,0,new ExponentialLinearUnit(1), 0.0126, rng, true, true, cores));
			network.addLayer(new ConvFlatten(5,5,96));
			network.addLayer(new ConvDense(new FeedForwardLayer(2400,768,new ExponentialLinearUnit(1), Math.sqrt(1.0/2400.0), rng)));
			
			NeuralNetwork a_net = new NeuralNetwork();
			a_net.addLayer(new ConvDense(new FeedForwardLayer(768,3,new LinearUnit(), Math.sqrt(1.0/512.0), rng)));
			
			NeuralNetwork v_net = new NeuralNetwork();
			v_net.addLayer(new ConvDense(new FeedForwardLayer(768,1,new LinearUnit(), Math.sqrt(1.0/512.0), rng)));
			
			NeuralNetwork finalNet = new NeuralNetwork();
			// The shared network's 768 outputs feed both a_net (3 outputs, one per action) and
			// v_net (1 output).
			finalNet.addLayer(new AggregationLayer(network, a_net, v_net));
			
			dp.setVisible(true);
			dp2.setVisible(true);
			dp3.setVisible(true);
			
			//use some logging!
			if(args.length != 0 && args[0].equalsIgnoreCase("true"))
				setUpLogger(true, "DemoBotServer", "bot-test-channel");
			
			NNDevice[] devices = CLUtils.findDevice("AMD", "Tahiti");
			// load runs after construction, so a save overwrites trainEpochs and the exploration
			// rate.
			SuperHexagonAI ai = new SuperHexagonAI(finalNet, 3, 1e-4, new Adam(0.9,0.999,1e-8), new LossSumOfSquares(), 2048, devices);
			ai.load(new File("D:/models/superhexagon_ai"));
			int actualIters = 0;
			// i only advances when the hour is 14; at other hours the same i repeats, so the loop
			// ends after two full iterations that started at that hour.
			for(int i = 0; i < 2; i++) {
				//only iterations run during the 2PM hour count
				if(LocalDateTime.now().getHour() != 14)
					i--;
				actualIters++;
				
				System.err.println(Integer.toString(actualIters+1));
				if(botLogger != null)
					botLogger.log("Iteration " + Integer.toString(i+1) + " of 32");
				ai.run(32, new File("D:/models/superhexagon_ai"), false);
				ai.save(new File("D:/models/superhexagon_ai"));
			}
			
			ai.closeGame();
			ai.save(new File("D:/models/superhexagon_ai"));
			dp.setVisible(false);
			dp2.setVisible(false);
			dp3.setVisible(false);
			// Averages column 1 (game length in seconds) into column 3.
			movingAverageCalculator(new File("superhexagon.csv"), 1, 3);
			stopLogger();
		} catch (Exception e) {
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
	
	/**
	 * Calculates a moving average, which gets added to a CSV file for graphing
	 * @param csvFile - CSV file to use
	 * @param valuesCol - Column to find data to use to calculate average
	 * @param outputCol - Column to place the moving average
	 */
	private static void movingAverageCalculator(File csvFile, int valuesCol, int outputCol) {
		try {
			//prep stuff
			List<String> finalTable = new ArrayList<String>();
			BufferedReader br = new BufferedReader(new FileReader(csvFile));
			//add header
			finalTable.add(br.readLine() + ",moving average");
			// All 32 slots are always averaged, unfilled ones as 0: after four rows of 10.0 the
			// average is 40/32 = 1.25.
			double[] lastFewValues = new double[32];
			int pos = 0;
			
			//read in data
			String s;
			while(true) {
				//read a line
				s = br.readLine();
				if(s == null)
					break;
				//keep empty lines as they are
				if(s.isEmpty()) {
					finalTable.add(s);
					continue;
				}
				
				//split line into elements, get value column  
				String[] elements = s.split(",");
				double val = Double.parseDouble(elements[valuesCol]);
				
				//store in a circular buffer
				lastFewValues[pos] = val;
				pos++;
				// Wraps to 0 after slot 31, overwriting the oldest value.
				pos %= lastFewValues.length;
				
				//average the buffer
				double sum = 0;
				for(double d : lastFewValues )
					sum += d;
				sum /= (double)lastFewValues.length;
				
				//put it somewhere
				//check if there's the slot to dump the moving average in
				if(elements.length >= outputCol + 1)
					elements[outputCol] = Double.toString(sum);
				//write to combined string
				String res = "";
				// split drops the trailing empty field, so rows written by run have 3 elements and
				// the average is appended; on a later pass column 3 exists and is overwritten.
				for(String e : elements)
					res += e + ",";
				//check if the new element got added
				if(elements.length < outputCol + 1)
					res += Double.toString(sum) + ",";
				//add row to final table
				finalTable.add(res);
			}
			
			//close it
			br.close();
			
			//write file back to disk
			BufferedWriter bw = new BufferedWriter(new FileWriter(csvFile));
			// Writing happens only after every row parsed; a parse error leaves the file
			// unchanged.
			for(String s1 : finalTable) {
				bw.write(s1);
				bw.newLine();
			}
			bw.close();
		} catch (Exception e) {
			System.err.println("aaaaaaaaaaaaa: ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Hooks the bot logger up to a Discord bot
	 * @param doWait - Should the code stop execution until the bot's hooked up?
	 * @param serverName - Discord server to find text channel in
	 * @param channelName - Text channel to find
	 * @see zenneLio.botLogger.main.TheGhastBotLogger#start(boolean)
	 */
	public static void setUpLogger(boolean doWait, String serverName, String channelName) {
		// Calling again while a logger runs does nothing.
		if(botLogger != null)
			return;
		
		try {
			botLogger = TheGhastBotLogger.start(doWait);
		} catch(Exception e) {
			e.printStackTrace();
			botLogger = null;
			return;
		}
		
		//find output channel
		TextChannel channel = null;
		// Both the channel and its server name must match, ignoring case; the first match wins.
		for (TextChannel tc : botLogger.getAvailableChannels()) {
			if (tc.getName().equalsIgnoreCase(channelName)
					&& tc.getManager().getGuild().getName().equalsIgnoreCase(serverName)) {
				channel = tc;
				break;
			}
		}
		
		// stopLogger sets botLogger back to null, so every later log call is skipped.
		if(channel == null) {
			System.err.println("[ERROR] Channel and/or Server for logger not found");
			stopLogger();
		} else {
			//set up messages for channel
			botLogger.setLogOutputChannel(channel);
		}
		
	}
	
	/**
	 * Stops the Discord bot
	 * @see zenneLio.botLogger.main.TheGhastBotLogger#stop()
	 */
	public static void stopLogger() {
		if(botLogger == null)
			return;
		try {
			botLogger.stop();
			Thread.sleep(1000);
		} catch(Exception e) {
			e.printStackTrace();
		}
		botLogger = null;
	}
	
	/**
	 * Converts an RGB image of the game's screen to a matrix, which is inserted into the execution buffer. Averages the three color channels into one, downsizes the selected image by 2x to reduce computation required by a factor of 4
	 * @see SuperHexagonWrapper#getGameScreen()
	 * @param in - BufferedImage of the current state of the game; it should be scaled 1 pixel = 1 pixel
	 * @return A matrix of half the image's size representing the downsized image
	 */
	private static Matrix grayscale(BufferedImage in) {
		//Matrix to hold output
		Matrix res = new Matrix(in.getHeight()/2,in.getWidth()/2);
		
		int[] rgbArray = new int[in.getWidth() * in.getHeight()];
		in.getRGB(0, 0, in.getWidth(), in.getHeight(), rgbArray, 0, in.getWidth());
		
		// cntr2 walks rgbArray in storage order; only pixels where both counters are even are
		// kept, so 480x480 becomes 240x240 = 57,600 values.
		int cntr = 0;
		int cntr2 = -1;
		
		for(int i = 0; i < in.getWidth(); i++) {
			for(int j = 0; j < in.getHeight(); j++) {
				cntr2++;
				if(i%2 != 0 || j%2 != 0)
					continue;
				
				// The three bytes are summed, so which one is which channel doesn't matter;
				// dividing by 765 maps black to 0 and white to 1.
				int r = (rgbArray[cntr2] & 0xFF);
				int g = ((rgbArray[cntr2] >> 8) & 0xFF);
				int b = ((rgbArray[cntr2] >> 16) & 0xFF);
				
				//store to input buffer as single-channel matrix
				res.w[cntr] = (float)(r+g+b)/(float)(255.0 * 3.0);
				cntr++;
			}
		}
		
		return res;
	}
}
