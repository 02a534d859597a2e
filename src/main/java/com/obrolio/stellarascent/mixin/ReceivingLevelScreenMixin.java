/*
 * Takes over the level-loading screen while PlanetSpawnArrival manages arrival: ticks wait until
 * the arrival is ready, then reveal and close the screen, and the background becomes a plain
 * opaque fill.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.PlanetSpawnArrival;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReceivingLevelScreen.class)
public abstract class ReceivingLevelScreenMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$waitForSurface(CallbackInfo callbackInfo) {
        if (!PlanetSpawnArrival.managed()) return;
        ReceivingLevelScreen screen = (ReceivingLevelScreen) (Object) this;
        // Each managed tick is cancelled, including the one that closes the screen, so the vanilla
        // tick never runs while managed.
        if (PlanetSpawnArrival.ready(screen)) {
            PlanetSpawnArrival.reveal();
            screen.onClose();
        }
        callbackInfo.cancel();
    }

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$stableBackground(
        GuiGraphics guiGraphics,
        int mouseX,
        int mouseY,
        float partialTick,
        CallbackInfo callbackInfo
    ) {
        if (!PlanetSpawnArrival.managed()) return;
        // Paints the whole GUI with one fully opaque color in place of the normal background.
        guiGraphics.fill(0, 0, guiGraphics.guiWidth(), guiGraphics.guiHeight(), 0xFF10151B);
        callbackInfo.cancel();
    }
}
