/*
 * Predicts whether a rock moving relative to a body will hit it, treating the rock's path as a
 * straight line from its current relative position and velocity. approaching is a yes/no test
 * against a sphere. estimate returns an impact percentage, an extinction threat scaled by impact
 * energy, and the time to closest approach. An uncertainty sigma turns a hard hit-or-miss into a
 * percentage. In its default bounded form, estimate measures the hit against an axis-aligned cube
 * whose half-width is body radius plus rock radius, and uses boxHit and clearance to find the
 * deepest point of the track inside that cube.
 */
package com.obrolio.stellarascent.world;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Pure navigation solution for Surveyor's asteroid impact/extinction forecast. */
public final class SurveyorForecast {
    /**
     * impactChance runs from 0 to 100, extinctionThreat is impactChance times a severity in [0,
     * 1], and closestSeconds is infinite when there is no relative motion.
     */
    public record Estimate(double impactChance, double extinctionThreat, double closestSeconds) {}

    public static boolean approaching(Vector3dc relative, Vector3dc relativeVelocity, double bodyRadius) {
        // A rock already inside the sphere counts as approaching whatever its velocity.
        if (relative.lengthSquared() <= bodyRadius * bodyRadius) return true;
        double speedSquared = relativeVelocity.lengthSquared();
        double dot = relative.dot(relativeVelocity);
        // A stationary or receding track (non-negative dot) never approaches, so past here the
        // closest-approach time -dot/speedSquared is positive.
        if (speedSquared < 1.0e-30 || dot >= 0.0) return false;
        Vector3d closest = new Vector3d(relativeVelocity).mul(-dot / speedSquared).add(relative);
        return closest.lengthSquared() <= bodyRadius * bodyRadius;
    }

    /**
     * Impact chance against the body's cube, spread by an uncertainty that grows with speed, observation age and
     * time to closest approach.
     */
    public static Estimate estimate(Vector3dc relative, Vector3dc relativeVelocity, double bodyRadius,
            double rockRadius, double bodyMass, double rockMass, double blocksPerMeter, double ageSeconds) {
        // Defaults to the cube-based bounded model.
        return estimate(relative, relativeVelocity, bodyRadius, rockRadius, bodyMass, rockMass, blocksPerMeter,
                ageSeconds, true);
    }

