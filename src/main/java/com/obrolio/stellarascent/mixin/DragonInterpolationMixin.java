/*
 * On the client only, wraps the Ender Dragon's aiStep between Sable's lerp setup and lerp apply
 * calls, made through its living entity stick extension.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.LivingEntityStickExtension;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnderDragon.class)
public abstract class DragonInterpolationMixin {
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void stellarAscent$setup(CallbackInfo info) {
        // Setup has to run at HEAD, before the step moves the dragon; on the server both calls are
        // skipped.
        if (((EnderDragon) (Object) this).level().isClientSide()) {
            ((LivingEntityStickExtension) this).sable$setupLerp();
        }
    }

    @Inject(method = "aiStep", at = @At("RETURN"))
    private void stellarAscent$apply(CallbackInfo info) {
        // Applied at RETURN, after aiStep finishes; every return path of the method reaches this
        // injection.
        if (((EnderDragon) (Object) this).level().isClientSide()) {
            ((LivingEntityStickExtension) this).sable$applyLerp();
        }
    }
}
