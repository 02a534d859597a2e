/*
 * Turns a target-relative offset and velocity into an acceleration demand, a facing and a phase
 * label on each call. step derives a cap on closing speed from the braking authority, the reaction
 * lag and gravity along the sight line, picks a closing-speed command, adds lateral damping and
 * cancels local gravity. Between calls the planner keeps a cruise speed, the last range and a
 * braking latch that only a range jump or reset clears. The static helpers model braking that
 * grows with speed as 1 + |closing + reference| / speedDependentThrustDistance, and use constant
 * braking when that distance is infinite or not positive.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Plans closure against a moving target as a closing-speed budget induced by the
 * available retrothrust, then converts that budget to the true inertial demand.
 */
public final class AutopilotApproach {
    public static final double STOP_RADIUS = 2.0;

    public record Demand(Vector3d acceleration, Vector3d facing, String phase) {}

    /**
     * NaN until the first step, which sets it to 45% of safeSpeed at that range; the unlatched
     * planner pushes closing speed toward it.
     */
    private double cruise = Double.NaN;
    private double lastDistance = Double.NaN;
    /**
     * Set once stopping travel reaches the remaining gap or lateral braking starts; only a range
     * jump or reset clears it.
     */
    private boolean braking;

    /**
     * Copies all three fields, so stepping the copy leaves this planner's state untouched.
     */
    public AutopilotApproach copy() {
        AutopilotApproach result = new AutopilotApproach();
        result.cruise = cruise;
        result.lastDistance = lastDistance;
        result.braking = braking;
        return result;
    }

    public double cruiseSpeed() {
        return cruise;
    }

    public boolean braking() {
        return braking;
    }

    public void reset() {
        lastDistance = Double.NaN;
        cruise = Double.NaN;
        braking = false;
    }

    /** One-off demand from a fresh planner, using the same authority forward and in reverse. */
    public static Demand demand(Vector3dc targetOffset, Vector3dc relativeVelocity,
                                Vector3dc localGravity, double brakeAcceleration,
                                double corrective) {
        // A fresh planner chooses cruise from this call and starts unlatched; the overload chain
        // then passes an infinite speedDependentThrustDistance, so braking is modelled as
        // constant.
        return new AutopilotApproach().step(targetOffset, relativeVelocity, localGravity,
                brakeAcceleration, brakeAcceleration, corrective);
    }

    public Demand step(Vector3dc targetOffset, Vector3dc relativeVelocity,
                       Vector3dc localGravity, double forwardAcceleration,
                       double brakeAcceleration, double corrective) {
        return step(targetOffset, relativeVelocity, localGravity, forwardAcceleration,
                brakeAcceleration, corrective, Double.POSITIVE_INFINITY);
    }

    public Demand step(Vector3dc targetOffset, Vector3dc relativeVelocity,
                       Vector3dc localGravity, double forwardAcceleration,
                       double brakeAcceleration, double corrective,
                       double speedDependentThrustDistance) {
        return step(targetOffset, relativeVelocity, localGravity, forwardAcceleration,
                brakeAcceleration, corrective, speedDependentThrustDistance, 0.0);
    }

