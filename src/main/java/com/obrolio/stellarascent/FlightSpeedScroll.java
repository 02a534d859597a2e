/*
 * Computes speed on a logarithmic scale: scroll notches multiply a speed, and easing blends two
 * speeds geometrically.
 */
package com.obrolio.stellarascent;

public final class FlightSpeedScroll {
    private FlightSpeedScroll() {
    }

    public static double adjust(double current, double notches) {
        if (!Double.isFinite(current) || current <= 0.0 || !Double.isFinite(notches)) return current;
        // Each notch scales by 1.1, so 100 with two notches gives 121. Bounds are checked in log
        // space so a huge notch count cannot overflow exp.
        double logarithm = Math.log(current) + Math.log(1.1) * notches;
        if (logarithm <= Math.log(0.05)) return 0.05;
        if (logarithm >= Math.log(1e22)) return 1e22;
        return Math.clamp(Math.exp(logarithm), 0.05, 1e22);
    }

    public static double ease(double from, double to, double fraction) {
        if (from == to || fraction <= 0.0) return from;
        if (fraction >= 1.0) return to;
        // Smoothstep is applied to the log values, so halfway from 1 to 100 yields 10; both ends
        // must be positive.
        double smooth = fraction * fraction * (3.0 - 2.0 * fraction);
        double value = Math.exp(Math.log(from) + (Math.log(to) - Math.log(from)) * smooth);
        return Math.clamp(value, Math.min(from, to), Math.max(from, to));
    }
}
