// Stand-in for the Android MIDI library (com.leff.midi), which no registry here serves: see README.
package com.leff.midi.event;

/**
 * A note event on one channel.
 */
public abstract class ChannelEvent extends MidiEvent {
	private final int channel;
	private final int note;
	private final int velocity;

	protected ChannelEvent(long tick, int channel, int note, int velocity) {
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
