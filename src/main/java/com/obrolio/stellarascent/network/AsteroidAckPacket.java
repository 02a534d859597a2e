/*
 * Client-to-server acknowledgement that names an asteroid body by UUID. The payload is only the
 * UUID. handle runs on the main thread and passes the sending player and the UUID to
 * AsteroidTravel.acknowledge.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.universe.AsteroidTravel;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sent by the client to acknowledge the given asteroid body. */
public record AsteroidAckPacket(UUID body) implements CustomPacketPayload 
{
	public static final Type<AsteroidAckPacket> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("stellarascent", "asteroid_ack"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AsteroidAckPacket> STREAM_CODEC =
		StreamCodec.ofMember(AsteroidAckPacket::encode, AsteroidAckPacket::decode);

	private void encode(RegistryFriendlyByteBuf buf) 
	{
		buf.writeUUID(body);
	}

	private static AsteroidAckPacket decode(RegistryFriendlyByteBuf buf) 
	{
		return new AsteroidAckPacket(buf.readUUID());
	}

	public static void handle(AsteroidAckPacket packet, IPayloadContext context) 
	{
		context.enqueueWork(() -> 
			{
				Player target = context.player();
				// The pattern check passes only a ServerPlayer on. If context.player() is any
				// other kind of Player, the packet does nothing.
				if (target instanceof ServerPlayer player)
					AsteroidTravel.acknowledge(player, packet.body);
			});
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
