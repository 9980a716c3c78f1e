// Stand-in for the Android MIDI library (com.leff.midi), which no registry here serves: see README.
// It reads and writes standard MIDI files through the JDK's javax.sound.midi, keeping the note-on,
// note-off and tempo events that MIDINet uses.
package com.leff.midi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import com.leff.midi.event.ChannelEvent;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.meta.Tempo;

public class MidiFile {
	private static final int TEMPO = 0x51;

	private int resolution;
	private List<MidiTrack> tracks = new ArrayList<MidiTrack>();

	/**
	 * An empty file with the given ticks per quarter note.
	 */
	public MidiFile(int resolution) {
		this.resolution = resolution;
	}

	public MidiFile(File file) throws Exception {
		Sequence sequence = MidiSystem.getSequence(file);
		resolution = sequence.getResolution();
		for (Track track : sequence.getTracks()) {
			MidiTrack midiTrack = new MidiTrack();
			for (int i = 0; i < track.size(); i++) {
				long tick = track.get(i).getTick();
				MidiMessage message = track.get(i).getMessage();
				if (message instanceof ShortMessage) {
					ShortMessage sm = (ShortMessage) message;
					if (sm.getCommand() == ShortMessage.NOTE_ON) {
						midiTrack.insertEvent(new NoteOn(tick, sm.getChannel(), sm.getData1(), sm.getData2()));
					} else if (sm.getCommand() == ShortMessage.NOTE_OFF) {
						midiTrack.insertEvent(new NoteOff(tick, sm.getChannel(), sm.getData1(), sm.getData2()));
					}
				} else if (message instanceof MetaMessage && ((MetaMessage) message).getType() == TEMPO) {
					byte[] data = ((MetaMessage) message).getData();
					int mpqn = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
					midiTrack.insertEvent(new Tempo(tick, mpqn));
				}
			}
			// The track lasts to its end-of-track event, which may come after its last note.
			midiTrack.setLengthInTicks(track.ticks());
			tracks.add(midiTrack);
		}
	}

	public int getResolution() {
		return resolution;
	}

	public long getLengthInTicks() {
		long length = 0;
		for (MidiTrack track : tracks) {
			length = Math.max(length, track.getLengthInTicks());
		}
		return length;
	}

	public int getTrackCount() {
		return tracks.size();
	}

	public MidiTrack getTrack(int index) {
		return tracks.get(index);
	}

	public void addTrack(MidiTrack track) {
		tracks.add(track);
	}

	/**
	 * Writes a type 1 standard MIDI file, one track per MidiTrack.
	 */
	public void writeToFile(File file) throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, resolution);
		for (MidiTrack midiTrack : tracks) {
			Track track = sequence.createTrack();
			for (MidiEvent event : midiTrack.getEvents()) {
				MidiMessage message;
				if (event instanceof ChannelEvent) {
					ChannelEvent note = (ChannelEvent) event;
					int command = event instanceof NoteOn ? ShortMessage.NOTE_ON : ShortMessage.NOTE_OFF;
					message = new ShortMessage(command, note.getChannel(), note.getNoteValue(), note.getVelocity());
				} else {
					int mpqn = ((Tempo) event).getMpqn();
					message = new MetaMessage(TEMPO, new byte[] {(byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn}, 3);
				}
				track.add(new javax.sound.midi.MidiEvent(message, event.getTick()));
			}
		}
		MidiSystem.write(sequence, 1, file);
	}
}
