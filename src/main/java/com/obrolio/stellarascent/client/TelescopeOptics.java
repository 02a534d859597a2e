/*
 * Each scroll unit doubles or halves magnification, within ±8 units per call and a 10 to 1e9
 * range. fov divides the half-angle tangent by it.
 */
package com.obrolio.stellarascent.client;

/** Continuous optical magnification. Steps compound multiplicatively; the FOV inverse-maps it. */
public final class TelescopeOptics {
    public static final double MIN = 10.0, MAX = 1.0e9;

    public static double zoom(double previous, double scroll) {
        return Math.clamp(previous * Math.pow(2.0, Math.clamp(scroll, -8.0, 8.0)), MIN, MAX);
    }

    public static double fov(double baseDegrees, double magnification) {
        // Example: a 70° base at 10x gives tan 35° ≈ 0.700, then 0.0700, then atan ≈ 4.0°, so
        // about 8.0°.
        return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(baseDegrees) * 0.5) / Math.clamp(magnification, MIN, MAX)));
    }

    private TelescopeOptics() {}
}
