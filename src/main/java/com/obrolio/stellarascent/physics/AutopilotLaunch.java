/*
 * Computes vertical departure commands: demand aims vertical speed at √(2·spare·targetAltitude),
 * where spare is thrust minus gravity along the up vector, and damps horizontal velocity with gain
 * 0.5. mainBurn projects that demand onto a single thrust axis and returns a thrust vector along
 * it.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Vertical departure law. */
public final class AutopilotLaunch {
    public static Vector3d mainBurn(Vector3dc spinClosedForward, Vector3dc local,
                                    Vector3dc velocity, Vector3dc gravity,
                                    double mainThrust, double targetAltitude) {
        double alignment = spinClosedForward.dot(local);
        double gravityAlong = Math.max(0.0, -gravity.dot(local));
        // No burn when the axis barely points up (alignment 0.05 or less) or its thrust along up
        // cannot beat 105% of gravity.
        if (alignment <= 0.05 || mainThrust * alignment <= gravityAlong * 1.05)
            return new Vector3d();
        AutopilotApproach.Demand desired = demand(
                local, velocity, gravity, mainThrust * alignment, targetAltitude);
        // Dividing the wanted vertical acceleration by alignment gives thrust along the axis,
        // clamped to [0, mainThrust].
        return new Vector3d(spinClosedForward).mul(Math.clamp(
                desired.acceleration().dot(local) / alignment, 0.0, mainThrust));
    }

    public static AutopilotApproach.Demand demand(Vector3dc local,
                                                  Vector3dc velocity,
                                                  Vector3dc gravity,
                                                  double totalThrust,
                                                  double targetAltitude) {
        Vector3d up = new Vector3d(local).normalize();
        double gravityAlong = -up.dot(gravity);
        double controllableGravity = Math.max(0.0, totalThrust - gravityAlong);
        double verticalSpeed = up.dot(velocity);
        // Spare 5 and altitude 100 give √1000 ≈ 31.6; the vertical command is half the speed error
        // plus gravity's share, clamped to [0, totalThrust].
        double desiredVertical = Math.sqrt(2.0 * controllableGravity
                * Math.max(0.0, targetAltitude));
        // Spare of 0.01 or less gives full thrust and INSUFFICIENT LIFT.
        double vertical = controllableGravity <= 0.01 ? totalThrust
                : Math.clamp((desiredVertical - verticalSpeed) * 0.5
                + gravityAlong, 0.0, totalThrust);
        Vector3d transverse = new Vector3d(velocity)
                .fma(-verticalSpeed, up).mul(-0.5);
        Vector3d acceleration = up.mul(vertical).add(transverse);
        return new AutopilotApproach.Demand(acceleration, new Vector3d(local),
                controllableGravity <= 0.01 ? "INSUFFICIENT LIFT" : "LAUNCHING");
    }

    private AutopilotLaunch() {}
}
