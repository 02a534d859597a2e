package com.obrolio.stellarascent.physics;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/// Picks a temporary aim away from the route when the ship rolls about its forward axis and the
/// actuators cannot produce that roll in both senses.
///
/// The aim is held in scene space until the ship's spin has dropped.
public final class AttitudeRecovery {
    /**
     * The aim is stored in scene (world) space so it stays fixed while the ship rotates. A null
     * value means no recovery is active.
     */
    private Vector3d sceneAim;

    public boolean active() {
        return sceneAim != null;
    }

    /// @param orientation
    ///        Current orientation, used to keep the temporary aim fixed in scene space.
    public Vector3d facing(List<ThrusterAllocator.Actuator> actions, int groups,
                               Vector3dc forward, Vector3dc route, Vector3dc spin, Quaterniondc orientation) {
        // Recovery ends once spin drops below 0.06. The same call can start a new one if the
        // conditions still hold.
        if (sceneAim != null && spin.length() < .06) sceneAim = null;
        // Recovery only starts when the ship is roughly on route and spinning noticeably about its
        // forward axis.
        if (sceneAim == null && forward.dot(route) > .9 && Math.abs(forward.dot(spin)) > .075) {
            double strongest = actions.stream().mapToDouble(a -> a.angular().length()).max().orElse(0);
            // Linear parts are stripped so that the test measures roll authority alone.
            List<ThrusterAllocator.Actuator> angularOnly = actions.stream()
                    .map(a -> new ThrusterAllocator.Actuator(a.engine(), new Vector3d(), a.angular())).toList();
            Vector3d positive = new Vector3d(forward).mul(strongest),
                    negative = new Vector3d(positive).negate();
            ThrusterAllocator.Solution plus = ThrusterAllocator.solve(angularOnly, new Vector3d(), positive, groups, 1, 1),
                    minus = ThrusterAllocator.solve(angularOnly, new Vector3d(), negative, groups, 1, 1);
            // If either roll sense misses its request by more than 60% of the strongest actuator,
            // roll cannot be driven both ways, so the ship turns off-route instead.
            if (plus.angular().distance(positive) > strongest * .6 || minus.angular().distance(negative) > strongest * .6) {
                Vector3d best = null;
                double strength = 0;
                // Choose the installed axis, perpendicular to forward, with the most authority in
                // both senses.
                for (ThrusterAllocator.Actuator a : actions) {
                    Vector3d axis = new Vector3d(a.angular()).fma(-forward.dot(a.angular()), forward);
                    if (axis.lengthSquared() < 1.0E-12) continue;
                    axis.normalize();
                    double both = Math.min(AttitudeGuidance.capacity(actions, groups, axis),
                            AttitudeGuidance.capacity(actions, groups, new Vector3d(axis).negate()));
                    if (both > strength) {
                        strength = both;
                        best = axis;
                    }
                }
                if (best != null) {
                    // Rotates forward by 60° (π/3) about the chosen axis to get the temporary aim.
                    Vector3d aim = new Quaterniond().rotationAxis(1.0471975511965976, best.x, best.y, best.z)
                            .transform(new Vector3d(forward));
                    sceneAim = orientation.transform(aim);
                }
            }
        }
        // The stored aim is returned in ship space using the inverse orientation, as a fresh
        // vector every call.
        return sceneAim == null ? new Vector3d(route)
                : new Quaterniond(orientation).conjugate().transform(new Vector3d(sceneAim));
    }
}
