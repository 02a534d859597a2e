/*
 * Cancels Gui.renderSleepOverlay at its head on every call, so the fade drawn while sleeping never
 * appears, whatever the graphics or delta.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class SleepOverlayMixin {
    @Inject(method = "renderSleepOverlay", at = @At("HEAD"), cancellable = true)
    private void stellarascent$clearSleepFade(GuiGraphics graphics, DeltaTracker delta, CallbackInfo ci) {
        ci.cancel();
    }
}
