/*
 * Sends the client's camera yaw, pitch, zoom and field-of-view optics to the server, where the
 * handler passes them to the wireless camera logic for the sending player. No position is carried.
 * Shorter constructors fill in defaults. Leaving out the manual flag makes it true, and leaving
 * out the optics gives zoom 1, a base field of view of 70 and a 16:9 aspect.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.WirelessCameraEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client's remote camera aim plus its field-of-view zoom, sent to the server.
 * No position is carried; only orientation and optics.
 */
public record CameraAimPacket(float yaw, float pitch, double zoom, float baseFov, float aspect,
                              boolean manual, boolean zoomOverride) implements CustomPacketPayload {
    public static final Type<CameraAimPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "camera_aim"));

    /**
     * Seven fields are written in record order: two floats, a double, two floats and two booleans.
     * The decoder reads them back in exactly that order, so reordering either side shifts every
     * later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraAimPacket> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeFloat(p.yaw);
                b.writeFloat(p.pitch);
                b.writeDouble(p.zoom);
                b.writeFloat(p.baseFov);
                b.writeFloat(p.aspect);
                b.writeBoolean(p.manual);
                b.writeBoolean(p.zoomOverride);
            },
            b -> new CameraAimPacket(b.readFloat(), b.readFloat(), b.readDouble(), b.readFloat(),
                    b.readFloat(), b.readBoolean(), b.readBoolean()));

    public CameraAimPacket(float yaw, float pitch, double zoom, float baseFov, float aspect) {
        // With no flags given, the aim counts as manual, and through the next constructor
        // zoomOverride is also true.
        this(yaw, pitch, zoom, baseFov, aspect, true);
    }

    /** The zoom override follows the manual flag. */
    public CameraAimPacket(float yaw, float pitch, double zoom, float baseFov, float aspect,
                           boolean manual) {
        // zoomOverride is always copied from manual, so manual=false also gives
        // zoomOverride=false.
        this(yaw, pitch, zoom, baseFov, aspect, manual, manual);
    }

    public CameraAimPacket(float yaw, float pitch) {
        // The aspect 16/9 works out to about 1.778 as a float.
        this(yaw, pitch, 1.0, 70.0F, 16.0F / 9.0F);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CameraAimPacket p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // The work runs on the main thread. A context whose player is not a ServerPlayer drops
            // the packet without any reply.
            if (c.player() instanceof ServerPlayer player) {
                WirelessCameraEvents.aim(player, p.yaw, p.pitch, p.zoom, p.baseFov, p.aspect,
                        p.manual, p.zoomOverride);
            }
        });
    }
}
