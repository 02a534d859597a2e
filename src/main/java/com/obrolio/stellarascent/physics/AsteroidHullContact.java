/*
 * Finds when a sphere moving in a straight line first touches an axis-aligned box. The sweep is
 * first clipped to the time range where the centre lies inside the box grown by the radius on
 * every axis. A ternary search then finds the closest approach, and a bisection finds the first
 * touching time. The result gives the fraction of the motion, the nearest box point and a unit
 * normal, or null on a miss or on bad input.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AsteroidHullContact {

    public record Hit(double fraction, Vector3d point, Vector3d normal) {}

    /** Swept sphere vs box.  The collision sphere may begin interpenetrating. */
    public static Hit sweep(Vector3dc start, Vector3dc delta, Vector3dc min, Vector3dc max, double radius) {
        if (!new Vector3d(start).isFinite() || !new Vector3d(delta).isFinite()
                || !Double.isFinite(radius) || radius <= 0.0) return null;
        // Slab test: with start 0, delta 10, box 5..6 and radius 1, the slab is 4..7, so t runs
        // from 0.4 to 0.7.
        double lo = 0.0, hi = 1.0;
        for (int i = 0; i < 3; i++) {
            double p = start.get(i), d = delta.get(i);
            double a = min.get(i) - radius, b = max.get(i) + radius;
            // When there is no motion on an axis, a centre outside that slab can never enter it.
            if (Math.abs(d) < 1.0e-12) {
                if (p < a || p > b) return null;
                continue;
            }
            double t0 = (a - p) / d, t1 = (b - p) / d;
            lo = Math.max(lo, Math.min(t0, t1));
            hi = Math.min(hi, Math.max(t0, t1));
            if (lo > hi) return null;
        }

        // Ternary search for the point of closest approach within [lo, hi].
        double a = lo, b = hi;
        double r2 = radius * radius;
        // Squared distance to a box is convex along a line, so the ternary search converges,
        // shrinking the range by (2/3)^48.
        for (int i = 0; i < 48; i++) {
            double m1 = (2.0 * a + b) / 3.0, m2 = (a + 2.0 * b) / 3.0;
            double d1 = distance(start, delta, m1, min, max);
            double d2 = distance(start, delta, m2, min, max);
            if (d1 < d2) b = m2; else a = m1;
        }
        double inside = 0.5 * (a + b);
        // The grown box has square corners where the true swept shape is rounded, so a pass near a
        // corner is rejected here.
        if (distance(start, delta, inside, min, max) > r2 + 1.0e-8) return null;
        double t = lo;
        // If the sphere already touches at lo, for example when it starts inside, lo is the
        // contact time.
        if (distance(start, delta, t, min, max) > r2) {
            // Bisect for the first contact between entry and closest approach.
            a = lo;
            b = inside;
            for (int i = 0; i < 48; i++) {
                double m = 0.5 * (a + b);
                // Keeps a outside and b touching, so the reported t is a touching position.
                if (distance(start, delta, m, min, max) > r2) a = m; else b = m;
            }
            t = b;
        }
        Vector3d center = new Vector3d(delta).mul(t).add(start);
        Vector3d point = closest(center, min, max);
        Vector3d normal = new Vector3d(point).sub(center);
        // Centre on the box gives no direction, so the normal falls back to the motion into the
        // box, then to up.
        if (normal.lengthSquared() < 1.0e-16) normal.set(delta);
        if (normal.lengthSquared() < 1.0e-16) normal.set(0, 1, 0);
        normal.normalize();
        return new Hit(t, point, normal);
    }

    private static Vector3d closest(Vector3dc p, Vector3dc min, Vector3dc max) {
        return new Vector3d(
                Math.clamp(p.x(), min.x(), max.x()),
                Math.clamp(p.y(), min.y(), max.y()),
                Math.clamp(p.z(), min.z(), max.z()));
    }

    /**
     * Returns squared distance, which is compared against the squared radius.
     */
    private static double distance(Vector3dc s, Vector3dc d, double t, Vector3dc min, Vector3dc max) {
        Vector3d p = new Vector3d(d).mul(t).add(s);
        return p.distanceSquared(closest(p, min, max));
    }

    private AsteroidHullContact() {}
}
