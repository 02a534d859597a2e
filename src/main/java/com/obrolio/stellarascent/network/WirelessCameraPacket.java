/*
 * Carries a wireless camera's state as a custom network payload: active flag, position, yaw, pitch
 * and roll, an optional body id, optional frame and cosmos sub-payloads, an advanced flag, zoom,
 * base field of view, aspect ratio and an optional camera id. The shorter constructors chain into
 * the full record constructor and fill in defaults. STREAM_CODEC uses encode and decode, which
 * must handle the fields in the same order. When the payload arrives, handle queues it for
 * WirelessCameraClient.receive.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.WirelessCameraClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WirelessCameraPacket(boolean active, Vec3 position, float yaw, float pitch, float roll,
                                   UUID bodyId, HugeFramePacket frame, UniversePacket cosmos, boolean advanced,
                                   double zoom, float baseFov, float aspect, UUID cameraId) implements CustomPacketPayload {
    /**
     * Defaults to zoom 1.0, a 70 degree base field of view, a 16:9 aspect and no camera id.
     */
    public WirelessCameraPacket(boolean active, Vec3 position, float yaw, float pitch, float roll, UUID bodyId,
            HugeFramePacket frame, UniversePacket cosmos, boolean advanced) {
        this(active, position, yaw, pitch, roll, bodyId, frame, cosmos, advanced, 1.0, 70.0F, 16.0F / 9.0F, null);
    }

    /**
     * Chains to the constructor above with advanced set to false.
     */
    public WirelessCameraPacket(boolean active, Vec3 position, float yaw, float pitch, float roll, UUID bodyId,
            HugeFramePacket frame, UniversePacket cosmos) {
        this(active, position, yaw, pitch, roll, bodyId, frame, cosmos, false);
    }

    /**
     * Sets roll to 0 and sends no frame or cosmos payload.
     */
    public WirelessCameraPacket(boolean active, Vec3 position, float yaw, float pitch, UUID bodyId) {
        this(active, position, yaw, pitch, 0.0F, bodyId, null, null);
    }

    public WirelessCameraPacket(boolean active, Vec3 position, float yaw, float pitch, UUID bodyId,
            HugeFramePacket frame, UniversePacket cosmos) {
        this(active, position, yaw, pitch, 0.0F, bodyId, frame, cosmos);
    }

    /**
     * The id stellarascent:wireless_camera identifies this payload type when it is registered and
     * sent.
     */
    public static final Type<WirelessCameraPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "wireless_camera"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WirelessCameraPacket> STREAM_CODEC =
            StreamCodec.ofMember(WirelessCameraPacket::encode, WirelessCameraPacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeBoolean(active);
        b.writeDouble(position.x);
        b.writeDouble(position.y);
        b.writeDouble(position.z);
        b.writeFloat(yaw);
        b.writeFloat(pitch);
        b.writeFloat(roll);
        // Each nullable field is written after a presence boolean, and decode reads that flag to
        // decide whether the value follows.
        b.writeBoolean(bodyId != null);
        if (bodyId != null) {
            b.writeUUID(bodyId);
        }
        b.writeBoolean(frame != null);
        if (frame != null) {
            HugeFramePacket.STREAM_CODEC.encode(b, frame);
        }
        b.writeBoolean(cosmos != null);
        if (cosmos != null) {
            UniversePacket.STREAM_CODEC.encode(b, cosmos);
        }
        // These trailing fields are always written, so older-style packets built through the short
        // constructors still carry the defaults.
        b.writeBoolean(advanced);
        b.writeDouble(zoom);
        b.writeFloat(baseFov);
        b.writeFloat(aspect);
        b.writeBoolean(cameraId != null);
        if (cameraId != null) {
            b.writeUUID(cameraId);
        }
    }

    private static WirelessCameraPacket decode(RegistryFriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, so the reads consume the buffer in
        // exactly the order encode wrote it; reordering arguments here or writes in encode would
        // misread every later field.
        return new WirelessCameraPacket(b.readBoolean(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readFloat(), b.readFloat(), b.readFloat(),
                b.readBoolean() ? b.readUUID() : null,
                b.readBoolean() ? HugeFramePacket.STREAM_CODEC.decode(b) : null,
                b.readBoolean() ? UniversePacket.STREAM_CODEC.decode(b) : null,
                b.readBoolean(), b.readDouble(), b.readFloat(), b.readFloat(),
                b.readBoolean() ? b.readUUID() : null);
    }

    public static void handle(WirelessCameraPacket packet, IPayloadContext context) {
        // Defers the client update to the main thread through the context's work queue instead of
        // running it on the network thread.
        context.enqueueWork(() -> WirelessCameraClient.receive(packet));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
