/*
 * Tracks which habitat each server-side boat floats in and carries boats across when a habitat's
 * surface frame changes. observe assigns a boat to the habitat whose body matches its water frame.
 * rebaseResidents moves boats with no player driver, while rebase moves a player's boat, records
 * it in awaiting and sends the driver a frame packet. Until acknowledge receives a matching reply,
 * or while NativeBoatLogin holds the boat, residentMove blocks every move; otherwise it passes
 * driver moves accepted by HugeWorldRuntime and other moves whose swept pages lie in the nearby
 * habitat.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.BoatConnectionFrame;
import com.obrolio.stellarascent.physics.BoatFrameAccess;
import com.obrolio.stellarascent.physics.BoatWaterFrame;

import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Tracks boats floating on huge-world habitats and moves them between surface frames.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class NativeBoatTerrain {
	// Each boat maps to the habitat whose body carries the water it floats on.
	private static final Map<Boat, HugeWorldRuntime.Habitat> residents = new WeakHashMap<>();

	public static boolean resident(Entity entity) {
		return entity instanceof Boat boat && residents.containsKey(boat);
	}

	/**
	 * Tracking continues only while the boat is live in the player's level, belongs to the
	 * player's current habitat and is within 256 blocks, compared as a squared distance of 65536.
	 */
	public static boolean keepTracking(Boat boat, ServerPlayer player) {
		if (boat.isRemoved() || boat.level() != player.level())
			return false;
		var resident = residents.get(boat);
		if (resident == null)
			return false;
		var habitat = HugeWorldRuntime.habitat(player);
		return habitat != null && resident.id().equals(habitat.id())
				&& boat.distanceToSqr(player) <= 256d * 256d;
	}

	@SubscribeEvent
	public static void observe(EntityTickEvent.Pre event) {
		if (event.getEntity() instanceof Boat boat && boat.level() instanceof ServerLevel level
				&& HugeWorldFormat.enabled(level)) {
			BoatWaterFrame water = BoatWaterFrame.find(boat);
			if (water == null)
				return;
			// Already assigned to the habitat on this water's body, so nothing changes; if no
			// retained habitat matches below, any older assignment is left in place.
			var old = residents.get(boat);
			if (old != null && old.scene().body() == water.body())
				return;
			for (var habitat : HugeWorldRuntime.retainedHabitats(level)) {
				if (habitat.scene().body() == water.body()) {
					residents.put(boat, habitat);
					com.obrolio.stellarascent.physics.CabinEntityForces.leaseAt(boat, boat.position());
					break;
				}
			}
		}
	}

	/** Moves boats without a player driver from the old habitat into the next one. */
	public static void rebaseResidents(
			ServerLevel level,
			java.util.UUID old,
			HugeWorldRuntime.Habitat next,
			HugeSurfaceFrame from) {
		// Iterates a snapshot because the loop writes new habitats back into residents; boats with
		// a player driver are skipped, as those go through rebase and its acknowledgement.
		for (Map.Entry<Boat, HugeWorldRuntime.Habitat> entry : List.copyOf(residents.entrySet())) {
			Boat boat = entry.getKey();
			if (boat == null || boat.isRemoved() || boat.level() != level
					|| !entry.getValue().id().equals(old)
					|| boat.getControllingPassenger() instanceof ServerPlayer)
				continue;
			// Position passes through body coordinates: out of the old frame, then into the new
			// one.
			org.joml.Vector3d local = from.sceneToBody(new org.joml.Vector3d(boat.getX(), boat.getY(), boat.getZ()));
			org.joml.Vector3d world = next.frame().bodyToScene(local);
			// Delta movement is per tick; scaling by 20 gives per second for transferVelocity and
			// 0.05 converts back, so 0.1 per tick goes in as 2 per second.
			Vec3 carried = HugeShipPhysics.transferVelocity(level, from, next.frame(),
					boat.position(), boat.getDeltaMovement().scale(20d)).scale(0.05d);
			org.joml.Quaterniond correction = next.frame().cosmicToScene().mul(from.sceneToCosmic());
			org.joml.Vector3d look = correction.transform(new org.joml.Vector3d(
					boat.getLookAngle().x, boat.getLookAngle().y, boat.getLookAngle().z));
			com.obrolio.stellarascent.physics.CabinEntityForces.leaseAt(boat, new Vec3(world.x, world.y, world.z));
			((dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension) boat)
					.sable$setPlotPosition(null);
			// Yaw follows the corrected look vector: atan2(-x, z) gives 0 for a look along +Z and
			// 90 for one along -X; pitch is kept.
			boat.absMoveTo(world.x, world.y, world.z,
					(float) Math.toDegrees(Math.atan2(-look.x, look.z)), boat.getXRot());
			boat.setDeltaMovement(carried);
			boat.fallDistance = 0f;
			((com.obrolio.stellarascent.physics.BoatFrameAccess) boat).stellarAscent$resetFrame();
			((dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension) boat)
					.sable$setTrackingSubLevel(next.scene().body());
			// Riders are re-seated after the jump so they follow the boat to its new coordinates.
			for (Entity rider : boat.getIndirectPassengers()) {
				if (rider.getVehicle() != null)
					rider.getVehicle().positionRider(rider);
			}
			residents.put(boat, next);
			level.getChunkSource().broadcast(boat, new ClientboundTeleportEntityPacket(boat));
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		residents.clear();
		awaiting.clear();
	}

	/**
	 * Boats moved by rebase, mapped to the frame UUID their driver must acknowledge.
	 */
	private static final Map<Boat, java.util.UUID> awaiting = new WeakHashMap<>();

	public static boolean awaiting(Boat boat) {
		if (com.obrolio.stellarascent.world.huge.NativeBoatLogin.waiting(boat))
			return true;
		if (!awaiting.containsKey(boat))
			return false;
		// A boat whose driver has left stops waiting, since no acknowledgement can arrive for it.
		if (!(boat.getControllingPassenger() instanceof ServerPlayer)) {
			awaiting.remove(boat);
			return false;
		}
		return true;
	}

	public static void acknowledge(ServerPlayer player, com.obrolio.stellarascent.network.BoatFrameAckPacket ack) {
		// All checks must pass: the sender drives this boat, the packet names it, and the frame is
		// both the player's current one and the one awaited; any mismatch leaves the boat waiting.
		if (!(player.getRootVehicle() instanceof Boat boat)
				|| boat.getControllingPassenger() != player
				|| !boat.getUUID().equals(ack.vehicle())
				|| !ack.frame().equals(com.obrolio.stellarascent.world.huge.HugeWorldRuntime.frameId(player))
				|| !ack.frame().equals(awaiting.get(boat)))
			return;
		awaiting.remove(boat);
	}

	public static boolean rebase(
			ServerPlayer player,
			java.util.UUID next,
			HugeSurfaceFrame from,
			HugeSurfaceFrame to,
			dev.ryanhcode.sable.sublevel.SubLevel terrain,
			Vec3 acceptedMotion) {
		// Once the root vehicle is a boat the method always returns true.
		if (!(player.getRootVehicle() instanceof Boat boat))
			return false;
		org.joml.Vector3d local = from.sceneToBody(new org.joml.Vector3d(boat.getX(), boat.getY(), boat.getZ()));
		org.joml.Vector3d scene = to.bodyToScene(local);
		org.joml.Quaterniond correction = to.cosmicToScene().mul(from.sceneToCosmic());
		org.joml.Vector3d look = correction.transform(new org.joml.Vector3d(
				boat.getLookAngle().x, boat.getLookAngle().y, boat.getLookAngle().z));
		// acceptedMotion, when given, replaces the boat's own velocity; arrive passes zero.
		Vec3 motion = acceptedMotion == null ? boat.getDeltaMovement() : acceptedMotion;
		Vec3 carried = HugeShipPhysics.transferVelocity(player.serverLevel(), from, to,
				boat.position(), motion.scale(20d)).scale(0.05d);
		// A correction without a vector part is a pure translation; the current angles are kept.
		boolean translation = Math.abs(correction.x) + Math.abs(correction.y) + Math.abs(correction.z) < 1.0E-10;
		float yaw = translation ? boat.getYRot() : (float) Math.toDegrees(Math.atan2(-look.x, look.z));
		// Clamping keeps a look component rounded slightly past 1 from making asin return NaN.
		float pitch = translation ? boat.getXRot() :
				(float) Math.toDegrees(-Math.asin(Math.clamp(look.y, -1d, 1d)));
		com.obrolio.stellarascent.physics.CabinEntityForces.leaseAt(boat, new Vec3(scene.x, scene.y, scene.z));
		((EntityStickExtension) boat).sable$setPlotPosition(null);
		boat.absMoveTo(scene.x, scene.y, scene.z, yaw, pitch);
		boat.setDeltaMovement(carried);
		boat.fallDistance = 0f;
		((BoatFrameAccess) boat).stellarAscent$resetFrame();
		((EntityMovementExtension) boat).sable$setTrackingSubLevel(terrain);
		// Previous positions are set to the new one so the jump does not read as a single tick of
		// movement.
		boat.xo = boat.xOld = boat.getX();
		boat.yo = boat.yOld = boat.getY();
		boat.zo = boat.zOld = boat.getZ();
		for (Entity rider : boat.getIndirectPassengers()) {
			com.obrolio.stellarascent.physics.CabinEntityForces.leaseAt(rider, boat.position());
			Vec3 view = rider.getLookAngle();
			org.joml.Vector3d riderLook = correction.transform(
					new org.joml.Vector3d(view.x, view.y, view.z));
			// Angles are read before re-seating so the head turn below can be measured against
			// them.
			float ry = rider.getYRot();
			float rx = rider.getXRot();
			float head = rider.getYHeadRot();
			if (rider.getVehicle() != null)
				rider.getVehicle().positionRider(rider);
			// Each rider's view turns with the same correction as the boat.
			rider.setYRot(translation
					? ry
					: (float) Math.toDegrees(Math.atan2(-riderLook.x, riderLook.z)));
			rider.setXRot(translation
					? rx
					: (float) Math.toDegrees(-Math.asin(Math.clamp(riderLook.y, -1d, 1d))));
			// Head yaw turns by the same amount as body yaw: head 30 with yaw going from 10 to 100
			// gives head 120.
			rider.setYHeadRot(head + rider.getYRot() - ry);
			rider.fallDistance = 0f;
		}
		((BoatConnectionFrame) player.connection).stellarAscent$resetVehicle(boat);
		player.connection.resetPosition();
		// From here residentMove returns zero until acknowledge receives this frame UUID from the
		// driver.
		awaiting.put(boat, next);
		player.serverLevel().getChunkSource().broadcast(boat, new ClientboundTeleportEntityPacket(boat));
		net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
				new com.obrolio.stellarascent.network.BoatFramePacket(next, boat.getUUID(),
						boat.position(), carried, yaw, pitch, correction));
		return true;
	}

	/**
	 * Filter applied to a requested boat move: returns it unchanged, or zero to block it.
	 */
	public static Vec3 residentMove(Boat boat, Vec3 requested) {
		if (NativeBoatLogin.waiting(boat))
			return Vec3.ZERO;
		// Passes unchanged for noPhysics, a boat riding something, a move shorter than 1e-6 blocks
		// (squared 1e-12), or a boat inside a sable sub-level.
		if (boat.noPhysics || boat.isPassenger() || requested.lengthSqr() < 1.0E-12
				|| dev.ryanhcode.sable.Sable.HELPER.getContaining(boat) != null)
			return requested;
		// Outside a huge-format server level, clients defer to ClientBoatFrame and servers pass
		// the move.
		if (!(boat.level() instanceof ServerLevel level) || !HugeWorldFormat.enabled(level)) {
			return boat.level().isClientSide
					? com.obrolio.stellarascent.client.ClientBoatFrame.residentMove(boat, requested)
					: requested;
		}
		if (awaiting(boat)) {
			return Vec3.ZERO;
		}
		// A driver step that HugeWorldRuntime rejects falls through to the block at the end.
		if (boat.getControllingPassenger() instanceof ServerPlayer driver) {
			if (HugeWorldRuntime.acceptBoatStep(driver, boat, requested))
				return requested;
		} else {
			var habitat = HugeEcology.near(level, boat.position());
			if (habitat == null)
				return requested;
			// A boat without a player driver may move only if every page swept by the move lies in
			// the nearby habitat's scene.
			var pages = MovementPages.swept(habitat.frame(),
					new org.joml.Vector3d(boat.getX(), boat.getY(), boat.getZ()),
					new org.joml.Vector3d(requested.x, requested.y, requested.z),
					boat.getBbWidth(), boat.getBbHeight());
			if (pages.stream().allMatch(habitat.scene()::contains))
				return requested;
		}
		// Blocked moves also clear velocity so the rejected motion does not carry over.
		boat.setDeltaMovement(Vec3.ZERO);
		boat.fallDistance = 0f;
		return Vec3.ZERO;
	}
	private NativeBoatTerrain() { }
}
