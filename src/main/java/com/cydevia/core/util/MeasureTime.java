package com.cydevia.core.util;

/**
 * Measures the time since it was created, in nanoseconds.
 */
public class MeasureTime {

    private final long start = System.nanoTime();

    public long getElapsedTime() {
        // Only differences of nanoTime mean anything, so time counts from construction.
        return System.nanoTime() - start;
    }
}
