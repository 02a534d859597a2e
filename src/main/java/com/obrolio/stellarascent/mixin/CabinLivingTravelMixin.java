/*
 * Lets cabin forces take over LivingEntity.travel at its head: when CabinEntityForces.travel
 * returns true the vanilla travel step is skipped for that tick.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CabinEntityForces;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingEntity.class, priority = 3000)
public abstract class CabinLivingTravelMixin {

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void cabin(Vec3 input, CallbackInfo ci) {
        // The movement input vector goes through unchanged; a false result lets vanilla travel
        // run.
        if (CabinEntityForces.travel((LivingEntity) (Object) this, input)) ci.cancel();
    }
}
