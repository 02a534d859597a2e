package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Drag applied by stabilisers.
 *
 * <p>The velocity component along the drive direction is left undamped, so
 * movement input keeps producing acceleration while other drift is damped.</p>
 */
public final class ArtificialDrag {

    /**
     * Velocity change for one physics step. The removed fraction grows with
     * stabiliser power (capped at 60) and is faster for angular drag.
     */
    public static Vector3d correction(Vector3dc velocity, Vector3dc drive,
                                      int power, double dtSeconds, boolean angular) {
        // Starts from the full velocity and strips the forward part along the drive, so only the
        // remainder is damped.
        Vector3d out = new Vector3d(velocity);
        double driveLenSq = drive.lengthSquared();
        // Skips projection for a zero or non-finite drive, where dividing by its squared length
        // would blow up.
        if (driveLenSq > 1.0e-12 && Double.isFinite(driveLenSq)) {
            // Only forward motion along the drive is spared; motion against it stays in and is
            // damped.
            double parallel = Math.max(0.0, velocity.dot(drive) / driveLenSq);
            out.fma(-parallel, drive);
        }
        return out.mul(-removedFraction(power, dtSeconds, angular));
    }

    public static double removedFraction(int power, double dtSeconds, boolean angular) {
        if (power <= 0 || !Double.isFinite(dtSeconds) || dtSeconds <= 0.0) return 0.0;
        int capped = Math.min(60, power);
        // Rate is ln2 times power over 15, so power 15 halves velocity once per half-life; power
        // 60 gives four halvings.
        double combined = Math.log(2.0) * capped / 15.0;
        double halfLife = angular ? 0.4 : 0.6;
        // Computes 1 - e^(-x) accurately for small steps; e.g. power 15, dt 0.6, linear gives 0.5.
        return -Math.expm1(-combined * dtSeconds / halfLife);
    }

    private ArtificialDrag() {}
}
