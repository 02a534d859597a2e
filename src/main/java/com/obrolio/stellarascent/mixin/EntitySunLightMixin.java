/*
 * Lets NativeTerrainLighting adjust the packed light value used to draw each entity, starting from
 * the vanilla result.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeTerrainLighting;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntitySunLightMixin {
    @Inject(
            method = "getPackedLightCoords",
            at = @At("RETURN"),
            cancellable = true
    )
    private void stellarAscent$nativeSunlight(Entity entity, float partial, CallbackInfoReturnable<Integer> cir) {
        // At RETURN the vanilla packed light is available from cir. The value
        // NativeTerrainLighting derives from it replaces it on every call, whether or not it
        // changed.
        cir.setReturnValue(NativeTerrainLighting.entityLight(cir.getReturnValue(), entity, partial));
    }
}
