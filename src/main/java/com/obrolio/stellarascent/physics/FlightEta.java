/*
 * Estimates how long an autopilot approach takes to arrive. accelerating and planned are
 * closed-form straight-line kinematics. guided steps a copied AutopilotApproach forward, then
 * hands the leftover distance to planned. Each returns POSITIVE_INFINITY for non-finite inputs or
 * an unreachable target, and 0 once within half a block.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Arrival time estimates for autopilot approaches. */
public final class FlightEta {
    public static double accelerating(double distance, double closing, double acceleration) {
        if (!Double.isFinite(distance) || !Double.isFinite(closing) || !Double.isFinite(acceleration)) {
            return Double.POSITIVE_INFINITY;
        }
        if (distance <= 0.5) {
            return 0.0;
        }
        // With near-zero acceleration the speed is constant, and a closing speed of 0.01 or less
        // counts as never arriving.
        if (Math.abs(acceleration) < 1e-6) {
            return closing > 0.01 ? distance / closing : Double.POSITIVE_INFINITY;
        }
        // This is v² = u² + 2ad. For example, closing 2, acceleration -1 and distance 5 give 4 -
        // 10 = -6, so the ship stops short and the result is infinite.
        double square = closing * closing + 2.0 * acceleration * distance;
        if (square < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        double finalSpeed = Math.sqrt(square);
        double denominator = closing + finalSpeed;
        // 2d/(u+v) avoids cancellation in (v-u)/a. For example, d=10, u=0, a=2 gives v≈6.32 and
        // t≈3.16, which equals sqrt(2d/a).
        double time = denominator > 1e-9
                ? 2.0 * distance / denominator
                : (finalSpeed - closing) / acceleration;
        return time >= 0.0 && Double.isFinite(time) ? time : Double.POSITIVE_INFINITY;
    }

    /**
     * ETA with finite acceleration and braking, optionally capped at a cruise speed, after an initial
     * delay. A negative initial closing speed first turns around.
     */
    public static double planned(double distance, double closing, double acceleration, double braking,
            double cruise, double delay) {
        if (!Double.isFinite(distance) || !Double.isFinite(closing)
                || !Double.isFinite(acceleration) || !Double.isFinite(braking)) {
            return Double.POSITIVE_INFINITY;
        }
        if (distance <= 0.5) {
            return 0.0;
        }
        if (acceleration <= 1e-9 || braking <= 1e-9) {
            return Double.POSITIVE_INFINITY;
        }

        double time = Math.max(0.0, delay);
        // During the delay the ship coasts at its closing speed; a negative closing speed
        // lengthens the distance.
        distance = Math.max(0.0, distance - closing * time);
        if (closing < 0.0) {
            // Time and extra distance needed to stop moving away and turn around.
            time -= closing / acceleration;
            distance += closing * closing / (2.0 * acceleration);
            closing = 0.0;
        }

        // If the stopping distance at braking already reaches the target, only the time to stop is
        // returned. For example, closing 10 and braking 2 give a stopping distance of 25, which is
        // at least 20, so the result is time + 5.
        if (closing * closing / (2.0 * braking) >= distance) {
            return time + closing / braking;
        }

        // This is the peak speed at which the acceleration distance (v²-u²)/2a plus the braking
        // distance v²/2b exactly equals the distance.
        double peak = Math.sqrt((2.0 * acceleration * braking * distance + braking * closing * closing)
                / (acceleration + braking));
        // A cruise speed that is non-finite or not positive means no cap. The cap is never below
        // the current closing speed.
        double limit = Double.isFinite(cruise) && cruise > 0.0 ? Math.max(closing, cruise) : peak;
        if (peak <= limit) {
            return time + (peak - closing) / acceleration + peak / braking;
        }

        // When capped, the profile is a trapezoid: burn up to the limit, cruise over the rest,
        // then stop.
        double burn = (limit * limit - closing * closing) / (2.0 * acceleration);
        double stop = limit * limit / (2.0 * braking);
        return time + (limit - closing) / acceleration
                + Math.max(0.0, distance - burn - stop) / limit + limit / braking;
    }

    /**
     * Steps a copy of the approach plan through time, then adds an analytic estimate for whatever
     * distance remains when the step limit is reached.
     */
    public static double guided(AutopilotApproach state, Vector3dc offset, Vector3dc relative,
            Vector3dc gravity, double forward, double reverse, double scale, double bias,
            double controlsDelay, double initialTurn, double brakeTurn) {
        Vector3d position = new Vector3d(offset);
        Vector3d velocity = new Vector3d(relative);
        Vector3d field = new Vector3d(gravity);
        if (!position.isFinite() || !velocity.isFinite() || !field.isFinite()
                || !Double.isFinite(forward) || !Double.isFinite(reverse)
                || forward <= 1e-9 || reverse <= 1e-9) {
            return Double.POSITIVE_INFINITY;
        }

        AutopilotApproach plan = state.copy();
        // The initial turn is treated as unpowered drift. Subtracting velocity from the offset
        // means motion along the offset closes the gap.
        double time = Math.max(0.0, initialTurn);
        // Drift during the initial turn.
        position.fma(-time, velocity);
        boolean reversed = plan.braking();
        // There are at most 2048 steps of at least 0.2 s each, so at least 409.6 simulated seconds
        // pass before the analytic fallback.
        for (int i = 0; i < 2048; i++) {
            double distance = position.length();
            // Arrival means within 2.05 blocks and slower than 0.3.
            if (distance < 2.05 && velocity.length() < 0.3) {
                return time;
            }
            Vector3d approach = distance > 1e-9 ? new Vector3d(position).div(distance)
                    : new Vector3d(0.0, 0.0, 1.0);
            double closing = velocity.dot(approach);
            // The forward thrust boost grows with the closing speed. For example, closing 10, bias
            // 0 and scale 5 triple the forward thrust.
            double boost = Double.isFinite(scale) && scale > 0.0
                    ? 1.0 + Math.abs(closing + bias) / scale
                    : 1.0;
            AutopilotApproach.Demand demand = plan.step(position, velocity, field,
                    forward * boost, reverse, controlsDelay + brakeTurn, scale, bias);
            // The brake turn is added only once, the first time the plan switches to braking, and
            // that step's demand is discarded. A plan that is already braking at the start never
            // adds it.
            if (plan.braking() && !reversed && brakeTurn > 0.0) {
                time += brakeTurn;
                // Unpowered drift while the ship turns to brake.
                position.fma(-brakeTurn, velocity);
                reversed = true;
                continue;
            }

            Vector3d acceleration = new Vector3d(demand.acceleration()).add(field);
            double lateral = new Vector3d(velocity).fma(-closing, approach).length();
            // Longer steps while coasting straight in with negligible gravity.
            double step = demand.phase().equals("COASTING")
                    && lateral < 0.1
                    && field.lengthSquared() < 1e-6
                    ? Math.clamp(distance / Math.max(1.0, velocity.length()) * 0.01, 0.2, 20.0) : 0.2;
            // Constant-acceleration update over the step, with signs flipped because position is
            // the remaining offset. Position is updated before velocity so that it uses the
            // starting velocity.
            position.fma(-step, velocity).fma(-0.5 * step * step, acceleration);
            velocity.fma(step, acceleration);
            time += step;
            if (!position.isFinite() || !velocity.isFinite()) {
                return Double.POSITIVE_INFINITY;
            }
        }
        double distance = position.length();
        double closing = distance > 1e-9 ? velocity.dot(position) / distance : 0.0;
        double boost = Double.isFinite(scale) && scale > 0.0
                ? 1.0 + Math.abs(closing + bias) / scale
                : 1.0;
        // Braking is reduced by the gravity component along the offset, with a fixed 6 s delay. If
        // gravity overpowers the braking, planned returns infinity.
        return time + planned(distance, closing, Math.max(0.0, forward * boost),
                Math.max(0.0, reverse * boost - field.dot(position) / Math.max(1e-9, distance)),
                plan.cruiseSpeed(), 6.0);
    }

    private FlightEta() {}
}
