/*
 * Carries a discovery action name and NBT payload from server to client and passes them to
 * DiscoveryClient on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.DiscoveryClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DiscoveryReply(String action, CompoundTag data) implements CustomPacketPayload {
    public static final Type<DiscoveryReply> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "discovery_reply"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DiscoveryReply> STREAM_CODEC =
            StreamCodec.ofMember((packet, out) -> {
                // The action is capped at 16 characters, matched by the read limit below.
                out.writeUtf(packet.action, 16);
                out.writeNbt(packet.data);
            }, buf -> new DiscoveryReply(buf.readUtf(16), buf.readNbt()));

    public static void handle(DiscoveryReply reply, IPayloadContext context) {
        context.enqueueWork(() -> DiscoveryClient.receive(reply));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
