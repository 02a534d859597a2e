/*
 * Turns the change between two poses taken one tick apart into per-second rates by multiplying by
 * 20 ticks per second.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.world.phys.Vec3;

import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Per-second linear and angular velocities between two poses one tick apart. */
public final class StaffMotion {
    public static Vec3 velocity(Vec3 previous, Vec3 current) {
        return current.subtract(previous).scale(20.0);
    }

    public static Vector3d spin(Quaterniond previous, Quaterniond current) {
        Quaterniond delta = new Quaterniond(current).mul(new Quaterniond(previous).conjugate()).normalize();
        // A non-negative w picks the shorter rotation, so a sign flip doesn't read as nearly a
        // full turn.
        if (delta.w < 0.0) delta.set(-delta.x, -delta.y, -delta.z, -delta.w);
        AxisAngle4d rotation = new AxisAngle4d(delta);
        // Unit axis times angle times 20: a 0.05 radian turn in one tick becomes 1 radian per
        // second.
        return new Vector3d(rotation.x, rotation.y, rotation.z).mul(rotation.angle * 20.0);
    }

    private StaffMotion() {}
}