    public static Estimate estimate(Vector3dc relative, Vector3dc relativeVelocity, double bodyRadius,
            double rockRadius, double bodyMass, double rockMass, double blocksPerMeter, double ageSeconds,
            boolean bounded) {
        double speedSquared = relativeVelocity.lengthSquared();
        double dot = relative.dot(relativeVelocity);
        double threshold = bodyRadius + rockRadius;
        if (speedSquared < 1.0e-12) {
            return new Estimate(relative.length() <= threshold ? 100.0 : 0.0, 0.0, Double.POSITIVE_INFINITY);
        }
        // Clamped at zero so a receding track is judged at its current position; e.g. relative
        // (100,0,0) and velocity (-10,0,0) give dot -1000, speedSquared 100, time 10.
        double timeOfClosestApproach = Math.max(0.0, -dot / speedSquared);
        Vector3d closestInfinite = new Vector3d(relativeVelocity).mul(timeOfClosestApproach).add(relative);
        double miss = closestInfinite.length();
        // Uncertainty from body size, speed, observation age and time to closest approach, never below one block.
        double sigma = bodyRadius * 0.002 + Math.sqrt(speedSquared) * (Math.max(0.0, ageSeconds) * 0.001
                + timeOfClosestApproach * 0.0001);
        // Example: radius 500, speed 100, age 2 and time 10 give 1.0 + 100 * (0.002 + 0.001) =
        // 1.3.
        sigma = Math.max(1.0, sigma);
        double probability;
        if (bounded) {
            // Distance to the cube's L-infinity hull at the closest point. Positive means strictly inside.
            double hullMargin = threshold - Math.max(Math.abs(closestInfinite.x), Math.max(
                    Math.abs(closestInfinite.y), Math.abs(closestInfinite.z)));
            // If the track enters the cube, the single closest-approach point may not be its
            // deepest point inside, so the margin is replaced by the best clearance along the
            // crossing.
            if (boxHit(relative, relativeVelocity, threshold)) {
                // On crossing tracks, use the largest margin over the intersection interval (ternary search).
                double tmin = 0.0, tmax = Double.POSITIVE_INFINITY;
                for (int axis = 0; axis < 3; axis++) {
                    double d = relativeVelocity.get(axis);
                    if (Math.abs(d) < 1.0e-15) continue;
                    double a = (-threshold - relative.get(axis)) / d, b = (threshold - relative.get(axis)) / d;
                    tmin = Math.max(tmin, Math.min(a, b));
                    tmax = Math.min(tmax, Math.max(a, b));
                }
                // clearance is threshold minus a maximum of absolute linear functions of t, so it
                // is concave in t and ternary search closes in on its peak; 32 rounds shrink the
                // interval by (2/3)^32.
                double low = tmin, high = tmax;
                for (int i = 0; i < 32 && Double.isFinite(high); i++) {
                    double a = low + (high - low) / 3.0, b = high - (high - low) / 3.0;
                    if (clearance(relative, relativeVelocity, a, threshold)
                            < clearance(relative, relativeVelocity, b, threshold)) low = a; else high = b;
                }
                hullMargin = clearance(relative, relativeVelocity, (low + high) * 0.5, threshold);
            }
            double clearance = hullMargin;
            // Margin maps linearly to percent: 0 gives 50, +sigma or more gives 100, -sigma or
            // less gives 0.
            probability = 100.0 * Math.clamp(0.5 + clearance / (2.0 * sigma), 0.0, 1.0);
            // A receding rock that is already outside the cube cannot hit, so the sigma spread is
            // discarded.
            if (dot >= 0.0 && Math.max(Math.abs(relative.x()), Math.max(Math.abs(relative.y()),
                    Math.abs(relative.z()))) > threshold) probability = 0.0;
        } else {
            // The unbounded model uses the sphere miss distance instead of the cube.
            probability = dot >= 0.0 && relative.length() > threshold ? 0.0
                    : 100.0 * Math.clamp(0.5 + (threshold - miss) / (2.0 * sigma), 0.0, 1.0);
        }
        // Reduced mass of the pair; it is zero when either mass is non-positive, and severity is
        // then forced to zero as well.
        double reduced = bodyMass > 0.0 && rockMass > 0.0 ? bodyMass * rockMass / (bodyMass + rockMass) : 0.0;
        // Dividing by blocksPerMeter squared converts the block-based speed into meters.
        double energy = 0.5 * reduced * speedSquared / (blocksPerMeter * blocksPerMeter);
        double binding = 1.2347037469305507e-10 * bodyMass * bodyMass
                / Math.max(bodyRadius / blocksPerMeter, 1.0e-12);
        // Severity saturates at 1 once energy reaches binding * 1e-6, and the 1e-40 floor keeps a
        // zero binding from dividing by zero.
        double severity = rockMass <= 0.0 || bodyMass <= 0.0 ? 0.0
                : Math.clamp(energy / Math.max(1.0e-40, binding * 1.0e-6), 0.0, 1.0);
        return new Estimate(probability, probability * severity, timeOfClosestApproach);
    }

    /**
     * Signed depth inside the cube at time t: positive inside, zero on a face, negative outside.
     */
    private static double clearance(Vector3dc p, Vector3dc v, double t, double threshold) {
        return threshold - Math.max(Math.abs(p.x() + v.x() * t), Math.max(Math.abs(p.y() + v.y() * t),
                Math.abs(p.z() + v.z() * t)));
    }

    /** Slab test: whether the ray from t = 0 crosses the cube of half-width h. */
    private static boolean boxHit(Vector3dc p, Vector3dc v, double h) {
        double tmin = 0.0, tmax = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            double component = p.get(axis), direction = v.get(axis);
            // An axis with no motion never changes, so the ray misses unless it already lies
            // within that slab.
            if (Math.abs(direction) < 1.0e-15) {
                if (Math.abs(component) > h) return false;
                continue;
            }
            double a = (-h - component) / direction, b = (h - component) / direction;
            tmin = Math.max(tmin, Math.min(a, b));
            tmax = Math.min(tmax, Math.max(a, b));
            // An entry time after the exit time means the per-axis intervals do not overlap.
            if (tmin > tmax) return false;
        }
        return true;
    }
    private SurveyorForecast() {}
}
