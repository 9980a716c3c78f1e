/*
 * Adapts a RandomSeedable generator, RanMT by default, to the java.util.Random interface by
 * forwarding each draw to it, so code written against Random can use that generator.
 */
package edu.cornell.lassp.houle.RngPack;

import java.util.Random;

public class BetterRandom extends Random {
	
	private RandomSeedable rng;
	
	public BetterRandom(RandomSeedable rng) {
		this.rng = rng;
	}
	
	public BetterRandom() {
		rng = new RanMT();
	}
	
	public BetterRandom(long seed) {
		rng = new RanMT(seed);
	}
	
	/**
	 * Random's own constructor calls setSeed before rng is assigned here, so the null check skips
	 * that early call, and the generator keeps the seed it was built with.
	 */
	public synchronized void setSeed(long seed) {
		if(rng != null) {
			rng.setSeed(seed);
		}
	}
	
	public void nextBytes(byte[] bytes) {
		for(int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)(rng.choose((int)Byte.MIN_VALUE, (int)Byte.MAX_VALUE));
		}
	}
	
	/**
	 * choose(bound) is uniform in [1, bound], so this is uniform in [0, bound).
	 */
	public int nextInt(int bound) {
		return rng.choose(bound) - 1;
	}
	
	public int nextInt() {
		return (int)Math.round((rng.choose((double)Integer.MIN_VALUE,(double)Integer.MAX_VALUE)));
	}
	
	public long nextLong() {
		return Math.round((rng.choose((double)Long.MIN_VALUE,(double)Long.MAX_VALUE)));

	}
	
	public boolean nextBoolean() {
		return rng.coin();
	}
	
	public float nextFloat() {
		return (float)rng.raw();
	}
	
	public double nextDouble() {
		return rng.raw();
	}
	
	public synchronized double nextGaussian() {
		return rng.gaussian(1.0);
	}
	
}
