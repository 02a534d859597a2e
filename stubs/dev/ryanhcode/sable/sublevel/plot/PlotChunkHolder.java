// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder: only what this project calls.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** A loaded chunk of a plot, at its level chunk position. */
public class PlotChunkHolder {
    private final LevelPlot plot;
    private final ChunkPos pos;
    private final LevelChunk chunk;

    public PlotChunkHolder(LevelPlot plot, ChunkPos pos, LevelChunk chunk) { this.plot = plot; this.pos = pos; this.chunk = chunk; }

    public ChunkPos getPos() { return pos; }
    public LevelChunk getChunk() { return chunk; }

    /** A block at chunk-relative x, z and level y changed: a new block grows the plot bounds, a removed one refits them. */
    public void handleBlockChange(int x, int y, int z, BlockState oldState, BlockState newState) {
        if (!newState.isAir()) plot.expandIfNecessary(new BlockPos(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z));
        else if (!oldState.isAir()) plot.updateBoundingBox();
    }
}
