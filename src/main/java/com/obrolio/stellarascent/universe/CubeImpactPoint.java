/*
 * Clamping the center onto the cube gives the nearest surface point for an outside center. A
 * center strictly inside is pushed onto the face of its largest coordinate, with ties going to x
 * and then y. Example: (0.2, −0.5, 0.1) with half 1 gives (0.2, −1, 0.1).
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/** Minimum-distance contact point on a finite cube, including an interior incoming center. */
public final class CubeImpactPoint {
    public static Vec3 surface(Vec3 localCenter, double half) {
        if (half <= 0.0 || !Double.isFinite(half) || !Double.isFinite(localCenter.lengthSqr())) {
            throw new IllegalArgumentException("Cube contact");
        }
        double x = Math.clamp(localCenter.x, -half, half);
        double y = Math.clamp(localCenter.y, -half, half);
        double z = Math.clamp(localCenter.z, -half, half);
        if (Math.abs(x) < half && Math.abs(y) < half && Math.abs(z) < half) {
            if (Math.abs(x) >= Math.abs(y) && Math.abs(x) >= Math.abs(z)) {
                x = Math.copySign(half, x);
            } else if (Math.abs(y) >= Math.abs(z)) {
                y = Math.copySign(half, y);
            } else {
                z = Math.copySign(half, z);
            }
        }
        return new Vec3(x, y, z);
    }

    private CubeImpactPoint() {}
}
