package util;

import java.util.Random;

import matrix.Matrix;

public class Util {

    /**
     * Draws an index with the probabilities held in probs, which are expected to sum to 1.
     */
    public static int pickIndexFromRandomVector(Matrix probs, Random r) throws Exception {
        // Example: probs 0.2, 0.5, 0.3 with a draw of 0.6 leave 0.4, then -0.1, giving index 1.
        // Empty probs returns -1.
        double mass = r.nextDouble();
        for (int i = 0; i < probs.w.length; i++) {
            mass -= probs.w[i];
            if (mass < 0) {
                return i;
            }
        }
        // Rounding can leave a little mass over; it goes to the last index.
        return probs.w.length - 1;
    }
}
