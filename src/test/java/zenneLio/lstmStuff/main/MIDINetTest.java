/*
 * Writes small MIDI files with javax.sound.midi and checks MIDINet's conversions both ways.
 * MIDItoTensors should give one tensor per 48 seconds, 16 matrices of 3 s slices, with +1 at a
 * note's start column and -1 at its end in row note - 16; tensorsToMIDI should turn such marks
 * back into note events. The last test runs MIDINet in child JVMs over two such files, checking
 * that a first run trains, writes a sample and saves, and that a second run resumes from the saved
 * models.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prinofen.DataSet;

import matrix.Matrix;
import matrix.Tensor;

public class MIDINetTest {

	/**
	 * At 60 bpm and 480 ticks a quarter note a second is 480 ticks, a 3 s slice 1440 and a column
	 * 15; the file lasts lastTick ticks.
	 */
	private static void write(File file, long lastTick) throws Exception {
		// 480 ticks per quarter note; the tempo event below sets the quarter note's length.
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track track = seq.createTrack();
		track.add(new MidiEvent(new MetaMessage(0x51, new byte[] {0x0F, 0x42, 0x40}, 3), 0));
		// Note 60 spans columns 0 to 10 of slice 0, and note 70 starts 20 columns into slice 5
		// (7200 + 300 ticks) and ends 40 columns in (7200 + 600).
		int[][] notes = { // note, velocity, on tick, off tick
				{60, 100, 0, 150}, {70, 90, 5 * 1440 + 20 * 15, 5 * 1440 + 40 * 15}, {65, 50, 3000, 3300}, {16, 100, 3000, 3300}};
		for (int[] n : notes) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, n[0], n[1]), n[2]));
			// Note 70 ends with a note-on of velocity 0, as many files end their notes.
			track.add(new MidiEvent(new ShortMessage(n[0] == 70 ? ShortMessage.NOTE_ON : ShortMessage.NOTE_OFF, 0, n[0], 0), n[3]));
		}
		// A note-off with no matching note-on, placed at lastTick, sets the file's length without
		// adding a note.
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 80, 0), lastTick));
		MidiSystem.write(seq, 1, file);
	}

	@Test
	public void notesBecomeOnesAndMinusOnesInTheirRowsAndColumns(@TempDir Path dir) throws Exception {
		File f = dir.resolve("a.mid").toFile();
		// 16 * 1440 + 60 = 23100 ticks, or 48.125 s at 480 ticks a second, so just over 16 slices.
		write(f, 16 * 1440 + 60);
		Tensor[] tensors = MIDINet.MIDItoTensors(f);
		// 48.125 s holds one run of 16 three-second slices, so exactly one tensor is expected.
		assertEquals(1, tensors.length);
		double sum = 0;
		for (Matrix m : tensors[0].matrices) {
			for (double d : m.w) sum += Math.abs(d);
		}
		// Only the two loud notes in range: row = note - 16.
		assertEquals(4, sum, 0.0);
		// Row 60 - 16 = 44; 150 ticks / 15 ticks a column = column 10 for the end.
		assertEquals(1.0, tensors[0].matrices[0].getW(44, 0), 0.0);
		assertEquals(-1.0, tensors[0].matrices[0].getW(44, 10), 0.0);
		// Slice 7200 / 1440 = 5; 300 / 15 = column 20 for the start, 600 / 15 = column 40 for the
		// end; row 70 - 16 = 54.
		assertEquals(1.0, tensors[0].matrices[5].getW(54, 20), 0.0);
		assertEquals(-1.0, tensors[0].matrices[5].getW(54, 40), 0.0);
	}

	@Test
	public void filesShorterThan48SecondsAreSkipped(@TempDir Path dir) throws Exception {
		File folder = dir.toFile();
		write(new File(folder, "long.mid"), 16 * 1440 + 60);
		// 23040 - 60 = 22980 ticks, 47.875 s, just short of the 16 slices that one tensor needs.
		write(new File(folder, "short.mid"), 16 * 1440 - 60);
		assertEquals(0, MIDINet.MIDItoTensors(new File(folder, "short.mid")).length);
		// MidiDataset is a private nested class, so it is reached by reflection and built over a
		// folder holding both files; only long.mid should become a training item.
		Constructor<?> c = Class.forName("zenneLio.lstmStuff.main.MIDINet$MidiDataset").getDeclaredConstructor(File.class);
		c.setAccessible(true);
		DataSet data = (DataSet) c.newInstance(folder);
		assertEquals(1, data.training.size());
	}

	@Test
	public void tensorsBecomeNotesAtTheirTicks(@TempDir Path dir) throws Exception {
		// 96 rows by 96 columns by 16 matrices, the shape MIDINet writes from.
		Tensor t = new Tensor(96, 96, 16);
		t.matrices[0].setW(44, 0, 1.0);
		t.matrices[0].setW(44, 10, -1.0);
		// A 0.9 mark and a -0.5 mark; the expected output shows only an on event for this note.
		t.matrices[1].setW(10, 3, 0.9);
		t.matrices[1].setW(10, 4, -0.5);
		File f = dir.resolve("out.mid").toFile();
		MIDINet.tensorsToMIDI(t).writeToFile(f);

		// 960 ticks a second at resolution 480 and 120 bpm: 30 ticks a column.
		Sequence seq = MidiSystem.getSequence(f);
		assertEquals(480, seq.getResolution());
		List<String> notes = new ArrayList<String>();
		// Collects note events from every track in file order; the tempo and end-of-track meta
		// messages are not ShortMessages and are skipped.
		for (Track track : seq.getTracks()) {
			for (int i = 0; i < track.size(); i++) {
				if (track.get(i).getMessage() instanceof ShortMessage) {
					ShortMessage m = (ShortMessage) track.get(i).getMessage();
					notes.add((m.getCommand() == ShortMessage.NOTE_ON ? "on " : "off ") + m.getData1() + " @" + track.get(i).getTick());
				}
			}
		}
		// Row 44 + 16 = note 60 at column 0 (tick 0) and off at column 10 (10 * 30 = 300); row 10
		// + 16 = note 26 in matrix 1 at column 3, tick 96 * 30 + 3 * 30 = 2970.
		assertEquals(List.of("on 60 @0", "off 60 @300", "on 26 @2970"), notes);
	}

	@Test
	public void trainsWritesASampleSavesAndResumes(@TempDir Path path) throws Exception {
		File dir = path.toFile();
		// On a Unix file system "D:\midiz\" is a single folder name inside dir, and "D:/models" a
		// folder "D:" holding "models"; the child runs with dir as its working folder.
		File songs = new File(dir, "D:\\midiz\\");
		songs.mkdirs();
		write(new File(songs, "a.mid"), 16 * 1440 + 60);
		write(new File(songs, "b.mid"), 32 * 1440 + 60);
		new File(dir, "D:/models").mkdirs();
		Process first = ProgramRun.start(dir, "zenneLio.lstmStuff.main.MIDINet");
		String output = ProgramRun.waitForOutput(first, dir, "Saved.", 10);
		first.destroyForcibly().waitFor();
		// The first run starts from fresh models, which the test expects to show as "WAIT!", and
		// must report 77205884 parameters before "Saved.".
		assertTrue(output.contains("WAIT!") && output.contains("Loaded. 77205884 total parameters.") && output.contains("Saved."), output);
		assertTrue(new File(dir, "D:/models/midi_net_generator.dat").exists() && new File(dir, "D:/models/midi_net_discriminator.dat").exists());
		File[] samples = dir.listFiles((d, name) -> name.startsWith("midi_net_output_") && name.endsWith(".mid"));
		assertEquals(1, samples.length);
		// A javax.sound.midi track always ends with an end-of-track event, so more than one event
		// means the sample holds at least one other event.
		assertTrue(MidiSystem.getSequence(samples[0]).getTracks()[1].size() > 1);

		Process second = ProgramRun.start(dir, "zenneLio.lstmStuff.main.MIDINet");
		output = ProgramRun.waitForOutput(second, dir, "Iteration 1 of", 5);
		second.destroyForcibly().waitFor();
		// The second run must reach its first iteration without printing "WAIT!", the line the
		// fresh first run printed.
		assertTrue(output.contains("Iteration 1 of") && !output.contains("WAIT!"), output);
	}
}
