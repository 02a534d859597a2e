/*
 * Makes Create's pulley act as a Simulated rope strand holder. It adds a RopeStrandHolderBehavior
 * to the pulley's behaviours, returns that behaviour through the holder interface, and sets the
 * rope attachment point just above the block bottom. Assembly is refused while a rope is attached.
 */
package com.obrolio.stellarascent.mixin;

import com.simibubi.create.content.contraptions.pulley.PulleyBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PulleyBlockEntity.class, remap = false)
public abstract class PlayerPulleyMixin implements RopeStrandHolderBlockEntity {

	/**
	 * Added at TAIL so the holder behaviour joins the pulley's own behaviours and can later be
	 * found by getBehavior.
	 */
	@Inject(method = "addBehaviours", at = @At("TAIL"))
	private void rope(final List<BlockEntityBehaviour> behaviours,
			final CallbackInfo callback) {
		behaviours.add(
				new RopeStrandHolderBehavior((PulleyBlockEntity) (Object) this));
	}

	@Override
	public RopeStrandHolderBehavior getBehavior() {
		return ((PulleyBlockEntity) (Object) this).getBehaviour(
				RopeStrandHolderBehavior.TYPE);
	}

	@Override
	public Vec3 getAttachmentPoint(final BlockPos pos, final BlockState state) {
		// 0.4 below the block centre, which is 0.1 above the block bottom; for a pulley at (0, 10,
		// 0) this is (0.5, 10.1, 0.5).
		return pos.getCenter().add(0.0, -0.4, 0.0);
	}

	@Inject(method = "assemble", at = @At("HEAD"), cancellable = true)
	private void harness(final CallbackInfo callback) {
		// The null check covers a pulley that has no holder behaviour; with an attached rope,
		// assembly is cancelled entirely.
		if (this.getBehavior() != null && this.getBehavior().isAttached()) {
			callback.cancel();
		}
	}
}
