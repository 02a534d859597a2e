package com.obrolio.stellarascent.universe;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/// Free camera attitude kept as a quaternion, with a rate-limited roll.
public final class FreeAttitude {
    private final Quaterniond orientation = new Quaterniond();
    private double rollSpeed;

    public void stepRoll(double input, double seconds) {
        if (!Double.isFinite(input) || !Double.isFinite(seconds) || seconds <= 0) return;
        // Roll speed changes by at most 18 degrees per second squared and is capped at 45 degrees
        // per second.
        double next = Math.clamp(rollSpeed
                + Math.clamp(input, -1, 1) * Math.toRadians(18) * seconds,
                -Math.toRadians(45), Math.toRadians(45));
        // The average of the old and new speed gives a trapezoid step for the roll angle.
        turn(0, 0, (rollSpeed + next) * 0.5 * seconds);
        rollSpeed = next;
    }

    /// Local-basis strafe, vertical movement, and forward travel. Forward is negative view-space Z.
    public static Vector3d movement(double strafe, double lift, double forward) {
        return new Vector3d(-strafe, lift, -forward);
    }

    public void stopSpin() { rollSpeed = 0; }
    public double rollSpeed() { return rollSpeed; }
    public void set(Quaterniondc rotation) { orientation.set(rotation).normalize(); }
    public Quaterniond rotation() { return new Quaterniond(orientation); }

    public void turn(double yaw, double pitch, double roll) {
        if (!Double.isFinite(yaw) || !Double.isFinite(pitch) || !Double.isFinite(roll)) return;
        orientation.rotateY(-yaw).rotateX(-pitch).rotateZ(roll).normalize();
    }

    /// Builds an orientation from a look direction and up vector, falling back to a world axis
    /// when the up vector is unusable.
    public static Quaterniond fromLook(Vector3d forward, Vector3d up) {
        if (!forward.isFinite() || forward.lengthSquared() < 1.0e-20) return new Quaterniond();
        Vector3d f = new Vector3d(forward).normalize();
        Vector3d u = new Vector3d(up);
        // An up vector parallel to the look direction cannot define a basis, so a world axis that
        // is not near-parallel is used instead.
        if (!u.isFinite() || new Vector3d(f).cross(u).lengthSquared() < 1.0e-12) {
            u.set(Math.abs(f.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0));
        }
        // lookAlong builds a view rotation; the conjugate makes it the camera's orientation.
        return new Quaterniond().lookAlong(f, u).conjugate().normalize();
    }
}
