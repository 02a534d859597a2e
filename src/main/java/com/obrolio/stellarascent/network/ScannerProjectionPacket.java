/*
 * Carries a scanner projection state (a player UUID, a progress value, a hand flag, a range and an
 * active flag) over the network, and hands it to ScannerProjectionClient on the receiving side's
 * main thread. The stream codec writes and reads the five fields in one fixed order. Decoding goes
 * through the validating compact constructor, so a malformed payload fails while it is being read
 * and never reaches the client code.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ScannerProjectionClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ScannerProjectionPacket(UUID player, int progress, boolean offhand, float range, boolean active)
        implements CustomPacketPayload {
    public static final Type<ScannerProjectionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "scanner_projection"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ScannerProjectionPacket> STREAM_CODEC = StreamCodec.ofMember(
            (value, buffer) -> {
                buffer.writeUUID(value.player);
                buffer.writeVarInt(value.progress);
                buffer.writeBoolean(value.offhand);
                buffer.writeFloat(value.range);
                buffer.writeBoolean(value.active);
            },
            buffer -> new ScannerProjectionPacket(buffer.readUUID(), buffer.readVarInt(), buffer
                    .readBoolean(), buffer.readFloat(), buffer.readBoolean()));

    /**
     * Accepts progress from 0 to 40 inclusive and a finite range from 0 to 8 inclusive; for
     * example, progress 41 or a NaN range throws IllegalArgumentException.
     */
    public ScannerProjectionPacket {
        if (player == null || progress < 0 || progress > 40 || !Float.isFinite(range) || range < 0
                || range > 8) {
            throw new IllegalArgumentException("Invalid scanner projection");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ScannerProjectionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ScannerProjectionClient.receive(packet));
    }
}
