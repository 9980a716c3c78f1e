/*
 * Builds a text corpus from web pages, trains a stacked LSTM network on it and prints text sampled
 * from the trained weights, with the first argument choosing the mode. "convert" fills voyager.txt
 * from the links in episodes.txt and exits. "Generate" loads voyager.ser and prints a sample. Any
 * other argument, or none, trains for 15 rounds and then prints a sample. Both train and generate
 * rebuild the data set and network through getModel from the same text file, so the layer sizes
 * match the weights stored in voyager.ser. The static trainer is created once, so every training
 * round reuses the same Trainer.
 */
package zenneLio.lstmStuff.main;

import datasets.TextGenerationUnbroken;

import prinofen.DataSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.Random;

import model.Dropout;
import model.FeedForwardLayer;
import model.LstmLayer;
import model.NeuralNetwork;

import nonlinearities.ReLuUnit;

import trainer.AMSGrad;
import trainer.Adam;
import trainer.Trainer;

import util.FileIO;

public class TextLSTM {

	private static Trainer trainer;

	public static void main(String[] args) {

		//Downloads the transcripts linked in episodes.txt, strips the HTML tags and writes them to voyager.txt
		if(args.length > 0 && args[0].equalsIgnoreCase("convert")) {
			try {
				String link, allCode;
				BufferedWriter bw = new BufferedWriter(new FileWriter(new File("voyager.txt")));
				BufferedReader br = new BufferedReader(new FileReader("episodes.txt"));

				while(true) {
					link = br.readLine();

					System.err.println(link == null? "Done." : link);

					if(link == null) break;
					URL url = new URL(link);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					InputStream in = con.getInputStream();

					// Reads to the end of the response and decodes it whole, so no character is split
					// between reads.
					allCode = new String(in.readAllBytes());
					in.close();
					// Each run of tags joined only by whitespace collapses to one space, so "<p>
					// <b>Hi" becomes " Hi".
					allCode = allCode.replaceAll("(?s)<[^>]*>(\\s*<[^>]*>)*", " ");
					bw.write(allCode);
					bw.newLine();
					// The "@@@" line marks where one downloaded page ends in voyager.txt.
					bw.write("@@@");
					bw.newLine();

				}
				br.close();
				bw.close();

			}catch(Exception e) {
				System.err.println("Error downloading episode transcripts: ");
				e.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		}
		
		// AMSGrad is the default optimizer; a first argument of "Adam", in any letter case, swaps
		// in Adam.
		trainer = new Trainer(new AMSGrad(0.99, 0.999, 1.0e-7));
		if(args.length > 0 && args[0].equalsIgnoreCase("Adam")) {
			trainer = new Trainer(new Adam(0.95, 0.999, 1.0e-7));
		}
		int counter = 0;
		double learningRate = 0.001;
		// If the first round throws, the log records Double.MAX_VALUE; after a later failure, it
		// records the previous round's loss again.
		double currLoss = Double.MAX_VALUE;
		boolean logging = true;
		BufferedWriter logWriter = null;
		try {
			logWriter = new BufferedWriter(new FileWriter(new File("train log.txt")));
		}catch(Exception e) {
			System.err.println("Error creating logger (disabling logging): ");
			e.printStackTrace();
			logging = false;
		}
		try {
			if(args.length > 0 && args[0].equalsIgnoreCase("Generate")) {
				System.out.println(generate(1500, new File("voyager.txt"), new Random(), 0.80));
				System.exit(0);
			}
		}catch(Exception e) {
			System.err.println("Error generating output: ");
			e.printStackTrace();
			System.exit(1);
		}
		// Each round calls train with 2 epochs, which is why the message doubles the counter.
		while(counter < 15) {
			System.out.println(Integer.toString(counter) + " training iterations have passed (That's " + Integer.toString(counter * 2) + " epochs in total)");
			System.out.println("Time is: " + LocalDateTime.now().toString());
			try {
				currLoss = train(learningRate, 2, new File("voyager.txt"), new Random());
			}catch(Exception e) {
				// Only this exact message cuts the learning rate by ten; any other exception keeps
				// the rate, and the loop goes on.
				if(e.getMessage() != null && e.getMessage().equals("WARNING: invalid value for training loss. Try lowering learning rate.")) {
					learningRate /= 10;
				}
				e.printStackTrace();
			}
			if(logging) {
				try {
					// A newline goes before every entry except the first, giving one loss per line
					// with no trailing newline.
					if(counter != 0) {
						logWriter.newLine();
					}
					logWriter.write(Double.toString(currLoss));
					logWriter.flush();
				}catch(Exception e) {
					System.err.println("Error logging message: ");
					e.printStackTrace();
				}
			}
			counter++;
		}
		try {logWriter.close();}catch(Exception e) {e.printStackTrace();
		}
		try {
			System.out.println(generate(1000, new File("voyager.txt"), new Random(), 0.64));
		}catch(Exception e) {
			e.printStackTrace();
		}
		trainer.dispose();
		System.exit(0);
	}
	public static double train(double learningRate, int epochs, File f, Random random)throws Exception {
		DataSet data = new TextGenerationUnbroken(f.getPath(), 15, 250, 1000, true, random);
		System.gc();
		
		String savePath = "voyager.ser";
		TextGenerationUnbroken.reportPerplexity = false;
		TextGenerationUnbroken.reportSequenceLength = 100;
		Random rng = new Random();
		
		// The network is rebuilt on each call, and the trainer is told whether voyager.ser already
		// exists.
		NeuralNetwork lstm = getModel(data, random);
		
		int reportEveryNthEpoch = 3;
		return trainer.train(lstm, learningRate,epochs,data, reportEveryNthEpoch, savePath, new File(savePath).exists(), true, rng);
	}
	public static String generate(int stringLength, File f, Random random, double temperature)throws Exception {
		System.out.println(f.getPath());
		System.gc();
		String savePath = "voyager.ser";
		// The data set is built with the same file and arguments as in train, so getModel derives
		// the same input and output heights that the saved weights were trained with.
		TextGenerationUnbroken data = new TextGenerationUnbroken(f.getPath(), 15, 250, 1000, true, random);
		NeuralNetwork lstm = getModel(data, random);
		FileIO.loadNeuralNetwork(savePath, lstm);
		return data.generateText(lstm, stringLength, false, temperature, random);
	}
	public static NeuralNetwork getModel(DataSet data, Random random) {
		NeuralNetwork lstm = new NeuralNetwork();
		// The input layer is as tall as the data set's input, and the output layer as tall as its
		// output; the hidden sizes chain 128 to 350 to 128, with 0.1 dropout between layers.
		lstm.addLayer(new FeedForwardLayer(data.inputDimension.getHeight(), 128, new ReLuUnit(), 0.08, random));
		lstm.addLayer(new Dropout(0.1));
		lstm.addLayer(new LstmLayer(128, 350, 0.08, random));
		lstm.addLayer(new Dropout(0.1));
		lstm.addLayer(new LstmLayer(350, 128, 0.08, random));
		lstm.addLayer(new Dropout(0.1));
		lstm.addLayer(new FeedForwardLayer(128, data.outputDimension.getHeight(), data.getModelOutputUnitToUse(), 0.08, random));
		return lstm;
	}

}
