// Plain stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what this project calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    protected final ServerLevel level;
    private final DistanceManager distanceManager = new DistanceManager();

    private final Map<Long, ChunkHolder> holders = new ConcurrentHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level) { this.level = level; }

    /** A holder for each chunk that the level has loaded. */
    protected Iterable<ChunkHolder> getChunks() {
        List<ChunkHolder> out = new ArrayList<>();
        for (LevelChunk chunk : level.loadedChunks()) out.add(holders.computeIfAbsent(chunk.getPos().toLong(), k -> new ChunkHolder(chunk)));
        return out;
    }

    /** A holder whose chunk is to be unloaded waits here until the unload runs. */
    private void scheduleUnload(long pos, ChunkHolder holder) { pendingUnloads.put(pos, holder); }

    protected ChunkHolder getVisibleChunkIfPresent(long pos) {
        LevelChunk chunk = level.loadedChunk(pos);
        return chunk == null ? null : holders.computeIfAbsent(pos, k -> new ChunkHolder(chunk));
    }

    public DistanceManager getDistanceManager() { return distanceManager; }
}
