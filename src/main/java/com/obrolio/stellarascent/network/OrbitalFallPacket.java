/*
 * Sends a frame UUID, an acceleration vector and an integer tick from server to client. It uses
 * `writeVec3`/`readVec3` for the vector, and `OrbitalFall.receive` consumes the packet on the
 * client's main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.OrbitalFall;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OrbitalFallPacket(UUID frame, Vec3 acceleration, int tick) implements CustomPacketPayload {
    public static final Type<OrbitalFallPacket> TYPE = new Type<>(
            ResourceLocation.parse("stellarascent:orbital_fall"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OrbitalFallPacket> STREAM_CODEC = StreamCodec
            .ofMember((packet, b) -> packet.write(b), b -> read(b));

    private void write(RegistryFriendlyByteBuf b) {
        b.writeUUID(frame);
        b.writeVec3(acceleration);
        // The tick is written as a fixed 4-byte int rather than a varint, so it costs four bytes
        // whatever its size.
        b.writeInt(tick);
    }

    private static OrbitalFallPacket read(RegistryFriendlyByteBuf b) {
        // The read order mirrors `write`.
        return new OrbitalFallPacket(b.readUUID(), b.readVec3(), b.readInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OrbitalFallPacket p, IPayloadContext c) {
        // The handler is queued so `OrbitalFall` is updated on the client thread.
        c.enqueueWork(() -> OrbitalFall.receive(p));
    }
}
