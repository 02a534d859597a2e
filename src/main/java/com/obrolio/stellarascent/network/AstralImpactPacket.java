/*
 * Carries one impact: a planet number, the hit point, a velocity, an NBT frame, a size, a blast
 * flag, a seed and an ImpactTarget, and hands the record to AstralImpactRenderer.receive on the
 * client's game thread. The target is serialized through ImpactPacket's shared target helpers, and
 * a shorter constructor fills it with ImpactTarget.UNKNOWN.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.AstralImpactRenderer;
import com.obrolio.stellarascent.universe.ImpactTarget;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** An impact on a planet, passed to the {@link AstralImpactRenderer} on the client. */
public record AstralImpactPacket(int planet, Vec3 point, Vec3 velocity, CompoundTag frame,
                                 float size, boolean blast, int seed,
                                 ImpactTarget target) implements CustomPacketPayload {
    public static final Type<AstralImpactPacket> TYPE = new Type<>(ResourceLocation.parse("stellarascent:astral_impact"));
    /**
     * The decoder relies on Java's left-to-right argument evaluation, so the reads in the
     * constructor call happen in the same order as the writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AstralImpactPacket> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> { b.writeInt(p.planet); b.writeVec3(p.point); b.writeVec3(p.velocity);
                b.writeNbt(p.frame); b.writeFloat(p.size); b.writeBoolean(p.blast); b.writeInt(p.seed);
                // The target is written last through ImpactPacket.target and read back by its
                // one-argument overload, so it must stay last in both lambdas.
                ImpactPacket.target(b, p.target); },
            b -> new AstralImpactPacket(b.readInt(), b.readVec3(), b.readVec3(), b.readNbt(), b.readFloat(),
                    b.readBoolean(), b.readInt(), ImpactPacket.target(b)));

    /**
     * A null target is rejected at construction, so every packet, whether built or decoded,
     * carries one.
     */
    public AstralImpactPacket {
        Objects.requireNonNull(target);
    }

    /**
     * Callers with no target get ImpactTarget.UNKNOWN instead of null, which the compact
     * constructor would reject.
     */
    public AstralImpactPacket(int planet, Vec3 point, Vec3 velocity, CompoundTag frame,
                              float size, boolean blast, int seed) {
        this(planet, point, velocity, frame, size, blast, seed, ImpactTarget.UNKNOWN);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AstralImpactPacket p, IPayloadContext c) {
        c.enqueueWork(() -> AstralImpactRenderer.receive(p));
    }
}
