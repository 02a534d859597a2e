/*
 * Describes what a surveyor camera is tracking for the client to display. It holds a name,
 * relative position and velocity, zoom, a rockId and seed, a radius, a colour, an orientation
 * offset, an identity string and a sample tick. Shorter constructors each delegate to the next
 * longer one, adding one default per step. The handler hands the packet to the client surveyor
 * code on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.SurveyorCameraClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

/** Tracked target state for a surveyor camera, sent to the client. */
public record CameraTrackingPacket(UUID camera, boolean active, String name, Vec3 relative, Vec3 velocity,
        double zoom, long rockId, long seed, double radius, int color, Quaterniond offset,
        String identity, long sampleTick) implements CustomPacketPayload {
    public static final Type<CameraTrackingPacket> TYPE = new Type<>(ResourceLocation.parse("stellarascent:camera_tracking"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraTrackingPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeUUID(p.camera); b.writeBoolean(p.active); b.writeUtf(p.name, 128);
                // Writes relative and then velocity, three doubles each, and the decoder builds
                // the two Vec3 values in that order.
                for (Vec3 v : new Vec3[]{p.relative, p.velocity}) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
                b.writeDouble(p.zoom); b.writeLong(p.rockId); b.writeLong(p.seed); b.writeDouble(p.radius); b.writeInt(p.color);
                b.writeDouble(p.offset.x); b.writeDouble(p.offset.y); b.writeDouble(p.offset.z); b.writeDouble(p.offset.w);
                // identity is limited to 256 characters, and sampleTick is the last field on the
                // wire.
                b.writeUtf(p.identity, 256); b.writeLong(p.sampleTick); },
            b -> new CameraTrackingPacket(b.readUUID(), b.readBoolean(), b.readUtf(128),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readDouble(), b.readLong(), b.readLong(), b.readDouble(), b.readInt(),
                    new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()), b.readUtf(256), b.readLong()));
    public CameraTrackingPacket(UUID camera, boolean active, String name, Vec3 relative, Vec3 velocity, double zoom,
                                long rockId, long seed, double radius, int color, Quaterniond offset, String identity) {
        // Defaults sampleTick to -1.
        this(camera, active, name, relative, velocity, zoom, rockId, seed, radius, color, offset, identity, -1L);
    }
    public CameraTrackingPacket(UUID camera, boolean active, String name, Vec3 relative, Vec3 velocity, double zoom,
                                long rockId, long seed, double radius, int color, Quaterniond offset) {
        // Builds identity from seed, rockId and name joined by colons. For example, seed 42,
        // rockId 7 and name "Vesta" give "42:7:Vesta".
        this(camera, active, name, relative, velocity, zoom, rockId, seed, radius, color, offset, seed + ":" + rockId + ":" + name);
    }
    public CameraTrackingPacket(UUID camera, boolean active, String name, Vec3 relative, Vec3 velocity, double zoom,
                                long rockId, long seed, double radius, int color) {
        // new Quaterniond() is the identity rotation (0, 0, 0, 1), so the offset adds no turn.
        this(camera, active, name, relative, velocity, zoom, rockId, seed, radius, color, new Quaterniond());
    }
    public CameraTrackingPacket(UUID camera, boolean active, String name, Vec3 relative, Vec3 velocity, double zoom) {
        // Zeroes rockId, seed and radius and uses colour 0x888888. The derived identity is
        // therefore "0:0:" followed by the name.
        this(camera, active, name, relative, velocity, zoom, 0L, 0L, 0.0, 0x888888);
    }
    public static void handle(CameraTrackingPacket p, IPayloadContext c) { c.enqueueWork(() -> SurveyorCameraClient.receive(p)); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
