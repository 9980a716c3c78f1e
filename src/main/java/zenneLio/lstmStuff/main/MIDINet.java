package zenneLio.lstmStuff.main;

import pelnotec.Graph;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.meta.Tempo;

import prinofen.DataSequence;
import prinofen.DataSet;
import prinofen.DataStep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import loss.LossSumOfSquares;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvExpand;
import model.ConvFlatten;
import model.ConvNonlinLayer;
import model.Dropout;
import model.FeedForwardLayer;
import model.LinearLayer;
import model.NeuralNetwork;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;

import trainer.Adam;
import trainer.GANTrainer;

import util.FileIO;

public class MIDINet {
	//Generator
	private static NeuralNetwork generator;
	//Discriminator
	private static NeuralNetwork discriminator;
	
	//GAN seed sequence size
	//Output tensor is 96x96x16: 96 possible notes * 96 time steps, with 16 matrices per sample
	private static final int seedLength = 124;
	
	static {
		//Hack some javamidi settings before getting into it
		MidiTrack.deltaFix = true;
		MidiEvent.statusByteFix = true;
	}
	
	//Some helpers
	private static final Graph staticGraph = new Graph(false);
	private static final Random staticRandom = new Random();
	
	//Some constants
	private static final String saveBasePath = "D:/models/midi_net";
	
