// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseSettings: only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public int getCellHeight() { return noiseSizeVertical << 2; }
    public int getCellWidth() { return noiseSizeHorizontal << 2; }
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int min = Math.max(minY, level.getMinBuildHeight());
        int top = Math.min(minY + height, level.getMaxBuildHeight()) - min;
        return new NoiseSettings(min, top, noiseSizeHorizontal, noiseSizeVertical);
    }
}
