/*
 * Makes every entity's view vector come from PlanetPickRay.forEntity whenever that yields a ray.
 * In that case the partial tick is ignored. With no ray, vanilla computes the vector as usual.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.PlanetPickRay;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces an entity's view vector with the direction of its captured pick ray, if any.
 */
@Mixin(Entity.class)
public abstract class PlanetPickingDirectionMixin {
    @Inject(method = "getViewVector", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$direction(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        PlanetPickRay ray = PlanetPickRay.forEntity((Entity) (Object) this);
        // Setting the return value cancels vanilla's computation.
        if (ray != null) cir.setReturnValue(ray.direction());
    }
}
