/*
 * Holds a player's boat in place across a server login and restores it in the destination surface
 * frame once the player arrives. capture and save write the boat's UUID, frame and body-space
 * position into the player's persistent data under TAG. login reads that record back, or builds a
 * fallback frame, then registers a Pending entry and freezes the boat. hold and the
 * highest-priority tick cancel in before keep it frozen until arrive hands it to
 * NativeBoatTerrain.rebase. removing and removed bracket a player's removal so capture does not
 * rewrite the record meanwhile.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Two-phase native boat login: the boat is held on login and restored once the player arrives. */
@EventBusSubscriber(modid = "stellarascent")
public final class NativeBoatLogin {
	public static final String TAG = "StellarBoatPassenger";
	private record Pending(Boat boat, HugeSurfaceFrame frame, Vec3 position, boolean noGravity) {
	}
	/**
	 * Keyed by player UUID; an entry lives from login until arrive or removing takes it out, and
	 * while it exists capture leaves the saved record alone.
	 */
	private static final Map<java.util.UUID, Pending> pending = new HashMap<>();
	/**
	 * Weak set, so a boat discarded while held is not kept referenced; waiting tests membership
	 * here.
	 */
	private static final Set<Boat> held = Collections.newSetFromMap(new WeakHashMap<>());
	private static final Set<java.util.UUID> removing = new HashSet<>();

	public static boolean waiting(Boat boat) {
		return !boat.level().isClientSide && held.contains(boat);
	}

	/** Records the player's boat and its surface address, or clears a stale record when not in a boat. */
	public static void capture(ServerPlayer player) {
		if (removing.contains(player.getUUID()) || pending.containsKey(player.getUUID()) || !HugeWorldRuntime.enabled(player)
				|| !player.isAlive())
			return;
		if (player.getRootVehicle() instanceof Boat boat) {
			var habitat = HugeWorldRuntime.habitat(player);
			if (habitat == null)
				return;
			save(player, boat, habitat.frame(), boat.position(), boat.isNoGravity());
		} else {
			// Not in a boat: the old record is dropped so a later login cannot match a stale boat.
			player.getPersistentData().remove(TAG);
		}
	}

	public static void removing(ServerPlayer player) {
		// capture must run before the UUID is marked, because capture returns early for players in
		// removing.
		capture(player);
		removing.add(player.getUUID());
		// A boat still held from login gets its own noGravity back, since hold forced it to true.
		Pending old = pending.remove(player.getUUID());
		if (old != null) {
			held.remove(old.boat());
			old.boat().setNoGravity(old.noGravity());
		}
	}

	public static void removed(ServerPlayer player) {
		removing.remove(player.getUUID());
	}

