/*
 * Keeps leaves from decaying where NativeLeafSupport reports their surroundings as not ready.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeLeafSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LeavesBlock.class)
public abstract class NativeLeafSupportMixin {

	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$waitForTreeSupport(
			final BlockState state,
			final ServerLevel level,
			final BlockPos position,
			final RandomSource random,
			final CallbackInfo ci
	) {
		// A scheduled tick is cancelled and scheduled again 20 game ticks later, so the leaf check
		// is retried instead of lost.
		if (!NativeLeafSupport.ready(level, position)) {
			level.scheduleTick(position, state.getBlock(), 20);
			ci.cancel();
		}
	}

	@Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$noDecayThroughMissingPages(
			final BlockState state,
			final ServerLevel level,
			final BlockPos position,
			final RandomSource random,
			final CallbackInfo ci
	) {
		// Random ticks keep arriving on their own, so they are only cancelled and nothing is
		// rescheduled.
		if (!NativeLeafSupport.ready(level, position)) {
			ci.cancel();
		}
	}
}
