/*
 * Maps a heading plus offsets in [-1, 1] to a world direction and back, and smooths a scalar
 * toward a target. direction tilts the heading along the right and up axes built by right, and
 * coordinates inverts that tilt. For a unit heading, an offset of 1 tilts by 30 degrees.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Vector2f;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AutopilotVectors {
    private static final double TILT = Math.tan(Math.PI / 6);

    public static Vector3d right(Vector3dc heading) {
        final Vector3d forward = new Vector3d(heading);
        // A near-vertical heading is crossed with +Z instead of +Y, whose cross product would be
        // near zero, and that result is negated. For heading (0,0,-1), right is (1,0,0).
        final Vector3d right = forward.cross(Math.abs(forward.y) > .999
                ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0), new Vector3d()).normalize();
        return Math.abs(forward.y) > .999 ? right.negate() : right;
    }

    public static Vector3d direction(Vector3dc heading, double x, double y) {
        final Vector3d right = right(heading);
        final Vector3d up = new Vector3d(right).cross(heading).normalize();
        return new Vector3d(heading).fma(-x * TILT, right).fma(-y * TILT, up).normalize();
    }

    public static double response(double current, double target, int ticks) {
        double progress = 0;
        double applied = 1;
        for (int i = 0; i < Math.clamp(ticks, 1, 20); i++) {
            applied *= .8;
            progress += applied;
        }
        // Scales the remaining gap by the mean of 0.8^1 through 0.8^n, where n is ticks clamped to
        // 1..20. One tick keeps 80% of current minus target, and twenty ticks keep about 19.8%.
        return target + (current - target) * progress / Math.clamp(ticks, 1, 20);
    }

    public static Vector2f coordinates(Vector3dc heading, Vector3dc commanded) {
        final double forward = new Vector3d(commanded).dot(heading);
        // A command that does not point ahead of the heading maps to (0,0).
        if (forward < 1e-9) return new Vector2f();
        final Vector3d right = right(heading);
        final Vector3d up = new Vector3d(right).cross(heading).normalize();
        return new Vector2f(
                (float) Math.clamp(-right.dot(commanded) / (forward * TILT), -1, 1),
                (float) Math.clamp(-up.dot(commanded) / (forward * TILT), -1, 1));
    }

    private AutopilotVectors() {
    }
}
