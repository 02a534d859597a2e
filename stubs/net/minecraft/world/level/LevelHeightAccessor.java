// Plain stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();
    int getMinBuildHeight();
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default int getMinSection() { return Math.floorDiv(getMinBuildHeight(), 16); }
    default int getMaxSection() { return Math.floorDiv(getMaxBuildHeight() - 1, 16) + 1; }
    default int getSectionsCount() { return getMaxSection() - getMinSection(); }
    default int getSectionIndex(int y) { return Math.floorDiv(y, 16) - getMinSection(); }
    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }
    default int getSectionYFromSectionIndex(int index) { return index + getMinSection(); }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            public int getHeight() { return height; }
            public int getMinBuildHeight() { return minY; }
        };
    }
}
