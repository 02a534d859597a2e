/*
 * Advances the offset, velocity and last sampled field acceleration of a body relative to an
 * anchor, in substeps of at most MAX_STEP seconds. restore reloads saved state and rejects
 * non-finite values; the stored acceleration is the raw field value, and the reference is
 * subtracted only where it is used.
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/// Tracks an offset from a freely falling anchor, integrated with velocity Verlet against the
/// field's acceleration relative to the anchor's reference acceleration.
public final class FreefallFrame {
    private static final double MAX_STEP = 0.0125;

    private Vec3 offset = Vec3.ZERO, velocity = Vec3.ZERO, acceleration = Vec3.ZERO;
    public Vec3 offset() { return offset; }
    public Vec3 velocity() { return velocity; }
    public Vec3 acceleration() { return acceleration; }
    public void restore(Vec3 offset, Vec3 velocity, Vec3 acceleration) {
        if (!Double.isFinite((offset.lengthSqr() + velocity.lengthSqr()
                + acceleration.lengthSqr()))) throw new IllegalArgumentException("Nonfinite freefall frame");
        this.offset = offset; this.velocity = velocity; this.acceleration = acceleration;
    }

    public void step(OrbitalField field, Vec3 anchor, Vec3 referenceAcceleration,
                     double time, double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0 || seconds > 1) {
            throw new IllegalArgumentException("Invalid freefall step");
        }
        // seconds 0.05 gives 4 substeps of 0.0125 s; seconds 0 still runs one substep with dt 0,
        // which only refreshes acceleration.
        int steps = Math.max(1, (int) Math.ceil(seconds / MAX_STEP));
        double dt = seconds / steps;
        for (int i = 0; i < steps; i++) {
            // Half kick, drift, then half kick with the acceleration at the new offset and time;
            // the anchor stays fixed while time advances.
            Vec3 a = field.acceleration(anchor.add(offset), time + i * dt)
                    .subtract(referenceAcceleration);
            Vec3 half = velocity.add(a.scale(dt * 0.5));
            offset = offset.add(half.scale(dt));
            acceleration = field.acceleration(anchor.add(offset), time + (i + 1) * dt);
            velocity = half.add(acceleration.subtract(referenceAcceleration).scale(dt * 0.5));
        }
    }
}
