// Plain stand-in for Minecraft's net.minecraft.world.level.PathNavigationRegion: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The part of a level a path search may read; reads go to the level. */
public class PathNavigationRegion implements BlockGetter {
    protected final Level level;
    private final BlockPos start;
    private final BlockPos end;

    /**
     * Ignores start and end; Minecraft gives air outside them.
     */
    public PathNavigationRegion(Level level, BlockPos start, BlockPos end) { this.level = level; this.start = start; this.end = end; }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
