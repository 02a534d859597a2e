/*
 * Chooses how a travelling craft brakes: turn around and fire its main engines, or apply the given
 * braking vector directly. stopSeconds estimates stopping time under a speed-dependent drag model,
 * turnSeconds estimates how long a turn takes from the available attitude authority, and
 * preferMain compares the two choices.
 */
package com.obrolio.stellarascent.physics;

import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class TravelBraking {

    /**
     * Falls back to a copy of brake within 20 blocks, when the offset lies within about 32 degrees
     * of gravity (cosine above 0.85), or below a speed of 0.3. Otherwise it points against
     * velocity with the main acceleration left after gravity load, floored at 0, and then
     * subtracts gravity.
     */
    public static Vector3d mainStop(Vector3dc offset, Vector3dc velocity, Vector3dc gravity, double mainAcceleration, Vector3dc brake) {
        double distance = offset.length();
        double load = gravity.length();
        boolean descent = load > 1.0e-8 && distance > 1.0e-8 && offset.dot(gravity) / (distance * load) > 0.85;
        if (distance < 20.0 || descent || velocity.lengthSquared() <= 0.09)
            return new Vector3d(brake);
        return new Vector3d(velocity).normalize(-Math.max(0.0, mainAcceleration - load)).sub(gravity);
    }

    /**
     * Main braking wins only when it beats vernier braking by 25% and turn time plus main stop
     * time stays under 80% of the vernier stop time; an infinite turn time rejects it.
     */
    public static boolean preferMain(double braking, double vernierBraking, double mainBraking, double mass,
                                     double resistance, double vernierTurnSeconds) {
        return braking > 0.0 && mainBraking > Math.max(0.001, vernierBraking * 1.25) &&
                Double.isFinite(vernierTurnSeconds) && vernierTurnSeconds + stopSeconds(
                braking, mainBraking, mass, resistance) < stopSeconds(braking, vernierBraking, mass, resistance) * 0.8;
    }

    /**
     * Zero speed gives 0, negligible braking gives infinity, and a bad mass falls back to speed
     * divided by braking. Otherwise two logarithmic drag terms are summed, the first only for
     * negative resistance. Example: speed 5, braking 2, mass 10, resistance 0 gives 10/2 times ln
     * 1.5, about 2.03 s rather than 2.5.
     */
    public static double stopSeconds(double speed, double braking, double mass, double resistance) {
        if (speed <= 0.0) return 0.0;
        if (braking <= 1.0e-9) return Double.POSITIVE_INFINITY;
        if (!Double.isFinite(mass) || mass <= 0.0) return speed / braking;
        double launch = Math.clamp(-resistance, 0.0, speed);
        double coast = launch > 0.0 ? -Math.log1p(-launch / (mass - resistance)) : 0.0;
        if (launch < speed) coast += Math.log1p((speed - launch) / (mass + resistance + launch));
        return mass / braking * coast;
    }

    /**
     * The angle between thrust and brake sets the turn, and below 0.03 rad a flat 0.25 s is
     * returned. The axis is their cross product; when they are parallel, each actuator's torque
     * axis, with its component along thrust removed, is tried instead. Authority is the weaker of
     * the two turn directions, and the time assumes acceleration at 60% of authority and a rate
     * cap of 0.5. With acceleration 1 and angle pi that is 1 + (pi - 0.25)/0.5, about 6.78 s;
     * cancelling spin adds more, and 2 s margin follows.
     */
    public static double turnSeconds(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc thrust, Vector3dc brake, Vector3dc angular) {
        double angle = Math.acos(Math.clamp(thrust.dot(brake), -1.0, 1.0));
        if (angle < 0.03) return 0.25;
        Vector3d axis = new Vector3d(thrust).cross(brake);
        double authority = 0.0;
        if (axis.lengthSquared() > 1.0e-8) {
            axis.normalize();
            authority = Math.min(AttitudeGuidance.capacity(actions, groups, axis), AttitudeGuidance.capacity(actions, groups, new Vector3d(axis).negate()));
        } else for (ThrusterAllocator.Actuator action : actions) {
            Vector3d candidate = new Vector3d(action.angular()).fma(-thrust.dot(action.angular()), thrust);
            if (candidate.lengthSquared() < 1.0e-12) continue;
            candidate.normalize();
            double value = Math.min(AttitudeGuidance.capacity(actions, groups, candidate), AttitudeGuidance.capacity(actions, groups, new Vector3d(candidate).negate()));
            if (value > authority) {
                authority = value;
                axis = candidate;
            }
        }
        if (authority <= 1.0e-8) return Double.POSITIVE_INFINITY;
        double alpha = authority * 0.6;
        double omega = 0.5;
        double seconds = angle < omega * omega / alpha ? 2.0 * Math.sqrt(angle / alpha) :
                2.0 * omega / alpha + (angle - omega * omega / alpha) / omega;
        return seconds + Math.abs(axis.dot(angular)) / alpha + 2.0;
    }

    /**
     * Removes actuators that push along brake by more than 20% of the main capacity that way,
     * keeping them in the list with zero effect, and uses that trimmed set only if it can still
     * turn a half circle.
     */
    public static List<ThrusterAllocator.Actuator> steering(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc brake) {
        double main = MainPropulsion.capacity(actions, groups, brake);
        List<ThrusterAllocator.Actuator> trim = actions.stream().map(action -> action.linear().dot(brake) <= main * 0.2 ? action : new ThrusterAllocator.Actuator(action.engine(), new Vector3d(), new Vector3d())).toList();
        return Double.isFinite(turnSeconds(trim, groups, brake, new Vector3d(brake).negate(), new Vector3d())) ? trim : actions;
    }

    private TravelBraking() {}
}
