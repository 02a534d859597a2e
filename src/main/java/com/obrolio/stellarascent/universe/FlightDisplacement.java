/*
 * Applies displacements to a position, carrying the rounding each addition drops into the next
 * step; the carry resets when the position passed in differs from the last one returned.
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

public final class FlightDisplacement {
    private Vec3 last;
    private Vec3 residual = Vec3.ZERO;

    public Vec3 advance(Vec3 position, Vec3 displacement) {
        if (!position.equals(last)) residual = Vec3.ZERO;
        last = position;
        if (displacement.x == 0 && displacement.y == 0 && displacement.z == 0) return position;
        Vec3 step = displacement.add(residual);
        Vec3 next = position.add(step);
        // Keep the rounding lost in the addition for the next step.
        residual = step.subtract(next.subtract(position));
        last = next;
        return next;
    }
}
