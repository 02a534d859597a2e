/*
 * Checks whether a server-side block entity is still the very object stored at its position. It
 * looks in the sub-level plot chunk when the position lies inside the sub-level container's bounds
 * and in the level's loaded chunk otherwise.
 */
package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/** Tells whether a block entity is still the one loaded at its position on the server. */
public final class PilotResidence {
    private PilotResidence() {}

    /** Checks residence without loading missing chunks. */
    public static boolean live(BlockEntity instrument) {
        // Removed block entities and those on a client level are never live.
        if (instrument.isRemoved() || !(instrument.getLevel() instanceof ServerLevel level)) return false;
        BlockPos pos = instrument.getBlockPos();
        ChunkPos chunkPos = new ChunkPos(pos);
        ServerSubLevelContainer system = SubLevelContainer.getContainer(level);
        // Positions inside the container's bounds are answered from the plot alone; a missing
        // holder gives false with no fallback to the level chunk.
        if (system != null && system.inBounds(chunkPos)) {
            PlotChunkHolder holder = system.getChunkHolder(chunkPos);
            // Identity comparison makes a block entity replaced at the same position count as not
            // live.
            return holder != null && holder.getChunk().getBlockEntities().get(pos) == instrument;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        return chunk != null && chunk.getBlockEntities().get(pos) == instrument;
    }
}
