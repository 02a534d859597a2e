/*
 * Sends an action string and a node string to the server, where the research service handles them
 * for the sending player on the game thread. Each string has a fixed length cap: 16 for the action
 * and 80 for the node. The cap applies both on write and on read, so a longer value fails in the
 * codec before the service sees it.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.research.ResearchService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ResearchRequest(String action, String node) implements CustomPacketPayload {
    public static final Type<ResearchRequest> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "research_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResearchRequest> STREAM_CODEC = StreamCodec.ofMember((p, b) -> { b.writeUtf(p.action, 16); b.writeUtf(p.node, 80); }, b -> new ResearchRequest(b.readUtf(16), b.readUtf(80)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * A context player that is not a ServerPlayer leaves the request unhandled.
     */
    public static void handle(ResearchRequest p, IPayloadContext c) { c.enqueueWork(() -> { Player maybePlayer = c.player(); if (maybePlayer instanceof ServerPlayer player) ResearchService.request(player, p); }); }
}
