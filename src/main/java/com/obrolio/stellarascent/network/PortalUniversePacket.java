/*
 * Wraps a full universe packet together with a window UUID, and gives both to the client portal
 * view code on the game thread. Encoding writes the UUID first and then delegates the rest to the
 * universe packet's own codec. Decoding reads in the same order. Any change to that codec's format
 * therefore changes the wire format of this packet too.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.PortalViewClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PortalUniversePacket(UUID window, UniversePacket cosmos) implements CustomPacketPayload {
    public static final Type<PortalUniversePacket> TYPE = new Type<>(ResourceLocation.parse("stellarascent:portal_universe"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalUniversePacket> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> { b.writeUUID(p.window); UniversePacket.STREAM_CODEC.encode(b, p.cosmos); }, b -> new PortalUniversePacket(b.readUUID(), UniversePacket.STREAM_CODEC.decode(b)));
    public static void handle(PortalUniversePacket p, IPayloadContext c) { c.enqueueWork(() -> PortalViewClient.receive(p)); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
