/*
 * Hooks an optional wake compatibility class for sub-levels and, right after it prunes stale
 * states, stops that sub-level's wake tick when the compatibility helper says its unique id should
 * not count as a hull.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.WakesTerrainCompatibility;

import dev.ryanhcode.sable.sublevel.SubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo and require = 0 let this load without the wake mod and skip the injection quietly if the
 * call site is missing.
 */
@Pseudo
@Mixin(targets = "com.leclowndu93150.wakes.compat.sable.SableCompat", remap = false)
public abstract class WakesTerrainHullMixin {

    /**
     * Injecting after the prune keeps stale-state cleanup running for every sub-level, skipped
     * ones included.
     */
    @Inject(
            method = "tickSubLevelWake",
            at = @At(value = "INVOKE",
                    target = "Lcom/leclowndu93150/wakes/compat/sable/SableCompat;pruneStaleStates(J)V",
                    shift = At.Shift.AFTER),
            cancellable = true,
            require = 0
    )
    private static void stellarAscent$terrainIsNotHull(final SubLevel subLevel, final CallbackInfo ci) {
        if (WakesTerrainCompatibility.skipHull(subLevel.getUniqueId())) {
            ci.cancel();
        }
    }
}
