package edu.cornell.lassp.houle.RngPack;

import java.io.Serializable;
import java.util.Date;

public class RanMT extends RandomSeedable implements Serializable {
  // Period parameters
  private static final int N = 624;
  private static final int M = 397;
  private static final int MATRIX_A = 0x9908b0df;
  // most significant w-r bits
  private static final int UPPER_MASK = 0x80000000;
  // least significant r bits
  private static final int LOWER_MASK = 0x7fffffff;
  // Tempering parameters
  private static final int TEMPERING_MASK_B = 0x9d2c5680;
  private static final int TEMPERING_MASK_C = 0xefc60000;
  
  /**
   * mt is the state block, and mti is the index of the next word to temper; mti == 624 forces
   * regeneration.
   */
  private int[] mt;
  private int mti;
  private int[] mag01;
  
  // initialize from the clock
  public RanMT() {
    // Mixes the high half of nanoTime with the low 32 bits of the millisecond clock.
    this(new int[]{ (int)(System.nanoTime() >> 32), (int)(System.currentTimeMillis()) });
  }
  
  // initialize with a long seed
  public RanMT(long seed) {
    // Splits the long into high and low ints, e.g. 0x100000002L becomes {1, 2}.
    this(new int[]{ (int)(seed >> 32), (int)seed });
  }
  
  // initialize with a Date object
  public RanMT(Date d) {
    // Uses the long seeding path directly, so the same value gives a different state than
    // RanMT(long), which seeds through the array.
    setSeed(d.getTime());
  }
  
  // Construct the RanMT with an array seed.
  public RanMT(int[] array) {
              this.setSeed(array);
      }
  
      /**
       * The high 32 bits of seed are folded into the low 32, so every bit changes the stream. It
       * leaves mti at 624, so the first raw() regenerates the block.
       */
      public void setSeed(long seed) {
              mt = new int[N];
              mag01 = new int[2];
              
              mag01[0] = 0x0;
              mag01[1] = MATRIX_A;
              
              mt[0] = (int)(seed ^ (seed >>> 32));
              for(mti = 1; mti < N; mti++) {
                      // Each word derives from the previous one, and int overflow wraps modulo
                      // 2^32.
                      mt[mti] = (1812433253 * (mt[mti-1] ^ (mt[mti-1] >>> 30)) + mti);
                      mt[mti] &= 0xffffffff;
              }
      }
      
      // Initialize mt[624] with an array of ints[]
      private void setSeed(int[] array) {
              // Array seeding starts from a fixed base state and then mixes in the elements.
              setSeed(19650218L);
              int i = 1, j = 0;
              // Runs max(N, length) steps so every slot and every element is touched. An empty
              // array throws on array[0].
              int k = (N > array.length ? N : array.length);
              while(k != 0) {
                      mt[i] = (mt[i] ^ ((mt[i-1] ^ (mt[i-1]>>>30)) * 1664525)) + array[j] + j;
                      mt[i] &= 0xffffffff;
                      i++; j++;
                      // Index 0 is skipped, and on wrap it takes the last word.
                      if(i >= N) {
                              mt[0] = mt[N-1];
                              i = 1;
                      }
                      if(j >= array.length) {
                              j = 0;
                      }
                      k--;
              }
              // A second pass of 623 steps mixes the state without the seed.
              k = 623;
              while(k != 0) {
                      mt[i] = (mt[i] ^ ((mt[i-1] ^ (mt[i-1]>>>30)) * 1566083941)) - i;
                      mt[i] = (mt[i] & 0xffffffff);
                      i++;
                      if(i >= N) {
                              mt[0] = mt[N-1];
                              i = 1;
                      }
                      k--;
              }
              // Setting the top bit of mt[0] keeps the state from being all zero.
              mt[0] = 0x80000000;
      }

  // Return a real number in [0,1) built from two tempered outputs
  public final double raw() {
    int y,z,kk;
     
    // Regenerates all 624 words at once; 227 is N - M, so the second loop wraps kk + M to kk -
    // 227.
    if(mti >= N) {
      for (kk = 0; kk < 227; kk++) {
        y = (mt[kk]&UPPER_MASK)|(mt[kk+1]&LOWER_MASK);
        mt[kk] = mt[kk + M] ^ (y >>> 1) ^ mag01[y & 0x1];
      }
      for(; kk < 623; kk++) {
        y = (mt[kk]&UPPER_MASK)|(mt[kk+1]&LOWER_MASK);
        mt[kk] = mt[kk - 227] ^ (y >>> 1) ^ mag01[y & 0x1];
      }
      y = (mt[623]&UPPER_MASK)|(mt[0]&LOWER_MASK);
      mt[623] = mt[396] ^ (y >>> 1) ^ mag01[y & 0x1];
      mti = 0;
    }
  
    y = mt[mti++];
    y ^= (y >>> 11);
    y ^= ((y << 7) & TEMPERING_MASK_B);
    y ^= ((y << 15) & TEMPERING_MASK_C);
    y ^= (y >>> 18);
    
    // Checked again because the first draw may have used the last word.
    if(mti >= N) {
      for(kk = 0; kk < 227; kk++) {
        z = (mt[kk]&UPPER_MASK)|(mt[kk+1]&LOWER_MASK);
        mt[kk] = mt[kk + M] ^ ((z >>> 1) ^ mag01[z & 1]);
      }
      for(; kk < 623; kk++){ 
        z = (mt[kk]&UPPER_MASK)|(mt[kk+1]&LOWER_MASK);
        mt[kk] = mt[kk - 227] ^ ((z >>> 1) ^ mag01[z & 1]);
      }
      z = (mt[623]&UPPER_MASK)|(mt[0]&LOWER_MASK);
      mt[623] = mt[396] ^ ((z >>> 1) ^ mag01[z & 1]);
      mti = 0;
    }
      
    z = mt[mti++]; 
    z ^= (z >>> 11);
    z ^= ((z << 7) & TEMPERING_MASK_B);
    z ^= ((z << 15) & TEMPERING_MASK_C);
    z ^= (z >>> 18);
    
    // 26 bits from y and 27 bits from z form a 53-bit fraction
    double d = (((long)(y >>> 6) << 27) + (z >>> 5)) / 9007199254740992.0;
    // d is at most (2^53 - 1) / 2^53, so it never reaches 1.0.
    return (d);
  
  }
  
}
