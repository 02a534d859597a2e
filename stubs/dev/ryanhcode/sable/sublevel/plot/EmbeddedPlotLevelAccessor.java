// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor: only what this project calls.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Reads and writes the blocks of one plot, at level positions, through the plot's level. */
public class EmbeddedPlotLevelAccessor implements BlockGetter {
    private final LevelPlot plot;

    public EmbeddedPlotLevelAccessor(LevelPlot plot) { this.plot = plot; }

    public BlockEntity getBlockEntity(BlockPos pos) { return plot.getContainer().getLevel().getBlockEntity(pos); }
    public int getHeight() { return plot.getContainer().getLevel().getHeight(); }
    public int getMinBuildHeight() { return plot.getContainer().getLevel().getMinBuildHeight(); }
    public BlockState getBlockState(BlockPos pos) { return plot.getContainer().getLevel().getBlockState(pos); }
    public FluidState getFluidState(BlockPos pos) { return plot.getContainer().getLevel().getFluidState(pos); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return plot.getContainer().getLevel().setBlock(pos, state, flags, recursionLeft); }
    public int getBrightness(LightLayer layer, BlockPos pos) { return plot.getContainer().getLevel().getBrightness(layer, pos); }
}
