/*
 * Carries the optics of a client's active camera to the server: a system index, a target kind, a
 * target id and seed, an anchor vector, a cosmic orientation quaternion, a terrain flag, zoom and
 * screen proportions. The handler forwards a packet only when it came from a server player and
 * passes valid(). presented() builds a copy that swaps in another orientation and keeps every
 * other field.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.WirelessCameraEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/**
 * Client camera optics for the active camera: the viewed body, its anchor, the cosmic
 * orientation and zoom. The server only accepts packets that pass {@link #valid()}.
 */
public record CameraOpticalPacket(int system, int kind, long target, long seed, Vec3 anchor,
                                  Quaterniond cosmic, boolean terrain, double zoom, float fov, float aspect)
        implements CustomPacketPayload {
    public static final Type<CameraOpticalPacket> TYPE = new Type<>(ResourceLocation.parse("stellarascent:camera_optical"));
    /**
     * kind travels as one byte and is read back signed. The quaternion is written x, y, z, w, and
     * the decoder passes the four doubles to Quaterniond in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraOpticalPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeInt(p.system); b.writeByte(p.kind); b.writeLong(p.target); b.writeLong(p.seed); b.writeDouble(p.anchor.x); b.writeDouble(p.anchor.y); b.writeDouble(p.anchor.z); b.writeDouble(p.cosmic.x); b.writeDouble(p.cosmic.y); b.writeDouble(p.cosmic.z); b.writeDouble(p.cosmic.w); b.writeBoolean(p.terrain); b.writeDouble(p.zoom); b.writeFloat(p.fov); b.writeFloat(p.aspect); },
            b -> new CameraOpticalPacket(b.readInt(), b.readByte(), b.readLong(), b.readLong(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()), b.readBoolean(), b.readDouble(), b.readFloat(), b.readFloat()));
    /**
     * Bounds the checked fields: system in [0, 1,000,000), kind 0 to 3, and anchor length at most
     * about sqrt(3.001) ≈ 1.73. The quaternion's squared length must lie strictly between 0.99 and
     * 1.01, roughly unit length within 0.5%. Zoom must be finite and between 1 and 1e9. NaN or
     * infinite values fail the isFinite checks.
     */
    public boolean valid() { return system >= 0 && system < 1_000_000 && kind >= 0 && kind <= 3 && Double.isFinite(anchor.lengthSqr()) && anchor.lengthSqr() <= 3.001 && Double.isFinite(cosmic.lengthSquared()) && cosmic.lengthSquared() > 0.99 && cosmic.lengthSquared() < 1.01 && Double.isFinite(zoom) && zoom >= 1.0 && zoom <= 1_000_000_000d && Float.isFinite(fov) && Float.isFinite(aspect); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /** Copy of this packet with the given cosmic orientation. */
    public CameraOpticalPacket presented(Quaterniondc actual) { return new CameraOpticalPacket(system, kind, target, seed, anchor, new Quaterniond(actual), terrain, zoom, fov, aspect); }
    public static void handle(CameraOpticalPacket p, IPayloadContext c) { c.enqueueWork(() -> { if (c.player() instanceof ServerPlayer player && p.valid()) WirelessCameraEvents.optical(player, p); }); }
}
