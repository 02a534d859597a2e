/*
 * Places a spawn's feet just outside the support block's collision box, on the side facing outward
 * and centred on the other two axes. For a full block at (0,64,0) with outward UP, the result is
 * (0.5, 65.001, 0.5).
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Spawn placement derived from the exact support block shape. */
public final class SurfaceSpawnGeometry {
    public static Vec3 feet(BlockPos block, VoxelShape shape, Direction outward) {
        // An empty shape has no bounds to place feet against.
        if (shape.isEmpty()) throw new IllegalArgumentException("Spawn support must collide");
        AABB box = shape.bounds();
        // The 0.001 margin keeps the feet from starting inside the shape.
        double edge = outward.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? box.max(outward.getAxis()) + 0.001 : box.min(outward.getAxis()) - 0.001;
        return Vec3.atLowerCornerOf(block).add(outward.getAxis() == Direction.Axis.X ? edge : 0.5,
                outward.getAxis() == Direction.Axis.Y ? edge : 0.5, outward.getAxis() == Direction.Axis.Z ? edge : 0.5);
    }

    private SurfaceSpawnGeometry() {}
}
