// Stand-in for the Android MIDI library (com.leff.midi), which no registry here serves: see README.
package com.leff.midi.event;

public class NoteOn extends ChannelEvent {

	public NoteOn(long tick, int channel, int note, int velocity) {
		super(tick, channel, note, velocity);
	}
}
