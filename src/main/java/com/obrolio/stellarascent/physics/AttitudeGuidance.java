package com.obrolio.stellarascent.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AttitudeGuidance {
    /**
     * Per-group authority about an axis: within a group only the strongest positive projection
     * counts, and the groups are summed. Actuators that push the wrong way add nothing. An engine
     * index must lie in [0, groups), or the array write throws.
     */
    public static double capacity(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc axis) {
        double[] byGroup = new double[groups];
        for (ThrusterAllocator.Actuator a : actions)
            byGroup[a.engine()] = Math.max(byGroup[a.engine()], Math.max(0, a.angular().dot(axis)));
        return Arrays.stream(byGroup).sum();
    }

    /**
     * Slow-flight tuning: rate cap 0.15, braking margin 0.5, response 0.8.
     */
    public static Vector3d demand(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc forward,
                                  Vector3dc facing, Vector3dc spin) {
        return demand(actions, groups, forward, facing, spin, 0.15, 0.5, 0.8);
    }

    /**
     * Orbital tuning with a higher rate cap, margin and response, so turns are faster and more
     * aggressive.
     */
    public static Vector3d orbitRecovery(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc forward,
                                         Vector3dc facing, Vector3dc spin) {
        return demand(actions, groups, forward, facing, spin, 0.5, 0.7, 1.4);
    }

    private static Vector3d demand(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc forward,
                                   Vector3dc facing, Vector3dc spin, double maxRate, double brakingMargin, double response) {
        Vector3d a = new Vector3d(forward).normalize(), b = new Vector3d(facing).normalize();
        Vector3d axis = a.cross(b, new Vector3d());
        // atan2 of sine and cosine keeps the angle accurate near 0 and π, where acos alone loses
        // precision. The clamp guards against rounding just past ±1.
        double sine = axis.length(), dot = Math.clamp(a.dot(b), -1, 1), angle = Math.atan2(sine, dot);
        if (sine < 1.0E-8 || dot < -0.995) {
            // Already aligned: only damp the spin. Nearly opposite: the cross product gives no
            // usable axis, so pick a perpendicular one with the most authority.
            if (dot > 0) return AttitudeGuidance.damping(actions, groups, spin);
            // The helper is chosen so it is never nearly parallel to forward, which keeps the
            // cross product non-degenerate.
            Vector3d first = a.cross(Math.abs(a.y) < .9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0), new Vector3d()).normalize();
            Vector3d second = a.cross(first, new Vector3d()).normalize();
            axis = first;
            ArrayList<Vector3d> candidates = new ArrayList<>(List.of(first,
                    new Vector3d(first).negate(), second, new Vector3d(second).negate()));
            for (ThrusterAllocator.Actuator action : actions) {
                // Also consider each installed actuator axis, projected perpendicular to forward.
                Vector3d installed = new Vector3d(action.angular()).fma(-a.dot(action.angular()), a);
                if (installed.lengthSquared() > 1.0e-12) {
                    installed.normalize();
                    candidates.add(installed);
                    candidates.add(new Vector3d(installed).negate());
                }
            }
            // Starts below zero so that some candidate is always chosen, even when every candidate
            // scores zero authority.
            double best = -1;
            for (Vector3d candidate : candidates) {
                double authority = Math.min(capacity(actions, groups, candidate),
                        capacity(actions, groups, new Vector3d(candidate).negate()));
                // Score by authority in both senses, slightly favouring axes along the current spin.
                double score = authority * (1 + .05 * Math.clamp(candidate.dot(spin), -1, 1));
                if (score > best) {
                    best = score;
                    axis = new Vector3d(candidate);
                }
            }
        } else {
            // Dividing by the sine gives a unit axis, since |a×b| = sin θ for unit vectors.
            axis.div(sine);
        }
        // Braking is the authority in the opposite sense, which is what stops the turn on arrival.
        double braking = capacity(actions, groups, new Vector3d(axis).negate());
        // Cap the turn rate so the ship can still brake before reaching the target facing.
        double speed = Math.min(maxRate, Math.min(angle * (maxRate > .15 ? 0.8 : 0.5), brakingMargin * Math.sqrt(2 * braking * angle)));
        // Demand is the rate error (target rate minus current spin) scaled by response, then
        // clipped to what the actuators can deliver.
        return bounded(actions, groups, new Vector3d(axis).mul(speed).sub(spin).mul(response));
    }

    /**
     * Opposes the current spin only, at 80% of it per call.
     */
    public static Vector3d damping(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc spin) {
        return bounded(actions, groups, new Vector3d(spin).mul(-0.8));
    }

    /// Servo toward a rotation error (axis scaled by angle) while following a tracking rate. The
    /// turn rate is capped so the ship can brake before it overshoots.
    public static Vector3d rotation(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc error,
                                    Vector3dc trackingRate, Vector3dc spin) {
        return rotation(actions, groups, error, trackingRate, spin, 0.15, 0.45, 0.8);
    }

    /// Variant of {@link #rotation} for orbital flight, with a higher rate cap, braking margin and
    /// response.
    public static Vector3d orbitRotation(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc error,
                                         Vector3dc trackingRate, Vector3dc spin) {
        return rotation(actions, groups, error, trackingRate, spin, 0.5, 0.65, 1.2);
    }

    private static Vector3d rotation(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc error,
                                     Vector3dc trackingRate, Vector3dc spin,
                                     double maxRate, double margin, double response) {
        Vector3d axis = new Vector3d(error);
        double angle = axis.length();
        if (angle > 1.0E-9) {
            axis.div(angle);
            // With no actuator list, braking is assumed to be 1 and the demand is returned
            // unclipped.
            double braking = actions == null ? 1 : capacity(actions, groups, new Vector3d(axis).negate());
            double speed = Math.min(maxRate,
                    Math.min(angle * (maxRate > .15 ? .8 : .5), margin * Math.sqrt(2 * braking * angle)));
            axis.mul(speed);
        } else {
            axis.zero();
        }
        Vector3d demand = axis.add(trackingRate).sub(spin).mul(response);
        return actions == null ? demand : bounded(actions, groups, demand);
    }

    /**
     * Scales the wanted vector down, never up, to the authority available along its own direction.
     * Direction is kept and the vector is modified in place.
     */
    private static Vector3d bounded(List<ThrusterAllocator.Actuator> actions, int groups, Vector3d wanted) {
        double length = wanted.length();
        if (length < 1.0E-10) return wanted.zero();
        double available = capacity(actions, groups, new Vector3d(wanted).div(length));
        return wanted.mul(Math.min(1, available / length));
    }

    /// Solves the linear and angular request together, weighting the angular part by how strong
    /// the groups are at translation compared with turning.
    public static ThrusterAllocator.Solution solve(List<ThrusterAllocator.Actuator> actions, int groups,
                                                   Vector3dc linear, Vector3dc angular) {
        double[] l = new double[groups], r = new double[groups];
        for (ThrusterAllocator.Actuator a : actions) {
            l[a.engine()] = Math.max(l[a.engine()], a.linear().length());
            r[a.engine()] = Math.max(r[a.engine()], a.angular().length());
        }
        double turning = Arrays.stream(r).sum();
        // The angular weight is at least 1. It grows with the ratio of total linear to total
        // angular strength, times 24, so turning still competes when translation dominates. With
        // no turning authority the weight stays 1, which avoids dividing by zero.
        double weight = turning > 1.0E-9 ? Math.max(1, Arrays.stream(l).sum() / turning * 24) : 1;
        return ThrusterAllocator.solve(actions, linear, angular, groups, 1, weight);
    }

    /// True when the ship faces close to the intended heading and is barely rotating.
    public static boolean settled(Vector3dc forward, Vector3dc facing, Vector3dc spin) {
        // A dot product above 0.985 is roughly within 10°. This assumes both vectors are unit
        // length, since facing is not normalised here.
        return new Vector3d(forward).dot(facing) > .985 && new Vector3d(spin).length() < .065;
    }

    /// Tilts the target direction to counter sideways acceleration, by at most 0.15 relative to
    /// the available thrust.
    public static Vector3d course(Vector3dc target, Vector3dc acceleration, double thrust) {
        Vector3d axis = new Vector3d(target).normalize();
        // Removes the component along the target, leaving only the sideways part to counter.
        Vector3d side = new Vector3d(acceleration).fma(-axis.dot(acceleration), axis);
        if (side.lengthSquared() > 1.0E-12 && thrust > 1.0E-9) {
            side.div(thrust);
            // The tilt is capped at 0.15 of unit length before renormalising, so the course never
            // bends more than about 8.5° off target.
            if (side.length() > 0.15) side.normalize(0.15);
            axis.add(side);
        }
        return axis.normalize();
    }

    private AttitudeGuidance() {}
}
