/*
 * Wraps ChunkStatusTasks.generateFeatures for every level. For a level that VanillaSourceLevels
 * marks as a source, the original call is handed as a supplier to the generate method of the lock
 * that SourceTerrainSnapshots keeps for that level. Its future is returned to the caller, and
 * every other level calls straight through.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.SourceTerrainSnapshots;
import com.obrolio.stellarascent.world.huge.VanillaSourceLevels;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;

/** Runs feature generation of source levels through their terrain snapshot lock. */
@Mixin(ChunkStatusTasks.class)
public abstract class SourceFeatureSnapshotMixin {
    @WrapMethod(method = "generateFeatures")
    private static CompletableFuture<ChunkAccess> stellar$snapshotBarrier(
            WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> original) {
        // Non-source levels return the original future here and never touch the snapshot lock.
        if (!VanillaSourceLevels.isSource(context.level())) return original.call(context, step, cache, chunk);
        // The lambda captures all four arguments, so the original generation runs only when
        // generate invokes the supplier, and its result becomes the returned future.
        return SourceTerrainSnapshots.lock(context.level()).generate(
                () -> original.call(context, step, cache, chunk));
    }
}
