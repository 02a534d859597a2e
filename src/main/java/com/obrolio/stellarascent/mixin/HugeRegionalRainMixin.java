/*
 * Makes rain vary by position on huge-format server levels by answering isRainingAt from
 * HugeWeather instead of the vanilla rules.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWeather;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class HugeRegionalRainMixin {
    @Inject(method = "isRainingAt", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$regionalRain(BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        // Client levels and server levels without the huge format keep the vanilla answer.
        if ((Object) this instanceof ServerLevel level && HugeWorldFormat.enabled(level))
            callback.setReturnValue(HugeWeather.rainingAt(level, pos));
    }
}
