// Stand-in for the Android MIDI library (com.leff.midi), which no registry here serves: see README.
package com.leff.midi.event;

public class NoteOn extends MidiEvent {
	private final int channel;
	private final int note;
	private final int velocity;

	public NoteOn(long tick, int channel, int note, int velocity) {
		super(tick);
		this.channel = channel;
		this.note = note;
		this.velocity = velocity;
	}

	public int getChannel() {
		return channel;
	}

	public int getNoteValue() {
		return note;
	}

	public int getVelocity() {
		return velocity;
	}
}
