/*
 * Gates server chunk ticks: chunks in vanilla source levels, and chunks whose paused flag is set,
 * skip tickChunk entirely, including its weather and random ticks. Every other chunk is first
 * sampled by VacuumPlants before the vanilla tick runs.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeDirtyWatch;
import com.obrolio.stellarascent.world.huge.VanillaSourceLevels;
import com.obrolio.stellarascent.world.oxygen.VacuumPlants;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class HugeRandomTickGateMixin {
    @Inject(method = "tickChunk", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$stagedWeatherAndRandomTicks(LevelChunk chunk, int randomTickSpeed, CallbackInfo callback) {
        // Cancelling at the head skips everything tickChunk does for that chunk, not only random
        // ticks.
        if (VanillaSourceLevels.isSource((ServerLevel) (Object) this) || ((NativeDirtyWatch) chunk).stellarAscent$paused()) {
            callback.cancel();
        } else VacuumPlants.sample((ServerLevel) (Object) this, chunk, randomTickSpeed);
    }
}
