/*
 * Wraps getChunkFutureMainThread so that calls with create set run between ChunkTicketWork.enter
 * and leave. Calls without create pass straight through.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.ChunkTicketWork;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;

/** Marks chunk requests that may create the chunk for the duration of the call. */
@Mixin(ServerChunkCache.class)
public abstract class HugeImmediateChunkTicketsMixin {
    @WrapMethod(method = "getChunkFutureMainThread")
    private CompletableFuture<ChunkResult<ChunkAccess>> stellarAscent$requiredHolder(
            int x, int z, ChunkStatus status, boolean create,
            Operation<CompletableFuture<ChunkResult<ChunkAccess>>> original) {
        if (!create) return original.call(x, z, status, false);
        ChunkTicketWork.enter();
        // leave sits in finally, so each enter is paired with exactly one leave even if the call
        // throws.
        try { return original.call(x, z, status, true); } finally { ChunkTicketWork.leave(); }
    }
}
