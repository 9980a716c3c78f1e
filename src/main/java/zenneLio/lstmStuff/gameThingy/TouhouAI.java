/*
 * Trains a deep reinforcement-learning agent to play the game by capturing the screen and pressing
 * keys. main builds a convolutional network split into advantage and value heads joined by an
 * aggregation layer, loads saved state, then runs batches of games and saves after each. run plays
 * each game at about 20 frames a second: it stacks the last four grayscale frames, asks the agent
 * for an action and presses its keys, while a pooled runnable reads lives and score through the
 * wrapper and feeds the reward back. After each game it trains on the agent's replay data in four
 * chunks and appends a CSV row. The wrapper exists only once openGame has run; startGame calls
 * openGame whenever isGameStarted is false, and closeGame clears that flag.
 */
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
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.LocalDateTime;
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
import model.Dropout;
import model.FeedForwardLayer;
import model.NeuralNetwork;
import model.NormalizeLayer;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;

import trainer.Adam;
import trainer.Optimizer;

import util.CLUtils;
import util.NNDevice;

//oneIter = game(ended) -> backprop
public class TouhouAI{
	private DeepRLAgent agent;
	/**
	 * Ten actions, matching cases 0 to 9 of the switch in run and the ten outputs of the advantage
	 * head built in main.
	 */
	private final int actions = 10;
	private final double discount = 0.75;
	private double explore = 0.1;//exploration rate, basically the chance to choose a random action.
	private int trainEpochs;
	/**
	 * Drives the exploration schedule in run, so it is saved and loaded to carry the schedule
	 * across sessions.
	 */
	private int totalGames = 0;
	private boolean isGameStarted;
	private Touhou10Wrapper wrapper;
	private Robot robot;
	public TouhouAI(NeuralNetwork model, double learningRate, Optimizer optimizer, Loss lossToUse, int bufferSize, NNDevice... devices) throws Exception{
		// The seed mixes wall-clock milliseconds with nanoseconds so that separate launches get
		// different random streams.
		agent = new DeepRLAgent(model, 10, learningRate, optimizer, lossToUse, discount, 0.1, bufferSize,new BetterRandom(new Ranecu(System.currentTimeMillis() + System.nanoTime())),devices);
		isGameStarted = false;
		robot = new Robot();
		agent.setAlpha(0.75);
		agent.setTau(0.002);
	}
	/**
	 * Writes two files named from f's path: the agent's model and a settings file holding
	 * trainEpochs, explore and totalGames, in the order load reads them.
	 */
	public void save(File f) throws Exception{
		//saves model + meta info
		File modelFile = new File(f.getPath()+"_model.dat");
		File settingsFile = new File(f.getPath()+"_a.dat");
		agent.save(modelFile);
		FileOutputStream fos = new FileOutputStream(settingsFile);
		DataOutputStream dos = new DataOutputStream(fos);
		dos.writeInt(trainEpochs);
		dos.writeDouble(explore);
		dos.writeInt(totalGames);
		dos.close();
	}
	public void load(File f) throws Exception{
		//same as previous method.
		File modelFile = new File(f.getPath()+"_model.dat");
		File settingsFile = new File(f.getPath()+"_a.dat");
		// If either file is absent nothing is loaded and all fields keep their current values, so
		// training starts from defaults.
		if(!(modelFile.exists() && settingsFile.exists())){
			System.err.println("Savefile incomplete/missing!");
			return;
		}
		agent.load(modelFile);
		FileInputStream fis = new FileInputStream(settingsFile);
		DataInputStream dis = new DataInputStream(fis);
		// Must read in exactly the order save wrote: int, double, int.
		this.trainEpochs = dis.readInt();
		this.explore = dis.readDouble();
		this.totalGames = dis.readInt();
		dis.close();
	}
	//these private variables are accessed by the runnable that makes the robot do stuff. They're shared
	//across threads so a bit of jank was involved. abandon all hope to those who come to read my code.
	private boolean gameOver = false;
	/**
	 * Starts at 9 each game and changes only when the runnable sees a different lives count.
	 */
	private int previousLives;
	private double previousScore;
	private int prevAction;
	/**
	 * Holds a clone because inBuffer's frame slots are shifted in place every frame; a plain
	 * reference would change under the runnable.
	 */
	private Tensor prevState;
	/**
	 * Checked by the game loop after each wait for the runnable, which then closes the CSV and
	 * rethrows it.
	 */
	private Exception testE = null;//this is set if the runnable throws an exception. 
	
