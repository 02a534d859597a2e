/*
 * Intercepts the portal mod's two ignition entry points, fire lit on obsidian and a crouching
 * player igniting, in levels where HugeWorldFormat is enabled. Each tries LayerPortals.ignite
 * first; on success it returns true, which cancels the original generation, and otherwise the
 * original method runs.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.portal.LayerPortals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.peripheral.portal_generation.IntrinsicPortalGeneration", remap = false)
public abstract class LayerPortalIgnitionMixin {
	@Inject(method = "onFireLitOnObsidian", at = @At("HEAD"), cancellable = true)
	private static void stellarAscent$inner(ServerLevel level, BlockPos pos, Entity entity,
			CallbackInfoReturnable<Boolean> ci) {
		// The format check comes first, so ignite is never attempted in levels without it.
		if (HugeWorldFormat.enabled(level) && LayerPortals.ignite(level, pos))
			ci.setReturnValue(true);
	}

	@Inject(method = "onCrouchingPlayerIgnite", at = @At("HEAD"), cancellable = true)
	private static void stellarAscent$crouch(ServerLevel level, ServerPlayer player,
			BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
		if (HugeWorldFormat.enabled(level) && LayerPortals.ignite(level, pos))
			ci.setReturnValue(true);
	}
}
