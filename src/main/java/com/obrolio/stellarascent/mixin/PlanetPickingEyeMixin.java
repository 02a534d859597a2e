/*
 * Makes Sable's interpolated eye position come from the entity's pick ray whenever
 * PlanetPickRay.forEntity yields one. That keeps the eye consistent with the view vector supplied
 * the same way. Without a ray, Sable's own interpolation runs.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.PlanetPickRay;

import dev.ryanhcode.sable.ActiveSableCompanion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces Sable's interpolated eye position with the origin of the entity's captured pick ray, if any.
 */
@Mixin(value = ActiveSableCompanion.class, remap = false)
public abstract class PlanetPickingEyeMixin {
    @Inject(method = "getEyePositionInterpolated", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$eye(Entity entity, float partialTick, CallbackInfoReturnable<Vec3> cir) {
        PlanetPickRay ray = PlanetPickRay.forEntity(entity);
        // Setting the return value cancels Sable's interpolation.
        if (ray != null) cir.setReturnValue(ray.eye());
    }
}
