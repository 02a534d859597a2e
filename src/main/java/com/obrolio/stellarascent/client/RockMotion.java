/*
 * Computes a position at a given elapsed time from a start and an end sample of position and
 * velocity; a non-positive interval returns the start position unchanged.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.world.phys.Vec3;

/**
 * Cubic Hermite interpolation between two sampled positions and velocities.
 * Past the interval, extrapolates linearly from the end state for at most one
 * further interval.
 */
public final class RockMotion {
    public static Vec3 interpolate(
            Vec3 start, Vec3 startVelocity, Vec3 end, Vec3 endVelocity, double elapsed, double interval) {
        if (interval <= 0.0) {
            return start;
        }
        if (elapsed > interval) {
            // The overshoot is capped at one interval; with interval 1 and elapsed 3, the result
            // is end plus endVelocity times 1.
            double extrapolation = Math.min(interval, elapsed - interval);
            return new Vec3(
                    end.x + endVelocity.x * extrapolation,
                    end.y + endVelocity.y * extrapolation,
                    end.z + endVelocity.z * extrapolation);
        }
        // The clamp maps a negative elapsed time to progress 0, which yields the start position.
        double progress = Math.clamp(elapsed / interval, 0.0, 1.0);
        double square = progress * progress;
        double cube = square * progress;
        double startBasis = 2.0 * cube - 3.0 * square + 1.0;
        // The tangent weights are scaled by interval because the velocities are per unit of
        // elapsed time while the basis uses normalized progress; at progress 0 the sum is start,
        // and at 1 it is end.
        double startTangent = (cube - 2.0 * square + progress) * interval;
        double endBasis = -2.0 * cube + 3.0 * square;
        double endTangent = (cube - square) * interval;
        return new Vec3(
                start.x + (end.x - start.x) * endBasis + startVelocity.x * startTangent
                        + endVelocity.x * endTangent,
                start.y + (end.y - start.y) * endBasis + startVelocity.y * startTangent
                        + endVelocity.y * endTangent,
                start.z + (end.z - start.z) * endBasis + startVelocity.z * startTangent
                        + endVelocity.z * endTangent);
    }

    private RockMotion() {}
}
