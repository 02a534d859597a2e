/*
 * Sends a snapshot of body spin states for one star system to the client, as up to 512 samples.
 * Each sample pairs a planet index with a BodySpinState. Both record constructors validate, so a
 * built packet and a decoded packet pass the same checks. Decode reads fields in the order encode
 * writes them, and the client handler passes the result to HugeBodyRotations.receive on the game
 * thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.HugeBodyRotations;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.world.huge.BodySpinState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public record HugeSpinPacket(int system, List<Sample> samples) implements CustomPacketPayload {
    public record Sample(int planet, BodySpinState spin) {
        public Sample {
            // Negative planet indices and missing spin states are rejected.
            if (planet < 0 || spin == null) throw new IllegalArgumentException("Invalid spin body");
        }
    }

    public HugeSpinPacket {
        // The list is copied before it is checked, so the checks apply to the stored copy. Planets
        // must be distinct: samples for planets 3, 5 and 3 give two distinct values for three
        // entries and are rejected.
        samples = List.copyOf(samples);
        if (system < 0 || system > UniverseCatalog.MAX_SYSTEM || samples.size() > 512
                || samples.stream().map(Sample::planet).distinct().count() != samples.size())
            throw new IllegalArgumentException("Invalid spin snapshot");
    }

    public static final Type<HugeSpinPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_spin"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HugeSpinPacket> STREAM_CODEC =
            StreamCodec.ofMember(HugeSpinPacket::encode, HugeSpinPacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeVarInt(system); b.writeVarInt(samples.size());
        for (Sample s : samples) {
            Quaterniond q = s.spin.orientation(); Vector3d w = s.spin.velocity();
            b.writeVarInt(s.planet);
            // The spin tick is sent as a double, followed by orientation x, y, z, w and the
            // angular velocity.
            b.writeDouble(s.spin.tick());
            b.writeDouble(q.x()); b.writeDouble(q.y()); b.writeDouble(q.z()); b.writeDouble(q.w());
            b.writeDouble(w.x()); b.writeDouble(w.y()); b.writeDouble(w.z());
        }
    }

    private static HugeSpinPacket decode(RegistryFriendlyByteBuf b) {
        int system = b.readVarInt(), n = b.readVarInt();
        // The count is bounded before ArrayList(n) allocates, so a large varint cannot force a big
        // allocation.
        if (n < 0 || n > 512) throw new IllegalArgumentException("Spin snapshot too large");
        ArrayList<Sample> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(new Sample(b.readVarInt(),
                new BodySpinState(b.readDouble(), new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()),
                        new Vector3d(b.readDouble(), b.readDouble(), b.readDouble()))));
        return new HugeSpinPacket(system, list);
    }

    public static void handleClient(HugeSpinPacket p, IPayloadContext c) {
        c.enqueueWork(() -> HugeBodyRotations.receive(p));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
