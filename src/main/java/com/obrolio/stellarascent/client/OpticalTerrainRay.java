package com.obrolio.stellarascent.client;

import java.util.function.BiFunction;

/** Where a view ray first meets a sampled terrain height field. */
final class OpticalTerrainRay {
    /**
     * Marches the ray from (u, height, v) along (dx, dy, dz) in face units and returns the
     * distance to the first point at or below the terrain, or NaN when nothing within reach is
     * hit. Samples whose height is unknown (null) are passed over. Steps grow with distance (half
     * a block near the eye, 1% of the distance further out); a crossing is refined by bisection.
     */
    static double hit(double u, double v, double height, double dx, double dy, double dz, double reach,
            BiFunction<Double, Double, Double> heightAt) {
        // Rejects a zero, NaN or infinite direction; the negated test also catches NaN, which
        // fails every comparison.
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!(length > 0.0) || !Double.isFinite(length)) return Double.NaN;
        // After normalising, t is a distance along the ray in face units, so reach and the result
        // are distances too.
        dx /= length; dy /= length; dz /= length;
        double previous = 0.0;
        // Steps are 0.5 up to t = 50 and 1% of t beyond, e.g. 2 at t = 200; terrain thinner than a
        // step can be stepped over.
        for (double t = 0.5; t <= reach; t += Math.max(0.5, t * 0.01)) {
            if (!below(u, v, height, dx, dy, dz, t, heightAt)) { previous = t; continue; }
            // previous is the last sample found above ground, or 0 when the first sample is
            // already below, so the crossing lies in (previous, t].
            double low = previous, high = t;
            // 24 halvings shrink the bracket by 2^24; a 0.5 step ends near 3e-8 wide.
            for (int i = 0; i < 24; i++) {
                double mid = (low + high) * 0.5;
                if (below(u, v, height, dx, dy, dz, mid, heightAt)) high = mid; else low = mid;
            }
            // high always tested below ground, so the returned point is never above the terrain.
            return high;
        }
        return Double.NaN;
    }

    private static boolean below(double u, double v, double height, double dx, double dy, double dz, double t,
            BiFunction<Double, Double, Double> heightAt) {
        Double ground = heightAt.apply(u + dx * t, v + dz * t);
        // An unknown (null) height never counts as below, so the march simply continues past it.
        return ground != null && height + dy * t <= ground;
    }

    private OpticalTerrainRay() {}
}
