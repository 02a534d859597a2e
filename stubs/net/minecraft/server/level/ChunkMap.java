// Plain stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what this project calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

/** The holders of a level's made chunks, by packed position, and the level's distance manager. */
public class ChunkMap {
    protected final ServerLevel level;
    private final DistanceManager distanceManager = new DistanceManager();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level) { this.level = level; }

    public DistanceManager getDistanceManager() { return distanceManager; }

    void addHolder(ChunkHolder holder) { visibleChunkMap.put(holder.getPos().toLong(), holder); }
    protected ChunkHolder getVisibleChunkIfPresent(long pos) { return visibleChunkMap.get(pos); }
    protected Iterable<ChunkHolder> getChunks() { return visibleChunkMap.values(); }
}
