/*
 * Holds a position and a unit quaternion as seven finite doubles, rejecting non-finite coordinates
 * or a near-zero quaternion, and maps points between world and local frames. toWorld rotates and
 * then translates; toLocal subtracts the position and rotates by the conjugate, which is the
 * inverse rotation because the stored quaternion is normalised. orientation builds a new
 * Quaterniond on each call, so callers cannot change the stored values.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Immutable rigid-body pose with finite orientation and matched local/world transforms. */
public final class RigidPose {
    private final double x, y, z, qx, qy, qz, qw;

    public RigidPose(double x, double y, double z, Quaterniondc orientation) {
        // Validation runs before normalize, because normalising a zero or non-finite quaternion
        // would produce non-finite components.
        if (!valid(x, y, z, orientation)) throw new IllegalArgumentException("Non-finite or zero pose");
        Quaterniond normalized = new Quaterniond(orientation).normalize();
        this.x = x;
        this.y = y;
        this.z = z;
        qx = normalized.x;
        qy = normalized.y;
        qz = normalized.z;
        qw = normalized.w;
    }

    /**
     * The squared quaternion length must exceed 1e-20, so the length must be above 1e-10.
     */
    public static boolean valid(double x, double y, double z, Quaterniondc orientation) {
        double length = orientation.x() * orientation.x() + orientation.y() * orientation.y()
            + orientation.z() * orientation.z() + orientation.w() * orientation.w();
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
            && Double.isFinite(length) && length > 1.0E-20;
    }

    public double x() { return x; }

    public double y() { return y; }

    public double z() { return z; }

    public Quaterniond orientation() { return new Quaterniond(qx, qy, qz, qw); }

    public Vector3d toLocal(Vector3d world) {
        return orientation().conjugate().transform(new Vector3d(world).sub(x, y, z));
    }

    public Vector3d toWorld(Vector3d local) {
        return orientation().transform(new Vector3d(local)).add(x, y, z);
    }
}
