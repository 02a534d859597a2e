/*
 * Builds collision frames in which the given gravity direction points down. orientation rotates
 * world up onto the direction opposite gravity. upright re-lays an axis-aligned box about its
 * centre so that its extent along the gravity axis becomes its Y size.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/** Collision frame helpers for gravity pointing along any axis. */
public final class GravityCollisionFrame {
    public static Quaterniond orientation(Direction gravity) {
        return new Quaterniond().rotationTo(0, 1, 0,
                -gravity.getStepX(), -gravity.getStepY(), -gravity.getStepZ());
    }

    public static AABB upright(AABB world, Direction gravity) {
        double height = switch (gravity.getAxis()) {
            case X -> world.getXsize();
            case Y -> world.getYsize();
            case Z -> world.getZsize();
        };
        // The world Y size moves to the axis gravity vacated. For example, a box sized 1×2×3 (x,
        // y, z) under X gravity becomes 2×1×3.
        double span = gravity.getAxis() == Direction.Axis.X ? world.getYsize() : world.getXsize();
        double depth = gravity.getAxis() == Direction.Axis.Z ? world.getYsize() : world.getZsize();
        // The centre is kept, so only the extents are swapped.
        Vec3 center = world.getCenter();
        return new AABB(center.x - span / 2, center.y - height / 2, center.z - depth / 2,
                center.x + span / 2, center.y + height / 2, center.z + depth / 2);
    }

    private GravityCollisionFrame() {}
}
