/*
 * At the start of every client setLevel, clears ClientSpaceState and, when the incoming level is
 * the overworld, calls ClientPerformanceBootstrap.clampForPhysicalWorld.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientPerformanceBootstrap;
import com.obrolio.stellarascent.client.ClientSpaceState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftSetLevelMixin {
	@Inject(method = "setLevel", at = @At("HEAD"))
	private void stellarAscent$preparePhysicalLevelInstall(ClientLevel level,
			ReceivingLevelScreen.Reason reason, CallbackInfo ci) {
		// Clear client space state before the new level is installed.
		ClientSpaceState.reset();
		// The clamp runs only for an overworld level; a null level or another dimension gets the
		// reset alone.
		if (level != null && level.dimension() == Level.OVERWORLD) {
			ClientPerformanceBootstrap.clampForPhysicalWorld();
		}
	}
}
