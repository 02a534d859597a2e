/*
 * Sends rope-cut effects for a player holding RopeCutters: a RopeCutPacket to the player and
 * everyone tracking them, plus a shear sound. LAST records the tick of the last send per player,
 * so repeated confirmations in the same tick produce one effect.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.network.RopeCutPacket;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;

/** Confirmed rope-cut visual and audio feedback, sent at most once per player tick. */
public final class RopeCutFeedback {
	/**
	 * Weak keys mean an entry is dropped once its player object is no longer strongly referenced
	 * elsewhere.
	 */
	private static final Map<ServerPlayer, Integer> LAST = new WeakHashMap<>();

	/**
	 * The main hand is checked first, so cutters in both hands report the main hand. With cutters
	 * in neither hand, nothing happens.
	 */
	public static void confirmed(ServerPlayer player) {
		if (player.getMainHandItem().getItem() instanceof RopeCutters)
			confirmed(player, InteractionHand.MAIN_HAND);
		else if (player.getOffhandItem().getItem() instanceof RopeCutters)
			confirmed(player, InteractionHand.OFF_HAND);
	}

	public static void confirmed(ServerPlayer player, InteractionHand hand) {
		if (!(player.getItemInHand(hand).getItem() instanceof RopeCutters)) return;
		// A missing entry reads as null and never equals the tick count, so a player's first cut
		// always goes through.
		if (!Objects.equals(LAST.get(player), player.tickCount)) {
			LAST.put(player, player.tickCount);
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new RopeCutPacket(player.getUUID(), hand == InteractionHand.OFF_HAND));
			// A null player argument makes the sound play for everyone nearby, the cutting player
			// included.
			player.level().playSound(null, player.blockPosition(), SoundEvents.SHEEP_SHEAR, SoundSource.PLAYERS, .7f, 1.1f);
		}
	}

	private RopeCutFeedback() {}
}
