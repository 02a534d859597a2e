/*
 * Reports a thruster strike on one block of a ship, identified by the ship's UUID, a block
 * position and an int seed. The codec writes those three fields in that order, and the handler
 * queues the packet for ThrusterDamageRenderer.strike on the client.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ThrusterDamageRenderer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-to-client thruster strike at one block of a ship. */
public record ThrusterStrikePacket(UUID ship, BlockPos pos, int seed) implements CustomPacketPayload {
    public static final Type<ThrusterStrikePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "thruster_strike"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ThrusterStrikePacket> STREAM_CODEC = StreamCodec.ofMember(ThrusterStrikePacket::encodeStrike, ThrusterStrikePacket::decodeStrike);
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Rendering is queued through the context, not run inside the handler call.
     */
    public static void handle(ThrusterStrikePacket p, IPayloadContext c) { c.enqueueWork(() -> ThrusterDamageRenderer.strike(p)); }
    /**
     * Reads ship, position and seed in the same order encodeStrike writes them.
     */
    private static ThrusterStrikePacket decodeStrike(RegistryFriendlyByteBuf b) { return new ThrusterStrikePacket(b.readUUID(), b.readBlockPos(), b.readInt()); }
    /**
     * The seed goes out as a fixed four-byte int.
     */
    private static void encodeStrike(ThrusterStrikePacket p, RegistryFriendlyByteBuf b) { b.writeUUID(p.ship); b.writeBlockPos(p.pos); b.writeInt(p.seed); }
}
