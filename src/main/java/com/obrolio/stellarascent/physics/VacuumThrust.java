/*
 * Raises thrust impulse at pressures below 0.001 in proportion to speed along the thrust, and
 * finds the shortest time to cover a distance in full vacuum under that boost.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class VacuumThrust {

    public static final double SPEED_SCALE = 10_000.0;

    public static Vector3d additionalLinearImpulse(Vector3dc nativeImpulse, double pressure, double parallelSpeed) {
        Vector3d extra = new Vector3d(nativeImpulse).mul(multiplier(pressure, parallelSpeed) - 1.0);
        return extra.isFinite() ? extra : new Vector3d();
    }

    /**
     * A smoothstep weight rises from 0 at pressure 0.001 to 1 at pressure 0. Any bad input or a
     * pressure outside that range gives 1. Example: pressure 0 and speed 5000 give 1 + 0.5, so
     * 1.5.
     */
    public static double multiplier(double pressure, double parallelSpeed) {
        if (!Double.isFinite(pressure) || pressure >= 0.001 || pressure < 0.0 ||
                !Double.isFinite(parallelSpeed)) return 1.0;
        double f = 1.0 - pressure / 0.001;
        f = f * f * (3.0 - 2.0 * f);
        return 1.0 + Math.abs(parallelSpeed) / SPEED_SCALE * f;
    }

    /**
     * Under the full-vacuum boost, acceleration is a(1 + v/S), so distance from rest is
     * S(tau(exp(t/tau) - 1) - t) with tau = S/a. The starting upper bound brackets the answer, and
     * 100 bisection halvings narrow it to the returned high end.
     */
    public static double idealSeconds(double distance, double acceleration) {
        if (!Double.isFinite(distance) || distance < 0.0 || !Double.isFinite(acceleration) || acceleration <= 0.0)
            throw new IllegalArgumentException("Positive finite acceleration and nonnegative finite distance required");
        if (distance == 0.0) return 0.0;
        double tau = SPEED_SCALE / acceleration;
        double low = 0.0;
        double high = tau * Math.log1p(distance / (SPEED_SCALE * tau)) + tau;
        for (int i = 0; i < 100; i++) {
            double t = (low + high) * 0.5;
            double covered = SPEED_SCALE * (tau * Math.expm1(t / tau) - t);
            if (covered < distance) low = t; else high = t;
        }
        return high;
    }

    private VacuumThrust() {}
}
