/*
 * Computes ship poses between two samples or a short way past one. between first lerps the whole
 * pose into out. When both endpoint velocities and a positive span are given, it then replaces
 * only the position with a cubic Hermite curve and leaves the lerped orientation in place. ahead
 * copies a pose and advances it by constant linear and angular velocity.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Cubic ship-motion interpolation and short extrapolation. */
public final class ShipMotionCurve {
    /** Cubic-with-velocity interpolation; null endpoint velocities degrade to pose lerp. */
    public static void between(
            Pose3dc a, Vector3dc av, Pose3dc b, Vector3dc bv, double span, double t, Pose3d out) {
        a.lerp(b, t, out);
        if (av == null || bv == null || span <= 0.0) {
            return;
        }
        // Hermite form: a + (3t²−2t³)·delta plus velocity terms scaled by span. At t = 0.5 this
        // gives 0.5·delta + 0.125·span·av − 0.125·span·bv.
        double t2 = t * t;
        double t3 = t2 * t;
        Vector3d delta = new Vector3d(b.position()).sub(a.position());
        out.position()
                .set(a.position())
                .fma(-2.0 * t3 + 3.0 * t2, delta)
                .fma((t3 - 2.0 * t2 + t) * span, av)
                .fma((t3 - t2) * span, bv);
    }

    /** Linear future pose, with the look-ahead clamped to five ticks. */
    public static void ahead(
            Pose3dc pose, Vector3dc linear, Vector3dc angular, double ticks, Pose3d out) {
        out.set(pose);
        if (linear == null || angular == null) {
            return;
        }
        // Ticks are clamped to 0..5 and turned into seconds at 0.05 per tick, so 8 ticks gives
        // 0.25 and -1 gives 0.
        double dt = Math.clamp(ticks, 0.0, 5.0) * 0.05;
        out.position().fma(dt, linear);
        double speed = angular.length();
        // The speed guard avoids dividing by zero when the axis is normalised. The rotation of
        // speed·dt about the unit axis is premultiplied onto the orientation, and the result is
        // renormalised.
        if (speed > 1.0E-12) {
            out.orientation()
                    .premul(new Quaterniond().rotationAxis(
                            speed * dt, angular.x() / speed, angular.y() / speed, angular.z() / speed))
                    .normalize();
        }
    }

    private ShipMotionCurve() {}
}
