package com.obrolio.stellarascent.world.huge;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Rules for sampling tree tops in vanilla source chunks. */
final class TreeSurfaceSampling {
    /** A snow layer resting on leaves: the canopy under it, not the snow, is the surface. */
    static boolean foliageSnow(BlockGetter level, BlockPos pos, BlockState state) {
        // Only the block directly below is checked, and only the snow layer block counts, so snow
        // on snow, or a snow block, is never taken as foliage snow.
        return state.is(Blocks.SNOW) && level.getBlockState(pos.below()).is(BlockTags.LEAVES);
    }

    private TreeSurfaceSampling() {}
}
