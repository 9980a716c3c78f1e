/*
 * Trains a small convolutional network that maps 16x16 RGB images to 32x32 RGB images, using pairs
 * of same-named PNGs from an inputs folder and an outputs folder. main builds the layer stack and
 * restores saved weights if the save file exists. It then either converts folders of images and
 * exits, or trains for a fixed number of iterations, saves, and writes one sample input and its
 * network output as PNGs. Pixels become tensors through asTensor, which scales each channel to
 * -1..1, and return through asImage, which clamps each channel to 0..255.
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;

import loss.LossSumOfSquares;

import matrix.Tensor;

import model.ConvLayer;
import model.ConvUpsample;
import model.NeuralNetwork;

import nonlinearities.Nonlinearity;
import nonlinearities.ReLuUnit;
import nonlinearities.RectifiedLinearUnit;
import nonlinearities.TanhUnit;

import trainer.AMSGrad;
import trainer.Trainer;

import util.CLUtils;
import util.FileIO;
import util.NNDevice;

public class DeconvTest
	{

	public static void main(String[] args)
		{

		try
			{
			FaithfulDataSet dataset = new FaithfulDataSet(new File("minceraft/"), 64);
			Random random = new Random();

			String savefile = "deconvTest.dat";
			NeuralNetwork net = new NeuralNetwork();

			// The dataset supplies 16x16x3 inputs and 32x32x3 targets; the last layer uses tanh,
			// whose -1..1 range matches the scale asTensor gives the targets.
			net.addLayer(new ConvUpsample(2));
			net.addLayer(new ConvLayer(32, 32, 3, 5, 5, 64, 1, 2, new RectifiedLinearUnit(0.05), 0.08, random, true, true, 4));
			net.addLayer(new ConvLayer(32, 32, 64, 1, 1, 32, 1, 0, new RectifiedLinearUnit(0.05), 0.08, random, true, true, 4));
			net.addLayer(new ConvLayer(32, 32, 32, 3, 3, 3, 1, 1, new TanhUnit(), 0.08, random, true, true, 4));

			// Loads earlier weights into the layers already added, so a run continues from the
			// last save when the file is present.
			if (new File(savefile).exists())
				FileIO.loadNeuralNetwork(savefile, net);

			System.out.println("Neural network loaded");

			// When the first argument equals the literal shown, runs the network over two image
			// folders, writes the results into sibling folders ending in _out, and exits without
			// training.
			if (args.length != 0 && args[0].equals("LOLXD"))
				{
				dataset.convertAll(new File("C:\\Users\\someuser\\workspace\\LSTMStuff\\minceraft\\test\\blocks\\"), net);
				System.out.println("50%");
				dataset.convertAll(new File("C:\\Users\\someuser\\workspace\\LSTMStuff\\minceraft\\test\\items\\"), net);
				System.out.println("Done.");
				System.exit(0);
				}

			int iterations = 25;
			int epochs = 1;

			// Takes the first device matching both search strings; an empty result throws
			// ArrayIndexOutOfBoundsException, which the catch below reports.
			NNDevice dev = CLUtils.findDevice("AMD", "Baffin")[0];
			Trainer trainer1 = new Trainer(new AMSGrad(0.5, 0.555, 1e-8), dev);
			for (int i = 0; i < iterations; i++)
				{
				System.err.println("Iteration " + Integer.toString(i) + "/" + Integer.toString(iterations));
				trainer1.train(net, 0.0005, epochs, dataset, 1, savefile, false, false, random);
				if (i % 25 == 0 && i != 0)
					{
					FileIO.saveNeuralNetwork(savefile, net);
					System.out.println("Model saved");
					}

				}

			System.out.println("Done training");

			FileIO.saveNeuralNetwork(savefile, net);
			System.out.println("Model saved");

			//Test it
			DataSequence randSeq = dataset.training.get(random.nextInt(dataset.training.size()));
			// Picks a random step of a random sequence; its input is 16x16, so the saved original
			// is half the size of the 32x32 output.
			Tensor randTensor = randSeq.getDataStep(random.nextInt(randSeq.getSequenceLength())).input;
			BufferedImage img = asImage(randTensor);
			BufferedImage res = asImage(dataset.generate(randTensor, net));

			ImageIO.write(img, "png", new File("deconvTest_original.png"));
			ImageIO.write(res, "png", new File("deconvTest_output.png"));

			System.exit(0);
			}
		catch (Exception e)
			{
			// Any failure while loading, training or writing is printed and ends the process with
			// status 1.
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
			}

		}

	/**
	 * Reads every valid image pair into training steps at construction and also provides the
	 * conversion and generation helpers that main calls.
	 */
	private static class FaithfulDataSet extends DataSet
		{
		public FaithfulDataSet(File folder, int maxImagesPerSequence) throws Exception
			{
			inputDimension = new TensorDimensions(16, 16, 3);
			outputDimension = new TensorDimensions(32, 32, 3);
			lossTraining = new LossSumOfSquares();
			lossReporting = new LossSumOfSquares();

			training = new ArrayList<DataSequence>();
			training.add(new DataSequence());

			List<BufferedImage> originals = new ArrayList<BufferedImage>();
			List<BufferedImage> faithful = new ArrayList<BufferedImage>();

			File inputs = new File(folder.getPath() + "/inputs");
			File outputs = new File(folder.getPath() + "/outputs");

			int cntr = 0;

			// listFiles returns null when the inputs folder is missing, which throws here. A pair
			// is kept only if the input is 16x16 and a same-named file in outputs is 32x32; every
			// other file is skipped silently.
			for (File f : inputs.listFiles())
				if (f.getName().endsWith(".png"))
					{
					BufferedImage bi = ImageIO.read(f);
					if (bi.getWidth() == 16 && bi.getHeight() == 16)
						{
						File outfile = new File(outputs.getPath() + "/" + f.getName());
						if (outfile.exists())
							{
							BufferedImage biOut = ImageIO.read(outfile);
							if (biOut.getWidth() == 32 && biOut.getHeight() == 32)
								{
								originals.add(bi);
								faithful.add(biOut);
								cntr++;
								}
							}
						}
					}

			System.out.println("Loaded " + Integer.toString(cntr) + " images");

			// Progress window with a disabled button; it shows each pair as it is added and is
			// hidden, not disposed, at the end.
			JDialog frame = new JDialog((Frame) null, "test");
			frame.setResizable(false);
			frame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			frame.setPreferredSize(new Dimension(128, 128));
			frame.setLayout(null);
			JButton b = new JButton("OK");
			b.setBounds(0, 64, 128, 32);
			b.setEnabled(false);
			frame.getContentPane().add(b);
			frame.pack();
			frame.setVisible(true);

			for (int i = 0; i < originals.size(); i++)
				{

				BufferedImage img = originals.get(i);
				DataStep step = new DataStep(asTensor(img), asTensor(faithful.get(i)));
				training.get(training.size() - 1).addDataStep(step);

				frame.setTitle("test " + Integer.toString(i) + "/" + Integer.toString(originals.size()));
				Graphics gfx = frame.getContentPane().getGraphics();
				gfx.setColor(Color.BLACK);
				// Clears the top 64 pixel rows, then draws the input on the left and the target on
				// the right, each scaled to 64x64; the 64 ms sleep paces the display.
				gfx.fillRect(0, 0, 128, 64);
				gfx.drawImage(img, 0, 0, 64, 64, null);
				gfx.drawImage(faithful.get(i), 64, 0, 64, 64, null);
				gfx.dispose();
				Thread.sleep(64);

				// A new sequence starts after step 0 and then every maxImagesPerSequence steps.
				// With 64, the first sequence holds 1 image and later ones hold 64. None starts
				// after the last image, so no sequence stays empty.
				if (i % maxImagesPerSequence == 0 && i + 1 < originals.size())
					training.add(new DataSequence());
				}

			frame.setVisible(false);

			System.out.println("Dataset loaded\r\n" + Integer.toString(training.size()) + " sequences");
			}

		/**
		 * Writes one PNG per 16x16 PNG in the folder into a sibling folder named after it plus
		 * _out; mkdir does nothing if that folder already exists.
		 */
		private void convertAll(File folder, NeuralNetwork n) throws Exception
			{
			File outputFolder = new File(folder.getPath() + "_out/");
			outputFolder.mkdir();

			for (File f : folder.listFiles())
				if (f.getName().endsWith(".png"))
					{
					BufferedImage bi = ImageIO.read(f);
					if (bi.getWidth() == 16 && bi.getHeight() == 16)
						{
						File outfile = new File(outputFolder.getPath() + "/" + f.getName());

						BufferedImage out = asImage(generate(asTensor(bi), n));
						ImageIO.write(postprocess(out), "png", outfile);

						}
					}
			}

		/**
		 * Makes pure black transparent: a channel below 1 can only be 0, so only RGB 0,0,0 gets
		 * alpha 0, while Color(int) gives every other pixel alpha 255.
		 */
		private BufferedImage postprocess(BufferedImage in)
			{
			BufferedImage toReturn = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);

			for (int i = 0; i < 32; i++)
				for (int j = 0; j < 32; j++)
					{
					Color c = new Color(in.getRGB(i, j));
					if (c.getRed() < 1 && c.getGreen() < 1 && c.getBlue() < 1)
						c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);
					toReturn.setRGB(i, j, c.getRGB());
					}

			return toReturn;
			}

		@Override
		public void DisplayReport(NeuralNetwork model, Random rng) throws Exception
			{
			System.err.println("a");
			}

		public Tensor generate(Tensor t, NeuralNetwork net) throws Exception
			{
			// Resetting before the pass clears state left by earlier calls, and resetting after
			// leaves the net clean for training or the next call.
			net.resetState();
			Graph g = new Graph(false);
			Tensor toReturn = net.forward(t, g);
			net.resetState();
			return toReturn;
			}

		@Override
		public Nonlinearity getModelOutputUnitToUse()
			{
			return new ReLuUnit();
			}

		}

	/**
	 * Maps each channel from 0..255 to -1..1 (0 to -1, 255 to 1, 128 to about 0.0039), storing
	 * pixel (x, y) at row y, column x; alpha is ignored.
	 */
	private static Tensor asTensor(BufferedImage image)
		{
		Tensor toReturn = new Tensor(image.getWidth(), image.getHeight(), 3);
		for (int i = 0; i < image.getWidth(); i++)
			for (int j = 0; j < image.getHeight(); j++)
				{
				int argb = image.getRGB(i, j);

				int r = (argb >> 16) & 0xFF;
				int g = (argb >> 8) & 0xFF;
				int b = (argb >> 0) & 0xFF;

				toReturn.matrices[0].setW(j, i, (((double) r) / 255) * 2 - 1);
				toReturn.matrices[1].setW(j, i, (((double) g) / 255) * 2 - 1);
				toReturn.matrices[2].setW(j, i, (((double) b) / 255) * 2 - 1);
				}

		return toReturn;
		}

	/**
	 * Reverses asTensor, reading row k, column j for pixel (j, k). The int cast truncates, so 0.0
	 * becomes 127, and values outside -1..1 are clamped, e.g. 1.2 gives 280, stored as 255.
	 */
	private static BufferedImage asImage(Tensor t)
		{
		BufferedImage toReturn = new BufferedImage(t.width, t.height, t.depth>=4?BufferedImage.TYPE_INT_ARGB:BufferedImage.TYPE_INT_RGB);
		for (int j = 0; j < toReturn.getWidth(); j++)
			for (int k = 0; k < toReturn.getHeight(); k++)
				{
				int r = (int) (255 * ((t.matrices[0].getW(k, j) + 1) / 2));
				int g = (int) (255 * ((t.matrices[1].getW(k, j) + 1) / 2));
				int b = (int) (255 * ((t.matrices[2].getW(k, j) + 1) / 2));
				if (r > 255) r = 255;
				if (r < 0) r = 0;
				if (g > 255) g = 255;
				if (g < 0) g = 0;
				if (b > 255) b = 255;
				if (b < 0) b = 0;

				int rgb = r;
				rgb = (rgb << 8) + g;
				rgb = (rgb << 8) + b;

				toReturn.setRGB(j, k, rgb);
				}

		return toReturn;
		}

	}
