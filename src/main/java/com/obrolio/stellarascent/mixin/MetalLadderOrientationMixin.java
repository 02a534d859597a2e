/*
 * Replaces the survival check of Create's metal ladder with one that maps directions through
 * PlanetBlockCoordinates for the ladder's position. A ladder survives on a sturdy backing block,
 * or when the block on its mapped up side is the same ladder with equal facing and roll; every
 * path sets the result, so the original check never runs.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.PlanetBlockCoordinates;
import com.simibubi.create.content.decoration.MetalLadderBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MetalLadderBlock.class)
public abstract class MetalLadderOrientationMixin {
	@Inject(method = "canSurvive", at = @At("HEAD"), cancellable = true)
	private void support(BlockState state, LevelReader level, BlockPos pos,
			CallbackInfoReturnable<Boolean> ci) {
		Direction front = PlanetBlockCoordinates.map(level, pos,
				state.getValue(LadderBlock.FACING));
		// The backing sits one step behind the mapped front, and its face pointing toward the
		// ladder is the one that must be sturdy.
		BlockPos backing = pos.relative(front.getOpposite());
		if (level.getBlockState(backing).isFaceSturdy(level, backing, front)) {
			ci.setReturnValue(true);
			return;
		}

		Direction up = PlanetBlockCoordinates.map(level, pos,
				MountableDeviceBlock.up(state.getValue(LadderBlock.FACING),
						state.getValue(MountableDeviceBlock.ROLL)));
		BlockState stack = level.getBlockState(pos.relative(up));
		// Facing and roll are compared as stored, unmapped, so a ladder with no backing stays as
		// long as the one above it matches.
		ci.setReturnValue(stack.is(state.getBlock())
				&& stack.getValue(LadderBlock.FACING) == state.getValue(LadderBlock.FACING)
				&& stack.getValue(MountableDeviceBlock.ROLL).equals(
						state.getValue(MountableDeviceBlock.ROLL)));
	}
}
