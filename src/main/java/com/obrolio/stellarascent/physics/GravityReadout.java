/*
 * Projects an acceleration onto a display frame built from front and up block directions, and
 * divides the right, up and front components by SpinGravity.standard().
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Splits an acceleration into right, up and front components in units of standard gravity. */
public final class GravityReadout {
    public static Vec3 components(Vec3 acceleration, Direction front, Direction up) {
        Vec3 f = Vec3.atLowerCornerOf(front.getNormal());
        Vec3 u = Vec3.atLowerCornerOf(up.getNormal());
        // right = up × front; for example, up +Y and front +Z give right +X.
        Vec3 r = u.cross(f);
        // The axes are unit block steps, so the dot product is 0 when they are perpendicular and
        // ±1 when they are parallel or opposite.
        if (Math.abs(f.dot(u)) > 0.5) {
            throw new IllegalArgumentException("Parallel display axes");
        }
        return new Vec3(acceleration.dot(r), acceleration.dot(u), acceleration.dot(f))
                .scale(1.0 / SpinGravity.standard());
    }

    private GravityReadout() {}
}
