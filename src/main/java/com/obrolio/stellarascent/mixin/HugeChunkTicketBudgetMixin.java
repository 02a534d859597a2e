/*
 * Slices DistanceManager's ticket-distance propagation in huge worlds so that each runAllUpdates
 * pass handles at most 512 updates. A flag records whether that slice left nothing unfinished.
 * When the flag is set, runAllUpdates returns true just before its first Set.isEmpty check.
 * Outside huge worlds, while the server is not running, or when ChunkTicketWork.immediate() is
 * true, the full count runs and the flag is cleared.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.ChunkTicketWork;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DistanceManager.class)
public abstract class HugeChunkTicketBudgetMixin implements ChunkTicketWork.PendingGraph {
    @Unique private boolean stellarAscent$pendingGraph;

    @Override
    public boolean stellarAscent$pendingGraph() { return stellarAscent$pendingGraph; }

    @WrapOperation(method = "runAllUpdates", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/DistanceManager$ChunkTicketTracker;runDistanceUpdates(I)I"))
    private int stellarAscent$incrementalTickets(@Coerce Object tracker, int count,
            Operation<Integer> original, ChunkMap chunks) {
        ServerLevel level = ((ChunkMapLevelAccess) chunks).stellarAscent$level();
        if (!HugeWorldFormat.enabled(level.getServer()) || !level.getServer().isRunning()
                || ChunkTicketWork.immediate()) {
            stellarAscent$pendingGraph = false;
            return original.call(tracker, count);
        }
        // Example: count 2000 gives a budget of 512. If 100 of those stay unfinished, the method
        // returns 2000 - 512 + 100 = 1588, so the caller sees the 1488 skipped updates as still
        // outstanding.
        int budget = Math.min(count, 512);
        int unfinished = original.call(tracker, budget);
        // Read by the isEmpty hook below later in the same runAllUpdates call.
        stellarAscent$pendingGraph = unfinished == 0;
        return count - budget + unfinished;
    }

    /** Returns early while the sliced distance update may still have work left. */
    @Inject(method = "runAllUpdates", at = @At(value = "INVOKE", target = "Ljava/util/Set;isEmpty()Z", ordinal = 0),
            cancellable = true)
    private void stellarAscent$publishCoherentGraph(ChunkMap chunks, CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value cancels the rest of runAllUpdates and reports true to its
        // caller.
        if (stellarAscent$pendingGraph) cir.setReturnValue(true);
    }
}
