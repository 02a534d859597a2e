/*
 * Clips a block ray in slices of at most 64 blocks, in order from start to end, and returns the
 * first non-miss hit. A non-finite ray or one longer than 4096 blocks returns a miss at the start
 * without clipping.
 */
package com.obrolio.stellarascent.world.discovery;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class OpticalRaycast {
    public static BlockHitResult clip(Level level, Vec3 start, Vec3 end, ClipContext.Block blocks, ClipContext.Fluid fluids, Entity entity) {
        Vec3 delta = end.subtract(start); double length = delta.length();
        if (!Double.isFinite(length) || length > 4096.0) return BlockHitResult.miss(start, Direction.NORTH, BlockPos.containing(start));
        // Example: a ray of length 130 gives ceil(2.03) = 3 slices.
        int slices = Math.max(1, (int)Math.ceil(length / 64.0)); Vec3 from = start;
        for (int i = 1; i <= slices; i++) {
            // The last slice ends exactly at `end` rather than at the scaled sum, so rounding
            // cannot shorten the ray.
            Vec3 to = i == slices ? end : start.add(delta.scale((double)i / slices));
            BlockHitResult hit = level.clip(new ClipContext(from, to, blocks, fluids, entity));
            if (hit.getType() != HitResult.Type.MISS) return hit;
            from = to;
        }
        // The miss face is the direction nearest to pointing back toward the start.
        return BlockHitResult.miss(end, Direction.getNearest(-delta.x, -delta.y, -delta.z), BlockPos.containing(end));
    }
    private OpticalRaycast() {}
}
