/*
 * Sends a frame id and a drift velocity to the client, where ClientHugeWorld.receiveDrift receives
 * the whole packet on the game thread. The velocity is written as three raw doubles in x, y, z
 * order, and decode rebuilds the vector from them.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientHugeWorld;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Drift velocity of one huge-world frame, sent to the client. */
public record HugeFlightDriftPacket(UUID frame, Vec3 velocity) implements CustomPacketPayload {
    public static final Type<HugeFlightDriftPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_flight_drift"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HugeFlightDriftPacket> STREAM_CODEC =
            StreamCodec.ofMember(HugeFlightDriftPacket::encode, HugeFlightDriftPacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeUUID(frame); b.writeDouble(velocity.x); b.writeDouble(velocity.y); b.writeDouble(velocity.z);
    }
    private static HugeFlightDriftPacket decode(RegistryFriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, so the three readDouble calls yield
        // x, y and z in the order encode wrote them.
        return new HugeFlightDriftPacket(b.readUUID(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
    }
    public static void handle(HugeFlightDriftPacket p, IPayloadContext context) {
        context.enqueueWork(() -> ClientHugeWorld.receiveDrift(p));
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
