/*
 * Trains and serves a character-level sequence-to-sequence chatbot on movie dialogue. loadData
 * reads the line and conversation files, builds conversations and a character vocabulary, and sets
 * dimension, which loadModels needs to size both networks, so they must run in that order. The
 * encoder reads an utterance one character at a time between marker vectors, and its last output
 * conditions a decoder that emits a reply one character at a time. The static vocabulary maps,
 * networks and random generator are shared by every method; main either trains and saves or, given
 * the argument bot, answers chat messages.
 */
package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import loss.Loss;
import loss.LossSoftmax;

import matrix.Matrix;

import model.Dropout;
import model.FeedForwardLayer;
import model.LstmLayer;
import model.NeuralNetwork;

import net.dv8tion.jda.core.AccountType;
import net.dv8tion.jda.core.JDA;
import net.dv8tion.jda.core.JDABuilder;
import net.dv8tion.jda.core.events.message.MessageReceivedEvent;
import net.dv8tion.jda.core.hooks.ListenerAdapter;

import nonlinearities.LinearUnit;

import trainer.AMSGrad;
import trainer.Optimizer;

import util.FileChannelInputStream;
import util.FileIO;
import util.Util;

public class ChatbotA2 {

	private static List<List<String>> conversations = null;
	
	private static Map<Character,Integer> charToIndex = null;
	private static Map<Integer,Character> indexToChar = null;
	
	/**
	 * Upper bound on utterance length, and also the width of the encoder output handed to the
	 * decoder.
	 */
	private static final int maxChars = 300;
	
	/**
	 * Vocabulary size including the reserved index 0; it stays -1 until loadData runs.
	 */
	private static int dimension = -1;
	
	private static Random staticRNG = new Random();
	
	private static NeuralNetwork encoder;
	private static NeuralNetwork decoder;
	
	/**
	 * Shared graph for replies and tests; training builds its own Graph constructed with true.
	 */
	private static Graph staticGraph = new Graph(false);
	
	private static JDA jda;
	
