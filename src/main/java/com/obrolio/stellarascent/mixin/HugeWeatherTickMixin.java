/*
 * Removes global precipitation ticking and rain-driven chunk effects from server levels that use
 * the huge world format, and leaves other levels unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class HugeWeatherTickMixin {
    @Inject(method = "tickPrecipitation", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$localPrecipitation(CallbackInfo ci) {
        // Cancelling at the head skips tickPrecipitation entirely.
        if (HugeWorldFormat.enabled((ServerLevel) (Object) this)) ci.cancel();
    }

    @WrapOperation(
            method = "tickChunk",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;isRaining()Z")
    )
    private boolean stellarAscent$regionalLightning(ServerLevel level, Operation<Boolean> original) {
        // On these levels tickChunk sees isRaining as false, so its rain-gated lightning roll
        // never fires; the real isRaining is called only for other levels.
        return !HugeWorldFormat.enabled(level) && original.call(level);
    }
}
