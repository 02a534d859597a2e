package com.obrolio.stellarascent.physics;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision shapes a server player meets while holding a handle. */
public final class HeldHandleCollision {
	/** Passes the shapes through unchanged. */
	public static List<VoxelShape> serverShapes(ServerPlayer player, List<VoxelShape> shapes) {
		// The player is not used, and the list is returned as given.
		return shapes;
	}

	private HeldHandleCollision() {}
}
