/*
 * Checks the Ranecu generator's range, mean, seed dependence and replay after setSeed, and that
 * BetterRandom.nextInt(3) spreads evenly over 0, 1 and 2.
 */
package edu.cornell.lassp.houle.RngPack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class RandomTest {

	@Test
	public void ranecuRepeatsItsStreamForASeedWithinTheOpenInterval() {
		Ranecu a = new Ranecu(123456789L);
		Ranecu b = new Ranecu(987654321L);
		double[] first = new double[100000];
		double sum = 0;
		boolean differs = false;
		for (int i = 0; i < first.length; i++) {
			first[i] = a.raw();
			assertTrue(first[i] > 0 && first[i] < 1);
			sum += first[i];
			differs |= first[i] != b.raw();
		}
		// The mean of 100000 uniform draws has a standard deviation near 0.0009, so 0.01 is a wide
		// margin.
		assertEquals(0.5, sum / first.length, 0.01);
		assertTrue(differs);
		a.setSeed(123456789L);
		for (int i = 0; i < first.length; i++) {
			assertEquals(first[i], a.raw(), 0.0);
		}
	}

	@Test
	public void betterRandomNextIntStaysBelowItsBound() {
		BetterRandom r = new BetterRandom(new Ranecu(42));
		int[] counts = new int[3];
		for (int i = 0; i < 30000; i++) {
			// An index of 3 or more, or below 0, would throw here, which is how the bound is
			// checked.
			counts[r.nextInt(3)]++;
		}
		for (int c : counts) {
			// Each count has a standard deviation near 82, so 500 leaves ample room for chance.
			assertEquals(10000, c, 500);
		}
	}
}
