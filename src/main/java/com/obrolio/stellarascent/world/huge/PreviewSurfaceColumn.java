/*
 * Finds a column's surface for the preview. After a work-budget checkpoint, it runs the
 * generator's surface scan through the mixin accessor inside PreviewNoiseRouting.column for this x
 * and z. It records the first non-air block state that the scan's predicate is given.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.mixin.PreviewNoiseColumnAccess;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Surface probe of one world column: the first air height and the topmost non-air block. */
public record PreviewSurfaceColumn(int firstAir, BlockState top) {
    public static PreviewSurfaceColumn sample(
            NoiseBasedChunkGenerator generator,
            RandomState random,
            LevelHeightAccessor bounds,
            int x,
            int z
    ) {
        PreviewWorkBudget.checkpoint();
        // Array holder so the lambda can write the top state; it stays air when the predicate
        // never sees a non-air block.
        BlockState[] top = new BlockState[]{Blocks.AIR.defaultBlockState()};
        int height = PreviewNoiseRouting.column(x, z, () -> ((PreviewNoiseColumnAccess) generator)
                .stellarAscent$surface(bounds, random, x, z, null, state -> {
                    if (state.isAir()) {
                        return false;
                    }
                    top[0] = state;
                    return true;
                })
                .orElse(bounds.getMinBuildHeight()));
        return new PreviewSurfaceColumn(height, top[0]);
    }
}
