/*
 * Runs a CIFAR-10 image classifier from the command line: it loads one batch of 10000 images,
 * wraps it in a dataset over 10 classes, and builds a fixed stack of convolution, pooling,
 * normalization, dropout and dense layers. With a first argument of "true" it loads saved weights
 * from cifar_test.dat, scores every loaded image, prints the accuracy and shows one random image
 * with its predicted and true class in a modal dialog. Otherwise it trains for 50 rounds, loading
 * a fresh training batch after each round.
 */
package examples;

import pelnotec.Graph;

import datasets.CifarDataset;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvDense;
import model.ConvFlatten;
import model.ConvLayer;
import model.ConvPool;
import model.Dropout;
import model.FeedForwardLayer;
import model.NeuralNetwork;
import model.NormalizeLayer;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.SigmoidUnit;

import trainer.AMSGrad;
import trainer.Trainer;

import util.CLUtils;
import util.CifarLoader;
import util.FileIO;
import util.NNDevice;

public class Cifar10 {
	
	public static void main(String[] args) {
		// A failure to set the system look and feel is only printed, and the program continues
		// with the default one.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		NNDevice dev = null;
		
		try {
			Random random = new Random();
			
			System.out.println("Loading images...");
			
			CifarLoader loader = new CifarLoader(new File("cifar/"));
			// The "true" argument that selects test mode loads the test batch (any batch above 5)
			// instead of training batch 2.
			loader.load(((args.length > 0 && args[0].equalsIgnoreCase("true")) ? 6 : 2), 10000);
			
			System.out.println("Complete!");
			System.out.println("Preparing dataset...");
			
			CifarDataset dataset = new CifarDataset(loader,64,10,random);
			
			System.gc();
			
			System.out.println("Complete!");
			System.out.println("Preparing Convolutional Neural Network...");
			
			NeuralNetwork convNet = new NeuralNetwork();
			
			int cores = 4;
			
			// Each layer's input size must match the previous output: 32x32 images with a 5x5
			// kernel and no padding give 32 - 5 + 1 = 28, pooling by 2 gives 14, the padded 3x3
			// layer keeps 14, pooling gives 7, the 2x2 kernel gives 7 - 2 + 1 = 6, and pooling
			// gives 3, so the flattened size is 128 * 3 * 3 = 1152.
			convNet.addLayer(new ConvLayer(32, 32, 3, 5, 5, 64, 1, 0, new ExponentialLinearUnit(1.0), 0.018, random, true, true, cores));
			convNet.addLayer(new ConvPool(28, 28, 64, 2, 2, 2));
			convNet.addLayer(new NormalizeLayer(1e-8, 8e-2, random));
			convNet.addLayer(new ConvLayer(14, 14, 64, 3, 3, 128, 1, 1, new ExponentialLinearUnit(1.0), 0.0089, random, true, true, cores));
			convNet.addLayer(new ConvPool(14, 14, 128, 2, 2, 2));
			convNet.addLayer(new NormalizeLayer(1e-8, 8e-2, random));
			convNet.addLayer(new ConvLayer(7, 7, 128, 2, 2, 128, 1, 0, new ExponentialLinearUnit(1.0), 0.012, random, true, true, cores));
			convNet.addLayer(new ConvPool(6, 6, 128, 2, 2, 2));
			convNet.addLayer(new ConvFlatten(3, 3, 128));
			convNet.addLayer(new Dropout(0.25));
			convNet.addLayer(new ConvDense(new FeedForwardLayer(128 * 3 * 3, 512, new ExponentialLinearUnit(1.0), 0.029, random)));
			// The last layer has 10 outputs, one per class, and the index of the largest value is
			// taken as the prediction below.
			convNet.addLayer(new ConvDense(new FeedForwardLayer(512, 10, new SigmoidUnit(), 0.044, random)));
			
			System.out.println("Complete!");
			
			// Uses the same test as the batch choice above, so test mode always scores the batch
			// that was loaded for it.
			boolean test = args.length > 0 && args[0].equalsIgnoreCase("true");
			
			if(test) {
				System.out.println("Generating test output...");
				
				System.out.println("Loading Network from saved state...");
				
				FileIO.loadNeuralNetwork("cifar_test.dat", convNet);
				
				System.out.println("Complete!");
				System.out.println("Passing through many images...");
				
				int right = 0;
				
				Graph g = new Graph(false);
				
				if(dev != null) {
					g = CLUtils.createGraph(dev, false);
				}
				
				for(int i = 0; i < 10000; i++) {
					Tensor in = CifarLoader.asTensor(loader.getImage(i));
					
					Matrix out = convNet.forward(in, g).matrices[0];
					
					int largestIndx = 0;
					
					// Double.MIN_VALUE is the smallest positive double, so an output of zero or
					// below never replaces the starting index 0.
					double largestVal = Double.MIN_VALUE;
					
					for(int j = 0; j < out.w.length; j++) {
						if(out.w[j] > largestVal) {
							largestVal = out.w[j];
							largestIndx = j;
						}
					}
					
					if(largestIndx == loader.getCategory(i)) {
						right++;
					}
				}
				
				// Accuracy is the share of the 10000 images whose largest output index equals the
				// label; for example, 6500 right prints 65.0%.
				System.out.println("Done. Model accuracy is "+Double.toString((((double)right)/10000.0) * 100.0)+"%");
				System.out.println("Passing through sample image...");
				
				// nextInt(10000) picks an index from 0 to 9999, within the loaded batch.
				int indx = random.nextInt(10000);
				
				Tensor in = CifarLoader.asTensor(loader.getImage(indx));
				
				Matrix out = convNet.forward(in, new Graph(false)).matrices[0];
				
				System.out.println("Done. Displaying result...");
				
				int largestIndx = 0;
				
				double largestVal = Double.MIN_VALUE;
				
				for(int i = 0; i < out.w.length; i++) {
					if(out.w[i] > largestVal) {
						largestVal = out.w[i];
						largestIndx = i;
					}
				}
				
				String str = loader.getCategoryString(largestIndx);
				
				str += " ("+Integer.toString(largestIndx)+"), should be "+loader.getCategoryString(loader.getCategory(indx))+" ("+Integer.toString(loader.getCategory(indx))+")";
				
				final JDialog dialog = new JDialog((Frame)null, "Result");
				
				dialog.setResizable(false);
				
				dialog.setContentPane(new JPanel());
				
				dialog.getContentPane().setPreferredSize(new Dimension(225,150));
				
				// Closing the window frame does nothing, so only the Close button below hides the
				// dialog.
				dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				
				dialog.getContentPane().add(new JLabel(new ImageIcon(loader.getImage(indx))));
				
				dialog.getContentPane().add(new JLabel(str));
				
				JButton close = new JButton("Close");
				
				close.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						dialog.setVisible(false);
					}
					
				});
				
