// Stand-in for the Android MIDI library (com.leff.midi), which no registry here serves: see README.
package com.leff.midi;

import java.util.ArrayList;
import java.util.List;

import com.leff.midi.event.MidiEvent;

public class MidiTrack {
	/**
	 * Kept for callers that set it; javax.sound.midi reads delta times itself, so it changes
	 * nothing here.
	 */
	public static boolean deltaFix = false;

	private List<MidiEvent> events = new ArrayList<MidiEvent>();
	private long lengthInTicks = 0;

	/**
	 * The events in tick order; events at the same tick keep the order they were inserted in.
	 */
	public List<MidiEvent> getEvents() {
		return events;
	}

	public void insertEvent(MidiEvent event) {
		int i = events.size();
		while (i > 0 && events.get(i - 1).getTick() > event.getTick()) {
			i--;
		}
		events.add(i, event);
		lengthInTicks = Math.max(lengthInTicks, event.getTick());
	}

	long getLengthInTicks() {
		return lengthInTicks;
	}

	void setLengthInTicks(long ticks) {
		lengthInTicks = Math.max(lengthInTicks, ticks);
	}
}
