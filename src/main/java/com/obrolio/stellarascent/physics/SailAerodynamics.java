package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Pressure-based drag and lift on sail panels. */
public final class SailAerodynamics {
    /**
     * Fades the pressure in smoothly from zero at a density of 0.001 to the full density at 0.005;
     * below that threshold, or for non-finite input, the pressure is zero.
     */
    public static double effectivePressure(double density) {
        if (!Double.isFinite(density) || density <= 1.0e-3) return 0.0;
        // t goes from 0 to 1 over the band, and t^2(3-2t) is smoothstep. For example, a density of
        // 0.003 gives t=0.5, so the pressure is 0.003*0.5 = 0.0015.
        double t = Math.clamp(density - 1.0e-3, 0.0, 4.0e-3) / 4.0e-3;
        return density * t * t * (3.0 - 2.0 * t);
    }

    /**
     * Computes the drag and lift impulse on a panel moving with the given velocity.
     *
     * <p>The impulse is capped relative to the mass share and speed, and never increases the panel's speed.</p>
     */
    public static Vector3d impulse(Vector3dc panelVelocityMetres, Vector3dc normal,
                                   double effectivePressure, double seconds, double normalDragCoefficient,
                                   double surfaceDragCoefficient, double lift, double massKg) {
        Vector3d velocity = new Vector3d(panelVelocityMetres);
        double speed = velocity.length();
        // Near-zero speed, no pressure, no time, or no mass gives no impulse; this also avoids
        // dividing by the speed or the mass below.
        if (speed < 1.0e-5 || effectivePressure <= 0.0 || seconds <= 0.0 || massKg <= 0.0) return new Vector3d();
        double normalSpeed = velocity.dot(normal);
        double scale = effectivePressure * seconds;
        Vector3d force = new Vector3d(velocity).mul(-Math.max(0.0, surfaceDragCoefficient) * scale)
            .fma(-normalSpeed * Math.max(0.0, normalDragCoefficient) * scale, normal);

        Vector3d tangent = new Vector3d(velocity).fma(-normalSpeed, normal);
        // This is the normal minus its projection on the velocity, so it is at right angles to the
        // motion.
        Vector3d liftDirection = new Vector3d(normal).fma(-normalSpeed / (speed * speed), velocity);
        if (liftDirection.lengthSquared() > 1.0e-10) {
            // The lift grows with sin*cos of the angle of attack, via the normal and tangent
            // speeds, and is largest at 45 degrees.
            double liftCoefficient = -normalSpeed * tangent.length() / speed * Math.max(0.0, lift) * scale;
            force.fma(liftCoefficient, liftDirection.normalize());
        }

        // Cap the impulse magnitude relative to the mass share and current speed.
        double safeDeltaV = massKg * speed * 0.35;
        Vector3d safeImpulse = force.lengthSquared() > safeDeltaV * safeDeltaV
            ? force.normalize(safeDeltaV) : force;
        Vector3d afterImpulse = new Vector3d(velocity).fma(1.0 / massKg, safeImpulse);
        if (afterImpulse.lengthSquared() > speed * speed) {
            // Clip the resulting velocity to the original speed so the impulse cannot accelerate the panel.
            afterImpulse.normalize(speed);
            force = afterImpulse.sub(velocity).mul(massKg);
        }
        return force;
    }

    private SailAerodynamics() {}
}
