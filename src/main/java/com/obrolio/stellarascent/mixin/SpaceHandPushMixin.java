/*
 * Calls HandPushClient.click at the head of every Minecraft.startAttack without cancelling, so the
 * vanilla attack still runs afterwards.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.HandPushClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class SpaceHandPushMixin {
    @Inject(method = "startAttack", at = @At("HEAD"))
    private void stellarAscent$handPush(CallbackInfoReturnable<Boolean> cir) {
        HandPushClient.click();
    }
}
