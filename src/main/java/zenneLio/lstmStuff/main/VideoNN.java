/*
 * Trains and tests a convolutional autoencoder on 216x120 RGB video frames stored as numbered
 * "videoNNNNNN.bmp" files, and packs 11025 Hz mono audio into those frames as gray pixel blocks.
 * loadNets builds the encoder and decoder, chains them into fullCompressor and restores saved
 * weights, so it must run before trainCompressor or testCompressor, which use the shared static
 * networks. Training feeds random frames as both input and target, then saves both halves after
 * each iteration. testCompressor writes reconstructed frames to a scratch folder and hands them to
 * test, which encodes them to "test.mp4" and decodes the embedded audio into "test_audio.wav".
 * prepImages is the step that first embeds the audio and rewrites each frame at 216x120.
 */
package zenneLio.lstmStuff.main;

import WavFile.WavFile;

import pelnotec.Graph;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import edu.cornell.lassp.houle.RngPack.RanMT;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

import loss.LossSumOfSquares;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvLayer;
import model.ConvUpsample;
import model.NeuralNetwork;
import model.NormalizeLayer;

import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;
import nonlinearities.RectifiedLinearUnit;

import trainer.Adam;
import trainer.Trainer;

import util.CLUtils;
import util.CifarLoader;
import util.FileIO;
import util.NNDevice;

public class VideoNN 
{
	/**
	 * Encoder and decoder are also the two layers of fullCompressor, so training fullCompressor
	 * changes the same objects that saveNets writes to separate files.
	 */
	private static NeuralNetwork encoder;
	private static NeuralNetwork decoder;
	private static NeuralNetwork fullCompressor;
	private static final String saveLocation = "vidAI";

