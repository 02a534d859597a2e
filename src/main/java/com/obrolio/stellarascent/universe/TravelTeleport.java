/*
 * Teleports a server player through its connection and calls resetPosition immediately after every
 * teleport. move sends an absolute position, keeping the current yaw and pitch unless others are
 * given. shift adds an offset to the current position and sends it with every RelativeMovement
 * flag set.
 */
package com.obrolio.stellarascent.universe;

import java.util.EnumSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

/** Absolute teleportation preserves look; relative arrival is part of the same packet. */
public final class TravelTeleport {

	public static void move(ServerPlayer player, double x, double y, double z) {
		move(player, x, y, z, player.getYRot(), player.getXRot());
	}

	public static void move(ServerPlayer player, double x, double y, double z,
			float yaw, float pitch) {
		player.connection.teleport(x, y, z, yaw, pitch);
		player.connection.resetPosition();
	}

	public static void shift(ServerPlayer player, double dx, double dy, double dz) {
		// The target is still computed as the current position plus the offset, and the current
		// yaw and pitch are passed unchanged.
		player.connection.teleport(player.getX() + dx, player.getY() + dy, player.getZ() + dz,
				player.getYRot(), player.getXRot(), EnumSet.allOf(RelativeMovement.class));
		player.connection.resetPosition();
	}

	private TravelTeleport() {
	}
}
