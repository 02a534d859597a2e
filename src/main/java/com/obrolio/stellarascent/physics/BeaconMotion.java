/*
 * Predicts a body's current pose from a sample and places published points on it. Position moves
 * linearly, and rotation turns about the angular velocity axis by its length times the elapsed
 * time. point then rotates a point's offset from the published core into that pose.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Extrapolates a body's sampled pose by its linear and angular velocity, and maps local points onto that pose.
 */
public final class BeaconMotion {
    public record Pose(Vec3 position, Quaterniond rotation) {
    }

    public static Pose sample(Vec3 correctionPosition, Vec3 velocity, Quaterniond rotation, Vec3 angularVelocity,
                              double sampledAt, double now) {
        // The elapsed time is clamped to ±2, so a stale or future sample cannot extrapolate far.
        final double dt = Math.clamp(now - sampledAt, -2, 2);
        final Quaterniond orientation = new Quaterniond(rotation);
        final double angle = angularVelocity.length();
        if (angle > 1e-12) {
            // premul applies the extra turn in the outer frame, after the sampled rotation.
            orientation.premul(new Quaterniond().rotationAxis(
                    angle * dt, angularVelocity.x / angle, angularVelocity.y / angle, angularVelocity.z / angle));
        }
        return new Pose(correctionPosition.add(velocity.scale(dt)), orientation.normalize());
    }

    public static Vec3 point(Pose pose, Vec3 publishedPoint, Vec3 publishedCore, double scale) {
        final Vector3d offset = pose.rotation().transform(new Vector3d(
                publishedPoint.x - publishedCore.x,
                publishedPoint.y - publishedCore.y,
                publishedPoint.z - publishedCore.z));
        // The offset is rotated, then divided by scale. For example, offset (4,0,0) with identity
        // rotation and scale 2 lands 2 units from the pose position.
        return pose.position().add(offset.x / scale, offset.y / scale, offset.z / scale);
    }

    private BeaconMotion() {
    }
}
