/*
 * Small vector helpers for spacewalk motion: rigid-body point velocity, one-sided contact response
 * against a moving surface, interpolation of rendered offsets, and finiteness checks.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.world.phys.Vec3;

public final class SpacewalkMomentum {
    /**
     * Velocity of a point on a rotating body: v + ω × r.
     */
    public static Vec3 atPoint(Vec3 linear, Vec3 angular, Vec3 fromCenter) {
        return linear.add(angular.cross(fromCenter));
    }

    public static Vec3 contact(Vec3 velocity, Vec3 surfaceVelocity,
                               Vec3 outwardNormal) {
        Vec3 n = outwardNormal.normalize();
        double closing = velocity.subtract(surfaceVelocity).dot(n);
        // Only motion closing on the surface is removed, and the normal speed is set to the
        // surface's own. For example, velocity (0,-3,0) on a still floor with normal up gives
        // closing -3 and a result of (0,0,0).
        return closing < 0.0 ? velocity.subtract(n.scale(closing)) : velocity;
    }

    public static Vec3 gentleContact(Vec3 velocity, Vec3 translation,
                                     Vec3 surfaceVelocity,
                                     Vec3 outwardNormal) {
        Vec3 n = outwardNormal.normalize();
        // The rotation-driven part of the surface's normal speed is clamped to ±6, so fast spin
        // cannot fling the walker outward.
        double spin = surfaceVelocity.subtract(translation).dot(n);
        return contact(velocity,
                translation.add(n.scale(Math.clamp(spin, -6.0, 6.0))), n);
    }

    public static Vec3 renderedStep(Vec3 velocity, Vec3 shipVelocity,
                                    Vec3 shipStep) {
        // Relative velocity per second is scaled to one tick (0.05) and added to the ship's own
        // step for that tick.
        return velocity.subtract(shipVelocity).scale(0.05).add(shipStep);
    }

    public static Vec3 renderedFeet(Vec3 previousOffset, Vec3 offset,
                                    Vec3 renderedAnchor, double partial) {
        return renderedAnchor.add(
                previousOffset.lerp(offset, Math.clamp(partial, 0.0, 1.0)));
    }

    public static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) &&
                Double.isFinite(v.z);
    }

    private SpacewalkMomentum() {}
}
