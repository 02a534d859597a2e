/*
 * Mixin accessor on ServerChunkCache that exposes its private distanceManager field and its
 * getChunkFutureMainThread method under mod-prefixed names. This lets mod code read chunk ticket
 * state and request a chunk future directly.
 */
package com.obrolio.stellarascent.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ServerChunkCache.class)
public interface ServerChunkCacheAsyncAccessor {
    @Accessor("distanceManager")
    DistanceManager stellarAscent$distanceManager();

    /**
     * Takes chunk coordinates, the target ChunkStatus and a create flag, and returns the future
     * that completes with the ChunkResult.
     */
    @Invoker("getChunkFutureMainThread")
    CompletableFuture<ChunkResult<ChunkAccess>> stellarAscent$requestChunk(int x, int z,
                                                                          ChunkStatus status,
                                                                          boolean create);
}
