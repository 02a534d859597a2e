/*
 * Keeps running totals of blocks and seconds, where each step adds speed times the accepted share
 * of elapsed time.
 */
package com.obrolio.stellarascent.universe;

import java.util.Locale;

/// Accumulates blocks traveled by integrating flight speed over time instead of differencing
/// positions, using compensated summation to keep rounding error small.
public final class FlightOdometer {
    private double blocks, seconds, remainder;

    public void advance(double speed, double elapsed, double acceptedFraction) {
        // Any non-finite value, negative value or fraction above 1 throws instead of corrupting
        // the totals.
        if (!Double.isFinite(speed) || !Double.isFinite(elapsed) || !Double.isFinite(acceptedFraction)
                || speed < 0 || elapsed < 0 || acceptedFraction < 0 || acceptedFraction > 1) {
            throw new IllegalArgumentException("Invalid drive step");
        }
        // Time spent at zero speed is not added to seconds.
        if (speed == 0) return;
        double duration = elapsed * acceptedFraction;
        double step = speed * duration + remainder;
        double next = blocks + step;
        // Kahan-style carry: keeps the part of step that the addition to blocks rounded away.
        remainder = step - (next - blocks);
        blocks = next;
        seconds += duration;
    }

    public double blocks() { return blocks; }
    public double seconds() { return seconds; }

    public static String formatDistance(double blocks) {
        // 1.5e9 formats as "1.50e+09 blocks" and 12345.67 as "12,345.7 blocks".
        return String.format(Locale.ROOT, blocks >= 1.0e9 ? "%.3g blocks" : "%,.1f blocks", blocks);
    }
}
