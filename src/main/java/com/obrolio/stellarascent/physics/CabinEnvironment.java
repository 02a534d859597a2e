/*
 * Surface movement applies only at a finite altitude of at most 320 in free fall, or 384
 * otherwise.
 */
package com.obrolio.stellarascent.physics;

public final class CabinEnvironment {
    public static boolean surfaceMovement(double altitude, boolean freeFall) {
        return Double.isFinite(altitude) && altitude <= (freeFall ? 320 : 384);
    }

    private CabinEnvironment() {
    }
}
