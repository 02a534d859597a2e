package com.obrolio.stellarascent.physics;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/**
 * Unit-quaternion low-pass for camera orientation. Changes of the target between calls are applied
 * to the current orientation directly, so only the remaining error is smoothed.
 */
public final class CameraSlew {
    /** Exponential approach time constant in seconds. */
    private static final double TIME_CONSTANT = .18;

    /**
     * Both are null until the first reset or advance.
     */
    private Quaterniond orientation, previousTarget;

    public void reset(final Quaterniondc initial) {
        orientation = new Quaterniond(initial).normalize();
        previousTarget = null;
    }

    /** Moves towards the target, limited by both the time constant and a 45 degree per second rate. */
    public Quaterniond advance(final Quaterniondc target, final double delta,
                               final double satisfiedRadians) {
        Quaterniond actualTarget = new Quaterniond(target).normalize();
        double seconds = Math.clamp(delta, 0, .1);
        if (orientation == null) reset(actualTarget);
        if (previousTarget != null) {
            // Moves the orientation by the target's change since the last call, so only the
            // remaining error is smoothed.
            orientation.premul(new Quaterniond(actualTarget).mul(new Quaterniond(previousTarget).conjugate()))
                .normalize();
        }
        double error = angle(orientation, actualTarget);
        // Once visually converged, snap at finite display precision rather than spend iterations closing
        // an invisible double-precision residual.
        double fraction;
        // Also guards against dividing by a zero error below.
        if (error <= Math.max(1.0e-13, satisfiedRadians)) fraction = 1;
        else {
            // With the 0.1 s cap this is at most about 0.43 of the error.
            double exponential = -Math.expm1(-seconds / TIME_CONSTANT);
            // Rate limit of 45 degrees per second as a share of the error.
            double actuator = Math.toRadians(45) * seconds / error;
            fraction = Math.min(exponential, actuator);
        }
        orientation.slerp(actualTarget, Math.clamp(fraction, 0, 1)).normalize();
        previousTarget = actualTarget;
        return new Quaterniond(orientation);
    }

    public static double angle(final Quaterniondc first, final Quaterniondc second) {
        Quaterniond delta = new Quaterniond(first).conjugate().mul(second).normalize();
        // abs(w) picks the shorter of the two equivalent rotations, giving 0 to PI.
        return 2 * Math.atan2(Math.sqrt(delta.x * delta.x + delta.y * delta.y + delta.z * delta.z), Math.abs(delta.w));
    }

    public Quaterniond orientation() {
        return orientation == null ? null : new Quaterniond(orientation);
    }
}
