/*
 * Asks the server to end the sending player's wireless camera view. The payload has no fields, so
 * encode writes nothing and decode returns a new empty record; only the type identifies the
 * request. The handler queues work that closes the camera for the sender through
 * WirelessCameraEvents.close.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.WirelessCameraEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Asks the server to end the sender's wireless camera observation. */
public record WirelessCameraClosePacket() implements CustomPacketPayload {
    public static final Type<WirelessCameraClosePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "wireless_camera_close"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WirelessCameraClosePacket> STREAM_CODEC =
            StreamCodec.ofMember(WirelessCameraClosePacket::encode, WirelessCameraClosePacket::decode);

    /**
     * The sender is taken from the context, not from the packet, so a client can only close its
     * own view.
     */
    public static void handle(WirelessCameraClosePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // When the context's player is not a ServerPlayer, the queued work does nothing.
            if (context.player() instanceof ServerPlayer player) WirelessCameraEvents.close(player);
        });
    }

    public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Nothing is read, since encode writes nothing.
     */
    private static WirelessCameraClosePacket decode(RegistryFriendlyByteBuf buf) { return new WirelessCameraClosePacket(); }
    /**
     * Empty body: the payload's type alone carries the request.
     */
    private static void encode(WirelessCameraClosePacket packet, RegistryFriendlyByteBuf buf) { }
}
