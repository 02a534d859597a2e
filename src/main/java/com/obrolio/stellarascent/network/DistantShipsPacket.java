/*
 * Sends the client a list of distant ship contacts, each with id, system number, position,
 * velocity and radius. The compact constructor copies the list and limits it to 256 entries, and
 * decode checks the same limit plus finite vectors and a non-negative finite radius before
 * building contacts. The handler passes the packet to DistantShips on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.DistantShips;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client list of distant ship contacts, at most 256 and all finite. */
public record DistantShipsPacket(List<Contact> ships) implements CustomPacketPayload {
	public DistantShipsPacket {
		// List.copyOf makes the list unmodifiable and rejects null entries, so later changes to
		// the caller's list do not affect the packet.
		ships = List.copyOf(ships);
		if (ships.size() > 256) throw new IllegalArgumentException("Ship contact limit");
	}

	public record Contact(UUID id, int system, Vec3 position, Vec3 velocity, double radius) {
	}

	public static final Type<DistantShipsPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "distant_ships"));
	public static final StreamCodec<RegistryFriendlyByteBuf, DistantShipsPacket> STREAM_CODEC = StreamCodec.ofMember(
		DistantShipsPacket::encode, DistantShipsPacket::decode);

	private void encode(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(ships.size());
		for (Contact contact : ships) {
			buffer.writeUUID(contact.id);
			buffer.writeVarInt(contact.system);
			vector(buffer, contact.position);
			vector(buffer, contact.velocity);
			buffer.writeDouble(contact.radius);
		}
	}

	private static DistantShipsPacket decode(RegistryFriendlyByteBuf buffer) {
		int count = buffer.readVarInt();
		// The count is checked before the loop so a large or negative count cannot drive reading.
		if (count < 0 || count > 256) throw new IllegalArgumentException("Ship contact limit");
		ArrayList<Contact> ships = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			UUID id = buffer.readUUID();
			int system = buffer.readVarInt();
			Vec3 position = vector(buffer);
			Vec3 velocity = vector(buffer);
			double radius = buffer.readDouble();
			// A squared length is infinite or NaN whenever any component is, so one check covers
			// all three components.
			if (!Double.isFinite(position.lengthSqr()) || !Double.isFinite(velocity.lengthSqr())
				|| !Double.isFinite(radius) || radius < 0.0) {
				throw new IllegalArgumentException("Ship contact");
			}
			ships.add(new Contact(id, system, position, velocity, radius));
		}
		return new DistantShipsPacket(ships);
	}

	/**
	 * Writes x, y, z in the same order the reading overload below expects.
	 */
	private static void vector(RegistryFriendlyByteBuf buffer, Vec3 v) {
		buffer.writeDouble(v.x);
		buffer.writeDouble(v.y);
		buffer.writeDouble(v.z);
	}

	private static Vec3 vector(RegistryFriendlyByteBuf buffer) {
		return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	public static void handle(DistantShipsPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> DistantShips.receive(packet));
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
