/*
 * Keeps player-attached rope strands from being handled like ordinary ropes. Their holder skips
 * the broken-attachment check, and server-side saves drop the strand data, so a player harness is
 * not written to disk.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.oxygen.PlayerRopeStrand;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RopeStrandHolderBehavior.class, remap = false)
public abstract class PlayerRopeHolderMixin {
	/**
	 * Ropes whose owned strand is a PlayerRopeStrand are never destroyed by this check, because
	 * their far end is a player and not a block attachment.
	 */
	@Inject(method = "destroyRopeIfAttachmentBroken", at = @At("HEAD"),
			cancellable = true)
	private void playerEndpoint(final CallbackInfo callback) {
		if (((RopeStrandHolderBehavior) (Object) this)
				.getOwnedStrand() instanceof PlayerRopeStrand) {
			callback.cancel();
		}
	}

	@Inject(method = "write",
			at = @At("TAIL"))
	private void transientHarness(final CompoundTag tag,
			final HolderLookup.Provider lookup, final boolean clientPacket,
			final CallbackInfo callback) {
		// Only non-client writes, meaning saves, are changed; client sync packets still carry the
		// strand. The saved tag loses the strand and rope flags and records the holder as not
		// owning a strand.
		if (!clientPacket && ((RopeStrandHolderBehavior) (Object) this)
				.getOwnedStrand() instanceof PlayerRopeStrand) {
			tag.remove("Strand");
			tag.remove("HasRopeAttached");
			tag.putBoolean("OwnStrand", false);
		}
	}
}
