package unnamed;

import java.util.Random;

/**
 * Источник случайных чисел для фигур и бомб
 */
public class RandomSource {
    /**
     * One generator shared by all callers.
     */
    static final Random random = new Random();

    /** A uniformly random int in 0..n-1; the results index the board, so never negative. */
    static int next(int n) {
        return random.nextInt(n);
    }
}
