/*
 * Turns an asteroid's mass and a local block distance into a gravity strength that falls off with
 * the square of distance.
 */
package com.obrolio.stellarascent.universe;

/** Inverse-square asteroid gravity, clamped to a fixed strength range. */
public final class AsteroidGravity {
    public static final double MIN_STRENGTH = 0.005;
    public static final double MAX_STRENGTH = 0.15;

    public static double strength(double mass, double localRadius, double scale, double localDistance) {
        double surface = Math.clamp(mass / 3.0034900554444265e-6 / Math.pow(localRadius * scale / 192.0, 2),
                MIN_STRENGTH, MAX_STRENGTH);
        // Distance is floored at half the local radius, so the falloff factor never exceeds 4.
        // Both strengths are clamped to [0.005, 0.15].
        double distance = Math.max(localRadius * 0.5, localDistance);
        return Math.clamp(surface * Math.pow(localRadius / distance, 2), MIN_STRENGTH, MAX_STRENGTH);
    }

    private AsteroidGravity() {}
}