	public static void main(String[] args){
		try{
			loadData();
			loadModels();
			
			// Any other first argument, compared case-insensitively, falls through to training.
			if(args.length != 0){
				if(args[0].equalsIgnoreCase("bot")){
					createDiscordBot();
					return;
				}
			}
			
			// There are 15 rounds of 8 iterations, each sampling 5 conversations; the models are
			// saved after rounds 5, 10 and 15, and once more after the sample test.
			int iters = 15;
			for(int i = 0; i < iters; i++){
				System.out.println(Integer.toString(i + 1) + "/" + Integer.toString(iters));
				
				double loss1 = train(8,5,new LossSoftmax(),new AMSGrad(0.9,0.99,1e-8),5e-4);
				System.out.println(Double.toString(loss1));
				if((i + 1) % 5 == 0){
					saveModels();
					System.out.println("Saved.");
				}
			}

			test(0.75);
			
			saveModels();
		}catch(Exception e){
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	private static void createDiscordBot() throws Exception{
		System.out.println("Starting discord bot...");
		// The build blocks until the connection is ready, and only then is the listener
		// registered.
		jda = new JDABuilder(AccountType.BOT).setToken("YOUR_BOT_TOKEN").buildBlocking();
		jda.addEventListener(new MessageListener());
		System.out.println("Bot created!");
		encoder.resetState();
		decoder.resetState();
	}
	
	/**
	 * Handles only messages starting with !; apart from !stopBot, the ! is stripped and the rest
	 * is answered if it is 2 to maxChars characters long.
	 */
	private static class MessageListener extends ListenerAdapter {
		@Override
		public void onMessageReceived(MessageReceivedEvent event){
			if(event.getMessage().getContentRaw().startsWith("!")){
				if(event.getMessage().getContentRaw().equals("!stopBot")){
					// Only the server's owner may stop the bot.
					if(event.getMember() == null || !event.getMember().isOwner()) return;
					event.getChannel().sendMessage("Bot shut down!").queue();
					jda.shutdown();
					System.out.println("Bot shut down!");
					return;
				}
				String input = event.getMessage().getContentRaw().substring(1);
				if(input.length() > maxChars){
					event.getChannel().sendMessage("Error: Input too long. Must be " + Integer.toString(maxChars) + " characters at most (Your message was " + Integer.toString(input.length()) + "characters long).").queue();
					return;
				}
				if(input.length() < 2){
					event.getChannel().sendMessage("Error: Input too short. Must be at least 2 characters.").queue();
					return;
				}
				
				System.out.println(input);
				
				try{
					// Each message starts from fresh state, so earlier conversations do not carry over.
					encoder.resetState();
					decoder.resetState();
					String output = getResponseFor(input, 0.75);
					event.getChannel().sendMessage(output).queue();
					System.out.println(output + "\n");
				}catch(Exception e){
					event.getChannel().sendMessage("Error processing message: ").queue();
					System.err.println("Error processing message: ");
					e.printStackTrace();
					
					// The full stack trace is posted to the channel as well as printed.
					String errorMessage = "";
					{
						StringWriter w2 = new StringWriter();
						PrintWriter w = new PrintWriter(w2);
						e.printStackTrace(w);
						errorMessage = w2.getBuffer().toString();
					}
					
					event.getChannel().sendMessage(errorMessage).queue();
				}
			}
		}
	}
	
	/**
	 * Encodes the input as a start marker, one one-hot vector per character and an end marker,
	 * both markers being the one-hot of index 0, then samples the decoder step by step. Each
	 * decoder input is the first maxChars encoder outputs followed by the one-hot of the previous
	 * character. The reply ends when index 0 is drawn, which appends /null\, or after maxChars
	 * characters. Both callers reset the networks first.
	 */
	private static String getResponseFor(String input, double temperature) throws Exception{
		Matrix inBuffer = new Matrix(dimension);
		inBuffer.w = new double[dimension];
		inBuffer.w[0] = 1.0;
		encoder.forward(inBuffer, staticGraph);
		
		for(int k = 0; k < input.length(); k++){
			inBuffer.w = charToVector(input.charAt(k));
			encoder.forward(inBuffer, staticGraph);
		}
		
		inBuffer.w = new double[dimension];
		inBuffer.w[0] = 1.0;
		
		Matrix finalOut = encoder.forward(inBuffer, staticGraph).matrices[0];
		
		String networkResponse = "";
		Matrix concatIn = new Matrix(maxChars + dimension);
		System.arraycopy(finalOut.w, 0, concatIn.w, 0, maxChars);
		
		concatIn.w[maxChars] = 1.0; //Starting char 
		
		for(int k = 0; k < maxChars; k++){
			Matrix out = decoder.forward(concatIn, staticGraph).matrices[0];
			Matrix probs = LossSoftmax.getSoftmaxProbs(out, temperature);
			
			int indx = Util.pickIndexFromRandomVector(probs, staticRNG);
			if(indx == 0){
				networkResponse += "/null\\";
				break;
			}
			networkResponse += Character.toString(indexToChar.get(indx));
			
			// Only the character part of concatIn is overwritten, so the encoder part is the same
			// at every step.
			double[] newCharIn = new double[dimension];
			newCharIn[indx] = 1;
			System.arraycopy(newCharIn, 0, concatIn.w, maxChars, newCharIn.length);
		}
		
		return networkResponse;
	}
	
	/**
	 * Prints the first utterance of one random conversation, the sampled reply and the
	 * conversation's actual reply, resetting both networks before and after.
	 */
	private static void test(double temperature) throws Exception{
		encoder.resetState();
		decoder.resetState();
		
		List<String> randomConv = conversations.get(staticRNG.nextInt(conversations.size()));
		String input = randomConv.get(0);
		String networkResponse = getResponseFor(input, temperature);
		String expectedResponse = randomConv.get(1);
		
		System.out.println("Input: " + input);
		System.out.println("Response: " + networkResponse);
		System.out.println("Expected response: " + expectedResponse);
		
		encoder.resetState();
		decoder.resetState();
	}
	
	/**
	 * Processes iterations × batchSize sampled conversations, each with its own backward pass and
	 * parameter update, and returns the mean loss per predicted character. Within a conversation,
	 * utterances 0 and 1 form the first pair, 2 and 3 the next, and so on; with 5 utterances only
	 * two pairs are used. The decoder gets the true previous character as input: for the response
	 * hi, the inputs are start, h, i and the targets are h, i, end (index 0).
	 */
	private static double train(int iterations, int batchSize, Loss lossToUse, Optimizer optimizer, double learningRate) throws Exception{
		double nomLoss = 0;
		double denomLoss = 0;
		
		Graph g = new Graph(true);
		Matrix inBuffer = new Matrix(dimension);
		Matrix targetBuffer = new Matrix(dimension);
		
		for(int it = 0; it < iterations; it++){
			System.out.println("[" + Integer.toString(it + 1) + "/" + Integer.toString(iterations) + "]");
			
			List<List<String>> batch = new ArrayList<List<String>>();
			for(int i = 0; i < batchSize; i++){
				batch.add(conversations.get(staticRNG.nextInt(conversations.size())));
			}
			
			for(int i = 0; i < batchSize; i++){
				List<String> conversation = batch.get(i);
				
				encoder.resetState();
				decoder.resetState();
				
				for(int j = 0; j < conversation.size() / 2; j++){
					inBuffer = new Matrix(dimension);
					String in = conversation.get(j * 2);
					
					inBuffer.w = new double[dimension];
					inBuffer.w[0] = 1.0;
					encoder.forward(inBuffer, g);
					
					for(int k = 0; k < in.length(); k++){
						inBuffer.w = charToVector(in.charAt(k));
						encoder.forward(inBuffer, g);
					}
					
					inBuffer.w = new double[dimension];
					inBuffer.w[0] = 1.0;
					
					// This is the encoder output for the utterance; every decoder step of the
					// reply reads its first maxChars values.
					final Matrix finalOut = encoder.forward(inBuffer, g).matrices[0];
					
					String response = conversation.get(j * 2 + 1);
					
					for(int k = -1; k < response.length(); k++){
						final Matrix concatIn = new Matrix(maxChars + dimension);
						System.arraycopy(finalOut.w, 0, concatIn.w, 0, maxChars);
						
						double[] charIn = null;
						if(k == -1){
							charIn = new double[dimension];
							charIn[0] = 1.0;
						}else{
							charIn = charToVector(response.charAt(k));
						}
						System.arraycopy(charIn, 0, concatIn.w, maxChars, charIn.length);
						
						// Adds the gradient of the encoder part of each decoder input back into
						// finalOut, so the decoder's loss also trains the encoder; it is
						// registered before the decoder's forward pass on concatIn.
						g.addBackprop(new Runnable(){
							@Override
							public void run(){
								for(int o = 0; o < maxChars; o++){
									finalOut.dw[o] += concatIn.dw[o];
								}
							}
						});
						
						if(k == response.length() - 1){
							//Sentence end
							targetBuffer.w = new double[dimension];
							targetBuffer.w[0] = 1.0;
						}else{
							targetBuffer.w = charToVector(response.charAt(k + 1));
						}
						
						Matrix out = decoder.forward(concatIn, g).matrices[0];
						nomLoss += lossToUse.measure(out, targetBuffer);
						denomLoss += 1;
						lossToUse.backward(out, targetBuffer);
					}
				}
				
				// There is one backward pass per conversation, after which both networks are
				// updated with batchSize passed to the optimizer.
				g.backward();
				optimizer.updateParameters(decoder, learningRate, batchSize);
				optimizer.updateParameters(encoder, learningRate, batchSize);
			}
		}
		
		encoder.resetState();
		decoder.resetState();
		
		g.cleanUp();
		
		return nomLoss / denomLoss;
	}
	
	/**
	 * Builds both networks with random weights sized from dimension, so loadData must already have
	 * run. The encoder is dimension→256→LSTM 300→LSTM 300→300. The decoder is (300 +
	 * dimension)→256→LSTM 350→LSTM 300→dimension, giving one score per vocabulary index. Saved
	 * weights are loaded only when their file exists; otherwise the random initialisation stands.
	 */
	private static void loadModels() throws Exception{
		encoder = new NeuralNetwork();
		encoder.addLayer(new FeedForwardLayer(dimension, 256, new LinearUnit(), 2.0 / Math.sqrt(dimension), staticRNG));
		encoder.addLayer(new Dropout(0.25));
		encoder.addLayer(new LstmLayer(256, maxChars, 2.0 / Math.sqrt(256.0), staticRNG));
		encoder.addLayer(new Dropout(0.25));
		encoder.addLayer(new LstmLayer(maxChars, maxChars, 2.0 / Math.sqrt(maxChars), staticRNG));
		encoder.addLayer(new FeedForwardLayer(maxChars, maxChars, new LinearUnit(), 2.0 / Math.sqrt(maxChars), staticRNG));
		
		decoder = new NeuralNetwork();
		decoder.addLayer(new FeedForwardLayer(maxChars + dimension, 256, new LinearUnit(), 2.0 / Math.sqrt(maxChars + dimension), staticRNG));
		decoder.addLayer(new Dropout(0.25));
		decoder.addLayer(new LstmLayer(256, 350, 2.0 / Math.sqrt(256.0), staticRNG));
		decoder.addLayer(new Dropout(0.25));
		decoder.addLayer(new LstmLayer(350, maxChars, 2.0 / Math.sqrt(350.0), staticRNG));
		decoder.addLayer(new FeedForwardLayer(maxChars, dimension, new LinearUnit(), 1.0/ Math.sqrt(maxChars), staticRNG));
		
		if(new File("chatbot_encoder.dat").exists()){
			FileIO.loadNeuralNetwork("chatbot_encoder.dat", encoder);
		}
		if(new File("chatbot_decoder.dat").exists()){
			FileIO.loadNeuralNetwork("chatbot_decoder.dat", decoder);
		}
	}
	
	private static void saveModels() throws Exception{
		FileIO.saveNeuralNetwork("chatbot_encoder.dat", encoder);
		FileIO.saveNeuralNetwork("chatbot_decoder.dat", decoder);
	}
	
	/**
	 * Returns a one-hot vector of length dimension; any character missing from the vocabulary,
	 * such as a rare one, takes the index of a space.
	 */
	private static double[] charToVector(Character c){
		double[] toReturn = new double[dimension];
		Integer x = charToIndex.get(c);
		if(x == null){
			x = charToIndex.get(' ');
		}
		toReturn[x] = 1.0;
		return toReturn;
	}
	
	/**
	 * Reads both data files from the movie lines directory, fills conversations and the character
	 * maps, and sets dimension as its last step.
	 */
	public static void loadData() throws Exception{
		// mapping from line ID to utterance
		Map<Integer,String> movieLines = new HashMap<Integer,String>();
		
		FileInputStream fis = new FileInputStream(new File("movie lines/movie_lines.txt"));
		FileChannelInputStream in = new FileChannelInputStream(fis.getChannel());
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		
		String line = reader.readLine();
		Map<Character,Integer> charCounts = new HashMap<Character,Integer>();
		List<Character> unusedChars = new ArrayList<Character>();
		
		while(line != null){
			// Fields are separated by " +++$+++ ", and lines without exactly five fields are
			// skipped.
			String[] data = line.split(" \\+\\+\\+\\$\\+\\+\\+ ");
			
			if(data.length != 5){
				// The next line must be read before continue, or the loop would revisit the same
				// line forever.
				line = reader.readLine();
				continue;
			}
			
			//<lineID, characterID, movieID, character name, text of utterance>
			
			int lineNum = Integer.parseInt(data[0].substring(1)); //Line starts with "L"
			String text = data[4];
			
			// Over-long utterances never enter the map, so the conversation pass drops them.
			if(text.length() > maxChars){
				line = reader.readLine();
				continue;
			}
			
			for(char c : text.toCharArray()){
				if(charCounts.containsKey(c)){
					charCounts.put(c, charCounts.get(c) + 1);
				}else{
					charCounts.put(c, 1);
				}
			}
			movieLines.put(lineNum, text);
			
			line = reader.readLine();
			
			if(movieLines.size() % 10000 == 0){
				System.out.println(Integer.toString(movieLines.size()) + "/" + 304713 + " lines parsed");
			}
		}
		reader.close();
		in.close();
		fis.close();
		
		for(char c : charCounts.keySet()){
			// Characters seen fewer than 705 times over all kept lines are marked unused and are
			// replaced by spaces later.
			if(charCounts.get(c) < 705){
				unusedChars.add(c);
			}
		}
		
		System.out.println(Integer.toString(movieLines.size()) + " valid lines read");
		
		conversations = new ArrayList<List<String>>();
		
		fis = new FileInputStream(new File("movie lines/movie_conversations.txt"));
		in = new FileChannelInputStream(fis.getChannel());
		reader = new BufferedReader(new InputStreamReader(in));
		
		line = reader.readLine();
		
		while(line != null){
			String[] data = line.split(" \\+\\+\\+\\$\\+\\+\\+ ");
			
			//<u0, u2, m0, ['L198', 'L199']>
			String linedata = data[3];
			// For example, ['L198', 'L199'] becomes L198L199, which splits on L into an empty
			// string, 198 and 199; the empty piece is skipped.
			linedata = linedata
					.replace("[", "")
					.replace("]", "")
					.replace("'", "")
					.replace(",", "")
					.replace(" ", "");
			
			String[] lineNumbers = linedata.split("L");
			
			List<String> conversation = new ArrayList<String>();
			for(String lineNumberString : lineNumbers){
				if(lineNumberString.isEmpty()){
					continue;
				}
				int lineNumber = Integer.parseInt(lineNumberString);
				
				if(movieLines.get(lineNumber) != null){ //Line excluded because it is too long
					String toAdd = movieLines.get(lineNumber);
					for(char c : unusedChars){
						toAdd = toAdd.replace(c, ' ');
					}
					
					conversation.add(toAdd);
				}
			}
			
			// Only conversations with at least 4 kept utterances are stored, so each gives at
			// least two training pairs.
			if(conversation.size() > 3){
				conversations.add(conversation);
			}
			
			line = reader.readLine();
		}
		
		reader.close();
		in.close();
		fis.close();
		
		System.out.println(Integer.toString(conversations.size()) + " conversations mapped");
		
		movieLines.clear();
		movieLines = null;
		System.gc();
		
		charToIndex = new HashMap<Character, Integer>();
		indexToChar = new HashMap<Integer, Character>();
		
		List<Character> chars = new ArrayList<Character>();
		
		int id = 1; //ID 0 is reserved for the null character
		
		// Index 0 also serves as the start and end marker in train and getResponseFor.
		charToIndex.put((char)0x00,0);
		indexToChar.put(0,(char)0x00);
		
		System.out.println("Characters:");
		System.out.print("\t");
		// Indices are assigned from 1 in order of first appearance across all conversations,
		// skipping unused characters.
		for(List<String> c : conversations){
			for(String s : c){
				s = s.replaceAll("”", "\"");
				s = s.replaceAll("’", "'");
				
				for(int i = 0; i < s.length(); i++){
					char ch = s.charAt(i);
					if(!chars.contains(ch)){
						if(unusedChars.contains(ch)){
							continue;
						}
						
						System.out.print(Character.toString(ch));
						
						chars.add(ch);
						
						charToIndex.put(ch, id);
						indexToChar.put(id, ch);
						id++;
					}
				}
			}
		}
		
		// The count includes index 0, so dimension is the number of real characters plus one.
		dimension = charToIndex.size();
		
		System.out.println("\nTotal unique chars = " + chars.size());
		
		chars.clear();
		chars = null;
		System.gc();
		
		System.out.println(Double.toString((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024.0 / 1024.0) + "MB");
	}
	
}