	public static void main(String[] args)
	{
		try
		{
			// The first device returned by the search is used; an absent device is turned into an
			// exception so main exits with status 1.
			NNDevice dev = CLUtils.findDevice("AMD", "Tahiti")[0];
			if(dev == null)
				throw new NullPointerException();
			
			
			loadNets();
			trainCompressor(5e-4, 10, 2, 2, dev);
			testCompressor(new File("pony town stuff\\\\video frames\\\\"), dev);

			System.out.println("Done.");
			System.exit(0);
		}
		catch(Exception e)
		{
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Builds the NNs and loads their parameters from 'saveLocation' if the saved files exist
	 * @throws Exception When reading from files fails
	 */
	public static void loadNets() throws Exception
	{
		System.out.println("Loading models...");
		
		encoder = new NeuralNetwork();
		
		int cores = 3;
		
		// The first two arguments of each ConvLayer match its input size: stride-2 layers halve
		// 216x120 to 108x60, 54x30 and 27x15, and the unpadded 3x3 stride-2 layer gives (27-3)/2+1
		// = 13 by (15-3)/2+1 = 7.
		encoder.addLayer(new ConvLayer(216, 120, 3, 3, 3, 64, 1, 1, new LinearUnit(), 0.00358, new Random(), true, true, cores));
		encoder.addLayer(new ConvLayer(216, 120, 64, 4,4, 96, 2, 1, new RectifiedLinearUnit(0.05), 0.001098013, new Random(), true, true, cores));
		encoder.addLayer(new NormalizeLayer(1e-8, 0.08, new Random()));
		encoder.addLayer(new ConvLayer(108, 60, 96, 3,3, 96, 1, 1, new LinearUnit(), 0.00155282498, new Random(), true, true, cores));
		encoder.addLayer(new ConvLayer(108, 60, 96, 4,4, 128, 2, 1, new RectifiedLinearUnit(0.05), 0.00155282498, new Random(), true, true, cores));
		encoder.addLayer(new NormalizeLayer(1e-8, 0.08, new Random()));
		encoder.addLayer(new ConvLayer(54, 30, 128, 3,3, 128, 1, 1, new LinearUnit(), 0.00253575258, new Random(), true, true, cores));
		encoder.addLayer(new ConvLayer(54, 30, 128, 4,4, 140, 2, 1, new RectifiedLinearUnit(0.05), 0.00253575258, new Random(), true, true, cores));
		encoder.addLayer(new NormalizeLayer(1e-8, 0.08, new Random()));
		encoder.addLayer(new ConvLayer(27, 15, 140, 3,3, 140, 1, 1, new LinearUnit(), 0.00439205, new Random(), true, true, cores));
		encoder.addLayer(new ConvLayer(27, 15, 140, 3,3, 150, 2, 0, new RectifiedLinearUnit(0.05), 0.00439205, new Random(), true, true, cores));
		encoder.addLayer(new NormalizeLayer(1e-8, 0.08, new Random()));
		encoder.addLayer(new ConvLayer(13, 7, 150, 3, 3, 128, 1, 1, new LinearUnit(), 0.009265616, new Random(), true, true, cores));
		
		
		decoder = new NeuralNetwork();
		
		// Each upsample doubles the size, and padding pulls it back to the next size: 13x7 becomes
		// 26x14, then a 5x5 filter with padding 3 gives 26+6-5+1 = 28 by 16, and later 56x32 with
		// padding 1 gives 54x30, so four doublings end at 216x120.
		decoder.addLayer(new ConvUpsample(2));
		decoder.addLayer(new ConvLayer(26, 14, 128, 5, 5, 150, 1, 3, new RectifiedLinearUnit(0.2), 0.004632, new Random(), true, true, cores));
		decoder.addLayer(new ConvLayer(28, 16, 150, 3, 3, 150, 1, 1, new RectifiedLinearUnit(0.2), 0.004175, new Random(), true, true, cores));
		decoder.addLayer(new NormalizeLayer(1e-8, 0.08, new Random()));
		decoder.addLayer(new ConvUpsample(2));
		decoder.addLayer(new ConvLayer(56, 32, 150, 5, 5, 140, 1, 1, new RectifiedLinearUnit(0.2), 0.00208797, new Random(), true, true, cores));
		decoder.addLayer(new ConvLayer(54, 30, 140, 3, 3, 140, 1, 1, new RectifiedLinearUnit(0.2), 0.00253575, new Random(), true, true, cores));
		decoder.addLayer(new NormalizeLayer(1e-8, 0.08, new Random()));
		decoder.addLayer(new ConvUpsample(2));
		decoder.addLayer(new ConvLayer(108, 60, 140, 5, 5, 128, 1, 2, new RectifiedLinearUnit(0.2), 0.00126787, new Random(), true, true, cores));
		decoder.addLayer(new ConvLayer(108, 60, 128, 3, 3, 96, 1, 1, new RectifiedLinearUnit(0.2), 0.00155282, new Random(), true, true, cores));
		decoder.addLayer(new NormalizeLayer(1e-8, 0.08, new Random()));
		decoder.addLayer(new ConvUpsample(2));
		decoder.addLayer(new ConvLayer(216, 120, 96, 5, 5, 64, 1, 2, new RectifiedLinearUnit(0.2), 0.001, new Random(), true, true, cores));
		decoder.addLayer(new ConvLayer(216, 120, 64, 3, 3, 3, 1, 1, new LinearUnit(), 0.001, new Random(), true, true, cores));

		
		// A missing file leaves that network with its fresh random weights, so the first run
		// starts untrained.
		if(new File(saveLocation + "_enc.dat").exists())
			FileIO.loadNeuralNetwork(saveLocation + "_enc.dat", encoder);
		if(new File(saveLocation + "_dec.dat").exists())
			FileIO.loadNeuralNetwork(saveLocation + "_dec.dat", decoder);
		
		fullCompressor = new NeuralNetwork();
		fullCompressor.addLayer(encoder);
		fullCompressor.addLayer(decoder);
		long totalParams = 0;
		// Sums the element count of every parameter matrix across both halves for the log line.
		for(Matrix m : fullCompressor.getParameters())
			totalParams += m.w.length;
		System.out.println("Loaded. " + Long.toString(totalParams) + " total parameters.");
	}

	/**
	 * Saves neural networks to saveLocation
	 * @throws Exception When writing to files fails
	 */
	public static void saveNets() throws Exception
	{
		System.out.println("Saving models...");
		
		FileIO.saveNeuralNetwork(saveLocation + "_enc.dat", encoder);
		FileIO.saveNeuralNetwork(saveLocation + "_dec.dat", decoder);

		System.out.println("Saved.");
	}
	
	
	
	private static void trainCompressor(double learningRate, int iterations, int epochs, int numSequences, NNDevice dev) throws Exception
	{
		Trainer t = new Trainer(new Adam(0.9, 0.995, 1e-8), dev);
		for(int i = 0; i < iterations; i++)
		{
			System.out.println("Iteration " + Integer.toString(i + 1) + "/" + Integer.toString(iterations));

			// A new random dataset of numSequences sequences of 16 frames is drawn in each
			// iteration, so every iteration trains on different frames.
			CompressorDataset dataset = new CompressorDataset(new File("pony town stuff\\video frames\\"), numSequences, 16);
			t.train(fullCompressor, learningRate, epochs, dataset, 1, null, false, false, null);

			// Saving after every iteration keeps the finished iterations on disk if a later one
			// throws.
			saveNets();
		}
	}
	
	 
	private static class CompressorDataset extends DataSet
	{
        public CompressorDataset(File imagesFolder, int numSequences, int sequenceLength) throws Exception
        {
			training = new ArrayList<>();

			inputDimension = new TensorDimensions(216, 120, 3);
			outputDimension = new TensorDimensions(216, 120, 3);

			lossTraining = new LossSumOfSquares();
			lossReporting = new LossSumOfSquares();
			
			RanMT rn = new RanMT();
			
			// Counts every entry in the folder, so the frame numbers used below only line up if
			// the folder holds just the frames.
			int imageCount = imagesFolder.list().length;
			
			for(int i = 0; i < numSequences; i++)
			{
				DataSequence seq = new DataSequence();

				for(int j = 0; j < sequenceLength; j++)
				{
					// raw() is scaled by imageCount - 1, and the sequence index i plus one is
					// added to form the file number, so the frames in a sequence are drawn one by
					// one and are not consecutive.
					int randomImageIndx = (int) (rn.raw() * (imageCount - 1));
					
					BufferedImage currImage = ImageIO.read(new File(imagesFolder.getPath() + "/video" + String.format("%06d", randomImageIndx + i + 1) + ".bmp"));
			
					Tensor t = CifarLoader.asTensor(currImage);
					// The target is a copy of the input, which makes the training task
					// reconstruction of the same frame.
					seq.addDataStep(new DataStep(t, t.clone()));
				}
				
				training.add(seq);
			}
			
			// The cast to long comes before the multiply, so the product can't overflow int.
			System.out.println(Long.toString((long)numSequences * sequenceLength) + " images in dataset");
        }
        
		@Override
		public void DisplayReport(NeuralNetwork model, Random rng) throws Exception
		{
			System.out.println("a");
		}

		@Override
		public Nonlinearity getModelOutputUnitToUse()
		{
			// Linear output matches the decoder's last layer, which also uses LinearUnit.
			return new LinearUnit();
		}
	}
	
	
	

	/**
	 * Creates a test video using the given image sequence, and writes the audio embedded in the images to "test_audio.wav"
	 * @param imagesLocation The location where the video frames are (in .bmp files with names "videoXXXXXX.bmp")
	 * @param doAll If true, will encode the entire sequence, otherwise only 1800 frames (60 seconds) long
	 * @throws Exception If some I/O fails
	 */
	public static void test(File imagesLocation, boolean doAll) throws Exception
	{
		RanMT rn = new RanMT();
		
		int fileCount = imagesLocation.list().length;
		
		int frameLength = (doAll) ? fileCount : 30 * 60;
		// Picks a start that leaves room for frameLength frames; with doAll the range is zero and
		// the start is set to 0 anyway.
		int randomStartIndx = (int) (rn.raw() * (fileCount - frameLength));
		
		
		if(doAll)
			randomStartIndx = 0;
		
		VideoEncoder enc = new VideoEncoder(new File("test.mp4"), 30, 216, 120, 8, "placebo", 23, true);
		
		// Total samples match the per-frame buffers: 1800 frames give ceil(1800 * 367.5) = 661500,
		// which equals 900 pairs of 367 + 368.
		WavFile audio = WavFile.newWavFile(new File("test_audio.wav"), 1, (int)Math.ceil(frameLength * 11025.0/30), 16, 11025);

		for(int i = 0; i < frameLength; i++)
		{
			File imgFile = new File(imagesLocation.getPath() + "/video" + String.format("%06d", randomStartIndx + i + 1) + ".bmp");
			BufferedImage currentImage = ImageIO.read(imgFile);
			
			enc.encodeFrame(currentImage);
			
			// Parity comes from the zero-based frame number, file 1 getting 367 and file 2 getting
			// 368, the same split prepImages uses when writing.
			double[] sampleBuffer = new double[367 + (randomStartIndx + i) % 2];	//input: 367.5 samples per frame on avg

			
			for(int j = 0; j < sampleBuffer.length; j++)
			{
				// Samples sit in 2x2 blocks laid out 108 per row, so j = 110 reads pixel (4, 2);
				// only the top-left pixel's red channel is read back.
				int x = (j % (currentImage.getWidth() / 2)) * 2;
				int y = (j / (currentImage.getWidth() / 2)) * 2;
				
				Color c = new Color(currentImage.getRGB(x, y));
				// Inverts the embedding: a stored value of 127 decodes to 127/255*2-1, about
				// -0.004.
				double sample = ((double)c.getRed() / 255.0) * 2.0 - 1;

				sampleBuffer[j] = sample;
			}
		
			audio.writeFrames(sampleBuffer, sampleBuffer.length);
		}
		
		enc.finishEncode();
		audio.close();
	}
	
	/**
	 * For testing image compression with the neural network
	 * @param imagesLocation Where to read images
	 * @param dev The device to use for the compute graph
	 * @throws Exception If some I/O failed
	 */
	public static void testCompressor(File imagesLocation, NNDevice dev) throws Exception
	{
		RanMT rn = new RanMT();

		File outputFolder = new File("compressor test/");
		outputFolder.mkdir();

		int fileCount = imagesLocation.list().length;

		// 450 frames, 15 seconds at 30 frames per second, taken from a random start that keeps all
		// of them inside the folder.
		int frameLength = 30 * 15;
		int randomStartIndx = (int) (rn.raw() * (fileCount - frameLength));
		
		System.err.println(randomStartIndx);
		

		// resetState runs before and after the loop so the run starts and ends from a cleared
		// network state, and the graph is released with cleanUp once all frames are done.
		fullCompressor.resetState();
		Graph g = CLUtils.createGraph(dev, false);

		for(int i = 0; i < frameLength; i++)
		{
			File imgFile = new File(imagesLocation.getPath() + "/video" + String.format("%06d", randomStartIndx + i + 1) + ".bmp");
			BufferedImage currentImage = ImageIO.read(imgFile);

			BufferedImage out = CifarLoader.asImage(fullCompressor.forward(CifarLoader.asTensor(currentImage), g));
			
			imgFile = new File(outputFolder.getPath() + "/video" + String.format("%06d", i + 1) + ".bmp");
			// PNG data goes into a file named .bmp; ImageIO.read picks its reader from the file
			// contents, so test can still read it.
			ImageIO.write(out, "png", imgFile);
		}
		
		fullCompressor.resetState();
		g.cleanUp();
		
		
		// Encoding the reconstructions with doAll also decodes the audio from the reconstructed
		// pixels, which shows how much of the embedded sound survives the autoencoder, before the
		// scratch folder is deleted.
		test(outputFolder, true);
		
		for(File f : outputFolder.listFiles())
			f.delete();
		outputFolder.delete();
	}
	
	/**
	 * Embeds the audio data into the images. Must be 11025Hz wave format. Uses the imagesLocation folder (the same one used when making the video)
	 * @throws Exception If audio is not in the correct format, or writing images fails
	 */
	public static void prepImages(File imagesLocation, File audioFile) throws Exception
	{

		WavFile audio = WavFile.openWavFile(audioFile);
		if(audio.getSampleRate() != 11025)
			throw new Exception("Invalid sample rate, has to be 11025Hz");

		int fileCount = imagesLocation.list().length;
		
		long startTime = System.currentTimeMillis();
		// File numbers are 1-based, matching the names read by test and the dataset.
		for(int i = 1; i < fileCount + 1; i++)
		{
			//just report on progress every second
			if(System.currentTimeMillis() - startTime >= 1000)
			{
				startTime = System.currentTimeMillis();
				System.out.println(String.format("%05d", i) + "/" + String.format("%05d", fileCount));
			}
			File imgFile = new File(imagesLocation.getPath() + "/video" + String.format("%06d", i) + ".bmp");
			BufferedImage currentImage = ImageIO.read(imgFile);
			
			BufferedImage outputImage = new BufferedImage(216, 120, BufferedImage.TYPE_INT_RGB);
			
			Graphics2D g = (Graphics2D) outputImage.getGraphics();
			// Scales each source frame to 216x120, the size the networks and the sample layout
			// assume.
			g.drawImage(currentImage, 0, 0, 216, 120, null);
			
			double[] sampleBuffer = new double[367 + (i + 1) % 2];	//input: 367.5 samples per frame on avg
			audio.readFrames(sampleBuffer, sampleBuffer.length);
			
			for(int j = 0; j < sampleBuffer.length; j++)
			{
				// Maps a sample in [-1, 1] to a gray level, for example 0.5 gives (1.5/2)*255 =
				// 191; values outside the range are clamped to 0 or 255.
				int sampleCol = (int) (((sampleBuffer[j] + 1.0)/2.0)*255);
				if(sampleCol < 0)
					sampleCol = 0;
				if(sampleCol > 255)
					sampleCol = 255;
				
				Color c = new Color(sampleCol, sampleCol, sampleCol);
				

				int x = (j % (outputImage.getWidth() / 2)) * 2;
				int y = (j / (outputImage.getWidth() / 2)) * 2;
				sampleCol = c.getRGB();
				// All four pixels of the block get the same gray, so a reader that takes one pixel
				// of each block, as test does, gets the value back.
				outputImage.setRGB(x, y, sampleCol);
				outputImage.setRGB(x + 1, y, sampleCol);
				outputImage.setRGB(x, y + 1, sampleCol);
				outputImage.setRGB(x + 1, y + 1, sampleCol);
			}
			

		    // Overwrites the original frame in place, so running this twice embeds audio into
		    // frames that already carry it.
		    ImageIO.write(outputImage, "png", imgFile);
		}
		audio.close();
	}
}
