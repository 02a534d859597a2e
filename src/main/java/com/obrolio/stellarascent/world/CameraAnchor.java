package com.obrolio.stellarascent.world;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3d;

/**
 * Where a wireless camera sits on a huge planet: the planet id and the camera's centre in that
 * planet's body frame, so the camera can be found again after its window has closed.
 */
public record CameraAnchor(int planet, double x, double y, double z) {
    /** The body-frame point, as a new vector the caller may change. */
    public Vector3d point() {
        // A fresh vector on each call, so changes by the caller never reach the record.
        return new Vector3d(x, y, z);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Planet", planet);
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        return tag;
    }

    /** Null for a tag without an anchor, such as the empty compound of an unset one. */
    public static CameraAnchor load(CompoundTag tag) {
        // All four keys are required; a partial tag gives null rather than an anchor filled with
        // zero defaults.
        if (tag == null || !tag.contains("Planet") || !tag.contains("X") || !tag.contains("Y") || !tag.contains("Z")) return null;
        return new CameraAnchor(tag.getInt("Planet"), tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
    }
}
