/*
 * Carries one NBT compound from server to client. Only the compound, not the packet, is handed to
 * `PartyClient.receive`, run on the client's main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.PartyClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PartyReply(CompoundTag data) implements CustomPacketPayload {
    public static final Type<PartyReply> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "party_reply"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PartyReply> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> b.writeNbt(p.data), b -> new PartyReply(b.readNbt()));

    public static void handle(PartyReply p, IPayloadContext c) {
        // Unwraps the compound before queuing, so the client code never sees the packet itself.
        c.enqueueWork(() -> PartyClient.receive(p.data));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
