/*
 * Counts completed runLightUpdates calls on each level light engine and exposes the count through
 * NativePacketLightEngineState. Other code can then tell whether a light pass has run since it
 * last read the value. The count rises only when the method returns normally.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativePacketLightEngineState;

import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelLightEngine.class)
public abstract class NativePacketLightEngineMixin implements NativePacketLightEngineState {
    /**
     * Starts at zero and only ever rises, by one for each returned light run.
     */
    @Unique private long stellarAscent$lightRuns;

    @Override public long stellarAscent$lightRuns() { return stellarAscent$lightRuns; }

    @Inject(method = "runLightUpdates", at = @At("RETURN"))
    private void stellarAscent$observeRun(CallbackInfoReturnable<Integer> callback) { stellarAscent$lightRuns++; }
}
