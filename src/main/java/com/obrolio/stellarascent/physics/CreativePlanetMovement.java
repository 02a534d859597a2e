package com.obrolio.stellarascent.physics;

import net.minecraft.world.phys.Vec3;

/** Turns horizontal input into a yaw-rotated vector with vertical lift added. */
public final class CreativePlanetMovement {
    public static Vec3 local(Vec3 input, double lift, float yaw) {
        Vec3 horizontal = new Vec3(input.x, 0.0, input.z);
        // Longer input is clamped to unit length, but shorter input keeps its magnitude for
        // partial speed.
        if (horizontal.lengthSqr() > 1.0) {
            horizontal = horizontal.normalize();
        }
        // Yaw is negated to turn the input from view space into world space; lift is added after
        // rotation so it stays vertical.
        return horizontal.yRot((float) Math.toRadians(-yaw)).add(0.0, lift, 0.0);
    }

    private CreativePlanetMovement() {}
}
