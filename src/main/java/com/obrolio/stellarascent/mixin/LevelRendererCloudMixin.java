/*
 * Cancels cloud rendering whenever the client's current level is the overworld, leaving other
 * dimensions unchanged.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererCloudMixin {
	@Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$clearSpaceClouds(CallbackInfo ci) {
		var minecraft = Minecraft.getInstance();
		// With no level loaded the check fails and the original renderClouds runs; dimension keys
		// are compared by identity.
		if (minecraft.level != null
				&& minecraft.level.dimension() == Level.OVERWORLD) ci.cancel();
	}
}
