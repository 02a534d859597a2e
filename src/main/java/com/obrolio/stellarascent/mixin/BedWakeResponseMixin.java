/*
 * After the in-bed chat screen sends its wake-up request, in a local huge world the client stops
 * sleeping right away and runs the screen's woke-up handling.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.InBedChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InBedChatScreen.class)
public abstract class BedWakeResponseMixin {
    @Inject(method = "sendWakeUp", at = @At("TAIL"))
    private void stellarAscent$leaveImmediately(CallbackInfo callback) {
        Minecraft client = Minecraft.getInstance();
        // Nothing happens outside a local huge world, with no player, or if the player is already
        // awake.
        if (!ClientHugeWorld.local() || client.player == null || !client.player.isSleeping()) return;
        // The screen's own woke-up handler runs next, as it would when the server reports the
        // wake.
        client.player.stopSleepInBed(false, true);
        ((InBedChatScreen) (Object) this).onPlayerWokeUp();
    }
}
