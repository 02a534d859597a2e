// Plain stand-in for Minecraft's net.minecraft.server.level.ChunkHolder: only what this project calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder extends GenerationChunkHolder {
    private final LevelChunk chunk;

    public ChunkHolder(LevelChunk chunk) { this.chunk = chunk; }

    public net.minecraft.world.level.ChunkPos getPos() { return chunk.getPos(); }
    /**
     * Gives the chunk whatever status is asked for, where Minecraft's may give null.
     */
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) { return chunk; }
    public CompletableFuture<ChunkResult<LevelChunk>> getFullChunkFuture() { return CompletableFuture.completedFuture(ChunkResult.of(chunk)); }
}
