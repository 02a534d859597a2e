/*
 * Marks a plot as retired when it is removed, or when a chunk holder is added whose position does
 * not match the plot's chunk address. The intact check returns the inverse of that flag. Code here
 * only ever sets the flag from false to true, and the flag is volatile so readers on other threads
 * see the change.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CoveragePlotInventory;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LevelPlot.class, remap = false)
public abstract class CoveragePlotInventoryMixin implements CoveragePlotInventory {
    @Shadow @Final public ChunkPos plotPos;
    @Shadow @Final protected int logSize;
    /**
     * Starts false, so a new plot counts as intact.
     */
    @Unique private volatile boolean stellarAscent$coverageInventoryRetired;

    @Override
    public boolean stellarAscent$coverageInventoryIntact() {
        return !stellarAscent$coverageInventoryRetired;
    }

    @Inject(method = "onRemove", at = @At("HEAD"))
    private void stellarAscent$retireCoverageInventory(CallbackInfo ci) {
        stellarAscent$coverageInventoryRetired = true;
    }

    @Inject(method = "addChunkHolder", at = @At("HEAD"))
    private void stellarAscent$checkCoverageAddress(
            ChunkPos local, PlotChunkHolder holder, boolean loaded, CallbackInfo ci) {
        // The expected global chunk is the local chunk plus the plot origin shifted by logSize,
        // e.g. plotPos.x 3, logSize 4 and local.x 5 give 5 + 48 = 53. A null holder or any other
        // position retires the plot. The check runs at HEAD, so the holder is still added.
        if (holder == null
                || holder.getPos().x != local.x + (plotPos.x << logSize)
                || holder.getPos().z != local.z + (plotPos.z << logSize)) {
            stellarAscent$coverageInventoryRetired = true;
        }
    }
}
