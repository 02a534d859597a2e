/*
 * Aim tests for reticle snapping in camera space, with the camera at the origin looking along its
 * rotated -Z axis. hits accepts a sphere when the forward direction lies within its angular radius
 * plus a margin. cubeEntry moves the ray into the cube's local frame and clips it against three
 * padded slabs. It returns the entry distance, or +infinity on a miss, and hitsCube wraps it.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Aim tests against spherical targets and rotated cube hulls for locked reticle snapping. */
public final class CameraLockGeometry {
    public static boolean hits(final Quaterniondc rotation, final Vector3dc target, final double visualRadius,
                               final double minRadians) {
        final double distance = target.length();
        // A viewer at or inside the sphere, a non-finite target or a negative input all miss.
        if (!target.isFinite() || distance <= visualRadius || visualRadius < 0 || minRadians < 0) return false;
        final Vector3d forward = rotation.transform(new Vector3d(0, 0, -1));
        // atan2 of the cross-product length and the dot product gives the angle without the loss
        // of precision acos has near 0 and π.
        final double angle = Math.atan2(new Vector3d(forward).cross(target).length(), forward.dot(target));
        // For example, radius 1 at distance 2 gives asin(0.5), which is 30°, before the margin is
        // added.
        return angle <= Math.asin(Math.clamp(visualRadius / distance, 0, 1)) + minRadians;
    }

    /** Continuous ray-vs-cube hull test. */
    public static boolean hitsCube(Quaterniondc rotation, Vector3dc center,
                                   double halfSize, Quaterniondc cubeToCamera, double minRadians) {
        return Double.isFinite(cubeEntry(rotation.transform(new Vector3d(0, 0, -1)), center,
            halfSize, cubeToCamera, minRadians));
    }

    public static double cubeEntry(Vector3dc direction, Vector3dc center,
                                   double halfSize, Quaterniondc cubeToCamera, double minRadians) {
        if (!direction.isFinite() || !center.isFinite() || !Double.isFinite(halfSize)
            || halfSize <= 0 || minRadians < 0) return Double.POSITIVE_INFINITY;
        final Quaterniond inverse = new Quaterniond(cubeToCamera).conjugate();
        // The camera origin in cube space is the negated centre turned by the inverse rotation.
        final Vector3d local = inverse.transform(new Vector3d(center).negate());
        final Vector3d ray = inverse.transform(new Vector3d(direction).normalize());
        // Widen the cube by the angular padding measured at the cube's distance.
        double padded = halfSize + center.length() * Math.tan(minRadians);
        double near = 0, far = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            double o = local.get(axis), d = ray.get(axis);
            // A ray parallel to a slab misses unless its origin already lies between the slab's
            // planes.
            if (Math.abs(d) < 1.0e-25) {
                if (Math.abs(o) > padded) return Double.POSITIVE_INFINITY;
                continue;
            }
            // These are the ray parameters where it crosses the slab's two planes. The entry is
            // the largest near value and the exit the smallest far value.
            double left = (-padded - o) / d, right = (padded - o) / d;
            near = Math.max(near, Math.min(left, right));
            far = Math.min(far, Math.max(left, right));
            if (near > far) return Double.POSITIVE_INFINITY;
        }
        // near starts at 0, so a camera inside the padded cube keeps near at 0 and reports a miss.
        return near > 0 && near <= far ? near : Double.POSITIVE_INFINITY;
    }

    private CameraLockGeometry() {
    }
}
