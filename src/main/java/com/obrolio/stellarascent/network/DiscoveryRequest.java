/*
 * Carries a discovery query from client to server: action, id, value, filter, sort order, page,
 * revision and a position. The codec caps each string field, and the handler passes requests from
 * server players to DiscoveryService on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.discovery.DiscoveryService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DiscoveryRequest(String action, String id, String value, String filter, String order, int page,
                               long revision, double x, double y, double z) implements CustomPacketPayload {
    public static final Type<DiscoveryRequest> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "discovery_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DiscoveryRequest> STREAM_CODEC =
            StreamCodec.ofMember((packet, out) -> {
                // String caps are 16, 96, 128, 16 and 16 characters in field order; write and read
                // limits must stay paired.
                out.writeUtf(packet.action, 16);
                out.writeUtf(packet.id, 96);
                out.writeUtf(packet.value, 128);
                out.writeUtf(packet.filter, 16);
                out.writeUtf(packet.order, 16);
                out.writeVarInt(packet.page);
                out.writeLong(packet.revision);
                out.writeDouble(packet.x);
                out.writeDouble(packet.y);
                out.writeDouble(packet.z);
            }, buf -> new DiscoveryRequest(buf.readUtf(16), buf.readUtf(96), buf.readUtf(128),
                    buf.readUtf(16), buf.readUtf(16), buf.readVarInt(), buf.readLong(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble()));

    public static DiscoveryRequest query(String action, String id, String value, String filter, String order, int page, long revision) {
        // Builds a request for queries that carry no position, filling the coordinates with zero.
        return new DiscoveryRequest(action, id, value, filter, order, page, revision, 0, 0, 0);
    }

    public static void handle(DiscoveryRequest request, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // The request is passed on only when the sender is a server player.
                DiscoveryService.request(player, request);
            }
        });
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
