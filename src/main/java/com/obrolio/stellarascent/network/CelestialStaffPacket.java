/*
 * Receives the client's drag or release of a celestial body while holding the creative physics
 * staff, and steers that body's rigid-body velocity on the server. Each packet first passes
 * permission, held-item and input-range checks, then resolves the body for the player's current
 * planet. An active packet sets linear and angular velocities toward the requested position and
 * orientation. An inactive packet caps the velocity the body keeps after release. ACTIVE_DRAGS is
 * shared across all players and lets the grab message and log entry fire once per drag.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CelestialSystem;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Lets a player holding the creative physics staff drag a celestial body by
 * steering the velocity of its rigid body on the server.
 */
public record CelestialStaffPacket(int bodyId, boolean active, double targetX, double targetY, double targetZ,
	double rotationX, double rotationY, double rotationZ, double rotationW) implements CustomPacketPayload {

	// Players currently dragging a celestial body, so the grab is announced only once.
	private static final Set<UUID> ACTIVE_DRAGS = ConcurrentHashMap.newKeySet();
	/**
	 * Cap on steered and released linear speed, in the same units the rigid-body handle reports.
	 */
	private static final double MAX_LINEAR_SPEED = 128.0;
	/**
	 * Angular speed cap of 12 degrees expressed in radians, about 0.209.
	 */
	private static final double MAX_ANGULAR_SPEED = Math.toRadians(12.0);

	public static final Type<CelestialStaffPacket> TYPE =
		new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "celestial_staff"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CelestialStaffPacket> STREAM_CODEC =
		StreamCodec.of(CelestialStaffPacket::encode, CelestialStaffPacket::decode);

	/**
	 * Field order here must match the read order in decode exactly.
	 */
	private static void encode(RegistryFriendlyByteBuf buffer, CelestialStaffPacket packet) {
		buffer.writeVarInt(packet.bodyId);
		buffer.writeBoolean(packet.active);
		buffer.writeDouble(packet.targetX);
		buffer.writeDouble(packet.targetY);
		buffer.writeDouble(packet.targetZ);
		buffer.writeDouble(packet.rotationX);
		buffer.writeDouble(packet.rotationY);
		buffer.writeDouble(packet.rotationZ);
		buffer.writeDouble(packet.rotationW);
	}

	private static CelestialStaffPacket decode(RegistryFriendlyByteBuf buffer) {
		return new CelestialStaffPacket(
			buffer.readVarInt(), buffer.readBoolean(),
			buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
			buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	/**
	 * Runs on the main thread through enqueueWork, since it touches players, levels and physics
	 * handles.
	 */
	public static void handleServer(CelestialStaffPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)
				|| !ResearchService.staffAllowed(player) || !holdingStaff(player)) {
				return;
			}
			PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(player.serverLevel());
			// Release stops any staff drag, clears the once-per-drag marker and leaves the body
			// moving, but with each velocity capped to its limit so a throw keeps its direction
			// without exceeding the caps.
			if (!packet.active) {
				staff.stopDragging(player.getUUID());
				ACTIVE_DRAGS.remove(player.getUUID());
				ServerSubLevel body = resolveBody(player, packet.bodyId);
				if (body != null) {
					RigidBodyHandle handle = RigidBodyHandle.of(body);
					if (handle != null && handle.isValid()) {
						Vector3d linear = handle.getLinearVelocity(new Vector3d());
						Vector3d angular = handle.getAngularVelocity(new Vector3d());
						// A non-finite or huge current velocity is left untouched rather than fed
						// into the subtraction below.
						if (!finiteVector(linear) || !finiteVector(angular)) return;
						Vector3d safeLinear = bounded(linear, MAX_LINEAR_SPEED);
						Vector3d safeAngular = bounded(angular, MAX_ANGULAR_SPEED);
						// Adding bounded minus current turns the body's velocity into the bounded
						// one; with linear speed 200 the result has speed 128 in the same
						// direction.
						handle.addLinearAndAngularVelocity(
							safeLinear.sub(linear), safeAngular.sub(angular));
					}
				}
				return;
			}
			// Only bodies 0 to 2 are accepted, and coordinates must be under 1e8 in magnitude;
			// quaternion parts may exceed 1 by 0.0001 to allow rounding of a unit quaternion.
			if (packet.bodyId < 0 || packet.bodyId > 2 || !finite(packet.targetX)
				|| !finite(packet.targetY) || !finite(packet.targetZ)
				|| !finiteUnit(packet.rotationX) || !finiteUnit(packet.rotationY)
				|| !finiteUnit(packet.rotationZ) || !finiteUnit(packet.rotationW)) return;

			ServerSubLevel body = resolveBody(player, packet.bodyId);
			if (body == null) return;
			CelestialSystem.Body kind = CelestialSystem.Body.byId(packet.bodyId);
			// The client target is mapped through proxyTarget before use, and the mapped point is
			// checked again because the mapping may produce out-of-range values.
			Vec3 mapped = CelestialSystem.proxyTarget(player.serverLevel(), kind,
				new Vec3(packet.targetX, packet.targetY, packet.targetZ));
			if (!finite(mapped.x) || !finite(mapped.y) || !finite(mapped.z)) return;

			// Any ordinary staff drag by this player is stopped so only this velocity steering
			// moves the body.
			staff.stopDragging(player.getUUID());
			RigidBodyHandle handle = RigidBodyHandle.of(body);
			if (handle == null || !handle.isValid()) return;
			Pose3d pose = body.logicalPose();
			// Desired velocity is eight times the offset to the target: 10 blocks away on x gives
			// 80, while 20 blocks gives 160, which clampLength cuts to 128.
			Vector3d desiredLinear = new Vector3d(
				mapped.x - pose.position().x(), mapped.y - pose.position().y(),
				mapped.z - pose.position().z()).mul(8.0);
			clampLength(desiredLinear, MAX_LINEAR_SPEED);
			Vector3d currentLinear = handle.getLinearVelocity(new Vector3d());
			if (!finiteVector(currentLinear)) return;

			Quaterniond orientation = new Quaterniond(
				packet.rotationX, packet.rotationY, packet.rotationZ, packet.rotationW);
			// A near-zero quaternion has no direction and cannot be normalized, so such a packet
			// is dropped.
			if (orientation.lengthSquared() < 1.0E-8) return;
			orientation.normalize();
			// Target orientation times the inverse of the current one is the rotation still
			// needed.
			Quaterniond rotationDelta = new Quaterniond(orientation)
				.mul(new Quaterniond(pose.orientation()).conjugate()).normalize();
			AxisAngle4d axisAngle = new AxisAngle4d().set(rotationDelta);
			double angle = axisAngle.angle;
			// An axis-angle angle above pi is wrapped to its negative so the body turns the short
			// way; 300 degrees becomes -60 degrees about the same axis.
			if (angle > Math.PI) angle -= Math.PI * 2.0;
			Vector3d desiredAngular = new Vector3d(axisAngle.x, axisAngle.y, axisAngle.z)
				.mul(angle * 8.0);
			clampLength(desiredAngular, MAX_ANGULAR_SPEED);
			Vector3d currentAngular = handle.getAngularVelocity(new Vector3d());
			if (!finiteVector(currentAngular)) return;
			// Adding desired minus current makes the resulting velocities equal the desired ones
			// for this packet.
			handle.addLinearAndAngularVelocity(
				desiredLinear.sub(currentLinear), desiredAngular.sub(currentAngular));
			// Set.add returns true only when the player was not yet marked, so the message and log
			// happen on the first active packet after a release.
			if (ACTIVE_DRAGS.add(player.getUUID())) {
				player.displayClientMessage(Component.literal("Physics staff grabbed "
					+ body.getName() + " — release while moving to throw"), true);
				StellarAscent.LOGGER.info("{} directly grabbed celestial Sable body {} ({})",
					player.getGameProfile().getName(), body.getUniqueId(),
					CelestialSystem.Body.byId(packet.bodyId).displayName());
			}
		});
	}

	private static boolean holdingStaff(ServerPlayer player) {
		return staff(player.getMainHandItem()) || staff(player.getOffhandItem());
	}

	/**
	 * Returns null for out-of-range ids, players in transit, dead bodies, removed or safe-locked
	 * sub-levels.
	 */
	private static ServerSubLevel resolveBody(ServerPlayer player, int bodyId) {
		if (bodyId < 0 || bodyId > 2 || UniverseTravel.transit(player)) return null;
		int planet = UniverseTravel.planet(player);
		CelestialSystem.Body kind = CelestialSystem.Body.byId(bodyId);
		// Body 0 is the planet the player is on; bodies 1 and 2 resolve only when that planet is
		// 0.
		if (!CelestialSystem.isUniverseBodyAlive(kind, planet) || (bodyId != 0 && planet != 0)) return null;
		ServerSubLevel body = bodyId == 0
			? PlanetSubLevels.body(player.serverLevel(), planet)
			: CelestialSystem.body(player.serverLevel(), kind);
		return body == null || body.isRemoved() || CelestialSystem.isSafeLocked(body) ? null : body;
	}

	/**
	 * Matches the staff by registry id, so any stack of that item counts regardless of its data.
	 */
	private static boolean staff(ItemStack stack) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return id != null && id.getNamespace().equals("simulated")
			&& id.getPath().equals("creative_physics_staff");
	}

	private static boolean finite(double value) {
		// Besides NaN and infinity, rejects magnitudes of 1e8 or more.
		return Double.isFinite(value) && Math.abs(value) < 1.0E8;
	}

	private static boolean finiteUnit(double value) {
		return Double.isFinite(value) && Math.abs(value) <= 1.0001;
	}

	private static boolean finiteVector(Vector3d value) {
		return finite(value.x) && finite(value.y) && finite(value.z);
	}

	private static void clampLength(Vector3d value, double maximum) {
		double length = value.length();
		// The 1e-9 guard avoids dividing by a near-zero length.
		if (length > maximum && length > 1.0E-9) value.mul(maximum / length);
	}

	private static Vector3d bounded(Vector3d value, double maximum) {
		// Works on a copy so the caller can still subtract the original vector.
		Vector3d result = new Vector3d(value);
		clampLength(result, maximum);
		return result;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
