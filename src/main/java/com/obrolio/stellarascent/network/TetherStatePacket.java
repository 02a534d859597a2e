/*
 * Describes a tether between a player and a ship: an anchor point, a length and an attached flag.
 * The codec writes the two UUIDs, the anchor, the length and the flag in a fixed order, and the
 * handler passes the packet to SpaceEquipmentClient.tether through the context's work queue.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.SpaceEquipmentClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-to-client tether state. */
public record TetherStatePacket(UUID player, UUID ship, Vec3 anchor, double length, boolean attached) implements CustomPacketPayload {
    public static final Type<TetherStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "tether_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TetherStatePacket> STREAM_CODEC = StreamCodec.ofMember(TetherStatePacket::encodeState, TetherStatePacket::decodeState);
    /**
     * The client update runs as queued work rather than inside the handler call.
     */
    public static void handle(TetherStatePacket p, IPayloadContext c) { c.enqueueWork(() -> SpaceEquipmentClient.tether(p)); }
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Constructor arguments are evaluated left to right, so the reads follow the write order in
     * encodeState.
     */
    private static TetherStatePacket decodeState(RegistryFriendlyByteBuf b) { return new TetherStatePacket(b.readUUID(), b.readUUID(), b.readVec3(), b.readDouble(), b.readBoolean()); }
    /**
     * Field order here must stay in step with decodeState; no field carries a length or tag.
     */
    private static void encodeState(TetherStatePacket p, RegistryFriendlyByteBuf b) { b.writeUUID(p.player); b.writeUUID(p.ship); b.writeVec3(p.anchor); b.writeDouble(p.length); b.writeBoolean(p.attached); }
}
