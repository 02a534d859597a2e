package com.obrolio.stellarascent.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Gravity that points toward a local origin, for use by particles.
 */
public final class RadialParticleGravity {
    /**
     * Computes an acceleration pointing from the given offset towards the origin, with magnitude
     * {@code centralGravity * elevatorGravity}. Returns zero at the origin.
     */
    public static Vec3 acceleration(Vec3 localPosition, double centralGravity, double elevatorGravity) {
        double radius = localPosition.length();
        if (radius < 1.0E-8) return Vec3.ZERO;
        // The scale factor divides by the radius, so the result has the stated magnitude at every
        // distance and does not weaken with range.
        return localPosition.scale(-elevatorGravity * centralGravity / radius);
    }

    private RadialParticleGravity() {}
}