	//If there are no exceptions, then testE==null.
	public void run(int games, File savefile, boolean autosave){
		try{
			// 1e9 / 20 = 50,000,000 ns per frame.
			long frametime = (long)(1000_000_000.0 / 20.0);//20 FPS interval, ie 20 loops happen in 1 second
			////writes training diagnostics onto a csv to make cool graphs
			BufferedWriter csvWriter = new BufferedWriter(new FileWriter(new File("D:/models/touhou.csv"),true));
			////game loop.
			Ranecu ran = new Ranecu(System.currentTimeMillis());
			for(int i = 0; i < games; i++){
				System.out.println("Game " + Integer.toString(i + 1) + " of " + Integer.toString(games));
				
				// Four stacked frames at the halved resolution grayscale produces; slot 0 is the
				// newest.
				Tensor inBuffer = new Tensor(192,224,4,false);
				Thread.sleep(2500);
				startGame();
				Thread.sleep(250);
				int frameCntr = 0;//frame counter
				totalGames++;
				// Example: totalGames = 4 gives |sin 1| × 0.9991^4 ≈ 0.841 × 0.996 ≈ 0.838;
				// totalGames = 100 gives |sin 25| × 0.9991^100 ≈ 0.132 × 0.914 ≈ 0.121.
				explore = Math.abs(Math.sin(totalGames / 4.0)) * Math.pow(0.9991, totalGames);//the exploration rate is
				if(explore < .05) explore = .05;//is not linearly decreasing but follows a damped sine wave.
				// The value equals .05 exactly only after clamping, so then a quarter of games are
				// played with no random actions.
				if(explore == .05 && ran.coin(.25))explore = 0;
				agent.setExplorationRate(explore);
				System.out.println("Exploration rate: " + Double.toString(explore));
				long startTime = System.currentTimeMillis();
				System.out.println("Now playing a game.");
				long lastFrametime = System.nanoTime();
				long lastFramelength = System.currentTimeMillis();
				((GPUGraph)agent.graph).forceKeepParameters(true);
				boolean isFocusing = false;
				// Nine matches the nine bar slots getExtraLives samples.
				previousLives = 9;
				previousScore = 0;
				BufferedImage lastGameScreen = wrapper.getGameScreen();
				// Y and Control stay held for the whole game and are released in the shutdown
				// block below.
				robot.keyPress(KeyEvent.VK_Y);
				robot.keyPress(KeyEvent.VK_CONTROL);
				gameOver = false;
				/////runnable to make robot do stuff
				ThreadPoolExecutor test = (ThreadPoolExecutor)Executors.newCachedThreadPool();
				testE = null;
				Runnable testr = new Runnable(){
					@Override
					public void run(){
						try{
							// The short wait leaves the frame's direction keys down briefly before
							// they are released.
							Thread.sleep(17);
							robot.keyRelease(KeyEvent.VK_LEFT);
							robot.keyRelease(KeyEvent.VK_RIGHT);
							robot.keyRelease(KeyEvent.VK_UP);
							robot.keyRelease(KeyEvent.VK_DOWN);
							int extraLives = wrapper.getExtraLives();
							double score = wrapper.getScore();
							// Score gain scaled down: 10,000 points in one frame gives 0.5. A
							// change in lives then overrides this with +1 for a gain or -1 for a
							// loss.
							double feedBack = (score - previousScore) / 20_000;
							previousScore = score;
							if(extraLives - previousLives != 0){
								if((extraLives - previousLives) > 0) feedBack = 1;
								else feedBack = -1;
								previousLives = extraLives;
							}
							// The flag is true for every reward below 0.5, so a frame with no
							// score change (0) or a lost life (-1) is flagged, while 0.5 or more
							// is not.
							agent.feedback(prevState,prevAction, feedBack, feedBack < 0.5);
							// Starting from 9, reaching 7 means two lives were lost.
							if(extraLives == 7)gameOver = true;
						}
						catch(Exception e){
							testE = e;
						}
					}
				};
				while(true){
					// Busy-waits instead of sleeping so the frame start keeps nanosecond timing.
					while(System.nanoTime() - lastFrametime < frametime){}//Hotloop to maintain 20 FPS
					lastFrametime = System.nanoTime();
					lastFramelength = System.currentTimeMillis();
					lastGameScreen = wrapper.getGameScreen();
					Matrix currFrame = grayscale(lastGameScreen);
					// Shifts older frames down one slot; the oldest in slot 3 is dropped.
					inBuffer.matrices[3] = inBuffer.matrices[2];
					inBuffer.matrices[2] = inBuffer.matrices[1];
					inBuffer.matrices[1] = inBuffer.matrices[0];
					inBuffer.matrices[0] = currFrame;
					// Inference runs before waiting for the runnable, so it overlaps with the
					// previous frame's reward step.
					int act = agent.think(inBuffer);
					// The runnable reads prevState and prevAction, so they must not be overwritten
					// until it finishes.
					while(test.getActiveCount() != 0){}//pauses the game loop if the runnable doesn't finish
							///synchronizes the two threads.
					if(testE != null){
						// Closing first keeps the rows already written before the outer catch
						// reports the error.
						csvWriter.close();
						throw (testE);
					}
					prevAction = act;
					prevState = inBuffer.clone();
					// Direction keys are released by the runnable or the lag branch; case 8
					// presses nothing; case 9 toggles Shift, which stays held until toggled again
					// or the game ends.
					switch(act){
						case 0:
							robot.keyPress(KeyEvent.VK_LEFT);
							break;
						case 1:
							robot.keyPress(KeyEvent.VK_RIGHT);
							break;
						case 2:
							robot.keyPress(KeyEvent.VK_UP);
							break;
						case 3:
							robot.keyPress(KeyEvent.VK_DOWN);
							break;
						case 4:
							robot.keyPress(KeyEvent.VK_UP);
							robot.keyPress(KeyEvent.VK_LEFT);
							break;
						case 5:
							robot.keyPress(KeyEvent.VK_UP);
							robot.keyPress(KeyEvent.VK_RIGHT);
							break;
						case 6:
							robot.keyPress(KeyEvent.VK_DOWN);
							robot.keyPress(KeyEvent.VK_LEFT);
							break;
						case 7:
							robot.keyPress(KeyEvent.VK_DOWN);
							robot.keyPress(KeyEvent.VK_RIGHT);
							break;
						//case 8 is nothing
						case 9:
							if(isFocusing){
								robot.keyRelease(KeyEvent.VK_SHIFT);
								isFocusing = false;
							}
							else{
								robot.keyPress(KeyEvent.VK_SHIFT);
								isFocusing = true;
							}
							break;
					}
					frameCntr++;
					if(!gameOver){
						// Milliseconds spent on this frame; at 250 or more the reward step is
						// skipped and no feedback is recorded for that frame.
						lastFramelength = System.currentTimeMillis() - lastFramelength;
						if(lastFramelength < 250){
							test.submit(testr);
						}
						else{
							System.err.println("LAG!!");
							robot.keyRelease(KeyEvent.VK_LEFT);
							robot.keyRelease(KeyEvent.VK_RIGHT);
							robot.keyRelease(KeyEvent.VK_UP);
							robot.keyRelease(KeyEvent.VK_DOWN);
						}
						// Play continues until 140,000 ms pass; game over or timeout both fall
						// through to the shutdown below.
						if(System.currentTimeMillis() - startTime < 140000)continue;//140 seconds, 2 mins 20 seconds
					}
					// Releases every key that may be held so none stays down after the window
					// closes.
					robot.keyRelease(KeyEvent.VK_Y);
					robot.keyRelease(KeyEvent.VK_LEFT);
					robot.keyRelease(KeyEvent.VK_RIGHT);
					robot.keyRelease(KeyEvent.VK_UP);
					robot.keyRelease(KeyEvent.VK_DOWN);
					robot.keyRelease(KeyEvent.VK_SHIFT);
					robot.keyRelease(KeyEvent.VK_CONTROL);
					robot.keyPress(KeyEvent.VK_ESCAPE);
					Thread.sleep(60);
					robot.keyRelease(KeyEvent.VK_ESCAPE);
					closeGame();
					// Waits for any runnable still in flight before training uses the agent.
					while(test.getActiveCount() != 0){}
					((GPUGraph)agent.graph).forceKeepParameters(false);
					System.out.println("Game Over.");
					break;//break out of infinite game loop
				}
				long endTime = (System.currentTimeMillis() - startTime);
				// Frames per second from frames over elapsed time: 2,400 frames in 140,000 ms
				// gives 1 / (140000 / 2400 / 1000) ≈ 17.1.
				System.out.println(Double.toString(1.0 / ((double)endTime / frameCntr / 1000.0)) + " FPS");
				System.out.println("Now training for " + Integer.toString(frameCntr) + " iterations...");
				// These displays are created in main, so run requires main's setup first.
				dp.setFrozen(true);
				dp2.setFrozen(true);
				dp3.setFrozen(true);
				System.gc();
				double nomLoss = 0;
				// Four chunks of frameCntr / 4 iterations each, e.g. 2,400 frames gives 600; the
				// summed loss is divided by 4 to report a mean.
				for(int j = 0; j < 4; j++){
					System.out.println(Double.toString(j / 4.0 * 100.0) + "% done...");
					((GPUGraph)agent.graph).forceKeepParameters(true);
					nomLoss += agent.train(frameCntr / 4);
					((GPUGraph)agent.graph).forceKeepParameters(false);
				}
				System.out.println("100% done...");
				System.gc();
				dp.setFrozen(false);
				dp2.setFrozen(false);
				dp3.setFrozen(false);
				System.out.println("Training done, final loss is " + Double.toString(nomLoss / 4) + ".");
				// Only games longer than 8 frames are logged.
				if(frameCntr > 8){
					csvWriter.write(String.format("%.8f", nomLoss / 4) + "," + Double.toString(endTime / 1000.0) + "," + Double.toString(agent.getExplorationRate()) + ",");
					csvWriter.newLine();
					csvWriter.flush();
				}
				if(autosave){
					// Saves after games with even index: the 1st, 3rd, 5th and so on.
					if(i % 2 == 0){
						save(savefile);
					}
				}
			}
			System.gc();
			System.out.println("All games completed successfully!");
			csvWriter.close();
		}
		catch(Exception e){
			System.err.println("Error running game: ");
			e.printStackTrace();
		}
	}
	/**
	 * Launches the game through its shortcut, then taps a fixed key sequence with one-second gaps
	 * to reach play; the timings assume the menus respond within those gaps.
	 */
	public void openGame() throws Exception{
		wrapper = new Touhou10Wrapper(new File("./th.lnk"));
		wrapper.start();
		// This local Robot shadows the field; either sends keys to the focused window.
		Robot robot = new Robot();
		Thread.sleep(1500);//sleep for 1.5 seconds
		robot.keyPress(KeyEvent.VK_ENTER);
		Thread.sleep(20);
		robot.keyRelease(KeyEvent.VK_ENTER);
		Thread.sleep(1000);
		robot.keyPress(KeyEvent.VK_DOWN);
		Thread.sleep(20);
		robot.keyRelease(KeyEvent.VK_DOWN);
		Thread.sleep(1000);
		robot.keyPress(KeyEvent.VK_ENTER);
		Thread.sleep(20);
		robot.keyRelease(KeyEvent.VK_ENTER);
		Thread.sleep(1000);
		robot.keyPress(KeyEvent.VK_ENTER);
		Thread.sleep(20);
		robot.keyRelease(KeyEvent.VK_ENTER);
		Thread.sleep(1000);
		robot.keyPress(KeyEvent.VK_ENTER);
		Thread.sleep(20);
		robot.keyRelease(KeyEvent.VK_ENTER);
		Thread.sleep(1000);
		robot.keyPress(KeyEvent.VK_ENTER);
		Thread.sleep(20);
		robot.keyRelease(KeyEvent.VK_ENTER);
		Thread.sleep(1000);
		robot.keyPress(KeyEvent.VK_DOWN);
		Thread.sleep(20);
		robot.keyRelease(KeyEvent.VK_DOWN);
		Thread.sleep(1000);
		robot.keyPress(KeyEvent.VK_ENTER);
		Thread.sleep(20);
		robot.keyRelease(KeyEvent.VK_ENTER);
		Thread.sleep(3500);
		this.isGameStarted = true;
	}
	/**
	 * On first use opens the game; otherwise taps a fixed menu sequence from where the Escape at
	 * the end of the last game left it.
	 */
	public void startGame() throws Exception{
		if(!isGameStarted)openGame();
		else{
			robot.keyPress(KeyEvent.VK_DOWN);
			Thread.sleep(20);
			robot.keyRelease(KeyEvent.VK_DOWN);
			Thread.sleep(1000);
			robot.keyPress(KeyEvent.VK_DOWN);
			Thread.sleep(20);
			robot.keyRelease(KeyEvent.VK_DOWN);
			Thread.sleep(1000);
			robot.keyPress(KeyEvent.VK_ENTER);
			Thread.sleep(20);
			robot.keyRelease(KeyEvent.VK_ENTER);
			Thread.sleep(1000);
			robot.keyPress(KeyEvent.VK_UP);
			Thread.sleep(20);
			robot.keyRelease(KeyEvent.VK_UP);
			Thread.sleep(1000);
			robot.keyPress(KeyEvent.VK_ENTER);
			Thread.sleep(20);
			robot.keyRelease(KeyEvent.VK_ENTER);
			Thread.sleep(2500);
		}
	}
	/**
	 * Closes the process handle, then sends Alt+F4 to the focused window; the flag is cleared even
	 * if a step throws, so the next startGame relaunches.
	 */
	public void closeGame(){
		try{
			wrapper.stop();
			robot.keyPress(KeyEvent.VK_ALT);
			robot.keyPress(KeyEvent.VK_F4);
			Thread.sleep(100);
			robot.keyRelease(KeyEvent.VK_ALT);
			robot.keyRelease(KeyEvent.VK_F4);
			Thread.sleep(2500);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		isGameStarted = false;
	}
	/**
	 * Created and shown by main; run freezes them during training.
	 */
	private static NeuralNetworkDisplay dp;
	private static NeuralNetworkDisplay dp2;
	private static NeuralNetworkDisplay dp3;
	public static void main(String[] args){
		////prints a small asterisk pattern
		System.out.println(thing(15,false));
		System.out.println(thing(3,true));
		
		try{
			dp = new NeuralNetworkDisplay(60,60,4);
			dp2 = new NeuralNetworkDisplay(14,14,16);
			dp3 = new NeuralNetworkDisplay(7,7,31);
			dp.setTitle(0,0,1,2);
			dp.setLocation(700, 425);
			dp2.setTitle(1,0,1,2);
			dp2.setLocation(800,425);
			dp3.setTitle(2,6,7,8);
			dp3.setLocation(900,425);
			Random random = new BetterRandom(new RanMT());
			/////////complicated neural network shenanigans ahead.
			NeuralNetwork model = new NeuralNetwork();
			
			int cores = 4;
			// Sizes follow (in - kernel) / stride + 1: (192-8)/4+1 = 47 and (224-8)/4+1 = 55,
			// which is the next layer's input; later 47→21, 55→25, then 10×12, 8×10 and 6×8,
			// giving the 6*8*96 flatten size.
			model.addLayer(new ConvLayer(192,224,4,8,8,32,4,0,new ExponentialLinearUnit(1.0),0.01,random,true,true,cores));
			model.addLayer(new DeepRLExample.ViewerLayer(dp,false,0,1,2));
			model.addLayer(new ConvLayer(47,55,32,7,7,72,2,0,new ExponentialLinearUnit(1.0),0.01,random,true,true,cores));
			model.addLayer(new DeepRLExample.ViewerLayer(dp2,false,0,1,2));
			model.addLayer(new NormalizeLayer(1E-8,0.08,random));///normalization, might be useful-ish
			model.addLayer(new ConvLayer(21,25,72,3,3,72,2,0,new ExponentialLinearUnit(1.0),0.01,random,true,true,cores));
			model.addLayer(new ConvLayer(10,12,72,3,3,72,1,0,new ExponentialLinearUnit(1.0),0.0107,random,true,true,cores));
			model.addLayer(new DeepRLExample.ViewerLayer(dp3,false,6,7,8));///visualization of a cool feature in this network I found
			model.addLayer(new ConvLayer(8,10,72,3,3,96,1,0,new ExponentialLinearUnit(1.0),0.012,random,true,true,cores));
			model.addLayer(new ConvFlatten(6,8,96));
			model.addLayer(new ConvDense(new FeedForwardLayer(6*8*96,48*16,new ExponentialLinearUnit(1.0),0.0147,random)));
			
			// Advantage head with one output per action; v_net below has a single output, and both
			// take the 48*16 features from model.
			NeuralNetwork a_net = new NeuralNetwork();
			a_net.addLayer(new Dropout(0.1));
			a_net.addLayer(new ConvDense(new FeedForwardLayer(48*16,10,new LinearUnit(),0.036,random)));
			
			NeuralNetwork v_net = new NeuralNetwork();
			v_net.addLayer(new Dropout(0.1));
			v_net.addLayer(new ConvDense(new FeedForwardLayer(48*16,1,new LinearUnit(),0.036, random)));
			
			NeuralNetwork finalNet = new NeuralNetwork();
			finalNet.addLayer(new AggregationLayer(model, a_net, v_net));
			
			////end of complicated neural network shenanigans
			dp.setVisible(true);///debug displays on screen
			dp2.setVisible(true);
			dp3.setVisible(true);
			
			NNDevice[] devices = CLUtils.findDevice("AMD","Tahiti");
			
			// Replay buffer size 2520 + 504 = 3024.
			TouhouAI ai = new TouhouAI(finalNet,1E-4,new Adam(0.9,0.999,1E-8),new LossSumOfSquares(),2520+504,devices);
			ai.load(new File("D:/models/touhou_ai"));
			int actualIters = 0;
			for(int i = 0; i < 4; i++){
				// Before 14:00 the decrement undoes the increment, so those rounds don't count;
				// four rounds must start at 14:00 or later before the loop ends, each playing four
				// games then saving.
				if(LocalDateTime.now().getHour() < 14)i--;
				actualIters++;
				System.err.println(Integer.toString(actualIters));
				ai.run(4, new File("D:/models/touhou_ai"),false);
				ai.save(new File("D:/models/touhou_ai"));
			}
			ai.closeGame();
			ai.save(new File("D:/models/touhou_ai"));
			
			dp.setVisible(false);
			dp2.setVisible(false);
			dp3.setVisible(false);
		}
		catch(Exception e){
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
		// Forced exit ends the process even if other threads are still running.
		System.exit(0);//have to force close the application otherwise it keeps running in the background.
	}
	/**
	 * Keeps only pixels with even row and even column, so a 384×448 capture becomes 192×224 values
	 * filled row by row.
	 */
	private static Matrix grayscale(BufferedImage in){//converts the 384 by 448 RGB game screen
		///to a 192 by 224 single channel matrix...
		///cuts image resolution in HALF, as well as grayscaling
		Matrix res = new Matrix(in.getHeight()/2,in.getWidth()/2,false);
		int[] rgbArray = new int[in.getWidth() * in.getHeight()];
		in.getRGB(0,0,in.getWidth(),in.getHeight(),rgbArray,0,in.getWidth());
		int cntr = 0;
		// Starts at -1 so the first increment indexes pixel 0; it walks every source pixel while
		// cntr counts only kept ones.
		int cntr2 = -1;
		for(int i = 0; i < in.getHeight(); i++){
			for(int j = 0; j < in.getWidth(); j++){
				cntr2++;
				if(i % 2 == 0 && j % 2 == 0){
					int rgb = rgbArray[cntr2];
					// Mean of R, G and B over 0 to 1: white gives 765/765 = 1, pure red gives
					// 255/765 ≈ 0.333.
					res.w[cntr] = ((float)(rgb & 0xFF) + ((rgb >> 8) & 0xFF) + ((rgb >> 16) & 0xFF)) / 765.0f;
					cntr++;
				}
			}
		}
		return res;
	}
	/**
	 * Vertical mode builds n lines alternating " * " and "***"; otherwise it builds n copies of "
	 * * ", one line break, then n copies of "***".
	 */
	public static String thing(int n, boolean vertical){
		String result = "";
		if(vertical){
			for(int i = 0; i < n; i++){
				result += (i % 2 == 0) ? " * \r\n" : "***\r\n";
			}
			return result;
		}
		for(int i = 0; i < 3; i++){
			for(int j = 0; j < n; j++){
				result += (i == 1) ? ((j == 0) ? "\r\n" : "") : ((i == 0) ? " * " : "***");
			}
		}
		return result;
	}
}
