package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Applies a rotation then a translation to a ship pose, returning a new pose. */
public final class ShipPoseRebase {
    public static Pose3d transform(Pose3dc source, Vector3d translation, Quaterniond rotation) {
        Pose3d result = new Pose3d(source);
        // The position is rotated then translated; the orientation is premultiplied by the
        // rotation, so both turn about the origin.
        rotation.transform(result.position()).add(translation);
        result.orientation().set(rotation).mul(source.orientation());
        return result;
    }

    private ShipPoseRebase() {}
}
