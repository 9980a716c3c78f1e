/*
 * Trains a pair of convolutional networks as a GAN on a folder of images, or, in "generate" mode,
 * loads the saved generator and writes 200 PNG samples. The networks are rebuilt by loadNets and
 * then overwritten with saved weights if those exist. Each outer training pass builds a new
 * ImageDataset, hands it to GANTrainer, appends a row to convergence.csv and saves both networks
 * plus trainer.k_s and totalIters. The static fields are shared by every method, so cores and
 * staticGraph must be set before loadNets or generateImage runs.
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import edu.cornell.lassp.houle.RngPack.RanMT;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvDense;
import model.ConvExpand;
import model.ConvFlatten;
import model.ConvLayer;
import model.ConvUpsample;
import model.FeedForwardLayer;
import model.NeuralNetwork;
import model.TensorLayer;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;
import nonlinearities.TanhUnit;

import zenneLio.lstmStuff.gui.ProgressBarWindow;

import trainer.AMSGrad;
import trainer.Adam;
import trainer.BasicSGD;
import trainer.GANTrainer;
import trainer.Optimizer;
import trainer.RMSProp;

import util.CLUtils;
import util.FileChannelInputStream;
import util.FileIO;
import util.NNDevice;

public class GANTest {
	/**
	 * Built by loadNets. Its first layer takes seedLength values and its last layer emits a 64x64
	 * image with 3 channels.
	 */
	private static NeuralNetwork generator;
	/**
	 * Maps a 64x64x3 image down to seedLength values, which is the generator's input size, so the
	 * two can be chained in autoencoderTest.
	 */
	private static NeuralNetwork discriminator;
	
	/**
	 * Passed to every ConvLayer, so it must be assigned before loadNets is called.
	 */
	private static int cores = 0;
	
	/**
	 * Length of the random input vector. It is also the discriminator's output width and the
	 * dataset's input dimension.
	 */
	private static final int seedLength = 128;
	
	/**
	 * Prefix for the generator, discriminator and info files that saveNetworks writes.
	 */
	private static final String saveBasePath = "./Pony_GAN";
	
	/**
	 * Stays null unless ten arguments name OpenCL devices. It is also passed to GANTrainer.
	 */
	private static NNDevice[] devices = null;
	
	/**
	 * Graph used for every forward pass outside the trainer. It is released with cleanUp before
	 * exit.
	 */
	private static Graph staticGraph = null;
	
	/**
	 * Stays null in generate mode, which is why saveNetworks checks it.
	 */
	private static GANTrainer trainer;
	
	/**
	 * Count of training steps across runs. It is restored from the info file and grows by epochs
	 * after each outer pass.
	 */
	private static int totalIters = 0;
	
	/**
	 * Every failure path ends in System.exit, so the JVM never outlives the ProgressBarWindow.
	 */
	public static void main(String args[]) {
		try {
			try {
			    UIManager.setLookAndFeel(
			        UIManager.getSystemLookAndFeelClassName());
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Generate mode skips all argument checks and uses one core with a default Graph. It
			// then exits before the training setup below.
			if(args.length != 0 && args[0].equalsIgnoreCase("generate")) {
				cores = 1;
				staticGraph = new Graph(false);
				loadNets();
				
				File outFolder = new File("GAN/");
				outFolder.mkdirs();
				
				final int FRAMES_TO_GENERATE = 200;
				
				ProgressBarWindow pgrs = new ProgressBarWindow(FRAMES_TO_GENERATE);
				
				for(int k = 0; k < FRAMES_TO_GENERATE; k++) {
					BufferedImage img = generateImage();
					
					ImageIO.write(img, "png", new File("GAN/GAN_output" + Integer.toString(k+1) + ".png"));
					
					pgrs.setProgress(k+1);
					pgrs.setLoss(k+1);
				}
				
				pgrs.close();
				
				System.out.println("Done.");
				
				staticGraph.cleanUp();
				
				System.exit(0);
			}
			
			// Only 6, 7 or 10 arguments are accepted: six required values, plus a core count, plus
			// three comma-separated OpenCL lists. Any other count falls through to help, clList or
			// a usage error.
			if(args.length != 6 && args.length != 10 && args.length != 7) {
				if(args.length != 0 && args[0].equalsIgnoreCase("help")) {
					System.out.println("Usage: [path to images] [iterations] [epochs] [batch size] [learning rate] [optimizer] {CPU cores} {opencl platform name hint} {opencl device name hint} {device no.}\n");
					System.out.println("Optimizer can be either one of these:\n\tSGD\n\tRMSProp\n\tAdam (Recommended)\n\tAMSGrad (Experimental)");
					System.out.println("\nRun with 'clList' as only argument to list OpenCL platforms & devices");
					System.out.println("Platform name hint argument and device name argument have to be used together, CPU cores argument can be used alone");
					System.exit(0);
				}
				if(args.length != 0 && args[0].equalsIgnoreCase("clList")) {
					CLUtils.printDevices();
					System.exit(0);
				}
				System.err.println("Usage: [path to images] [iterations] [epochs] [batch size] [learning rate] [optimizer] {CPU cores} {opencl platform name hint} {opencl device name hint} {device no.}");
				System.exit(1);
			}
			
			// With 6 arguments the core count defaults to 1. With 7 or 10 it comes from args[6].
			if(args.length != 7 && args.length != 10) {
				cores = 1;
			}
			else {
				cores = Integer.parseInt(args[6]);
			}
			
			if(args.length == 10) {
				try {
					String splitPlatformsBy = ",";
					String splitDevicesBy = ",";
					
					// Entry i of the platform, device-name and device-index lists describe the
					// same device, so all three lists must have the same length. For example,
					// "A,B" "X,Y" "0,1" selects device 0 of X on A and device 1 of Y on B.
					String platformStrings[] = args[7].split(splitPlatformsBy);
					String[] deviceStrings = null;
					deviceStrings = args[8].split(splitDevicesBy);
					
					if(platformStrings.length != deviceStrings.length) {
						System.err.println("There are more " + (platformStrings.length > deviceStrings.length ? "platforms" : "devices") + " specified then " + (platformStrings.length > deviceStrings.length ? "devices" : "platforms"));
						System.exit(1);
					}
					
					String deviceNumStrings[] = args[9].split(",");
					if(deviceNumStrings.length != platformStrings.length) {
						System.err.println("There are too " + (deviceNumStrings.length > platformStrings.length ? "many" : "few") + " device indexes specified");
						System.exit(1);
					}
					
					devices = new NNDevice[platformStrings.length];
					
					// An index past the end of findDevice's array throws inside this try block, so
					// it also ends in the error exit below.
					for(int i = 0; i < devices.length; i++) {
						devices[i] = CLUtils.findDevice(platformStrings[i], deviceStrings[i])[Integer.parseInt(deviceNumStrings[i])];
						
						if(devices[i] == null) {
							throw new Exception("Device " + deviceStrings[i] + "#" + deviceNumStrings[i] + " not found");
						}
					}
					
					if(devices.length == 0) {
						throw new Exception("No specified device was found");
					}
					
					// At most the first two devices go into the graph, while the whole array still
					// goes to GANTrainer.
					if(devices.length > 1) {
						staticGraph = CLUtils.createGraph(devices[0], devices[1], false);
					}
					else {
						staticGraph = CLUtils.createGraph(devices[0], false);
					}
				}
				catch(Exception e) {
					System.err.println("Error getting OpenCL device: ");
					e.printStackTrace();
					System.exit(1);
				}
			}
			else {
				devices = null;
				staticGraph = new Graph(false);
			}
			
			File imagesFolder = new File(args[0]);
			
			if(!imagesFolder.exists()) {
				System.err.println(imagesFolder.getPath() + ": folder not found");
				System.exit(1);
			}
			
			// listFiles counts every entry in the folder, not only readable images.
			if(imagesFolder.listFiles().length < 128) {
				System.err.println("Images folder does not contain enough images (128 images minimum)");
				System.exit(1);
			}
			
			// loadNets runs before the CSV check below. On a fresh start it deletes
			// convergence.csv, so a new header gets written.
			loadNets();
			
			final int epochs = Integer.parseInt(args[2]);
			final int iterations = Integer.parseInt(args[1]);
			final int batchSize = Integer.parseInt(args[3]);
			
			double learningRate = Double.parseDouble(args[4]);
			
			final String optimizerName = args[5];
			
			Optimizer optimizer = null;
			final double b1 = 0.5;
			final double b2 = 0.992;
			final double epsilon = 1E-9;
			final double moving_avg_norm = 5;
			
			// The same b1 value is passed to every optimizer. A name that matches none of the four
			// leaves optimizer null, which the check below turns into exit code 1.
			if(optimizerName.equalsIgnoreCase("SGD")) {
				optimizer = new BasicSGD(b1);
			}
			
			if(optimizerName.equalsIgnoreCase("RMSProp")) {
				optimizer = new RMSProp(b1, moving_avg_norm, epsilon);
			}
	        
	        if(optimizerName.equalsIgnoreCase("Adam")) {
	        	optimizer = new Adam(b1, b2, epsilon);
	        }
	        
	        if(optimizerName.equalsIgnoreCase("AMSGrad")) {
	        	System.err.println(optimizerName + ": WARNING: it is not recommended to use this optimizer with GANs");
	        	System.err.println(optimizerName + ": WARNING: untested optimizer");
	        	optimizer = new AMSGrad(b1, b2, epsilon);
	        }
			
	        if(optimizer == null) {
	        	System.err.println(args[5] + ": Invalid optimizer name");
	        	System.exit(1);
	        }
	        
	        final double k_s_grow = 0.5;
	        
	        trainer = new GANTrainer(optimizer, k_s_grow, devices);
			
	        File infoFile = new File("./Pony_GAN_info.dat");
	        
	        // The read order, a double and then an int, must match the write order in
	        // saveNetworks.
	        if(infoFile.exists()) {
	        	FileInputStream fis = new FileInputStream(infoFile);
				DataInputStream dis = new DataInputStream(fis);
				
				trainer.k_s = dis.readDouble();
				
				totalIters = dis.readInt();
				
				dis.close();
	        }
			
			ProgressBarWindow pgrs = new ProgressBarWindow(iterations);
			
			// A stop.txt left over from an earlier run is removed so it does not end this run at
			// once. Creating the file during training breaks the loop, and the final save and
			// cleanup still run.
			File stopFile = new File("stop.txt");
			if(stopFile.exists()) {
				stopFile.delete();
			}
			
			// The file is opened in append mode, so rows from earlier runs are kept. The header is
			// written only when the file is new.
			File csvFile = new File("convergence.csv");
			boolean writeHeader = false;
			if(!csvFile.exists()) {
				writeHeader = true;
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(csvFile, true));
			if(writeHeader) {
				bw.write("\"Iteration\",\"Loss\",\"BEGAN Convergence Measure\",\"k_s\",");
				bw.newLine();
				bw.flush();
			}
			
			// Resumes the decay schedule: the rate shrinks by 0.95 for each whole 2000 in
			// generator.t. For example, t = 4500 gives 2 steps, so 0.0002 becomes 0.0002 × 0.9025
			// = 0.0001805.
			for(int i = 0; i < generator.t / 2000; i++) {
				learningRate *= 0.95;
			}
			
			int lastT = generator.t / 2000;
			
			// Each outer pass trains for epochs steps. That is why the printed progress and
			// totalIters advance by epochs.
			for(int i = 0; i < iterations; i++) {
				// The decay below may push the rate down, but it never runs below 0.00002 in a
				// pass.
				if(learningRate < 0.00002) {
					learningRate = 0.00002;
				}
				
				System.out.println(Integer.toString(i * epochs) + "/" + Integer.toString(iterations * epochs) + " current iterations complete");
				System.out.println("Total iterations: " + Integer.toString(totalIters));
				
				if(stopFile.exists()) {
					break;
				}
				
		        ImageDataset dataset;
				try {
					// Asks for 2 × batchSize × epochs + 16 images. With batch 16 and 10 epochs
					// that is 336. Square images also add a mirrored copy, so the sequence can
					// hold up to twice that. If loading fails, the pass is skipped with no
					// training or save.
					dataset = new ImageDataset(imagesFolder, 64, batchSize * epochs + batchSize * epochs + 16);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
		        
				double loss = trainer.train(generator, discriminator, learningRate, epochs, batchSize, dataset, epochs, null, null, false, false, new Random());
				
				bw.write(Integer.toString(i * epochs) + "," + String.format("%.4f", loss) + "," + String.format("%.4f", trainer.m_s) + "," + String.format("%.4f", trainer.k_s) + ",");
				bw.newLine();
				bw.flush();
				
				// Applies one more 0.95 step each time generator.t crosses another multiple of
				// 2000. This keeps the schedule in line with the startup loop.
				if(generator.t / 2000 > lastT) {
					learningRate *= 0.95;
					lastT = generator.t / 2000;
				}
				
				System.out.println("K_s: " + Double.toString(trainer.k_s));
				System.out.println("Convergence measure (lower is better): " + Double.toString(trainer.m_s));
				System.out.println("Loss: " + Double.toString(loss));
				
				// Saving after every pass means an interrupted run loses at most one pass of
				// training.
				saveNetworks();
				
				pgrs.setProgress(i+1);
				pgrs.setLoss((float)loss);
				
				totalIters += epochs;
			}
			
			bw.close();
			
			trainer.dispose();
			
			saveNetworks();
			
			System.out.println("Done.");
			
			staticGraph.cleanUp();
			
			pgrs.close();
			
			System.exit(0);
		}
		catch(Exception e) {
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Builds both networks with fresh random weights. If both saved files exist, it loads them
	 * over those weights. Then it prints parameter counts. The layer shapes must match the saved
	 * files, or loading them will not line up.
	 */
	private static void loadNets() throws Exception {
		generator = new NeuralNetwork();
		discriminator = new NeuralNetwork();
		
		Random rng = new Random();
		
		// A dense layer maps the 128-value seed to 8×8×64 = 4096 values, which ConvExpand reshapes
		// to 8x8 with 64 channels.
		generator.addLayer(new ConvDense(new FeedForwardLayer(seedLength, 8 * 8 * 64, new LinearUnit(), 0.044, rng)));
		generator.addLayer(new ConvExpand(8 * 8 * 64, 8, 8, 64));
		
		generator.addLayer(new ConvLayer(8, 8, 64, 5, 5, 64, 1, 2, new ExponentialLinearUnit(1.0), 0.011408, rng, true, true, cores));
		
		generator.addLayer(new ConvLayer(8, 8, 64, 3, 3, 64, 1, 1, new ExponentialLinearUnit(1.0), 0.011408, rng, true, true, cores));
		
		// Each ConvUpsample(2) doubles the size that the next ConvLayer is declared with: 8 to 16
		// to 32 to 64.
		generator.addLayer(new ConvUpsample(2));
		
		generator.addLayer(new ConvLayer(16, 16, 64, 3, 3, 64, 1, 1, new ExponentialLinearUnit(1.0), 0.03, rng, true, true, cores));
		generator.addLayer(new ConvLayer(16, 16, 64, 3, 3, 64, 1, 1, new ExponentialLinearUnit(1.0), 0.03, rng, true, true, cores));
		
		generator.addLayer(new ConvUpsample(2));
		
		generator.addLayer(new ConvLayer(32, 32, 64, 3, 3, 64, 1, 1, new ExponentialLinearUnit(1.0), 0.0575, rng, true, true, cores));
		generator.addLayer(new ConvLayer(32, 32, 64, 3, 3, 64, 1, 1, new ExponentialLinearUnit(1.0), 0.0575, rng, true, true, cores));
		
		generator.addLayer(new ConvUpsample(2));
		
		generator.addLayer(new ConvLayer(64, 64, 64, 3, 3, 64, 1, 1, new ExponentialLinearUnit(1.0), 0.08125, rng, true, true, cores));
		generator.addLayer(new ConvLayer(64, 64, 64, 3, 3, 3, 1, 1, new LinearUnit(), 0.08125, rng, true, true, cores));
		
		// The discriminator starts at 64x64x3, matching the generator's output. Each layer
		// declared with a 4x4 filter is followed by one declared at half the size, going 64, 32,
		// 16, 8, down to 4.
		discriminator.addLayer(new ConvLayer(64, 64, 3, 3, 3, 64, 1, 1, new ExponentialLinearUnit(1.0), 0.0135, rng, true, true, cores));
		discriminator.addLayer(new ConvLayer(64, 64, 64, 3, 3, 64, 1, 1, new ExponentialLinearUnit(1.0), 0.02125, rng, true, true, cores));
		
		discriminator.addLayer(new ConvLayer(64, 64, 64, 4, 4, 128, 2, 1, new ExponentialLinearUnit(1.0), 0.028, rng, true, true, cores));
		
		discriminator.addLayer(new ConvLayer(32, 32, 128, 3, 3, 128, 1, 1, new ExponentialLinearUnit(1.0), 0.0575, rng, true, true, cores));
		
		discriminator.addLayer(new ConvLayer(32, 32, 128, 4, 4, 192, 2, 1, new ExponentialLinearUnit(1.0), 0.0575, rng, true, true, cores));
		
		discriminator.addLayer(new ConvLayer(16, 16, 192, 3, 3, 192, 1, 1, new ExponentialLinearUnit(1.0), 0.0825, rng, true, true, cores));
		
		discriminator.addLayer(new ConvLayer(16, 16, 192, 4, 4, 256, 2, 1, new ExponentialLinearUnit(1.0), 0.0825, rng, true, true, cores));
		
		discriminator.addLayer(new ConvLayer(8, 8, 256, 3, 3, 256, 1, 1, new ExponentialLinearUnit(1.0), 0.09125, rng, true, true, cores));
		
		discriminator.addLayer(new ConvLayer(8, 8, 256, 4, 4, 256, 2, 1, new ExponentialLinearUnit(1.0), 0.09125, rng, true, true, cores));
		
		// Flattens 4×4×256 = 4096 values for the dense layer, which outputs seedLength values.
		discriminator.addLayer(new ConvFlatten(4, 4, 256));
		
		discriminator.addLayer(new ConvDense(new FeedForwardLayer(4 * 4 * 256, seedLength, new LinearUnit(), 0.0110485, rng)));
		
		File generatorFile = new File(saveBasePath + "_generator.dat");
		File discriminatorFile = new File(saveBasePath + "_discriminator.dat");
		
		// A single saved file is not enough. Both must exist, or both networks keep their random
		// weights.
		if(generatorFile.exists() && discriminatorFile.exists()) {
			FileIO.loadNeuralNetwork(generatorFile.getPath(), generator);
			FileIO.loadNeuralNetwork(discriminatorFile.getPath(), discriminator);
		}
		else {
			System.err.println("WAIT!");
			new File("convergence.csv").delete();
		}
		
		// Sums the weight counts of every parameter matrix in both networks.
		long totalParams = 0L;
		for(Matrix m : generator.getParameters()) {
			totalParams += (long)(m.w.length);
		}
		for(Matrix m : discriminator.getParameters()) {
			totalParams += (long)(m.w.length);
		}
		
		System.out.println("Loaded. " + Long.toString(totalParams) + " total parameters.");
		
		// Finds the largest per-layer parameter sum. Layers whose getParameters is null count as
		// 0. The printed percentage is of the combined total of both networks, not of the
		// generator alone.
		long mostParams = 0L;
		for(TensorLayer l : generator.getLayers()) {
			long sum = 0L;
			if(l.getParameters() != null) {
				for(Matrix m : l.getParameters()) {
					sum += (long)(m.w.length);
				}
			}
			if(sum > mostParams) {
				mostParams = sum;
			}
		}
		System.out.println("Most parameters in single layer in generator: " + Long.toString(mostParams) + " (" + String.format("%.4f", ((double)mostParams / totalParams) * 100) + "%)");
		
		mostParams = 0L;
		for(TensorLayer l : discriminator.getLayers()) {
			long sum = 0L;
			if(l.getParameters() != null) {
				for(Matrix m : l.getParameters()) {
					sum += (long)(m.w.length);
				}
			}
			if(sum > mostParams) {
				mostParams = sum;
			}
		}
		System.out.println("Most parameters in single layer in discriminator: " + Long.toString(mostParams) + " (" + String.format("%.4f", ((double)mostParams / totalParams) * 100) + "%)");
	}
	
	/**
	 * Overwrites both network files and the info file. The info file holds k_s as a double (0 when
	 * there is no trainer), then totalIters as an int. main reads them back in that order.
	 */
	private static void saveNetworks() throws Exception {
		System.out.println("Saving models...");
		FileIO.saveNeuralNetwork(saveBasePath + "_generator.dat", generator);
		FileIO.saveNeuralNetwork(saveBasePath + "_discriminator.dat", discriminator);
		
		FileOutputStream fos = new FileOutputStream(saveBasePath + "_info.dat");
		DataOutputStream dos = new DataOutputStream(fos);
		
		if(trainer == null) {
			dos.writeDouble(0);
		}
		else {
			dos.writeDouble(trainer.k_s);
		}
		
		dos.writeInt(totalIters);
		
		dos.close();
		
		System.out.println("Saved.");
	}
	
	/**
	 * Each call draws a new seed from a new Random, so successive images differ.
	 */
	private static Tensor seedTensor() throws Exception {
		return Tensor.rand(1, seedLength, 1, 1.0, new Random());
	}
	
	/**
	 * State is reset before and after the pass, so one sample does not affect the next.
	 */
	private static BufferedImage generateImage() throws Exception {
		generator.resetState();
		
		Tensor genOut = generator.forward(seedTensor(), staticGraph);
		
		generator.resetState();
		
		return asImage(genOut);
	}
	
	/**
	 * Holds one DataSequence of 64x64 image tensors scaled to [-1, 1]. Non-square images are
	 * letterboxed, and each square image is stored with a mirrored copy.
	 */
	private static class ImageDataset extends DataSet {
		private boolean color = true;
		
		/**
		 * When numImages is at least the file count, files are read in listing order, each once,
		 * and the loop stops after the last file. Otherwise files are picked at random, with
		 * repeats possible.
		 */
		public ImageDataset(File framesFolder, int targetSize, int numImages) throws Exception {
			training = new ArrayList<DataSequence>();
			
			this.inputDimension = new TensorDimensions(1, seedLength, 1);
			this.outputDimension = new TensorDimensions(targetSize, targetSize, color ? 3 : 1);
			
			RanMT ranGen = new RanMT();
			
			File[] files = framesFolder.listFiles();
			final int imageCount = files.length;
			
			DataSequence seq = new DataSequence();
			
			System.out.println("Loading images...");
			
			// Draws a 100-character frame (98 dashes between two bars). One '>' is printed per
			// percent reached, and the loop after the images fills in whatever is left, even after
			// an early break.
			int prevPercent = 0;
			System.out.print("|");
			for(int i = 0; i < 98; i++) {
				System.out.print("-");
			}
			System.out.println("|");
			
			for(int j = 0; j < numImages; j++) {
				while(((int)(((double)j / numImages) * 100)) > prevPercent) {
					System.out.print(">");
					prevPercent++;
				}
				
				int randomImageIndx = 0;
				
				if(numImages >= imageCount) {
					randomImageIndx = j;
					
					if(j >= imageCount) {
						break;
					}
				}
				else {
					randomImageIndx = (int)(ranGen.raw() * (imageCount - 3)) + 1;
				}
				
				FileInputStream fis = new FileInputStream(files[randomImageIndx]);
				FileChannelInputStream in = new FileChannelInputStream(fis.getChannel());
				
				// A file that ImageIO cannot decode is reported and skipped. A null result,
				// meaning no reader for that format, is skipped silently.
				BufferedImage currImage = null;
				try {
					currImage = ImageIO.read(in);
				}
				catch(Exception e) {
					System.err.println("Error reading image (probably not a valid image file): ");
					e.printStackTrace();
					fis.close();
					continue;
				}
				
				in.close();
				fis.close();
				
				if(currImage == null) {
					continue;
				}
				
				// Non-square images are scaled so the longer side equals targetSize, keeping the
				// aspect ratio, then centred. For example, 128x64 with a target of 64 gives 64x32
				// drawn at (0, 16). The rest stays black, the zero default of a new TYPE_INT_RGB
				// image.
				if(currImage.getWidth() != currImage.getHeight()) {
					int width = currImage.getWidth();
					int height = currImage.getHeight();
					
					if(width < height) {
						width = (int)(((double)targetSize / height) * width);
						height = targetSize;
					}
					else {
						height = (int)(((double)targetSize / width) * height);
						width = targetSize;
					}
					
					int startx = (targetSize - width) / 2;
					int starty = (targetSize - height) / 2;
					
					BufferedImage resImage = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_RGB);
					
					resImage.getGraphics().drawImage(currImage, startx, starty, width, height, null);
					
					resImage.getGraphics().dispose();
					
					Tensor t = asTensor(resImage, color);
					
					// Non-square images get no mirrored copy; only the square branch adds one.
					seq.addDataStep(new DataStep(t.clone(), null));
				}
				else {
					BufferedImage resImage = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_RGB);
					
					resImage.getGraphics().drawImage(currImage, 0, 0, targetSize, targetSize, null);
					
					resImage.getGraphics().dispose();
					
					Tensor t = asTensor(resImage, color);
					
					seq.addDataStep(new DataStep(t.clone(), null));
					
					//Also add a horizontally mirrored copy
					AffineTransform transform = AffineTransform.getScaleInstance(-1d, 1d);
					// Scaling x by -1 and then translating by -width maps each x to width - x.
					// This flips the image horizontally inside the same bounds.
					transform.translate(-resImage.getWidth(null), 0);
					AffineTransformOp op = new AffineTransformOp(transform, null);
					resImage = op.filter(resImage, null);
					
					t = asTensor(resImage, color);
					seq.addDataStep(new DataStep(t, null));
				}
			}
			
			// Finishes the bar when the loop ends early or rounding leaves it short of 100 marks.
			for(int i = 0; i < 100 - prevPercent; i++) {
				System.out.print(">");
			}
			System.out.println();
			
			training.add(seq);
		}

		/**
		 * Writes one generated sample and one reconstruction, named by the current time and time+1
		 * so the two never collide. Errors are printed rather than thrown, so they do not
		 * interrupt training.
		 */
		@Override
		public void DisplayReport(NeuralNetwork model, Random rng) throws Exception {
			try {
				long time = System.currentTimeMillis();
				
				ImageIO.write(generateImage(), "png", new File("GAN/GAN_output" + Long.toString(time) + ".png"));
				ImageIO.write(autoencoderTest(rng), "png", new File("GAN/GAN_output" + Long.toString(time+1) + ".png"));
			}
			catch(Exception e) {
				System.err.println("Error generating sample image: ");
				e.printStackTrace();
			}
			System.out.println("Samples generated");
		}
		
		/**
		 * Passes a random stored image through the discriminator to get seedLength values. It then
		 * decodes those with the generator, which shows how well the pair reconstructs real data.
		 */
		private BufferedImage autoencoderTest(Random rng) throws Exception {
			generator.resetState();
			discriminator.resetState();
			
			DataSequence randomSeq = training.get(rng.nextInt(training.size()));
			Tensor randomIn = randomSeq.getDataStep(rng.nextInt(randomSeq.getSequenceLength())).input;
			
			Tensor genOut = generator.forward(discriminator.forward(randomIn, staticGraph), staticGraph);
			
			generator.resetState();
			discriminator.resetState();
			
			return asImage(genOut);
		}

		/**
		 * Tanh output lies in [-1, 1], the same range that asTensor scales pixels into.
		 */
		@Override
		public Nonlinearity getModelOutputUnitToUse() {
			return new TanhUnit();
		}
	}
	
	/**
	 * Reverses asTensor's scaling and clamps each channel to 0..255. For example, a value of 0
	 * gives (0+1)/2 × 255 = 127.5, which truncates to 127. A depth other than 3 is drawn as grey
	 * from the first matrix.
	 */
	public static BufferedImage asImage(Tensor t) throws Exception {
		BufferedImage img = new BufferedImage(t.width, t.height, BufferedImage.TYPE_INT_RGB);
		
		for(int i = 0; i < t.width; i++) {
			for(int j = 0; j < t.height; j++) {
				if(t.depth == 3) {
					// Matrix rows are indexed by y and columns by x, so getW takes (j, i) while
					// setRGB takes (i, j).
					int r = (int)(((t.matrices[0].getW(j, i) + 1) / 2) * 255);
					int g = (int)(((t.matrices[1].getW(j, i) + 1) / 2) * 255);
					int b = (int)(((t.matrices[2].getW(j, i) + 1) / 2) * 255);
					
					if(r < 0) {
						r = 0;
					}
					if(r > 255) {
						r = 255;
					}
					if(g < 0) {
						g = 0;
					}
					if(g > 255) {
						g = 255;
					}
					if(b < 0) {
						b = 0;
					}
					if(b > 255) {
						b = 255;
					}
					
					img.setRGB(i, j, new Color(r, g, b).getRGB());
				}
				else {
					int col = (int)(((t.matrices[0].getW(j, i) + 1) / 2) * 255);
					
					if(col < 0) {
						col = 0;
					}
					if(col > 255) {
						col = 255;
					}
					
					img.setRGB(i, j, new Color(col, col, col).getRGB());
				}
			}
		}
		
		return img;
	}
	
	/**
	 * Maps each 0..255 channel linearly to [-1, 1]: 0 becomes -1.0 and 255 becomes 1.0. Grey mode
	 * averages the three channels first.
	 */
	public static Tensor asTensor(BufferedImage img, boolean color) {
		Tensor toReturn = new Tensor(img.getWidth(), img.getHeight(), color ? 3 : 1);
		
		for(int i = 0; i < img.getWidth(); i++) {
			for(int j = 0; j < img.getHeight(); j++) {
				int rgb = img.getRGB(i, j);
				
				// getRGB packs the pixel as alpha, red, green, blue, one byte each from high to
				// low. Shifting and masking with 0xFF pulls out each 0..255 channel.
				int red = (rgb >> 16) & 0xFF;
				int green = (rgb >> 8) & 0xFF;
				int blue = (rgb & 0xFF);
				
				// For example, grey mode with red 255 and green and blue 0 gives an average of 85,
				// which scales to 85/255 × 2 - 1 ≈ -0.333.
				if(!color) {
					double col = red + green + blue;
					col /= 3;
					col = (col / 255) * 2 - 1;
					toReturn.matrices[0].setW(j, i, col);
				}
				else {
					// Dividing by 255d forces floating-point division. Integer division would
					// leave only 0 or 1 before the scaling.
					double r = (red / 255d) * 2 - 1;
					double g = (green / 255d) * 2 - 1;
					double b = (blue / 255d) * 2 - 1;
					
					toReturn.matrices[0].setW(j, i, r);
					toReturn.matrices[1].setW(j, i, g);
					toReturn.matrices[2].setW(j, i, b);
				}
			}
		}
		
		return toReturn;
	}
}
