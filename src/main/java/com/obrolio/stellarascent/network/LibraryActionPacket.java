/*
 * Carries a contraption-library command from client to server. The stream codec writes the
 * record's fields in declaration order and reads them back in the same order. `handle` defers to
 * the main thread, then passes the decoded packet and its sending server player to
 * `ContraptionLibraryServer.receive`. The byte array is capped at 30000 bytes when read.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.library.ContraptionLibraryServer;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LibraryActionPacket(int action, UUID request, UUID target, String name,
        int turns, int total, int offset, byte[] data) implements CustomPacketPayload {
    /**
     * Values for `action`. The field travels as one byte and is read back unsigned, so only 0–255
     * survive the round trip.
     */
    public static final int CAPTURE = 0, PASTE = 1, CANCEL = 2;
    public static final Type<LibraryActionPacket> TYPE = new Type<>(
            ResourceLocation.parse("stellarascent:library_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LibraryActionPacket> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> {
                b.writeByte(p.action);
                b.writeUUID(p.request);
                b.writeUUID(p.target);
                // The name is limited to 64 characters on both sides, so a longer name fails to
                // encode.
                b.writeUtf(p.name, 64);
                // `turns` is sent as a single byte and read unsigned. A value of -1 arrives as
                // 255, and 300 arrives as 44.
                b.writeByte(p.turns);
                b.writeVarInt(p.total);
                b.writeVarInt(p.offset);
                b.writeByteArray(p.data);
            },
            b -> new LibraryActionPacket(b.readUnsignedByte(), b.readUUID(), b.readUUID(),
                    b.readUtf(64), b.readUnsignedByte(), b.readVarInt(), b.readVarInt(),
                    b.readByteArray(30000)));

    public static void handle(LibraryActionPacket p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // The `instanceof` check skips contexts that have no server player, so `receive` is
            // only called with a real sender.
            if (c.player() instanceof ServerPlayer player) ContraptionLibraryServer.receive(player, p);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
