/*
 * Bundles what a client needs to show one camera's view on a monitor: camera id, world position,
 * orientation, the body it sits on, an optional frame and universe snapshot, a validity flag,
 * optics and optional tracking state. Encoding writes a boolean presence flag before each nullable
 * field, and nested payloads go through their own codecs. Decoding must mirror that sequence
 * exactly. On arrival the packet is queued for the client monitor code on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.CameraMonitorClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Camera view feed sent to clients for a camera monitor. */
public record CameraMonitorFeedPacket(
        UUID cameraId, Vec3 position, float yaw, float pitch, float roll, UUID bodyId,
        HugeFramePacket frame, UniversePacket cosmos, boolean valid, double zoom, float baseFov,
        float aspect, CameraTrackingPacket tracking) implements CustomPacketPayload {
    /**
     * Leaves tracking null, which the encoder sends as a single false flag.
     */
    public CameraMonitorFeedPacket(UUID cameraId, Vec3 position, float yaw, float pitch, float roll,
                                   UUID bodyId, HugeFramePacket frame, UniversePacket cosmos,
                                   boolean valid, double zoom, float baseFov, float aspect) {
        this(cameraId, position, yaw, pitch, roll, bodyId, frame, cosmos, valid,
                zoom, baseFov, aspect, null);
    }

    /**
     * Fills in zoom 1, base field of view 70 and aspect 16:9, and through the next constructor
     * leaves tracking null.
     */
    public CameraMonitorFeedPacket(UUID cameraId, Vec3 position, float yaw, float pitch, float roll,
                                   UUID bodyId, HugeFramePacket frame, UniversePacket cosmos,
                                   boolean valid) {
        this(cameraId, position, yaw, pitch, roll, bodyId, frame, cosmos,
                valid, 1.0, 70.0F, 16.0F / 9.0F);
    }

    public static final Type<CameraMonitorFeedPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "camera_monitor_feed"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraMonitorFeedPacket> STREAM_CODEC =
            StreamCodec.ofMember(CameraMonitorFeedPacket::encode, CameraMonitorFeedPacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeUUID(cameraId);
        // Position goes out as three raw doubles, and decode rebuilds the Vec3 from them in x, y,
        // z order.
        b.writeDouble(position.x);
        b.writeDouble(position.y);
        b.writeDouble(position.z);
        b.writeFloat(yaw);
        b.writeFloat(pitch);
        b.writeFloat(roll);
        // A nullable field costs a one-byte flag, plus its payload only when present. A null
        // bodyId therefore takes 1 byte instead of 17.
        b.writeBoolean(bodyId != null);
        if (bodyId != null) b.writeUUID(bodyId);
        b.writeBoolean(frame != null);
        if (frame != null) HugeFramePacket.STREAM_CODEC.encode(b, frame);
        b.writeBoolean(cosmos != null);
        if (cosmos != null) UniversePacket.STREAM_CODEC.encode(b, cosmos);
        b.writeBoolean(valid);
        b.writeDouble(zoom);
        b.writeFloat(baseFov);
        b.writeFloat(aspect);
        // Tracking is written last, so a feed with no tracking ends with a single false byte.
        b.writeBoolean(tracking != null);
        if (tracking != null) CameraTrackingPacket.STREAM_CODEC.encode(b, tracking);
    }

    private static CameraMonitorFeedPacket decode(RegistryFriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, so each readBoolean is consumed just
        // before the payload it guards. This relies on the parameter order matching the encode
        // order.
        return new CameraMonitorFeedPacket(
                b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readFloat(), b.readFloat(), b.readFloat(), b.readBoolean() ? b.readUUID() : null,
                b.readBoolean() ? HugeFramePacket.STREAM_CODEC.decode(b) : null,
                b.readBoolean() ? UniversePacket.STREAM_CODEC.decode(b) : null, b.readBoolean(),
                b.readDouble(), b.readFloat(), b.readFloat(),
                b.readBoolean() ? CameraTrackingPacket.STREAM_CODEC.decode(b) : null);
    }

    public static void handle(CameraMonitorFeedPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> CameraMonitorClient.receive(packet));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
