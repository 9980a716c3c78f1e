package edu.cornell.lassp.houle.RngPack;

import java.util.Date;

public abstract class RandomSeedable extends RandomElement {
	
	// seed from a Java Date object
	public static long ClockSeed(Date d) {
		// Returns the date's epoch milliseconds as the seed value.
		return d.getTime();
	}

	// seed from current system time
	public static long ClockSeed() {
		return ClockSeed(new Date());
	}
	
	// reseed the generator
	public abstract void setSeed(long seed);
}
