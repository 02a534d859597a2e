package com.obrolio.stellarascent.physics;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CameraOptics {
    /** The camera quaternion for the given yaw and pitch. */
    public static Quaternionf rotation(float yaw, float pitch) {
        // Yaw is turned by PI and pitch negated to follow the game's camera orientation.
        return new Quaternionf().rotationYXZ(Mth.PI - (float) Math.toRadians(yaw), -(float) Math.toRadians(pitch), 0);
    }

    /** Roll of the camera up vector in its screen plane. */
    public static float roll(float yaw, float pitch, Vector3f upWorld) {
        Vector3f up = rotation(yaw, pitch).conjugate().transform(new Vector3f(upWorld));
        // Up along the view axis leaves the roll undefined, so 0 or 180 is chosen by the sign of
        // world up.
        if (up.x * up.x + up.y * up.y < 1.0e-10) return upWorld.y < 0 ? 180 : 0;
        return (float) Math.toDegrees(Math.atan2(-up.x, up.y));
    }

    private CameraOptics() {
    }
}
