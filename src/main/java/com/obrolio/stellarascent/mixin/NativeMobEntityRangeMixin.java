/*
 * Widens the check for the entity-ticking range. When vanilla answers false,
 * HugeEcology.nativeEntityChunk may change the answer to true, but a true answer is never made
 * false.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeEcology;

import net.minecraft.server.level.DistanceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DistanceManager.class)
public abstract class NativeMobEntityRangeMixin {
    @Inject(method = "inEntityTickingRange", at = @At("RETURN"), cancellable = true)
    private void stellarAscent$nativeMobRange(long chunk, CallbackInfoReturnable<Boolean> callback) {
        // Checking the vanilla answer first skips the extra lookup for chunks that already tick.
        if (callback.getReturnValue() || !HugeEcology.nativeEntityChunk(this, chunk)) return;
        callback.setReturnValue(true);
    }
}
