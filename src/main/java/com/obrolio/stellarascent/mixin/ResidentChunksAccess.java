/*
 * Exposes two private ChunkMap methods through invokers: one iterating every chunk holder, and one
 * looking up a visible holder by packed position.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ResidentChunksAccess {
    @Invoker("getChunks")
    Iterable<ChunkHolder> stellar$residentChunks();

    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder stellar$residentChunk(long pos);
}
