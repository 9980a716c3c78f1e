// Stand-in for the Android MIDI library (com.leff.midi), which no registry here serves: see README.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

/**
 * A tempo change, held as microseconds per quarter note.
 */
public class Tempo extends MidiEvent {
	private final int mpqn;

	/**
	 * 120 beats per minute at tick 0.
	 */
	public Tempo() {
		this(0, 500000);
	}

	public Tempo(long tick, int mpqn) {
		super(tick);
		this.mpqn = mpqn;
	}

	public int getMpqn() {
		return mpqn;
	}

	public float getBpm() {
		return 60000000f / mpqn;
	}
}
