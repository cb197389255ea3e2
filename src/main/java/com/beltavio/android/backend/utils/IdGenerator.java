package com.beltavio.android.backend.utils;

/**
 * A static id generator with two independent counters.
 *
 *
 */
public class IdGenerator {
    private static int counterA = 0;
    private static int counterB = 0;

    /**
     * Returns the next id of counter A
     *
     * @return The next id of counter A
     */
    public synchronized static int nextIdA() {
        // Post-increment, so the first id is 0. After Integer.MAX_VALUE the counter wraps to
        // Integer.MIN_VALUE.
        return counterA++;
    }

    /**
     * Returns the next id of counter B
     *
     * @return The next id of counter B
     */
    public synchronized static int nextIdB() {
        return counterB++;
    }
}