    public Demand step(Vector3dc targetOffset, Vector3dc relativeVelocity,
                       Vector3dc localGravity, double forwardAcceleration,
                       double brakeAcceleration, double corrective,
                       double speedDependentThrustDistance, double referenceClosingSpeed) {
        Vector3d offset = new Vector3d(targetOffset);
        double range = offset.length();
        // Non-finite vectors or accelerations yield zero acceleration, +Z facing and WAITING,
        // before any planner state changes.
        if (!offset.isFinite() || !new Vector3d(relativeVelocity).isFinite()
                || !new Vector3d(localGravity).isFinite()
                || !Double.isFinite(forwardAcceleration)
                || !Double.isFinite(brakeAcceleration))
            return new Demand(new Vector3d(), new Vector3d(0.0, 0.0, 1.0), "WAITING");
        // offset.div normalizes offset in place into the unit sight line; ranges under 1e-9 fall
        // back to +Z.
        Vector3d line = range > 1.0e-9 ? offset.div(range) : new Vector3d(0.0, 0.0, 1.0);
        double brake = Math.max(0.0, brakeAcceleration);
        double forward = Math.max(0.0, forwardAcceleration);
        double closing = line.dot(relativeVelocity);
        double recognition = Math.max(0.75, corrective);
        double along = line.dot(localGravity);
        double assist = Math.max(0.0, along);
        // Smallest boost over speeds up to the one reached after the lag; dividing assist by it
        // puts gravity in base-brake units. Example: brake 10, assist 4 and bias 2 give
        // controlBrake 8 and availableBrake 16.
        double controlBias = minimumBoost(Math.max(0.0, closing) + assist * recognition,
                speedDependentThrustDistance, referenceClosingSpeed);
        double controlBrake = Math.max(0.0, brake - assist / controlBias);
        double availableBrake = controlBrake * controlBias;
        double finalGap = Math.max(0.0, range - STOP_RADIUS);
        double safeSpeed = safeSpeed(range, brake, recognition,
                speedDependentThrustDistance, referenceClosingSpeed, assist);
        // Cruise is chosen again on the first step or when range exceeds 1.5 × last + 64 (from
        // 100, anything above 214), and the latch is cleared with it.
        if (!Double.isFinite(cruise) || Double.isFinite(lastDistance) && range > lastDistance * 1.5 + 64.0) {
            cruise = safeSpeed * 0.45;
            braking = false;
        }
        lastDistance = range;
        double availableSpeed = Math.max(0.0, closing);
        // Travel during the lag, v·t + ½·assist·t²: v 10, assist 2 and t 0.75 give 7.5 + 0.56 ≈
        // 8.06.
        double lagTravel = availableSpeed * recognition + 0.5 * assist * recognition * recognition;
        // Stopping starts from v + assist·t and uses controlBrake; adding lagTravel gives the
        // total that the latch test compares with finalGap.
        double stoppingTravel = stoppingDistance(
                availableSpeed + assist * recognition, controlBrake,
                speedDependentThrustDistance, referenceClosingSpeed) + lagTravel;
        // Commit to braking once the stopping travel reaches the remaining gap.
        if (closing > 0.0 && stoppingTravel >= finalGap)
            braking = true;
        // While latched under gravity the cap is recomputed with the lag cut to 0.25, which the
        // gravity overload keeps as is because it floors the lag at 0, not 0.75.
        if (braking && assist > 1.0e-9) {
            safeSpeed = safeSpeed(range, brake, Math.min(recognition, 0.25),
                    speedDependentThrustDistance, referenceClosingSpeed, assist);
        }
        // 1 + |closing + reference| / distance, or 1 when the distance is infinite or not
        // positive; closing 30, reference 0 and distance 60 give 1.5.
        double thrustBias = !Double.isFinite(speedDependentThrustDistance)
                || speedDependentThrustDistance <= 0.0
                ? 1.0 : 1.0 + Math.abs(closing + referenceClosingSpeed)
                / speedDependentThrustDistance;
        double limitedAvailableBrake = brake * thrustBias;
        // Gravity toward the target subtracts from braking along the line; gravity away from it
        // adds.
        double usableBrake = limitedAvailableBrake - along;
        double transverseSpeed = new Vector3d(relativeVelocity).length();
        // Near arrival the command stops the complete target-relative velocity,
        // including lateral velocity that is not represented by closing speed.
        if (range < STOP_RADIUS) {
            // Aims at 80% of the reversed relative velocity, capped at the boosted brake left
            // after gravity's full magnitude.
            Vector3d stop = new Vector3d(relativeVelocity).mul(-0.8);
            double captureBrake = Math.max(0.0,
                    limitedAvailableBrake - new Vector3d(localGravity).length());
            if (stop.length() > captureBrake && stop.lengthSquared() > 0.0)
                stop.normalize(captureBrake);
            // Cancel local gravity on top of the braking command.
            stop.sub(localGravity);
            Vector3d captureFacing = stop.lengthSquared() > 1.0e-8
                    ? new Vector3d(stop).normalize() : new Vector3d(line);
            return new Demand(stop, captureFacing,
                    transverseSpeed < 0.3 ? "HOLDING" : "BRAKING");
        }
        // Lateral speed squared, floored at 0 against rounding; the test below needs it above
        // 0.09, i.e. more than 0.3 lateral.
        double lateralSpeedSquared =
                Math.max(0.0, transverseSpeed * transverseSpeed - closing * closing);
        // With noticeable lateral velocity and too much total speed, brake against
        // the whole relative velocity instead of along the sight line.
        if (lateralSpeedSquared > 0.09 && transverseSpeed > safeSpeed
                && limitedAvailableBrake > new Vector3d(localGravity).length()) {
            braking = true;
            // Opposes the whole relative velocity, which is nonzero here because its lateral part
            // exceeds 0.3.
            Vector3d stop = new Vector3d(relativeVelocity).normalize(
                    -(limitedAvailableBrake - new Vector3d(localGravity).length()));
            Vector3d captureFacing = new Vector3d(stop).sub(localGravity).normalize();
            return new Demand(stop.sub(localGravity), captureFacing, "BRAKING");
        }

        // Under gravity, cap the speed with a profile that slows to the terminal
        // speed by range 20.
        if (assist > 1.0e-9 && range >= 20.0) {
            // Lag-aware profile that equals STOP_RADIUS at range 20: (v + a·t)² = (2 + a·t)² +
            // 2a(range − 20). With a 8 and t 0.75, range 40 gives √384 − 6 ≈ 13.6.
            double effectiveBrake = availableBrake * 0.8;
            double transitionSpeed = Math.sqrt(
                    Math.pow(STOP_RADIUS + effectiveBrake * recognition, 2.0)
                            + 2.0 * effectiveBrake * (range - 20.0))
                    - effectiveBrake * recognition;
            safeSpeed = Math.min(safeSpeed, transitionSpeed);
        }
        // Close in under gravity, use a gentle terminal speed.
        if (range < 20.0 && assist > 1.0e-9) {
            // Half the constant-brake stopping speed over finalGap, capped at 2; usableBrake 4 at
            // range 10 gives √64·0.5 = 4, so the cap is 2.
            safeSpeed = Math.min(STOP_RADIUS,
                    Math.sqrt(2.0 * Math.max(0.0, usableBrake) * finalGap) * 0.5);
        }

        double commandedClosing = 0.0;
        String phase = "COASTING";
        if (range < 20.0) {
            // Proportional trim toward a fraction of the safe speed.
            double reference = safeSpeed * 0.85;
            // Gain 0.8 toward 85% of safeSpeed: safeSpeed 2 and closing 3 give (1.7 − 3)·0.8 =
            // −1.04, so the phase is BRAKING.
            commandedClosing = (reference - closing) * 0.8;
            phase = commandedClosing < -0.05 ? "BRAKING"
                    : "APPROACHING";
        } else if (braking) {
            // Latched: overspeed brakes fully; under gravity and below 45% of safeSpeed, a push of
            // at most half the assist and half the shortfall; otherwise a ship closing under 0.3
            // gets up to 20% of safeSpeed so it keeps moving.
            if (closing > safeSpeed)
                commandedClosing = -usableBrake;
            else if (assist > 1.0e-9 && closing < safeSpeed * 0.45) {
                double reserve = safeSpeed * 0.45 - closing;
                commandedClosing = Math.min(assist * 0.5, reserve * 0.5);
            } else
                commandedClosing =
                        closing < 0.3 ? Math.min(forward, safeSpeed * 0.2) : 0.0;
            phase = commandedClosing < -0.05 ? "BRAKING" :
                    commandedClosing > 0.0 ? "APPROACHING" : "COASTING";
        } else if (closing < cruise - Math.max(0.2, cruise * 0.03)) {
            commandedClosing = (cruise - closing) / 3.0;
            phase = "CRUISING";
        }
        // Outside range 20 any closing above safeSpeed brakes fully; inside it only closing above
        // max(1, 1.25·safeSpeed) does, leaving smaller excesses to the trim.
        if (closing > safeSpeed && closing > 0.0 && (range >= 20.0 || closing > Math.max(1.0, safeSpeed * 1.25))) {
            // The clamp below never gets a minimum above its maximum: −usableBrake equals along −
            // limitedAvailableBrake, and forward and limitedAvailableBrake are never negative.
            commandedClosing = -usableBrake;
            phase = "BRAKING";
        }
        // Limit to the usable braking and the forward authority plus gravity along the line.
        commandedClosing =
                Math.clamp(commandedClosing, -usableBrake, forward + along);

        // Lateral velocity under 0.1 is zeroed so tiny drift is not chased; the rest is damped
        // with gain 0.5, capped at 15% of the larger authority.
        Vector3d transverse = new Vector3d(relativeVelocity).fma(-closing, line);
        if (transverse.length() < 0.1) transverse.zero();
        Vector3d correction = transverse.mul(-0.5);
        double maximumCorrection = Math.max(forward, limitedAvailableBrake) * 0.15;
        if (correction.length() > maximumCorrection)
            correction.normalize(maximumCorrection);

        Vector3d localAcceleration = new Vector3d(line).mul(commandedClosing).add(correction);
        localAcceleration.sub(localGravity);
        Vector3d facing = localAcceleration.lengthSquared() > 1.0e-8 ? new Vector3d(localAcceleration).normalize()
                : new Vector3d(line);
        // NO BRAKES replaces the phase when boosted braking is about zero outside the stop radius;
        // the acceleration is still returned.
        return new Demand(localAcceleration, facing,
                availableBrake <= 1.0e-9 && range >= STOP_RADIUS ? "NO BRAKES" : phase);
    }

