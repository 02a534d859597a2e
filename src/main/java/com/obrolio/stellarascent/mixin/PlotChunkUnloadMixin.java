/*
 * Changes how ChunkMap schedules a holder for unloading. Sable plot holders are taken out of the
 * pending-unload queue and never scheduled here. Other holders are scheduled only while they are
 * still the one queued at their position.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkMap.class)
public abstract class PlotChunkUnloadMixin {
    @Shadow
    @Final
    private Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads;

    @Inject(method = "scheduleUnload", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$plotOwnerSaves(
            final long position, final ChunkHolder holder, final CallbackInfo callback
    ) {
        if ((Object) holder instanceof PlotChunkHolder) {
            // Plot holders are dropped from the unload queue instead of being unloaded here.
            this.pendingUnloads.remove(position, holder);
            callback.cancel();
            return;
        }

        // If the queue now holds another holder at this position, or none, scheduling is cancelled
        // so a replaced holder is not unloaded in place of the current one.
        if (this.pendingUnloads.get(position) != holder) {
            callback.cancel();
        }
    }
}
