package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Passive contact handling for players high above a streamed planet surface. */
public final class PassiveSpaceContact {
	/** Altitude above the surface beyond which passive contact applies. */
	private static final double EVA_ALTITUDE = 384.0;

	private PassiveSpaceContact() {}

	/** True for a free, awake player whose altitude above the streamed surface exceeds the threshold. */
	public static boolean active(Entity entity) {
		// Riding or sleeping players never get passive contact.
		if (!(entity instanceof Player player) || player.isPassenger() || player.isSleeping()) return false;
		if (player instanceof ServerPlayer server) {
			// The server measures altitude through the player's portal frame; no window means
			// inactive.
			HugeWorldRuntime.Habitat window = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(server));
			return window != null && window.frame().patch().surface().fromBody(
					window.frame().sceneToBody(new org.joml.Vector3d(player.getX(), player.getY(), player.getZ())))
					.height() > EVA_ALTITUDE;
		}
		// Elsewhere only the local client world is measured, at full partial tick.
		return ClientHugeWorld.local() && ClientHugeWorld.altitude(player.position(), 1.0f) > EVA_ALTITUDE;
	}

	/** Clamps each axis of the resolved motion between zero and the requested motion. */
	public static Vec3 limit(Vec3 resolved, Vec3 requested) {
		return new Vec3(axis(resolved.x, requested.x),
				axis(resolved.y, requested.y),
				axis(resolved.z, requested.z));
	}

	/** Removes the inward component of the velocity relative to the surface, keeping tangential drift. */
	public static Vec3 land(Vec3 velocity, Vec3 surfaceVelocity, Vec3 outwardNormal) {
		double inward = velocity.subtract(surfaceVelocity).dot(outwardNormal);
		// Only motion toward the surface, relative to the surface's own velocity, is removed;
		// separating motion passes through unchanged.
		return inward < 0 ? velocity.subtract(outwardNormal.scale(inward)) : velocity;
	}

	private static double axis(double actual, double wanted) {
		// The range always includes zero, so resolved motion never reverses direction or exceeds
		// the request.
		return Math.clamp(actual, Math.min(0, wanted), Math.max(0, wanted));
	}
}