    /**
     * Largest closing speed whose lag travel plus stopping distance fits in distance −
     * STOP_RADIUS, without gravity.
     */
    public static double safeSpeed(double distance, double brake, double corrective,
                                   double speedDependentThrustDistance,
                                   double referenceClosingSpeed) {
        double effectiveDistance = Math.max(0.0, distance - STOP_RADIUS);
        double recognition = Math.max(0.75, corrective);
        // Closed form of v·t + v²/(2b) = d, rationalized to avoid cancellation: b 4, t 1 and d 16
        // give 128 / (12 + 4) = 8, and 8 + 64/8 = 16.
        double constantSpeed = brake <= 1.0e-9 ? 0.0 : 2.0 * brake * effectiveDistance
                / (Math.sqrt(brake * brake * recognition * recognition
                + 2.0 * brake * effectiveDistance) + brake * recognition);
        if (brake <= 1.0e-9 || !Double.isFinite(speedDependentThrustDistance)
                || speedDependentThrustDistance <= 0.0)
            return constantSpeed;
        double low = 0.0;
        // Speed-dependent braking never stops later than constant braking, so the bracket starts
        // at twice the closed form and doubles until it overshoots or reaches 1e15; 48 bisections
        // follow.
        double high = Math.max(1.0, constantSpeed * 2.0);
        while (stoppingDistance(high, brake, speedDependentThrustDistance, referenceClosingSpeed)
                + high * recognition < effectiveDistance && high < 1.0e15)
            high *= 2.0;
        for (int i = 0; i < 48; i++) {
            double speed = (low + high) * 0.5;
            if (stoppingDistance(speed, brake, speedDependentThrustDistance, referenceClosingSpeed)
                    + speed * recognition < effectiveDistance) low = speed;
            else high = speed;
        }
        return (low + high) * 0.5;
    }

