/*
 * Takes over nether portal contact for server players in levels where HugeWorldFormat is enabled:
 * LayerPortals.ignite is tried at the touched block, and only on success is the player passed to
 * LayerPortals.contact.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.portal.LayerPortals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NetherPortalBlock.class)
public abstract class LayerPortalContactMixin {
	@Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$inner(BlockState state, Level level, BlockPos pos,
			Entity entity, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player)
				|| !HugeWorldFormat.enabled(player.serverLevel())) return;

		if (LayerPortals.ignite(player.serverLevel(), pos))
			LayerPortals.contact(player, pos);
		// Cancelled even when ignite fails, so vanilla portal handling never runs for these
		// players; other entities and levels fall through.
		ci.cancel();
	}
}
