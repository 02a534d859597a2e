/*
 * Computes a full-thrust demand toward the target that also cancels lateral drift and the lateral
 * part of gravity. The lateral command scales with a time from FlightEta.accelerating and is
 * capped at 80% of thrust; the sight-line component takes the rest, so the total magnitude equals
 * retroThrust.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Terminal law that drives full thrust toward the target while nulling lateral drift.
 */
public final class AutopilotImpact {
    public static AutopilotApproach.Demand demand(Vector3dc targetOffset,
                                                  Vector3dc relativeVelocity,
                                                  Vector3dc localGravity,
                                                  double retroThrust) {
        Vector3d offset = new Vector3d(targetOffset);
        double range = offset.length();
        if (!offset.isFinite() || !new Vector3d(relativeVelocity).isFinite()
                || !new Vector3d(localGravity).isFinite()
                || !Double.isFinite(retroThrust) || retroThrust <= 0.0)
            return new AutopilotApproach.Demand(new Vector3d(), new Vector3d(0.0, 0.0, 1.0), "NO THRUST");
        // With about zero range the sight line falls back to the velocity direction, then to +Z.
        if (range > 1.0e-9) offset.div(range);
        else if (new Vector3d(relativeVelocity).lengthSquared() > 1.0e-12)
            offset.set(relativeVelocity).normalize();
        else offset.set(0.0, 0.0, 1.0);
        double closing = offset.dot(relativeVelocity);
        // Gravity along the line adds to thrust for this time estimate, floored at 0.001.
        double brake = Math.max(0.001,
                retroThrust + offset.dot(localGravity));
        double time = FlightEta.accelerating(
                range, closing, brake);
        // Gain 3 / time, with time floored at 0.05, so lateral correction strengthens as the
        // estimated time shrinks.
        Vector3d transverse = new Vector3d(relativeVelocity).fma(-closing, offset)
                .mul(-3.0 / Math.max(0.05, time));
        transverse.sub(new Vector3d(localGravity).fma(-offset.dot(localGravity), offset));
        // The cap leaves at least √(1 − 0.64) = 60% of thrust along the line.
        if (transverse.length() > retroThrust * 0.8)
            transverse.normalize(retroThrust * 0.8);
        Vector3d acceleration = new Vector3d(offset).mul(
                Math.sqrt(Math.max(0.0, retroThrust * retroThrust
                        - transverse.lengthSquared()))).add(transverse);
        return new AutopilotApproach.Demand(acceleration,
                new Vector3d(acceleration).normalize(), "IMPACT");
    }

    private AutopilotImpact() {}
}
