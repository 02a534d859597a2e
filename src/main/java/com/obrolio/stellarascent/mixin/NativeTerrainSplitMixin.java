/*
 * Turns off Sable's heat-map bookkeeping for sub-levels flagged as huge-world surface patches. The
 * tick, onSolidAdded and onSolidRemoved methods are each cancelled at their head when the owning
 * sub-level's user data holds the flag. For such sub-levels, those methods do nothing.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sub-levels tagged as huge-world surface patches skip Sable's heat map
 * bookkeeping, so their terrain stays in one piece.
 */
@Mixin(value = SubLevelHeatMapManager.class, remap = false)
public abstract class NativeTerrainSplitMixin {

    /**
     * The sub-level this manager belongs to, read only for its user data flag.
     */
    @Shadow @Final private ServerSubLevel subLevel;

    @Inject(
            method = {"tick", "onSolidAdded", "onSolidRemoved"},
            at = @At("HEAD"),
            cancellable = true
    )
    private void stellarAscent$keepTerrainPagesTogether(CallbackInfo ci) {
        final CompoundTag data = this.subLevel.getUserDataTag();
        // A null tag skips the lookup, and a missing key reads as false, so unflagged sub-levels
        // keep the normal behaviour.
        if (data != null && data.getBoolean("StellarHugeSurfacePatch")) ci.cancel();
    }
}
