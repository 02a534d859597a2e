/*
 * Carries an NBT compound to a client, where the handler queues it onto the game thread and passes
 * the tag to GiantAlienClient.receive. The codec writes and reads the whole tag with the buffer's
 * NBT methods, so the tag's contents are agreed only between sender and receiver.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.GiantAlienClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GiantAlienPacket(CompoundTag data) implements CustomPacketPayload {
    public static final Type<GiantAlienPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "giant_alien"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GiantAlienPacket> STREAM_CODEC =
            StreamCodec.ofMember(
                    (p, buf) -> buf.writeNbt(p.data),
                    buf -> new GiantAlienPacket(buf.readNbt())
            );

    public static void handle(GiantAlienPacket p, IPayloadContext c) {
        // enqueueWork defers the call from the network thread to the game thread, where client
        // state can be touched.
        c.enqueueWork(() -> GiantAlienClient.receive(p.data));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
