// Stand-in for the Android MIDI library (com.leff.midi), which no registry here serves: see README.
package com.leff.midi.event;

public abstract class MidiEvent {
	/**
	 * Kept for callers that set it; javax.sound.midi handles running status itself, so it changes
	 * nothing here.
	 */
	public static boolean statusByteFix = false;

	private final long tick;

	protected MidiEvent(long tick) {
		this.tick = tick;
	}

	public long getTick() {
		return tick;
	}
}