	public static void main(String[] args) {
		try {
			MidiDataset dataset = new MidiDataset(new File("D:\\midiz\\"));
			
			loadNets();
			
			int iters = 128 * 8;
			int dAdv = 2;
			int batch = 16;
			
			int numIters = iters;
			double startingSequencePortion = 0.64;
			double learningRate = 0.0001;
			
			boolean loadWorkingVectors = false;
			
			GANTrainer trainer = new GANTrainer(new Adam(0.5, 0.5555, 1.0e-9), startingSequencePortion);
			
			//Decay the learning rate for every 2000 steps already trained
			for(int i = 0; i < generator.t / 2000; i++) {
				learningRate *= 0.95;
			}
			// lastT is the step count of the last decay above, so the next one follows 2000 steps
			// after it.
			int lastT = generator.t / 2000 * 2000;
			
			for(int i = 0; i < numIters; i++) {
				System.out.println("Iteration " + Integer.toString(i + 1) + " of " + Integer.toString(iters));
				trainer.train(generator, discriminator, learningRate, dAdv, batch, dataset, Integer.MAX_VALUE, null, null, false, loadWorkingVectors, staticRandom);
				// Every fifth iteration writes a sample MIDI file and overwrites the saved
				// networks.
				if(i % 5 == 0) {
					dataset.DisplayReport(generator, staticRandom);
					saveNets();
				}
				
				if(generator.t - lastT >= 2000) {
					learningRate *= 0.95;
					lastT = generator.t;
				}
			}
			
			trainer.dispose();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void loadNets() throws Exception{
		//Generator: Input is [seedLength x 1], output is [96 x 96 x 16]
		generator = new NeuralNetwork();
		// The output 147456 = 96 * 96 * 16 is reshaped into the tensor.
		generator.addLayer(new FeedForwardLayer(seedLength, 2048, new ExponentialLinearUnit(1.0), Math.sqrt(1.0 / seedLength), staticRandom));
		generator.addLayer(new LinearLayer(2048, 256, Math.sqrt(2.0 / 2048), staticRandom));
		generator.addLayer(new ConvNonlinLayer(new ExponentialLinearUnit(1.0)));
		generator.addLayer(new FeedForwardLayer(256, 147456, new LinearUnit(), Math.sqrt(1.0 / 1528), staticRandom));
		generator.addLayer(new ConvExpand(147456, 96, 96, 16));
		
		//Discriminator: Input is [96 x 96 x 16], output is [seedLength x 1]
		discriminator = new NeuralNetwork();
		discriminator.addLayer(new ConvFlatten(96, 96, 16));
		discriminator.addLayer(new FeedForwardLayer(147456, 256, new ExponentialLinearUnit(1.0), Math.sqrt(1.0 / 147456), staticRandom));
		discriminator.addLayer(new Dropout(0.25));
		discriminator.addLayer(new FeedForwardLayer(256, 2048, new ExponentialLinearUnit(1.0), Math.sqrt(1.0 / 2048), staticRandom));
		discriminator.addLayer(new Dropout(0.125));
		discriminator.addLayer(new FeedForwardLayer(2048, seedLength, new LinearUnit(), Math.sqrt(2.0 / 2048), staticRandom));
		
		//Try loading from file
		File generatorLoadFile = new File(saveBasePath + "_generator.dat");
		File discriminatorLoadFile = new File(saveBasePath + "_discriminator.dat");
		// Both files must exist, otherwise both networks keep their fresh random weights.
		if(generatorLoadFile.exists() && discriminatorLoadFile.exists()) {
			FileIO.loadNeuralNetwork(generatorLoadFile.getPath(), generator);
			FileIO.loadNeuralNetwork(discriminatorLoadFile.getPath(), discriminator);
		}else {
			System.err.println("WAIT!");
		}
		
		//Report parameters
		long val = 0;
		for(Matrix m: generator.getParameters()) {
			val += m.w.length;
		}
		for(Matrix m: discriminator.getParameters()) {
			val += m.w.length;
		}
		System.out.println("Loaded. " + Long.toString(val) + " total parameters.");
	}
	private static void saveNets()throws Exception {
		FileIO.saveNeuralNetwork(saveBasePath + "_generator.dat", generator);
		FileIO.saveNeuralNetwork(saveBasePath + "_discriminator.dat", discriminator);
		System.out.println("Saved.");
	}
	private static MidiFile generateExample()throws Exception {
		Tensor in = Tensor.rand(1, seedLength, 1, 1.0, staticRandom);
		// State is reset before and after sampling so the generator's training state is not mixed
		// with this sample.
		generator.resetState();
		Tensor out = generator.forward(in, staticGraph);
		generator.resetState();
		return tensorsToMIDI(out);
		
	}
	private static class MidiDataset extends DataSet{
		public MidiDataset(File midiFileFolder)throws Exception{
			this.inputDimension = new TensorDimensions(1, seedLength, 1);
			this.outputDimension = new TensorDimensions(96, 96, 16);

			this.training = new ArrayList<DataSequence>();
			System.out.println("Loading MIDI dataset...");
			System.out.print("|");
			for(int i = 0; i < 98; i++) {
				System.out.print("-");
			}
			System.out.println("|");
			int prevPercent = 0;
			File[] fs = midiFileFolder.listFiles();
			for(int i = 0; i < fs.length; i++) {
				int currPercent;
				// Prints one '>' per percent of files handled, catching up when several percent
				// pass at once, to fill the 98-wide bar.
				while(((currPercent = (int)((double)i / (double)fs.length * 100.0)) > prevPercent)) {
					prevPercent++;
					System.out.print(">");
				}
				DataSequence ds = new DataSequence();
				Tensor[] tensors = MIDItoTensors(fs[i]);
				if(tensors.length == 0) {
					continue;
				}
				for(Tensor t: tensors) {
					ds.addDataStep(new DataStep(t, null));
				}
				this.training.add(ds);
			}
			System.out.println();
			// The same loss object serves both training and reporting.
			this.lossReporting = this.lossTraining = new LossSumOfSquares();
			System.out.println("Done!");
		}
		@Override
		public void DisplayReport(NeuralNetwork model, Random rng) throws Exception {
			try {
				MidiFile mf = MIDINet.generateExample();
				mf.writeToFile(new File("midi_net_output_" + Long.toString(System.currentTimeMillis()) + ".mid"));
			}catch(Exception e) {
				System.err.println("Error generating test output: ");
				e.printStackTrace();
				return;
			}
			System.err.println("a");
		}
		@Override
		public Nonlinearity getModelOutputUnitToUse() {
			return new LinearUnit();
		}
	}
	
	
	//Code to convert MIDI data to a neural network tensor & vice versa
	//Returns 16 step tensors
	public static Tensor[] MIDItoTensors(File midiFile)throws Exception{
		//Create MIDI file manager 
		MidiFile midi = new MidiFile(midiFile);
		
		//Reformat all events, sort them by tick time for our convenience
		List<MidiEvent> allEvents = getMidiEvents(midi);
		
		//Calculate basic relationship between ticks and things
		Tempo t = findFirstTempo(allEvents);
		// Ticks per second from the first tempo at tick 0, or from a default Tempo when none
		// exists. For example, 120 bpm at resolution 480 gives 2 * 480 = 960 ticks per second.
		double tps = ((double)t.getBpm() / 60.0) * (double)midi.getResolution();
		double secondsPerSlice = 3.0;
		double ticksPerSlice = tps * secondsPerSlice;
		// Number of whole 3-second slices; a trailing partial slice is dropped. At 960 ticks per
		// second a slice is 2880 ticks.
		int matrixNum = (int)Math.floor((double)midi.getLengthInTicks() / ticksPerSlice);
		// Each tensor holds 16 slices, so files shorter than 48 seconds give an empty array, which
		// the dataset skips.
		int tensorNum = matrixNum / 16;
		int eventNum = 0;
		
		//Preallocate tensors
		Tensor[] toReturn = new Tensor[tensorNum];
		for(int i = 0; i < tensorNum; i++) {
			toReturn[i] = new Tensor(96, 96, 16);
		}
		
		int[] noteOnCntrs = new int[96];
		for(int i = 0; i < tensorNum; i++) {
			Tensor res = toReturn[i];
			int j;
			for(j = 0; j < 16; j++) {
				double sliceStartTick = (double)((i * 16) + j) * ticksPerSlice;
				double sliceEndTick = sliceStartTick + ticksPerSlice;
				//INNER LOOP, over all MIDI events, converting to slice.
				//WARNING: this loop will set eventNum to allEvents.size() when the end of the MIDI file is reached.
				while((eventNum < allEvents.size()) && allEvents.get(eventNum).getTick() < sliceEndTick) {
					MidiEvent event = allEvents.get(eventNum);
					
					// A note-on with velocity 0 ends a note, as a note-off does.
					if(event instanceof NoteOn && ((NoteOn)event).getVelocity() != 0) {
						// Column inside the current slice, scaled to 0..95 (96 columns per
						// 3-second slice); clamped because events before the slice start or at its
						// edge can fall outside.
						int pixelThingy = (int)(((double)event.getTick() - sliceStartTick) / ticksPerSlice * 96.0);
						if(pixelThingy < 0) {pixelThingy = 0;}
						if(pixelThingy > 95) {pixelThingy = 95;}
						// Notes are shifted down by 16 so rows 0..95 cover MIDI notes 16..111. Row
						// 0 and anything outside is dropped, as are note-ons quieter than velocity
						// 75.
						int noteVal = ((NoteOn)event).getNoteValue() - 16;
						if(noteVal <= 0 || noteVal >= 96 || ((NoteOn)event).getVelocity() < 75) {
							eventNum++;
							continue;
						}
						//Place the note on the first pixel that isn't a note off, moving forward in time
						int indx = j;
						Matrix resM = res.matrices[indx];
						// Skip forward past cells already holding a note-off, rolling into the
						// next matrix of the same tensor; at the last column of matrix 15 the
						// note-on is discarded.
						while(true) {
							double existingPixel = resM.getW(noteVal, pixelThingy);
							if(existingPixel == -1.0) {
								if(++pixelThingy == 96) {
									if(indx == 15) {
										break;
									}
									indx++;
									resM = res.matrices[indx];
									pixelThingy = 0;
								}
							}
							else {
								resM.setW(noteVal, pixelThingy, 1);
								// Counts open note-ons per row so a note-off is only written when
								// there is something to close.
								noteOnCntrs[noteVal]++;
								break;
							}
						}
					}
					if(event instanceof NoteOff || event instanceof NoteOn && ((NoteOn)event).getVelocity() == 0) {
						int pixelThingy = (int)(((double)event.getTick() - sliceStartTick) / ticksPerSlice * 96.0);
						if(pixelThingy < 0) {pixelThingy = 0;}
						if(pixelThingy > 95) {pixelThingy = 95;}
						int noteVal = (event instanceof NoteOff ? ((NoteOff)event).getNoteValue() : ((NoteOn)event).getNoteValue()) - 16;
						if(noteVal <= 0 || noteVal >= 96) {
							eventNum++;
							continue;
						}
						//Place the note off on the first pixel that isn't a note on, moving backward in time
						int indx = j;
						Matrix resM = res.matrices[indx];
						// Mirror of the note-on search: step backward past note-on cells, rolling
						// into the previous matrix; at column 0 of matrix 0 the note-off is
						// dropped.
						while(true) {
							double existingPixel = resM.getW(noteVal, pixelThingy);
							if(existingPixel == 1.0) {
								if(--pixelThingy == -1) {
									if(indx == 0) {
										break;
									}
									indx--;
									resM = res.matrices[indx];
									pixelThingy = 95;
								}
							}else {
								// A note-off with no open note-on on its row leaves the cell
								// unchanged.
								if(noteOnCntrs[noteVal] > 0) {
									resM.setW(noteVal, pixelThingy, -1);
									noteOnCntrs[noteVal]--;
								}
								break;
							}
						}
					}
					eventNum++;
				}
				//Need to check if we should terminate loop, or continue to next tensor
				//Since we finished an outer loop iteration, eventNum is now either the first event of the next
				//loop iteration, or allEvents.size(), if the end of the MIDI file has been reached.
				if(eventNum >= allEvents.size()) {
					break;
				}
			}
			
			//We break from this for loop once the entirety of the MIDI file is put into the tensors.
			if(eventNum >= allEvents.size()) {
				return toReturn;
			}
		}
		return toReturn;
	}
	
	
	public static MidiFile tensorsToMIDI(Tensor... t)throws Exception{
		double threshold = 0.25;
		MidiFile res = new MidiFile(480);
		MidiTrack tempoTrack = new MidiTrack();
		tempoTrack.insertEvent(new Tempo());
		res.addTrack(tempoTrack);
		MidiTrack noteTrack = new MidiTrack();
		double currTickPos = 0.0;
		// Output is written as 960 ticks per second at resolution 480, matching a 120 bpm default
		// tempo, so each column is 2880 / 96 = 30 ticks.
		double tps = 480.0 * 2;
		double secondsPerSlice = 3.0;
		double ticksPerSlice = tps * secondsPerSlice;
		double ticksPerColumn = ticksPerSlice / 96.0;
		for(int tensorIndex = 0; tensorIndex < t.length; tensorIndex++) {
			for(int matrixIndex = 0; matrixIndex < 16; matrixIndex++) {
				Matrix m = t[tensorIndex].matrices[matrixIndex];
				for(int column = 0; column < 96; column++) {
					for(int note = 0; note < 96; note++) {
						double pixel = m.getW(note, column);
						// Note-offs need a stronger signal (below -0.75) than note-ons (above
						// 0.25).
						if(pixel < -3.0 * threshold) {
							//Add noteOff
							NoteOff noff = new NoteOff((long)currTickPos, 0, note + 16, 0);
							noteTrack.insertEvent(noff);
						}else if(pixel > threshold) {
							//Add noteOn
							NoteOn non = new NoteOn((long)currTickPos, 0, note + 16, 100);
							noteTrack.insertEvent(non);
						}
					}
					//increment ticks
					currTickPos += ticksPerColumn;
				}
			}
		}
		
		res.addTrack(noteTrack);
		return res;
	}
	private static Tempo findFirstTempo(List<MidiEvent> events) {
		for(MidiEvent ev: events) {
			// Only a tempo at tick 0 counts; a later tempo change is ignored.
			if(ev instanceof Tempo && ev.getTick() == 0) {
				return (Tempo)ev;
			}
		}
		return new Tempo();
	}
	private static List<MidiEvent> getMidiEvents(MidiFile midi)throws Exception{
		List<MidiEvent> toReturn = new ArrayList<MidiEvent>();
		//Loop over all tracks
		for(int i = 0; i < midi.getTrackCount(); i++) {
			//Loop over all events in current track
			for(MidiEvent me: midi.getTrack(i).getEvents()) {
				toReturn.add(me);
			}
		}
		return sortEvents(toReturn);
	}
	//Insertion sort by tick
	private static List<MidiEvent> sortEvents(List<MidiEvent> list) {
        for(int i = 1; i < list.size(); i++) {
            MidiEvent event = list.get(i);
            int j = i;
            while(j > 0 && list.get(j - 1).getTick() > event.getTick()) {
                list.set(j, list.get(j - 1));
                j = j - 1;
            }
            list.set(j, event);
        }
        return list;
    }
}
