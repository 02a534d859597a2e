package com.obrolio.stellarascent.client;

import org.joml.FrustumIntersection;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Telescope attitude with optional tracking of a target direction. */
public final class TelescopeFrame {
    private final Quaterniond attitude = new Quaterniond();
    private Vector3d tracked;
    private double trackedDistance;

    public void set(Quaterniondc q) {
        attitude.set(q).normalize();
        tracked = null;
        trackedDistance = 0.0;
    }

    public Quaterniond rotation() {
        return new Quaterniond(attitude);
    }

    public Vector3d forward() {
        return attitude.transform(new Vector3d(0.0, 0.0, -1.0)).normalize();
    }

    public void turn(double yaw, double pitch) {
        // Non-finite input is ignored so that NaN never corrupts the attitude quaternion.
        if (Double.isFinite(yaw) && Double.isFinite(pitch)) attitude.rotateY(-yaw).rotateX(-pitch).normalize();
    }

    /**
     * The view turns by the shortest rotation from forward to the target, then tracks its unit
     * direction and distance.
     */
    public void acquire(Vector3dc direction) { if (!usable(direction)) return; Vector3d d = new Vector3d(direction).normalize(); attitude.premul(new Quaterniond().rotationTo(forward(), d)).normalize(); tracked = d; trackedDistance = direction.length(); }

    /** A body that appears large and already covers the view axis is tracked without turning;
     *  otherwise the view turns to it. */
    public void acquireSurface(Vector3dc direction, double radius, double angularPixel) {
        if (!usable(direction)) return;
        double distance = direction.length();
        // The view turns when the body is under two pixels across, or when the view axis lies
        // outside the body's angular radius asin(r/d). Otherwise it only tracks.
        if (radius / distance < Math.tan(angularPixel * 2.0)
                || angle(forward(), direction) > Math.asin(Math.clamp(radius / distance, 0.0, 1.0))) acquire(direction);
        else { tracked = new Vector3d(direction).normalize(); trackedDistance = distance; }
    }

    public void follow(Vector3dc direction) {
        if (!usable(direction)) { release(); return; }
        Vector3d d = new Vector3d(direction).normalize();
        // The view rotates by the target's change in bearing since the last call, so the target
        // stays at the same screen position. The distance is reset to 0, which turns off
        // followSurface's distance correction.
        if (tracked != null) attitude.premul(new Quaterniond().rotationTo(tracked, d)).normalize();
        tracked = d; trackedDistance = 0.0;
    }

    /** Keep an on-screen ray's angle fixed while translating toward/away from a modelled body. */
    public void followSurface(Vector3dc direction) {
        if (!usable(direction)) { release(); return; }
        double distance = direction.length(), previous = trackedDistance;
        Vector3d d = new Vector3d(direction).div(distance);
        if (tracked != null) {
            attitude.premul(new Quaterniond().rotationTo(tracked, d)).normalize();
            // Offsets perpendicular to the target are scaled by previous/distance. For example,
            // when moving from 200 to 100 units away, an off-axis aim doubles its lateral part, so
            // the same surface point stays under the view.
            if (previous > 0.0 && previous != distance) {
                Vector3d before = forward(); double along = before.dot(d);
                if (along > 0.0) {
                    Vector3d after = new Vector3d(before).sub(new Vector3d(d).mul(along)).mul(previous / distance).add(new Vector3d(d).mul(along)).normalize();
                    attitude.premul(new Quaterniond().rotationTo(before, after)).normalize();
                }
            }
        }
        tracked = d; trackedDistance = distance;
    }

    public void release() { tracked = null; trackedDistance = 0.0; }

    /** Apply the rotation from the previous to the current frame to the attitude. */
    public void carryFrame(Quaterniondc previous, Quaterniondc current) {
        set(new Quaterniond(current).mul(new Quaterniond(previous).conjugate()).mul(attitude));
    }

    private static boolean usable(Vector3dc v) { return v.isFinite() && v.lengthSquared() > 1.0e-30; }
    public static double angle(Vector3dc a, Vector3dc b) { return Math.atan2(new Vector3d(a).cross(b).length(), a.dot(b)); }

    /** Relative sphere that contains the viewer or whose limb reaches the view cone. */
    public static boolean inCone(Vector3dc relative, Vector3dc forward, double radius, double halfFov) {
        double d = relative.length();
        // The apparent radius asin(r/d) widens the cone. The first test catches d ≤ radius, where
        // asin would be undefined or the viewer is inside.
        return d <= radius || angle(relative, forward) <= halfFov + Math.asin(Math.min(1.0, radius / d));
    }

    /** View matrix for one cube translated and rotated relative to the viewer. */
    public static Matrix4f tileView(Matrix4dc view, Vector3dc translation, Quaterniondc rotation) {
        // The matrix is built in double precision and narrowed to float only at the end, which
        // avoids float error at large translations.
        return new Matrix4f(new Matrix4d(view).translate(translation).rotate(rotation));
    }

    /** Billboard matrix at the centre's view-space position, scaled by the radius. */
    public static Matrix4f billboardView(Matrix4dc view, Vector3dc center, double radius) {
        Vector3d p = new Matrix4d(view).transformPosition(new Vector3d(center));
        return new Matrix4f().translation((float) p.x, (float) p.y, (float) p.z).scale((float) radius);
    }

    /** Tests the padded view-space bounding box of a segment against the frustum. */
    public static boolean visible(FrustumIntersection frustum, Matrix4dc view, Vector3dc head, Vector3dc tail, double margin) {
        Vector3d a = view.transformPosition(new Vector3d(head));
        Vector3d b = view.transformPosition(new Vector3d(tail));
        return frustum.testAab((float) (Math.min(a.x, b.x) - margin), (float) (Math.min(a.y, b.y) - margin), (float) (Math.min(a.z, b.z) - margin),
                (float) (Math.max(a.x, b.x) + margin), (float) (Math.max(a.y, b.y) + margin), (float) (Math.max(a.z, b.z) + margin));
    }
}
