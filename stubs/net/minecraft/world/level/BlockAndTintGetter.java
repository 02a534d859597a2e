// Plain stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Light without a light engine: sky light where nothing above occludes, block light from the block itself. */
public interface BlockAndTintGetter extends BlockGetter {
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return getBlockState(pos).getLightEmission();
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            if (getBlockState(above).getLightBlock(this, above) > 0) return 0;
        }
        return 15;
    }
    default int getRawBrightness(BlockPos pos, int amount) { return Math.max(getBrightness(LightLayer.SKY, pos) - amount, getBrightness(LightLayer.BLOCK, pos)); }
    default boolean canSeeSky(BlockPos pos) { return getBrightness(LightLayer.SKY, pos) >= 15; }
}
