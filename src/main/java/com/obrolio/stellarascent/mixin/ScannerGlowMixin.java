/*
 * Forces the outline on for entities that DiscoveryClient reports as glowing.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.DiscoveryClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes entities that DiscoveryClient marks as glowing appear with an outline. */
@Mixin(Minecraft.class)
public abstract class ScannerGlowMixin {

    @Inject(method = "shouldEntityAppearGlowing", at = @At("RETURN"), cancellable = true)
    private void stellar$knownSpecimen(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only turns false into true; a vanilla true is never turned back to false.
        if (!cir.getReturnValueZ() && DiscoveryClient.glowing(entity)) cir.setReturnValue(true);
    }
}
