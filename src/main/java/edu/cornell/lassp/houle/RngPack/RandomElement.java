package edu.cornell.lassp.houle.RngPack;

/**
 * Base of the generators: raw() gives the uniform doubles, and every other draw is built on it.
 */
public abstract class RandomElement {
	
	// a uniform double in (0, 1)
	public abstract double raw();
	
	// a uniform int in [1, hi]
	public int choose(int hi) {
		return choose(1, hi);
	}
	
	// a uniform int in [lo, hi]
	public int choose(int lo, int hi) {
		// The span is computed in long, so lo = Integer.MIN_VALUE with hi = Integer.MAX_VALUE does
		// not overflow. choose(1, 6) truncates 6 * raw() into 0 to 5 and gives 1 to 6.
		return (int)(lo + (long)((hi - lo + 1L) * raw()));
	}
	
	// a uniform double in [lo, hi)
	public double choose(double lo, double hi) {
		return lo + (hi - lo) * raw();
	}
	
	public boolean coin() {
		return coin(0.5);
	}
	
	// true with probability p
	public boolean coin(double p) {
		return raw() < p;
	}
	
	// a normal draw with mean 0 and the given standard deviation, by the Box-Muller transform
	public double gaussian(double sd) {
		// 1 - raw() keeps u above 0 even if raw() returns 0, so log never sees 0.
		double u = 1.0 - raw();
		return sd * Math.sqrt(-2.0 * Math.log(u)) * Math.cos(2.0 * Math.PI * raw());
	}
}
