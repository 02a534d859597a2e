/*
 * Sends a camera id with active and third-person flags from the client to the server. There the
 * handler passes the request and the sending player to WirelessCameraEvents.handheld on the game
 * thread. Requests from a context without a ServerPlayer are ignored.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.WirelessCameraEvents;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request to change the view of a handheld camera. */
public record HandheldCameraPacket(UUID cameraId, boolean active, boolean thirdPerson) implements CustomPacketPayload {
    public static final Type<HandheldCameraPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "handheld_camera"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HandheldCameraPacket> STREAM_CODEC =
            StreamCodec.ofMember(HandheldCameraPacket::encode, HandheldCameraPacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        // active is written before thirdPerson. Both are plain booleans, so swapping the order
        // here or in decode would silently exchange the flags.
        b.writeUUID(cameraId); b.writeBoolean(active); b.writeBoolean(thirdPerson);
    }
    private static HandheldCameraPacket decode(RegistryFriendlyByteBuf b) {
        return new HandheldCameraPacket(b.readUUID(), b.readBoolean(), b.readBoolean());
    }

    public static void handle(HandheldCameraPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player)
                WirelessCameraEvents.handheld(player, packet);
        });
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
