package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.oxygen.PlayerTethers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class HandleForces {
	/** True when the player is tethered, in passive space contact, or on a huge spacewalk. */
	public static boolean playerOnly(Player player) {
		// Server-only checks are skipped on the client side.
		return PlayerTethers.attached(player) || PassiveSpaceContact.active(player)
			|| player instanceof ServerPlayer p && HugeSpacewalk.active(p);
	}

	private HandleForces() {}
}
