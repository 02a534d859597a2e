/*
 * Carries the state of one launch frame: its UUID, an offset, a velocity, a tick as a double, a
 * spin quaternion and an initial velocity, and hands the record to ClientBlackHoleLaunch.receive
 * on the client's game thread. A five-argument constructor copies velocity into initialVelocity
 * when no separate start value is known.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientBlackHoleLaunch;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

/** The state of a black hole launch frame, passed to {@link ClientBlackHoleLaunch} on the client. */
public record BlackHoleLaunchPacket(UUID frame, Vec3 offset, Vec3 velocity,
                                    double tick, Quaterniond spin,
                                    Vec3 initialVelocity) implements CustomPacketPayload {
    public static final Type<BlackHoleLaunchPacket> TYPE = new Type<>(
            ResourceLocation.parse("stellarascent:black_hole_launch"));
    /**
     * Reads run left to right inside the constructor call, matching the write order above, so the
     * two lambdas must change together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlackHoleLaunchPacket> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> { b.writeUUID(p.frame); b.writeVec3(p.offset); b.writeVec3(p.velocity);
                // The tick is sent as a double, so fractional tick values survive the round trip.
                b.writeDouble(p.tick); b.writeDouble(p.spin.x); b.writeDouble(p.spin.y);
                // The spin goes out as x, y, z, w, the same order the Quaterniond(x, y, z, w)
                // constructor takes when decoding.
                b.writeDouble(p.spin.z); b.writeDouble(p.spin.w);
                b.writeVec3(p.initialVelocity); },
            b -> new BlackHoleLaunchPacket(b.readUUID(), b.readVec3(), b.readVec3(), b.readDouble(),
                    new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readVec3()));

    /**
     * With no separate initial velocity, the current velocity stands in, so both fields start
     * equal.
     */
    public BlackHoleLaunchPacket(UUID frame, Vec3 offset, Vec3 velocity, double tick, Quaterniond spin) {
        this(frame, offset, velocity, tick, spin, velocity);
    }

    public static void handle(BlackHoleLaunchPacket p, IPayloadContext c) {
        c.enqueueWork(() -> ClientBlackHoleLaunch.receive(p));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
