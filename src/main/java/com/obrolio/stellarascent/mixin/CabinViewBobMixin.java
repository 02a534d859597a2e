/*
 * Cancels GameRenderer.bobView at its start while ClientSpacewalk reports the local player as in a
 * cabin, so the walking camera bob is suppressed there.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class CabinViewBobMixin {
    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$localWalkingOnly(PoseStack poses, float partialTick, CallbackInfo callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player the check is skipped and vanilla bobbing runs normally.
        if (player != null && ClientSpacewalk.cabin(player))
            callback.cancel();
    }
}
