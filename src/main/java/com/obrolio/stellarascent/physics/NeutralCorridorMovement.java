package com.obrolio.stellarascent.physics;

import net.minecraft.world.phys.Vec3;

/** Adds small impulses along the input direction until a bounded speed is reached. */
public final class NeutralCorridorMovement {

    public static Vec3 step(Vec3 velocity, Vec3 intent) {
        // A near-zero intent cannot be normalised, so velocity is returned unchanged.
        if (intent.lengthSqr() < 1.0e-8) return velocity;
        Vec3 wanted = intent.normalize();
        double current = velocity.dot(wanted);
        // Adds at most 0.004 per step and stops at 0.08 along the intent; e.g. at 0.078 only 0.002
        // is added, and at or above 0.08 nothing.
        double impulse = Math.max(0.0, Math.min(0.004, 0.08 - current));
        return velocity.add(wanted.scale(impulse));
    }

    private NeutralCorridorMovement() {}
}
