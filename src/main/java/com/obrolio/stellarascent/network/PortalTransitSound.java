/*
 * Passes one boolean to the client portal audio code on the game thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.PortalAudioClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PortalTransitSound(boolean core) implements CustomPacketPayload {
    public static final Type<PortalTransitSound> TYPE = new Type<>(ResourceLocation.parse("stellarascent:portal_transit_sound"));
    /**
     * StreamCodec.of takes the encoder as (buffer, packet), which is the reverse of the ofMember
     * argument order used by the other packets. That is why the buffer comes first in these
     * lambdas.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalTransitSound> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> buffer.writeBoolean(packet.core),
            buffer -> new PortalTransitSound(buffer.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(PortalTransitSound p, IPayloadContext c) { c.enqueueWork(() -> PortalAudioClient.travel(p.core)); }
}