	public static void login(ServerPlayer player, org.joml.Vector3d savedPoint, CubeSurface surface) {
		if (!(player.getRootVehicle() instanceof Boat boat))
			return;
		CompoundTag tag = player.getPersistentData().getCompound(TAG);
		HugeSurfaceFrame frame = null;
		Vec3 position = boat.position();
		boolean noGravity = boat.isNoGravity();
		try {
			// The record is used only if it names this exact boat and its frame lies on the same
			// body as surface; otherwise the fallback below applies.
			if (tag.hasUUID("Boat") && tag.getUUID("Boat").equals(boat.getUUID())) {
				frame = HugeSurfaceFrame.load(tag.getCompound("Frame"));
				if (frame.patch().surface().body() != surface.body()) {
					frame = null;
				} else {
					org.joml.Vector3d saved = new org.joml.Vector3d(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
					// Non-finite coordinates are handled like an unreadable frame: the catch below
					// drops to the fallback.
					if (!saved.isFinite())
						throw new IllegalArgumentException("Invalid saved boat address");
					org.joml.Vector3d at = frame.bodyToScene(saved);
					position = new Vec3(at.x, at.y, at.z);
					noGravity = tag.getBoolean("NoGravity");
				}
			}
		} catch (IllegalArgumentException ignored) {
			frame = null;
		}
		if (frame == null) {
			// Fallback: origin is the player's position minus the patch's fromBody of savedPoint,
			// with identity rotations, and position stays the boat's current scene position.
			CubeSurface.Patch patch = HugeSurfaceFrame.around(surface, savedPoint);
			org.joml.Vector3d origin = new org.joml.Vector3d(player.getX(), player.getY(), player.getZ())
					.sub(patch.fromBody(new org.joml.Vector3d(savedPoint)));
			frame = new HugeSurfaceFrame(patch, origin, new org.joml.Quaterniond(), new org.joml.Vector3d(),
					new org.joml.Quaterniond());
		}
		// Re-saving writes the chosen frame, so a relog before arrive reads the same address.
		save(player, boat, frame, position, noGravity);
		pending.put(player.getUUID(), new Pending(boat, frame, position, noGravity));
		held.add(boat);
		hold(player);
	}

	public static void hold(ServerPlayer player) {
		Pending request = pending.get(player.getUUID());
		if (request == null)
			return;
		Boat boat = request.boat();
		boat.setNoGravity(true);
		boat.setDeltaMovement(Vec3.ZERO);
		boat.fallDistance = 0f;
		boat.setPos(request.position());
		for (Entity rider : boat.getIndirectPassengers()) {
			rider.setDeltaMovement(Vec3.ZERO);
			rider.fallDistance = 0f;
		}
	}

	public static boolean arrive(
			ServerPlayer player,
			java.util.UUID next,
			HugeSurfaceFrame frame,
			dev.ryanhcode.sable.sublevel.SubLevel terrain) {
		// The entry is removed and the boat released before any check, so a failed arrival never
		// leaves the boat frozen.
		Pending request = pending.remove(player.getUUID());
		if (request == null)
			return false;
		Boat boat = request.boat();
		held.remove(boat);
		boat.setNoGravity(request.noGravity());
		if (boat.isRemoved() || player.getRootVehicle() != boat) {
			player.stopRiding();
			return false;
		}
		boat.setPos(request.position());
		boat.setDeltaMovement(Vec3.ZERO);
		boat.fallDistance = 0f;
		// rebase maps the held position from the login frame into the arrival frame with zero
		// motion.
		boolean moved = NativeBoatTerrain.rebase(player, next, request.frame(), frame, terrain, Vec3.ZERO);
		if (moved) {
			// capture now rewrites the record in the new frame; it proceeds because the pending
			// entry was already removed.
			capture(player);
			StellarAscent.LOGGER.info("BOAT LOGIN RESTORED: vehicle={} riders={} after terrain collision acknowledgement",
					boat.getUUID(),
					boat.getPassengers().size());
		}
		return moved;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void before(EntityTickEvent.Pre event) {
		if (event.getEntity() instanceof Boat boat && !boat.level().isClientSide && waiting(boat)) {
			boat.setDeltaMovement(Vec3.ZERO);
			boat.fallDistance = 0f;
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		pending.clear();
		held.clear();
		removing.clear();
	}

	/**
	 * A fresh tag replaces any earlier record; the position is stored through frame.sceneToBody
	 * and login reads it back with bodyToScene.
	 */
	private static void save(ServerPlayer player, Boat boat, HugeSurfaceFrame frame, Vec3 position, boolean noGravity) {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Boat", boat.getUUID());
		tag.put("Frame", frame.save());
		org.joml.Vector3d at = frame.sceneToBody(new org.joml.Vector3d(position.x, position.y, position.z));
		tag.putDouble("X", at.x);
		tag.putDouble("Y", at.y);
		tag.putDouble("Z", at.z);
		tag.putBoolean("NoGravity", noGravity);
		player.getPersistentData().put(TAG, tag);
	}
	private NativeBoatLogin() {
	}
}
