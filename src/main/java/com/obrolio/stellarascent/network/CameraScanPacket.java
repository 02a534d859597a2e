/*
 * Asks the server to scan at an integer zoom level, optionally tied to a specific camera and the
 * optical view the client shows. The nullable camera and view are each preceded by a presence
 * flag, and the view reuses the optical packet's codec. The handler passes the packet on the main
 * thread to the wireless camera scan logic for the sending server player.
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

/** Scan request from the client with a zoom level, optionally naming a camera and the view it shows. */
public record CameraScanPacket(int zoom, UUID camera, CameraOpticalPacket view) implements CustomPacketPayload {
    /**
     * A zoom-only scan: camera and view are both null and encode as two false flags.
     */
    public CameraScanPacket(int zoom) { this(zoom, null, null); }
    public static final Type<CameraScanPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "camera_scan"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraScanPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                // Zoom is a VarInt, so levels from 0 to 127 take one byte.
                b.writeVarInt(p.zoom);
                b.writeBoolean(p.camera != null);
                if (p.camera != null) b.writeUUID(p.camera);
                b.writeBoolean(p.view != null);
                if (p.view != null) CameraOpticalPacket.STREAM_CODEC.encode(b, p.view);
            },
            b -> {
                // Locals pin the read order: zoom, then the camera flag and UUID, then the view
                // flag and nested optics.
                int zoom = b.readVarInt();
                UUID camera = b.readBoolean() ? b.readUUID() : null;
                CameraOpticalPacket view = b.readBoolean() ? CameraOpticalPacket.STREAM_CODEC.decode(b) : null;
                return new CameraScanPacket(zoom, camera, view);
            });
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(CameraScanPacket p, IPayloadContext c) { c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer player) WirelessCameraEvents.scan(player, p); }); }
}
