/*
 * Sends the server's staff state for a planet to the client: system and planet indices, a tick,
 * the owning player, whether it is held, position and velocity, and its spin state. The
 * constructor runs both before encode and after decode. The handler hands the packet to
 * HugeStaffClient.accept on the game thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.HugeStaffClient;
import com.obrolio.stellarascent.world.huge.BodySpinState;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record HugeStaffStatePacket(int system, int planet, long tick, java.util.UUID owner,
                                   boolean held, Vec3 position, Vec3 velocity,
                                   BodySpinState spin) implements CustomPacketPayload {
    public HugeStaffStatePacket {
        // Position and velocity are checked for finiteness through one sum of squared lengths. Any
        // NaN or infinite component makes the sum non-finite. So does a finite but huge value,
        // such as an x of 1e200, whose square overflows to infinity. The spin state's values are
        // not checked here.
        if (system < 0 || planet < 0 || owner == null || position == null || velocity == null
                || spin == null || !Double.isFinite(position.lengthSqr() + velocity.lengthSqr()))
            throw new IllegalArgumentException("Staff pose");
    }

    public static final Type<HugeStaffStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_staff_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HugeStaffStatePacket> STREAM_CODEC =
            StreamCodec.ofMember(HugeStaffStatePacket::encode, HugeStaffStatePacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeVarInt(system);
        b.writeVarInt(planet);
        b.writeLong(tick);
        b.writeUUID(owner);
        b.writeBoolean(held);
        // Position then velocity, three doubles each; decode reads them in the same order.
        for (Vec3 v : new Vec3[]{position, velocity}) {
            b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
        }
        // Spin is written as tick, orientation x, y, z, w, then angular velocity, the same layout
        // HugeSpinPacket uses for each sample.
        b.writeDouble(spin.tick());
        Quaterniond q = spin.orientation(); Vector3d av = spin.velocity();
        b.writeDouble(q.x()); b.writeDouble(q.y()); b.writeDouble(q.z()); b.writeDouble(q.w());
        b.writeDouble(av.x()); b.writeDouble(av.y()); b.writeDouble(av.z());
    }

    private static HugeStaffStatePacket decode(RegistryFriendlyByteBuf b) {
        int system = b.readVarInt(), planet = b.readVarInt(); long tick = b.readLong();
        java.util.UUID owner = b.readUUID(); boolean held = b.readBoolean();
        Vec3 p = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
        Vec3 v = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
        BodySpinState spin = new BodySpinState(b.readDouble(),
                new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()),
                new Vector3d(b.readDouble(), b.readDouble(), b.readDouble()));
        return new HugeStaffStatePacket(system, planet, tick, owner, held, p, v, spin);
    }

    public static void handle(HugeStaffStatePacket p, IPayloadContext c) {
        c.enqueueWork(() -> HugeStaffClient.accept(p));
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
