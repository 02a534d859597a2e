/*
 * Sends three strings — action, target and value — from client to server. There they are passed
 * with the sending player to `PartyService.request` on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.party.PartyService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PartyRequest(String action, String target, String value) implements CustomPacketPayload {
    public static final Type<PartyRequest> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "party_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PartyRequest> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> {
                // Length caps of 16, 64 and 128 characters apply on both write and read. A longer
                // string fails encoding, and an oversized incoming one fails decoding.
                b.writeUtf(p.action, 16);
                b.writeUtf(p.target, 64);
                b.writeUtf(p.value, 128);
            }, b -> new PartyRequest(b.readUtf(16), b.readUtf(64), b.readUtf(128)));

    public static void handle(PartyRequest p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // Non-player contexts are dropped without a reply.
            if (c.player() instanceof ServerPlayer player) PartyService.request(player, p);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
