/*
 * Sends a pilot's state to the client: system numbers, a sequence number, position, drift, tick
 * and frame shift. The compact constructor rejects bad values whether the record is built on the
 * server or decoded on the client. `ClientPilot.receive` takes the packet on the client's main
 * thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientPilot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PilotStatePacket(int system, long sequence, Vec3 position, Vec3 drift, long tick,
        int previousSystem, Vec3 frameShift) implements CustomPacketPayload {
    /**
     * Because `decode` goes through this constructor, a negative system or sequence, or a NaN or
     * infinite vector, throws while decoding. For example, a position of (NaN, 0, 0) makes
     * `lengthSqr` non-finite and is refused.
     */
    public PilotStatePacket {
        if (system < 0 || previousSystem < 0 || !Double.isFinite(frameShift.lengthSqr())
                || sequence < 0 || !Double.isFinite(position.lengthSqr())
                || !Double.isFinite(drift.lengthSqr()))
            throw new IllegalArgumentException("Invalid pilot state");
    }
    public static final Type<PilotStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "pilot_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PilotStatePacket> STREAM_CODEC = StreamCodec
            .ofMember((packet, b) -> packet.encode(b), b -> decode(b));

    private void encode(RegistryFriendlyByteBuf b) {
        // The system and sequence use variable-length encoding. Both are non-negative here, so
        // small values stay short.
        b.writeVarInt(system);
        b.writeVarLong(sequence);
        // Vectors are written as raw 8-byte doubles, which keeps full precision at the cost of 24
        // bytes each.
        b.writeDouble(position.x);
        b.writeDouble(position.y);
        b.writeDouble(position.z);
        b.writeDouble(drift.x);
        b.writeDouble(drift.y);
        b.writeDouble(drift.z);
        // The tick is not range-checked by the constructor, unlike `sequence`.
        b.writeVarLong(tick);
        b.writeVarInt(previousSystem);
        b.writeDouble(frameShift.x);
        b.writeDouble(frameShift.y);
        b.writeDouble(frameShift.z);
    }

    private static PilotStatePacket decode(RegistryFriendlyByteBuf b) {
        // Each vector is rebuilt from three consecutive doubles in the order `encode` wrote them.
        return new PilotStatePacket(b.readVarInt(), b.readVarLong(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readVarLong(),
                b.readVarInt(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
    }

    public static void handle(PilotStatePacket p, IPayloadContext c) {
        // Hands the packet to `ClientPilot` on the client's main thread.
        c.enqueueWork(() -> ClientPilot.receive(p));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
