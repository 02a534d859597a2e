/*
 * Corrects the velocity of a point tied to an anchor so it does not move beyond the tether length.
 * The velocity is left unchanged while the point is within the length, both now and one short step
 * ahead. Otherwise only the outward radial part of the anchor-relative velocity is reduced, and
 * the anchor's velocity is added back. lastSpan reduces a rope given as several points to its
 * final segment, so that segment can be handled as a single tether.
 */
package com.obrolio.stellarascent.physics;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Velocity correction that keeps a point within a tether's length of its anchor. */
public final class TetherConstraint {
    /**
     * Uses a step of 0.05.
     */
    public static Vec3 velocity(Vec3 localPosition, Vec3 relativeVelocity, Vec3 anchorRelativePosition,
                                Vec3 anchorRelativeVelocity, double length) {
        return velocity(localPosition, relativeVelocity, anchorRelativePosition, anchorRelativeVelocity,
            length, 0.05);
    }

    public static Vec3 velocity(Vec3 localPosition, Vec3 relativeVelocity, Vec3 anchorRelativePosition,
                                Vec3 anchorRelativeVelocity, double length, double dt) {
        Vec3 c = localPosition.subtract(anchorRelativePosition);
        Vec3 v = relativeVelocity.subtract(anchorRelativeVelocity);
        double d = c.length();
        // A point sitting on the anchor has no radial direction, and a bad dt has no lookahead, so
        // both return the input unchanged.
        if (d < 1e-8 || !Double.isFinite(dt) || dt <= 0.0) return relativeVelocity;
        // The lookahead is capped at 0.1, so a large dt cannot trigger a correction long before
        // the tether is taut.
        double step = Math.min(0.1, dt);
        Vec3 future = c.add(v.scale(step));
        if (d <= length && future.length() <= length) return relativeVelocity;
        Vec3 n = c.scale(1.0 / d);
        double radial = v.dot(n);
        // Radial speed is eased toward a recovery speed that grows with the overshoot, plus the
        // centripetal share of the tangential motion.
        double gain = 8.0, maxRecoil = 8.0, maxPull = 80.0;
        double excess = Math.max(0.0, d - length);
        double recoil = -Math.min(maxRecoil, excess * 4.0);
        double tangential = Math.max(0.0, v.lengthSqr() - radial * radial);
        // Example: with excess 1 the recoil is -4; with radial 3, gain 8 and step 0.05,
        // -expm1(-0.4) is about 0.33, so reachedRecoil is about 7 × 0.33 ≈ 2.31.
        double reachedRecoil = (radial - recoil) * -Math.expm1(-gain * step);
        double effectiveClosing = Math.max(0.0, reachedRecoil + tangential / Math.max(1.0, d) * step);
        // The cut is limited to maxPull × step, which is 4 at a step of 0.05, and effectiveClosing
        // is floored at zero.
        double impulse = Math.min(maxPull * step, effectiveClosing);
        // Only the radial component is reduced; tangential motion is kept.
        v = v.subtract(n.scale(impulse));
        return v.add(anchorRelativeVelocity);
    }

    public record Span(Vec3 anchor, double length) {}

    /**
     * The anchor is the second-to-last point, and the length is what remains after all earlier
     * segments. Example: (0,0,0), (3,0,0), (3,4,0) with length 10 gives anchor (3,0,0) and length
     * 7. The result never falls below 0.1.
     */
    public static Span lastSpan(List<Vec3> points, double length) {
        if (points.size() < 2) throw new IllegalArgumentException("A rope needs two endpoints");
        double used = 0;
        for (int i = 1; i < points.size() - 1; i++)
            used += points.get(i - 1).distanceTo(points.get(i));
        return new Span(points.get(points.size() - 2), Math.max(0.1, length - used));
    }
    private TetherConstraint() {}
}
