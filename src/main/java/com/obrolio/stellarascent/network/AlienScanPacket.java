/*
 * Carries a scan result as an NBT compound to the client, which opens the scanner screen with it.
 * The codec writes and reads the tag as it is and checks none of its contents.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.AlienScannerScreen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AlienScanPacket(CompoundTag data) implements CustomPacketPayload {
    public static final Type<AlienScanPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "alien_scan"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AlienScanPacket> STREAM_CODEC =
            StreamCodec.ofMember((p, b) -> b.writeNbt(p.data), b -> new AlienScanPacket(b.readNbt()));

    public static void handle(AlienScanPacket packet, IPayloadContext context) {
        // Opening the screen is queued onto the main thread rather than done where the payload
        // arrives.
        context.enqueueWork(() -> AlienScannerScreen.open(packet.data));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
