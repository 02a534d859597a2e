// Plain stand-in for the host mod dev.ryanhcode.sable.util.LevelAccelerator: only what this project calls.
package dev.ryanhcode.sable.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block reads of a level. */
public class LevelAccelerator implements BlockGetter {
    private final Level level;

    public LevelAccelerator(Level level) { this.level = level; }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    public int getHeight() { return level.getHeight(); }
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
