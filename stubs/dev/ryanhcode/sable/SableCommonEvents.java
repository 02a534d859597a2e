// Plain stand-in for the host mod dev.ryanhcode.sable.SableCommonEvents: only what this project calls.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class SableCommonEvents {
    /**
     * A block of a server level's chunk changed (the chunk calls this): when the chunk lies in a
     * sub-level's plot, the plot's bounds shrink to its blocks (a block removed) or grow to hold the
     * new one, the body's world bounds follow, its heat map hears of a solid block added or removed,
     * and the body is weighed again.
     */
    public static void handleBlockChange(ServerLevel level, LevelChunk chunk, int blockX, int blockY, int blockZ,
                                         BlockState oldState, BlockState newState) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !container.inBounds(chunk.getPos())) return;
        LevelPlot plot = container.getPlot(chunk.getPos());
        if (plot == null || plot.getSubLevel() == null) return;
        BlockPos pos = new BlockPos(blockX, blockY, blockZ);
        if (newState.isAir()) plot.updateBoundingBox();
        else plot.expandIfNecessary(pos);
        plot.getSubLevel().updateBoundingBox();
        if (plot.getSubLevel() instanceof ServerSubLevel body && oldState.isAir() != newState.isAir()) {
            if (newState.isAir()) body.getHeatMapManager().onSolidRemoved(pos);
            else body.getHeatMapManager().onSolidAdded(pos);
        }
        SubLevelPhysicsSystem.require(level).updateMassDataFromBlockChange(plot.getSubLevel(), pos, oldState, newState, true);
    }
}
