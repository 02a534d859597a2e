/*
 * Rotating-frame gravity for spinning ships: the fictitious accelerations, then a choice of which
 * block face counts as down, with hysteresis, a walkability threshold, and a 0–15 signal level.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class SpinGravity {
    public static Vec3 outward(Vec3 omega, Vec3 radius) {
        // -ω × (ω × r) is the centrifugal acceleration, pointing away from the spin axis.
        return omega.cross(omega.cross(radius)).scale(-1.0);
    }

    public static Vec3 acceleration(Vec3 omega, Vec3 alpha, Vec3 radius,
                                    Vec3 velocity) {
        // Centrifugal, Coriolis and Euler terms of the rotating frame.
        return outward(omega, radius).subtract(omega.cross(velocity).scale(2.0))
                .subtract(alpha.cross(radius));
    }

    public static Direction down(Vec3 force) {
        // Forces of negligible size fall back to world down.
        return force.lengthSqr() < 1.0E-8 ? Direction.DOWN
                : Direction.getNearest(force.x, force.y, force.z);
    }

    public static Direction down(Vec3 force, Direction previous) {
        Direction next = down(force);
        // The previous down is kept while its component is positive and at least 85% of the new
        // nearest axis's, which stops flicker near diagonals.
        double held = force.dot(Vec3.atLowerCornerOf(previous.getNormal()));
        return held > 0.0 && held >= force.dot(
                Vec3.atLowerCornerOf(next.getNormal())) * 0.85 ? previous
                : next;
    }

    public static Vec3 reorient(Vec3 feet, Direction before, Direction after,
                                double height) {
        // The feet move by half the height along the change in up direction, so the body's centre
        // stays fixed when down flips.
        return feet.add(Vec3.atLowerCornerOf(before.getOpposite().getNormal())
                .subtract(Vec3.atLowerCornerOf(after.getOpposite().getNormal()))
                .scale(height * 0.5));
    }
    public static double standard() { return 32.0; }
    public static double strongest(Vec3 force) {
        return Math.max(Math.abs(force.x), Math.max(Math.abs(force.y),
                Math.abs(force.z)));
    }
    public static Direction walkable(Vec3 force, Direction previous) {
        double peak = strongest(force);
        // Returns null when no axis reaches the standard strength of 32; a previous down is kept
        // while it still carries the peak.
        if (peak < standard()) return null;
        if (force.dot(Vec3.atLowerCornerOf(previous.getNormal())) >=
                peak - 1.0E-6) return previous;
        return down(force);
    }
    public static int signal(double gs) {
        // Two levels per g, floored and clamped to 0..15; the 1.0E-8 keeps exact halves from
        // rounding down. For example, 1.0 gives 2, 7.6 gives 15, and NaN gives 0.
        return Double.isFinite(gs) ? Math.clamp((int) Math.floor(
                Math.max(0.0, gs) * 2.0 + 1.0E-8), 0, 15) : 0;
    }
    private SpinGravity() {}
}
