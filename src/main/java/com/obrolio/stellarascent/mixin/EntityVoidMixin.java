/*
 * Cancels the below-world check for every entity in the Overworld, so vanilla handling for leaving
 * the bottom of the world never runs there; other dimensions keep it.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityVoidMixin {
    @Inject(method = "checkBelowWorld", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$removeOverworldVoid(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Cancelling at HEAD skips the entire check body.
        if (self.level().dimension() == Level.OVERWORLD) ci.cancel();
    }
}
