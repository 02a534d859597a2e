/*
 * Acknowledges a boat frame: the client sends a frame UUID and a vehicle UUID, and the server
 * passes them with the sending player to NativeBoatTerrain.acknowledge on the game thread. It
 * carries the same two ids that a BoatFramePacket begins with.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.huge.NativeBoatTerrain;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BoatFrameAckPacket(UUID frame, UUID vehicle) implements CustomPacketPayload {
    public static final Type<BoatFrameAckPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "boat_frame_ack"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoatFrameAckPacket> STREAM_CODEC =
            StreamCodec.ofMember(BoatFrameAckPacket::encode, BoatFrameAckPacket::decode);

    /**
     * Frame is written before vehicle and decode reads them in that order; both are UUIDs, so
     * swapping one side would silently exchange the ids.
     */
    private void encode(RegistryFriendlyByteBuf b) { b.writeUUID(frame); b.writeUUID(vehicle); }

    private static BoatFrameAckPacket decode(RegistryFriendlyByteBuf b) {
        return new BoatFrameAckPacket(b.readUUID(), b.readUUID());
    }

    public static void handle(BoatFrameAckPacket p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // Packets without a server player behind them are ignored.
            if (c.player() instanceof ServerPlayer sp) {
                NativeBoatTerrain.acknowledge(sp, p);
            }
        });
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