    /** Safe closing speed when gravity pulls toward the target and eats into the braking authority. */
    public static double safeSpeed(double distance, double brake, double corrective,
            double speedDependentThrustDistance, double referenceClosingSpeed,
            double alongGravity) {
        // Without gravity toward the target the plain version applies; below, the lag floor is 0
        // rather than 0.75.
        if (alongGravity <= 1.0e-9)
            return safeSpeed(distance, brake, corrective,
                    speedDependentThrustDistance, referenceClosingSpeed);
        double recognition = Math.max(0.0, corrective);
        double effectiveDistance = Math.max(0.0, distance - STOP_RADIUS);
        // Braking cannot overcome gravity, so no closing speed is safe.
        if (brake * minimumBoost(0.0, speedDependentThrustDistance, referenceClosingSpeed)
                <= alongGravity) return 0.0;
        // Zero was returned just above when braking at the zero-speed boost cannot beat the
        // assist; otherwise the gravity-free cap bounds the search from above.
        double low = 0.0;
        double high = safeSpeed(distance, brake, corrective,
                speedDependentThrustDistance, referenceClosingSpeed);
        for (int i = 0; i < 48; i++) {
            double speed = (low + high) * 0.5;
            // Each candidate speed first gains assist·t during the lag; gravity's share of braking
            // is divided by the smallest boost up to that speed, and what is left of brake does
            // the stopping.
            double closingSpeed = speed + alongGravity * recognition;
            double gravityControlAcceleration = alongGravity
                    / minimumBoost(closingSpeed, speedDependentThrustDistance,
                    referenceClosingSpeed);
            double propulsiveSharing = Math.max(0.0,
                    brake - gravityControlAcceleration);
            double required = speed * recognition
                    + 0.5 * alongGravity * recognition * recognition
                    + stoppingDistance(closingSpeed, propulsiveSharing,
                    speedDependentThrustDistance, referenceClosingSpeed);
            if (required < effectiveDistance) low = speed;
            else high = speed;
        }
        return (low + high) * 0.5;
    }

