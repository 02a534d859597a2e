/*
 * Carries a contraption-library reply from server to client, tagged with a `kind` constant and the
 * `request` UUID it answers. It can also carry status text, `total` and `offset` counts, and a
 * byte array of up to 30000 bytes. On arrival, `ContraptionLibraryClient.receive` gets the whole
 * packet on the client's main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ContraptionLibraryClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LibraryReplyPacket(int kind, UUID request, String text, int total, int offset,
        byte[] data) implements CustomPacketPayload {
    /**
     * Values for `kind`, written as one byte and read unsigned.
     */
    public static final int OPEN = 0, STATUS = 1, DATA = 2, DONE = 3, ERROR = 4, CANCELLED = 5;
    public static final Type<LibraryReplyPacket> TYPE = new Type<>(
            ResourceLocation.parse("stellarascent:library_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LibraryReplyPacket> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> {
                b.writeByte(p.kind);
                b.writeUUID(p.request);
                // Status or error text is capped at 256 characters when written and when read.
                b.writeUtf(p.text, 256);
                b.writeVarInt(p.total);
                b.writeVarInt(p.offset);
                b.writeByteArray(p.data);
            },
            b -> new LibraryReplyPacket(b.readUnsignedByte(), b.readUUID(), b.readUtf(256),
                    b.readVarInt(), b.readVarInt(), b.readByteArray(30000)));

    public static void handle(LibraryReplyPacket p, IPayloadContext c) {
        c.enqueueWork(() -> ContraptionLibraryClient.receive(p));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
