/*
 * Carries one optical column of terrain bytes, for a planet face at coordinates u and v, to the
 * client, where ScopeChunkRenderer.receive handles it on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ScopeChunkRenderer;
import com.obrolio.stellarascent.world.huge.CubeSurface;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ScopeChunkReply(int planet, CubeSurface.Face face, long u, long v, byte[] data) implements CustomPacketPayload {
    public static final Type<ScopeChunkReply> TYPE = new Type<>(ResourceLocation.parse("stellarascent:scope_chunk_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ScopeChunkReply> STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> {
                buf.writeVarInt(packet.planet);
                buf.writeEnum(packet.face);
                buf.writeLong(packet.u);
                buf.writeLong(packet.v);
                buf.writeByteArray(packet.data);
            },
            buf -> new ScopeChunkReply(buf.readVarInt(), buf.readEnum(CubeSurface.Face.class), buf.readLong(), buf.readLong(), buf.readByteArray(1_048_576)));

    public static void handle(ScopeChunkReply p, IPayloadContext c) { c.enqueueWork(() -> ScopeChunkRenderer.receive(p)); }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
