// Plain stand-in for Minecraft's net.minecraft.world.level.CollisionGetter: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface CollisionGetter extends BlockGetter {
    /** Whether an entity of the given height fits standing on the block below the position. */
    default boolean fitsStanding(BlockPos pos, float height) {
        for (int dy = 0; dy < Math.max(1, (int) Math.ceil(height)); dy++) if (!getBlockState(pos.above(dy)).getCollisionShape(this, pos.above(dy)).isEmpty()) return false;
        return !getBlockState(pos.below()).getCollisionShape(this, pos.below()).isEmpty();
    }
}
