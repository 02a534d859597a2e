/*
 * Adjusts the client lightmap update in two ways. While ClientSpaceState reports a planetary
 * context, the sky darkening vanilla reads from the level is replaced by NativeTerrainLighting's
 * sky intensity. Otherwise the level's value is used. After each update, two pixels of the
 * finished texture are passed to LocalTerrainLight.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpaceState;
import com.obrolio.stellarascent.client.LocalTerrainLight;
import com.obrolio.stellarascent.client.NativeTerrainLighting;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
public abstract class PlanetLightmapMixin {
    @Shadow @Final private NativeImage lightPixels;

    @Inject(method = "updateLightTexture", at = @At("TAIL"))
    private void stellarAscent$horizonLight(float partialTick, CallbackInfo ci) {
        // Read at TAIL so the pixels hold this update's values; in vanilla's lightmap x is block
        // light and y is sky light, so these are zero block light at sky levels 15 and 3.
        LocalTerrainLight.capture(this.lightPixels.getPixelRGBA(0, 15), this.lightPixels.getPixelRGBA(0, 3));
    }

    @Redirect(method = "updateLightTexture", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;getSkyDarken(F)F"))
    private float stellarAscent$physicalSun(ClientLevel level, float partialTick) {
        return ClientSpaceState.planetary() ? NativeTerrainLighting.skyIntensity()
                : level.getSkyDarken(partialTick);
    }
}
