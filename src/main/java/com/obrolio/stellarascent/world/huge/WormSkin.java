package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/**
 * Tube skin for giant worms: the spine is smoothed with a Catmull-Rom curve, and each sample gets
 * a ring with its own radius, ground clearance and a frame carried along the spine without twist.
 * Also holds the distance compression used to keep far creatures inside the view depth.
 */
public final class WormSkin {
    /** Distances up to this many blocks are drawn as they are. */
    private static final double NEAR = 256.0;
    /** Beyond NEAR, distances approach NEAR + SPAN and never pass it. */
    private static final double SPAN = 384.0;
    /** The tail narrows to this share of the full radius. */
    private static final double TAIL = 0.35;

    /**
     * One cross-section: centre on the spine, radius, clearance above the ground (negative when
     * buried), the share of the body length from the head (0) to the tail (1), and two unit axes
     * across the spine.
     */
    public record Ring(Vector3d center, double radius, double clearance, double fraction, Vector3d side, Vector3d up) {
        /** The skin point at an angle around the ring. */
        public Vector3d vertex(double angle) {
            double c = Math.cos(angle) * radius, s = Math.sin(angle) * radius;
            return new Vector3d(center).add(side.x * c + up.x * s, side.y * c + up.y * s, side.z * c + up.z * s);
        }
    }

    /**
     * Scale for a point at the given distance from the camera: 1 up to NEAR, then a smooth
     * squeeze so that distance times scale keeps growing but stays under NEAR + SPAN. Drawing a
     * point and its size with this scale keeps the apparent size and the depth order.
     */
    public static double compression(double distance) {
        // The negated test also sends NaN to scale 1, and it keeps distance above NEAR below, so
        // the division never hits zero.
        if (!(distance > NEAR)) return 1.0;
        // Example: distance 640 gives (256 + 384 * (1 - e^-1)) / 640 ≈ 498.7 / 640 ≈ 0.78.
        return (NEAR + SPAN * (1.0 - Math.exp(-(distance - NEAR) / SPAN))) / distance;
    }

    /**
     * Rings along the spine, head first. clearances holds one value per spine point; each spine
     * segment is split into subdivisions pieces. Fewer than two points give no rings.
     */
    public static List<Ring> build(List<Vector3d> spine, List<Double> clearances, double radius, int subdivisions) {
        if (spine.size() < 2) return List.of();
        if (clearances.size() != spine.size()) throw new IllegalArgumentException("One clearance per spine point");
        // Subdivisions below 1 count as 1. Rings number (points - 1) * steps + 1, e.g. 3 points
        // and 4 subdivisions give 9.
        int steps = Math.max(1, subdivisions), last = spine.size() - 1;
        ArrayList<Vector3d> centers = new ArrayList<>();
        ArrayList<Double> ground = new ArrayList<>();
        for (int i = 0; i < last; i++)
            for (int k = 0; k < steps; k++) {
                double t = (double) k / steps;
                // End points are repeated as the outer control points. At t = 0 the weights are 0,
                // 1, 0, 0, so each centre run starts exactly on its spine point.
                centers.add(catmullRom(spine.get(Math.max(0, i - 1)), spine.get(i), spine.get(i + 1),
                        spine.get(Math.min(last, i + 2)), t));
                ground.add(clearances.get(i) * (1.0 - t) + clearances.get(i + 1) * t);
            }
        // The loop stops short of t = 1, so the last spine point is added here, with its own
        // clearance.
        centers.add(new Vector3d(spine.get(last)));
        ground.add(clearances.get(last));
        ArrayList<Ring> rings = new ArrayList<>(centers.size());
        Vector3d up = null;
        for (int i = 0; i < centers.size(); i++) {
            // Central difference between neighbouring centres, one-sided at the head and tail.
            Vector3d tangent = new Vector3d(centers.get(Math.min(centers.size() - 1, i + 1)))
                    .sub(centers.get(Math.max(0, i - 1)));
            // Coincident neighbours give no direction, so +z is used instead of normalising a zero
            // vector.
            if (tangent.lengthSquared() < 1.0E-18) tangent.set(0.0, 0.0, 1.0);
            tangent.normalize();
            // The first up is any axis across the tangent; later ones are the previous up with its
            // part along the new tangent removed, so the skin does not twist.
            if (up == null) up = Math.abs(tangent.y) < 0.9 ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0);
            up = new Vector3d(up).sub(new Vector3d(tangent).mul(up.dot(tangent)));
            // When the carried up lies along the new tangent, nothing is left after the
            // projection, and it is seeded again.
            if (up.lengthSquared() < 1.0E-18) up = Math.abs(tangent.y) < 0.9 ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0);
            up.normalize();
            Vector3d side = new Vector3d(tangent).cross(up).normalize();
            // centers holds at least two entries here, so the head gets 0 and the tail exactly 1.
            double fraction = (double) i / (centers.size() - 1);
            // Full girth for the front half, then a smooth narrowing to TAIL at the end.
            double taper = fraction <= 0.5 ? 1.0 : 1.0 - (1.0 - TAIL) * smooth((fraction - 0.5) / 0.5);
            rings.add(new Ring(centers.get(i), radius * taper, ground.get(i), fraction, side, new Vector3d(up)));
        }
        return rings;
    }

    /**
     * Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends, so the taper joins the full-girth
     * front without a kink.
     */
    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static Vector3d catmullRom(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, double t) {
        double t2 = t * t, t3 = t2 * t;
        double a = -0.5 * t3 + t2 - 0.5 * t, b = 1.5 * t3 - 2.5 * t2 + 1.0, c = -1.5 * t3 + 2.0 * t2 + 0.5 * t, d = 0.5 * t3 - 0.5 * t2;
        return new Vector3d(p0.x * a + p1.x * b + p2.x * c + p3.x * d,
                p0.y * a + p1.y * b + p2.y * c + p3.y * d,
                p0.z * a + p1.z * b + p2.z * c + p3.z * d);
    }

    private WormSkin() {}
}
