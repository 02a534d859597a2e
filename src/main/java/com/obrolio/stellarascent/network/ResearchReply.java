/*
 * Carries research data from server to client as an NBT compound, with an open flag and a message.
 * It hands the whole reply to the client research code on the game thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ResearchClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ResearchReply(CompoundTag data, boolean open, String message) implements CustomPacketPayload {
    public static final Type<ResearchReply> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "research_reply"));
    /**
     * The message is capped at 512 characters on both sides. writeUtf refuses a longer string, and
     * readUtf rejects one over the cap, so the two limits must stay equal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResearchReply> STREAM_CODEC = StreamCodec.ofMember((p, b) -> { b.writeNbt(p.data); b.writeBoolean(p.open); b.writeUtf(p.message, 512); }, b -> new ResearchReply(b.readNbt(), b.readBoolean(), b.readUtf(512)));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(ResearchReply p, IPayloadContext c) { c.enqueueWork(() -> ResearchClient.receive(p)); }
}