    // Smallest speed-dependent boost factor for speeds between zero and closingSpeed.
    public static double minimumBoost(double closingSpeed,
                                      double speedDependentThrustDistance,
                                      double referenceClosingSpeed) {
        if (!Double.isFinite(speedDependentThrustDistance)
                || speedDependentThrustDistance <= 0.0) return 1.0;
        // Minimum of 1 + |reference + v| / distance over v in [0, closingSpeed]: excess 0 when
        // that range crosses v = −reference, else the smaller end. Reference −5 and closing 10
        // give a boost of 1; reference 3 and closing 10 give excess 3.
        double excess = referenceClosingSpeed <= 0.0
                && referenceClosingSpeed + closingSpeed >= 0.0 ? 0.0
                : Math.min(Math.abs(referenceClosingSpeed),
                Math.abs(referenceClosingSpeed + closingSpeed));
        return 1.0 + excess / speedDependentThrustDistance;
    }

    public static double stoppingDistance(double closingSpeed,
                                          double baseAcceleration,
                                          double speedDependentThrustDistance) {
        return stoppingDistance(closingSpeed, baseAcceleration,
                speedDependentThrustDistance, 0.0);
    }

    public static double stoppingDistance(double closingSpeed,
                                          double baseAcceleration,
                                          double speedDependentThrustDistance,
                                          double referenceClosingSpeed) {
        // Non-positive closing needs no stopping; zero base braking at positive speed never stops.
        if (closingSpeed <= 0.0) return 0.0;
        if (baseAcceleration <= 1.0e-9) return Double.POSITIVE_INFINITY;
        if (!Double.isFinite(speedDependentThrustDistance)
                || speedDependentThrustDistance <= 0.0)
            return closingSpeed * closingSpeed / (2.0 * baseAcceleration);
        // Piecewise integral of the speed-dependent braking on either side of the
        // pivot speed; small ratios use a series to avoid cancellation.
        double pivot = Math.clamp(-referenceClosingSpeed, 0.0, closingSpeed);
        // baseTime accumulates ∫ v / (D + |v + reference|) dv on both sides of the pivot, where v
        // + reference changes sign; the final D / base factor turns it into distance.
        double baseTime = 0.0;
        if (pivot > 0.0) {
            double gain = speedDependentThrustDistance - referenceClosingSpeed;
            double u = pivot / gain;
            double log = -Math.log1p(-u);
            // For u under 1e-3 the series u²/2 + u³/3 + u⁴/4 replaces −ln(1 − u) − u.
            double excess = u < 1.0e-3 ? u * u * (0.5 + u / 3.0 + u * u / 4.0) : log - u;
            baseTime += gain * excess;
        }
        if (pivot < closingSpeed) {
            double gain = speedDependentThrustDistance + referenceClosingSpeed + pivot;
            double u = (closingSpeed - pivot) / gain;
            double log = Math.log1p(u);
            // Likewise u²/2 − u³/3 + u⁴/4 replaces u − ln(1 + u).
            double excess = u < 1.0e-3 ? u * u * (0.5 - u / 3.0 + u * u / 4.0) : u - log;
            baseTime += pivot * log + gain * excess;
        }
        // Reference 0, D 10, base 1 and closing 10 give u 1, baseTime 10·(1 − ln 2) ≈ 3.07 and a
        // distance of about 30.7, against 50 for constant braking.
        return speedDependentThrustDistance / baseAcceleration * baseTime;
    }
}
