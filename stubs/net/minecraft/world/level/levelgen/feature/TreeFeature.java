// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.TreeFeature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class TreeFeature extends Feature<FeatureConfiguration> {
    /** A plain tree on solid ground: a five-log trunk under a leaf crown. */
    @Override public boolean place(FeaturePlaceContext<FeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        // This stub ignores the configuration, while Minecraft shapes the trunk and leaves from
        // its TreeConfiguration.
        if (level.getBlockState(origin.below()).isAir()) return false;
        for (int y = 0; y < 5; y++) level.setBlock(origin.above(y), Blocks.OAK_LOG.defaultBlockState(), 3);
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-2, 3, -2), origin.offset(2, 5, 2)))
            if (level.getBlockState(p).isAir()) level.setBlock(p, Blocks.OAK_LEAVES.defaultBlockState(), 3);
        return true;
    }
}
