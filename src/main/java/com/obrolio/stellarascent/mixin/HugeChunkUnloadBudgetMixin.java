/*
 * saveAllChunks sets a full-save flag for the length of its call. processUnloads sets a deadline 4
 * ms ahead unless a full save is running, the server has stopped, or the huge format is off.
 * Inside processUnloads, each Queue.poll returns null once that deadline has passed. Draining then
 * ends and the remaining entries wait for a later call.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Keeps gigantic-world chunk removal incremental while normal and shutdown saves remain complete. */
@Mixin(ChunkMap.class)
public abstract class HugeChunkUnloadBudgetMixin {
    @Shadow @Final private ServerLevel level;
    @Unique private long stellarAscent$unloadDeadline = Long.MAX_VALUE;
    /**
     * True only while saveAllChunks is on the stack; the saved and restored value keeps nested
     * calls correct.
     */
    @Unique private boolean stellarAscent$fullSave;

    @WrapMethod(method = "saveAllChunks")
    private void stellarAscent$completeSave(boolean flush, Operation<Void> original) {
        boolean previous = stellarAscent$fullSave;
        stellarAscent$fullSave = true;
        try {
            original.call(flush);
        } finally {
            stellarAscent$fullSave = previous;
        }
    }

    @WrapMethod(method = "processUnloads")
    private void stellarAscent$timeSlice(BooleanSupplier hasTime, Operation<Void> original) {
        long previous = stellarAscent$unloadDeadline;
        // 4_000_000 ns is 4 ms. Long.MAX_VALUE can never be reached by nanoTime, so polling is
        // never cut short.
        stellarAscent$unloadDeadline = !stellarAscent$fullSave && level.getServer().isRunning()
                && HugeWorldFormat.enabled(level.getServer())
                ? System.nanoTime() + 4_000_000L : Long.MAX_VALUE;
        try {
            original.call(hasTime);
        } finally {
            stellarAscent$unloadDeadline = previous;
        }
    }

    @Redirect(method = "processUnloads", at = @At(value = "INVOKE",
            target = "Ljava/util/Queue;poll()Ljava/lang/Object;"))
    private Object stellarAscent$deferNotDiscard(Queue<?> queue) {
        // A null looks like an empty queue to processUnloads, so the remaining entries stay queued
        // instead of being polled and dropped.
        return System.nanoTime() >= stellarAscent$unloadDeadline ? null : queue.poll();
    }
}
