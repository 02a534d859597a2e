/*
 * Tracks a suited body's angular velocity from tick to tick: step integrates control into it and
 * returns the frame's rotation, impulse and grip change it, and reset stops it.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.physics.HandGrip;
import com.obrolio.stellarascent.physics.SpacewalkMomentum;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/** Freely floating suited attitude. Holding a grip damps angular velocity. */
public final class SuitAngularMotion {
    private Vec3 velocity = Vec3.ZERO;

    public Quaterniond step(Vec3 control, double dtSeconds) {
        if (!Double.isFinite(dtSeconds) || dtSeconds <= 0) return new Quaterniond();
        // Control accelerates at 8°/s² per unit; averaging old and new velocity gives 0.0698 rad
        // about x for control (1,0,0) from rest over 1 s.
        Vec3 next = velocity.add(control.scale(Math.toRadians(8) * dtSeconds));
        Vec3 rotation = velocity.add(next).scale(dtSeconds * 0.5);
        velocity = next;
        double l = rotation.length();
        if (l < 1e-14) return new Quaterniond();
        return new Quaterniond().rotationAxis(l, rotation.x/l, rotation.y/l, rotation.z/l);
    }

    public void impulse(Vec3 v) { if (SpacewalkMomentum.finite(v)) velocity = velocity.add(v); }
    public void grip(double dtSeconds) { velocity = HandGrip.damp(velocity, dtSeconds); }
    public Vec3 velocity() { return velocity; }
    public void reset() { velocity = Vec3.ZERO; }
}
