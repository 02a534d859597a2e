/*
 * Carries one creature snapshot (identity, remove and whale flags, planet, tick, position,
 * heading, radius, and up to 32 spine points each paired with a ground clearance) to the client.
 * Every construction path, including decode, ends in the compact constructor, which copies the
 * lists and rejects malformed data. encode and decode write and read the fields in one fixed
 * order. handle queues the decoded packet for StellarCreatureClient.receive through the payload
 * context.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.StellarCreatureClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One complete snapshot of a stellar creature. */
public record StellarCreaturePacket(UUID id, boolean remove, boolean whale, int planet, long tick, Vec3 position,
        Vec3 direction, double radius, List<Vec3> spine, List<Float> clearances) implements CustomPacketPayload {

    /**
     * Clearances default to zero, one per spine point, so the size check in the compact
     * constructor passes; a 3-point spine gets [0F, 0F, 0F].
     */
    public StellarCreaturePacket(UUID id, boolean remove, boolean whale, int planet, long tick, Vec3 position,
            Vec3 direction, double radius, List<Vec3> spine) {
        this(id, remove, whale, planet, tick, position, direction, radius, spine,
                Collections.nCopies(spine.size(), 0F));
    }

    public StellarCreaturePacket {
        // List.copyOf gives immutable copies that later edits to the caller's lists cannot change,
        // and it throws on null elements.
        spine = List.copyOf(spine);
        clearances = List.copyOf(clearances);
        // Clearances pair one-to-one with spine points, which lets encode write them without a
        // count of their own.
        if (clearances.size() != spine.size() || clearances.stream().anyMatch(v -> !Float.isFinite(v)))
            throw new IllegalArgumentException("Invalid ground clearance");
        // The 32-point cap matches the bound decode enforces, and radius must be strictly positive
        // and finite.
        if (id == null || position == null || direction == null || spine.size() > 32 || !finite(position)
                || !finite(direction) || !Double.isFinite(radius) || radius <= 0.0) throw new IllegalArgumentException("Invalid creature snapshot");
        for (Vec3 p : spine) if (!finite(p)) throw new IllegalArgumentException("Invalid spine");
    }

    /**
     * Any NaN or infinite component makes the vector invalid.
     */
    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    public static final CustomPacketPayload.Type<StellarCreaturePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "stellar_creature"));

    /**
     * A vector is three raw doubles in x, y, z order, 24 bytes; the reader below must use the same
     * order.
     */
    private static void vec(RegistryFriendlyByteBuf b, Vec3 p) { b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z); }
    private static Vec3 vec(RegistryFriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }

    public static final StreamCodec<RegistryFriendlyByteBuf, StellarCreaturePacket> STREAM_CODEC =
            StreamCodec.ofMember(StellarCreaturePacket::encode, StellarCreaturePacket::decode);

    /**
     * Field order here must mirror decode exactly: the spine count is written once and reused for
     * the clearances that follow the points.
     */
    private void encode(RegistryFriendlyByteBuf b) {
        b.writeUUID(id); b.writeBoolean(remove); b.writeBoolean(whale); b.writeVarInt(planet); b.writeLong(tick);
        vec(b, position); vec(b, direction); b.writeDouble(radius); b.writeVarInt(spine.size());
        for (Vec3 p : spine) vec(b, p);
        for (float h : clearances) b.writeFloat(h);
    }

    private static StellarCreaturePacket decode(RegistryFriendlyByteBuf b) {
        UUID id = b.readUUID(); boolean remove = b.readBoolean(); boolean whale = b.readBoolean(); int planet = b.readVarInt();
        long tick = b.readLong(); Vec3 position = vec(b); Vec3 direction = vec(b); double radius = b.readDouble();
        int count = b.readVarInt();
        // The count is bounded before any list is allocated, so a bad length fails here rather
        // than sizing large lists.
        if (count < 0 || count > 32) throw new IllegalArgumentException("Unbounded creature spine");
        List<Vec3> spine = new ArrayList<>(count);
        for (int i = 0; i < count; i++) spine.add(vec(b));
        List<Float> clearances = new ArrayList<>(count);
        for (int i = 0; i < count; i++) clearances.add(b.readFloat());
        // Finiteness, radius and the other checks are left to the compact constructor, which
        // throws on bad data.
        return new StellarCreaturePacket(id, remove, whale, planet, tick, position, direction, radius, spine, clearances);
    }

    /**
     * Decoding only builds the record; the client-side update is queued through the context
     * instead of running inside the handler call.
     */
    public static void handle(StellarCreaturePacket p, IPayloadContext c) {
        c.enqueueWork(() -> StellarCreatureClient.receive(p));
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