				dialog.getContentPane().add(close);
				
				dialog.setModal(true);
				
				dialog.pack();
				
				// Because the dialog is modal, this call blocks until the Close button hides it,
				// and only then does the exit below run.
				dialog.setVisible(true);
				
				System.out.println("Program done. Exiting.");
				
				// The exit ends the process even though the hidden dialog was never disposed.
				System.exit(0);
			} else {
				System.out.println("Starting training...");
				
				Trainer trainer = new Trainer(new AMSGrad(0.9, 0.999, 1e-8),dev);
				
				final int iterations = 50;
				
				final double learningRate = 0.001;
				
				long startTime = System.currentTimeMillis();
				
				for(int i = 0; i < iterations; i++) {
					System.out.println("Progress info: Iteration "+Integer.toString(i + 1)+"/"+Integer.toString(iterations));
					
					try {
						trainer.train(convNet, learningRate, 2, dataset, 2, "cifar_test.dat", new File("cifar_test.dat").exists(), true, random);
						
						System.out.println("Loading new images...");
						
						// nextInt(4) + 1 selects training batch 1 to 4, and the dataset is rebuilt
						// from it so the next round trains on new images.
						loader.load(random.nextInt(4) + 1, 10000);
						
						System.out.println("Complete!");
						System.out.println("Updating dataset...");
						
						dataset = new CifarDataset(loader,64,10,random);
						
						System.out.println("Complete!");
						
						System.gc();
					}catch(Exception e) {
						e.printStackTrace();
						System.out.println("Error during training: ");
						System.exit(1);
					}
				}
				
				trainer.dispose();
				
				System.out.println("Complete!");
				
				System.out.println("Program done. Exiting.");
				
				// Prints the elapsed training time in milliseconds to standard error.
				System.err.println(System.currentTimeMillis() - startTime);
				
				System.exit(0);
			}
		}catch(Exception e) {
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
}
