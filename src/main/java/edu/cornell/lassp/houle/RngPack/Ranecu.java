package edu.cornell.lassp.houle.RngPack;

import java.io.Serializable;

/**
 * L'Ecuyer's combined multiplicative congruential generator: two generators with moduli
 * 2147483563 and 2147483399 (multipliers 40014 and 40692), stepped by Schrage's method so no
 * product overflows an int, and combined by their difference.
 */
public class Ranecu extends RandomSeedable implements Serializable {
  private static final int M1 = 2147483563;
  private static final int M2 = 2147483399;
  
  private int s1;
  private int s2;
  
  public Ranecu(long seed) {
    setSeed(seed);
  }
  
  /**
   * The low 31 bits seed the first generator and the bits above them the second; each state is
   * kept within [1, modulus - 1].
   */
  public void setSeed(long seed) {
    // The modulo plus one keeps s1 in [1, M1 - 1]. Seed 0 gives s1 = 1 and s2 = 1.
    s1 = (int)((seed & 0x7fffffffL) % (M1 - 1)) + 1;
    s2 = (int)(((seed >>> 31) & 0x7fffffffL) % (M2 - 1)) + 1;
  }
  
  // a uniform double in (0, 1)
  public final double raw() {
    // Schrage's split for M1: 53668 is M1 / 40014 and 12211 is M1 % 40014.
    int k = s1 / 53668;
    s1 = 40014 * (s1 - k * 53668) - k * 12211;
    // The step result lies in (-M1, M1), so one addition brings it back into range.
    if(s1 < 0) s1 += M1;
    // The same split for M2: 52774 is M2 / 40692 and 3791 is M2 % 40692.
    k = s2 / 52774;
    s2 = 40692 * (s2 - k * 52774) - k * 3791;
    if(s2 < 0) s2 += M2;
    // z lies in [1, M1 - 1], so the result never reaches 0 or 1.
    int z = s1 - s2;
    if(z < 1) z += M1 - 1;
    return z / (double)M1;
  }
}
