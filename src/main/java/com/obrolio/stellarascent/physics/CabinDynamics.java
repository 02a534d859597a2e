/*
 * Advances a velocity measured in a cabin frame that both accelerates and spins. It applies the
 * apparent acceleration from force, and handles the Coriolis effect as a rotation of the velocity.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Integrates velocity relative to an accelerating, rotating cabin frame. */
public final class CabinDynamics {
    public static Vec3 step(Vec3 relative, Vec3 worldGravity, Vec3 cabinAcceleration,
                            Vec3 angularVelocity, Vec3 angularAcceleration, Vec3 position) {
        // One step defaults to 0.05 seconds.
        return step(relative, worldGravity, cabinAcceleration, angularVelocity, angularAcceleration, position, .05);
    }

    public static Vec3 step(Vec3 relative, Vec3 worldGravity, Vec3 cabinAcceleration,
                             Vec3 angularVelocity, Vec3 angularAcceleration, Vec3 position, double seconds) {
        final Vec3 acceleration = force(worldGravity, cabinAcceleration, angularVelocity, angularAcceleration, position);
        // Half the apparent acceleration is applied before the rotation and half after, splitting
        // the two effects symmetrically.
        Vec3 next = relative.add(acceleration.scale(seconds * .5));
        final double angle = angularVelocity.length();
        if (angle > 1e-12) {
            final var rotated = new Quaterniond()
                    .rotationAxis(-2 * angle * seconds, angularVelocity.x / angle,
                            angularVelocity.y / angle, angularVelocity.z / angle)
                    .transform(new Vector3d(next.x, next.y, next.z));
            next = new Vec3(rotated.x, rotated.y, rotated.z);
        }
        return next.add(acceleration.scale(seconds * .5));
    }

    public static Vec3 force(Vec3 worldGravity, Vec3 cabinAcceleration, Vec3 angularVelocity,
                             Vec3 angularAcceleration, Vec3 position) {
        // The result is gravity minus the frame's linear acceleration, minus α×r, minus ω×(ω×r).
        // The last subtraction is the outward centrifugal push.
        return worldGravity.subtract(cabinAcceleration)
                .subtract(angularAcceleration.cross(position))
                .subtract(angularVelocity.cross(angularVelocity.cross(position)));
    }

    private CabinDynamics() {
    }
}
