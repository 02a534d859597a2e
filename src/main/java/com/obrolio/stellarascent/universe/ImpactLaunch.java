package com.obrolio.stellarascent.universe;

/** Start distance for a test projectile: a minimum gap, or a distance scaled by speed and surface gravity. */
public final class ImpactLaunch {
    public static double approach(double surfaceRadius, double speedBlocks,
                                  double gravityBlocks, double unitsPerAu) {
        // The gap is never less than 2,048 blocks. Otherwise it is 12 seconds of travel plus a
        // term from gravity, capped at half the surface radius.
        return Math.max(2_048 / unitsPerAu, speedBlocks * 12 + Math.min(surfaceRadius * 0.5,
                gravityBlocks * 72));
    }
    private ImpactLaunch() {}
}
