/*
 * Sends the removed members of one system's shared asteroid belt to the client as a bit set packed
 * into longs. The compact constructor bounds the system and the array length. decode checks the
 * length again before allocating. handle gives the packet to ClientAsteroidBelt.removed on the
 * main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientAsteroidBelt;

import com.obrolio.stellarascent.universe.UniverseCatalog;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The shared belt's removals, as a bit set. */
public record AsteroidBeltPacket(int system, long[] removed) implements CustomPacketPayload 
{
	public static final Type<AsteroidBeltPacket> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("stellarascent", "asteroid_belt"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AsteroidBeltPacket> STREAM_CODEC =
		StreamCodec.ofMember(AsteroidBeltPacket::encode, AsteroidBeltPacket::decode);

	public AsteroidBeltPacket 
	{
		// A cap of 20512 longs allows at most 20512 * 64 = 1,312,768 bits, or 164,096 bytes of bit
		// data.
		if (system < 0 || system > UniverseCatalog.MAX_SYSTEM || removed.length > 20512)
			throw new IllegalArgumentException("Belt budget");
		// Because of the clone, later writes to the array the caller passed in do not change this
		// packet.
		removed = removed.clone();
	}

	private void encode(RegistryFriendlyByteBuf buf) 
	{
		buf.writeVarInt(system);
		buf.writeVarInt(removed.length);
		for (long l : removed) buf.writeLong(l);
	}

	private static AsteroidBeltPacket decode(RegistryFriendlyByteBuf buf) 
	{
		int system = buf.readVarInt();
		int n = buf.readVarInt();
		// The count is checked before new long[n], so a bad or negative count fails without a
		// large allocation.
		if (n < 0 || n > 20512) throw new IllegalArgumentException("Belt budget");
		long[] bits = new long[n];
		for (int i = 0; i < n; i++) 
			bits[i] = buf.readLong();
		return new AsteroidBeltPacket(system, bits);
	}

	public static void handle(AsteroidBeltPacket packet, IPayloadContext context) 
	{
		context.enqueueWork(() -> ClientAsteroidBelt.removed(packet));
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
