/*
 * Adds velocity impulses with compensated summation: rounding lost in each addition is carried
 * into the next one.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.world.phys.Vec3;

public final class SuitImpulse {
    private Vec3 remainder = Vec3.ZERO;

    public Vec3 add(Vec3 velocity, Vec3 impulse) {
        Vec3 step = impulse.add(remainder);
        Vec3 next = velocity.add(step);
        remainder = step.subtract(next.subtract(velocity));
        return next;
    }

    public void reset() {
        remainder = Vec3.ZERO;
    }
}
