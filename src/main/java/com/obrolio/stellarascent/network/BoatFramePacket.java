/*
 * Sends a boat frame's state, made of frame and vehicle UUIDs, position, motion, yaw, pitch and a
 * rotation quaternion, to the client, which hands it to ClientBoatFrame.receive on the game
 * thread. The private encode and decode methods are plugged into the codec through
 * StreamCodec.ofMember.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientBoatFrame;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

public record BoatFramePacket(UUID frame, UUID vehicle, Vec3 position,
                              Vec3 motion, float yaw, float pitch,
                              Quaterniond rotation) implements CustomPacketPayload {
    public static final Type<BoatFramePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "boat_frame"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoatFramePacket> STREAM_CODEC = StreamCodec.ofMember(BoatFramePacket::encode, BoatFramePacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeUUID(frame); b.writeUUID(vehicle); b.writeVec3(position); b.writeVec3(motion);
        // Yaw and pitch travel as floats, while the rotation below keeps full double precision.
        b.writeFloat(yaw); b.writeFloat(pitch);
        // The quaternion goes out as x, y, z, w, matching the Quaterniond(x, y, z, w) constructor
        // used by decode.
        b.writeDouble(rotation.x); b.writeDouble(rotation.y); b.writeDouble(rotation.z); b.writeDouble(rotation.w);
    }

    /**
     * Fields are read in exactly the order encode writes them; a new field must go into both at
     * the same position.
     */
    private static BoatFramePacket decode(RegistryFriendlyByteBuf b) {
        return new BoatFramePacket(b.readUUID(), b.readUUID(), b.readVec3(), b.readVec3(),
                b.readFloat(), b.readFloat(), new Quaterniond(b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble()));
    }

    public static void handle(BoatFramePacket p, IPayloadContext c) {
        c.enqueueWork(() -> ClientBoatFrame.receive(p));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
