// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.AbstractHugeMushroomFeature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class AbstractHugeMushroomFeature extends Feature<FeatureConfiguration> {
    /** A plain huge mushroom on solid ground: a four-block stem under a flat cap. */
    @Override public boolean place(FeaturePlaceContext<FeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        if (level.getBlockState(origin.below()).isAir()) return false;
        for (int y = 0; y < 4; y++) level.setBlock(origin.above(y), Blocks.MUSHROOM_STEM.defaultBlockState(), 3);
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-2, 4, -2), origin.offset(2, 4, 2))) level.setBlock(p, Blocks.RED_MUSHROOM_BLOCK.defaultBlockState(), 3);
        return true;
    }
}
