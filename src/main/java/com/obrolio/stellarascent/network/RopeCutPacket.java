/*
 * Carries a player UUID and an offhand flag to the client, where the rope-cutter code receives
 * them on the game thread. The compact constructor throws NullPointerException for a null UUID, so
 * a packet can never be built or sent without a player. A decoded UUID is never null.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.RopeCuttersClient;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RopeCutPacket(UUID player, boolean offhand) implements CustomPacketPayload {
    public static final Type<RopeCutPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "rope_cut"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RopeCutPacket> STREAM_CODEC = StreamCodec.ofMember((packet, buffer) -> { buffer.writeUUID(packet.player); buffer.writeBoolean(packet.offhand); }, buffer -> new RopeCutPacket(buffer.readUUID(), buffer.readBoolean()));
    public RopeCutPacket { Objects.requireNonNull(player); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(RopeCutPacket packet, IPayloadContext context) { context.enqueueWork(() -> RopeCuttersClient.receive(packet)); }
}
