/*
 * Stateless ray intersection helpers, with results in whatever units the caller's vectors use.
 * `sphere` returns the distance to the first crossing in front of the eye. `box` slab-clips
 * against an origin-centred cube and returns the in-front span. `terrain` uses `box` to bound a
 * march over a cube-mapped height field, then refines the crossing by bisection. Distances are
 * only true lengths when the ray is unit length.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.huge.CubeSurface;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Ray intersection math for astral picking, in caller-chosen local units. */
public final class AstralPingRay {
    /**
     * Supplies the terrain height at a cube point, compared directly with that point's own height.
     */
    @FunctionalInterface
    public interface Heights { double at(CubeSurface.Point point); }

    /**
     * t is the centre's projection on the ray, and d2 the squared miss distance, found with a
     * cross product. The near root is returned if it lies in front, else the far root (eye
     * inside), else infinity. For example, centre (0,0,10), ray +Z and radius 2 give t 10, d2 0
     * and result 8.
     */
    public static double sphere(Vector3dc centreFromEye, Vector3dc unitRay, double radius) {
        double t = centreFromEye.dot(unitRay);
        double d2 = new Vector3d(centreFromEye).cross(unitRay).lengthSquared();
        if (d2 > radius * radius) {
            return Double.POSITIVE_INFINITY;
        }
        double x = Math.sqrt(Math.max(0.0, radius * radius - d2));
        double near = t - x;
        return near > 1.0e-12 ? near : t + x > 1.0e-12 ? t + x : Double.POSITIVE_INFINITY;
    }

    /** Slab-clip the ray against an axis-aligned cube of the given half extent; returns [near, far] or null. */
    public static double[] box(Vector3dc eye, Vector3dc unitRay, double halfExtent) {
        // Starting the near bound at 0 clips the span to in front of the eye, so an eye inside the
        // cube gets near 0.
        double nearest = 0.0;
        double farthest = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            double origin = eye.get(axis);
            double direction = unitRay.get(axis);
            // A ray parallel to this axis misses unless the eye already lies within this slab.
            if (Math.abs(direction) < 1.0e-25) {
                if (Math.abs(origin) > halfExtent) {
                    return null;
                }
                continue;
            }
            double enter = (-halfExtent - origin) / direction;
            double exit = (halfExtent - origin) / direction;
            nearest = Math.max(nearest, Math.min(enter, exit));
            farthest = Math.min(farthest, Math.max(enter, exit));
            if (farthest < nearest) {
                return null;
            }
        }
        // A span that lies wholly behind the eye is rejected.
        return farthest >= nearest && farthest > 0.0 ? new double[]{nearest, farthest} : null;
    }

    /** March along the ray by half the height above the terrain, then bisect the final sign change. */
    public static Vector3d terrain(CubeSurface surface, Vector3dc eye, Vector3dc unitRay, Heights heights) {
        // The search volume is the surface cube padded by 4096 units; a ray that misses it returns
        // null.
        double[] span = box(eye, unitRay, surface.halfExtent() + 4096.0);
        if (span == null) {
            return null;
        }
        double previous = span[0];
        double step = previous;
        // Takes at most 512 samples. Each step is half the clearance above terrain, clamped to
        // between 0.25 and 1024. For example, 100 above gives a step of 50, and 0.1 above gives
        // 0.25.
        for (int iteration = 0; iteration < 512 && step <= span[1]; iteration++) {
            Vector3d p = new Vector3d(unitRay).mul(step).add(eye);
            CubeSurface.Point cube = surface.fromBody(p);
            double above = cube.height() - heights.at(cube);
            // A crossing beyond 0.02 is refined with 24 bisections between the last sample above
            // ground and this one. The returned point is at or below the terrain.
            if (above <= 0.0 && step > 0.02) {
                double lo = previous;
                double hi = step;
                for (int i = 0; i < 24; i++) {
                    double mid = 0.5 * (lo + hi);
                    CubeSurface.Point midPoint = surface.fromBody(new Vector3d(unitRay).mul(mid).add(eye));
                    if (midPoint.height() <= heights.at(midPoint)) {
                        hi = mid;
                    } else {
                        lo = mid;
                    }
                }
                return new Vector3d(unitRay).mul(hi).add(eye);
            }
            // If the very first sample is already at or under the terrain, the march gives up and
            // returns null.
            if (iteration == 0 && above <= 0.0) {
                return null;
            }
            previous = step;
            step += Math.max(0.25, Math.min(1024.0, above * 0.5));
        }
        return null;
    }

    private AstralPingRay() {}
}
