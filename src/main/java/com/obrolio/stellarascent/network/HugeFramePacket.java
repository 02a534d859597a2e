/*
 * Describes one huge-surface frame sent to the client. It carries a mode, session and sequence, a
 * planet with a cube-surface patch, a body with anchor and orientation, up to 128 section proofs,
 * a velocity shift and an End base. The canonical constructor validates every field, copies the
 * orientation and normalises it, so server-built and decoded packets pass the same checks. The
 * shorter constructors default velocityShift to zero and endBase to InteriorLayers.END_BASE.
 * encode and decode share one fixed field order, and the handler gives decoded packets to
 * ClientHugeWorld.receive on the game thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.SectionProof;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

public record HugeFramePacket(int mode, UUID session, long sequence, int planet, CubeSurface.Patch patch,
                              UUID body, Vec3 anchor, Quaterniond orientation,
                              List<SectionProof> sections, Vec3 velocityShift, int endBase) implements CustomPacketPayload {
    /**
     * Mode codes are sent as one byte, and the constructor accepts only SPACE through
     * CANCEL_PREPARE, that is 0 to 6.
     */
    public static final int SPACE = 0, PREPARE = 1, COMMIT = 2, COLLISION = 3, VIEW = 4, PORTAL_PREPARE = 5, CANCEL_PREPARE = 6;
    public HugeFramePacket(int mode, UUID session, long sequence, int planet, CubeSurface.Patch patch,
                           UUID body, Vec3 anchor, Quaterniond orientation,
                           List<SectionProof> sections, Vec3 velocityShift) {
        this(mode, session, sequence, planet, patch, body, anchor, orientation, sections, velocityShift, InteriorLayers.END_BASE);
    }
    public HugeFramePacket(int mode, UUID session, long sequence, int planet, CubeSurface.Patch patch,
                           UUID body, Vec3 anchor, Quaterniond orientation, List<SectionProof> sections) {
        this(mode, session, sequence, planet, patch, body, anchor, orientation, sections, Vec3.ZERO);
    }
    /**
     * space() uses NONE for both the session and the body id.
     */
    public static final UUID NONE = new UUID(0L, 0L);
    public static final Type<HugeFramePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_frame"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HugeFramePacket> STREAM_CODEC =
            StreamCodec.ofMember(HugeFramePacket::encode, HugeFramePacket::decode);

    public HugeFramePacket {
        // Only these two End bases are accepted. decode passes the received value through here, so
        // any other value in the buffer fails decoding with this exception.
        if (endBase != -448 && endBase != -560)
            throw new IllegalArgumentException("Unsupported End layout");
        // A non-finite lengthSqr catches NaN or infinite velocityShift components, and also
        // squares that overflow. The 128-section limit matches decode's budget.
        if (!Double.isFinite(velocityShift.lengthSqr()) || mode < SPACE || mode > CANCEL_PREPARE
                || sequence < 0L || planet < 0 || sections.size() > 128)
            throw new IllegalArgumentException("Invalid huge surface frame");
        if (!Double.isFinite(anchor.lengthSqr())) throw new IllegalArgumentException("Invalid huge surface frame");
        // The patch's surface must report planet as its body; decode builds that surface from
        // planet itself.
        if (patch.surface().body() != planet) throw new IllegalArgumentException("Mismatched surface body");
        double rotation = orientation.lengthSquared();
        // The squared norm must lie between 0.5 and 2.0. An identity quaternion has 1.0, while a
        // zero quaternion, which cannot be normalised, has 0 and is rejected.
        if (!Double.isFinite(rotation) || rotation < 0.5 || rotation > 2.0)
            throw new IllegalArgumentException("Invalid patch rotation");
        // The quaternion is copied before normalising, so the caller's instance is left untouched.
        // List.copyOf makes sections unmodifiable and throws on null elements.
        orientation = new Quaterniond(orientation).normalize();
        sections = List.copyOf(sections);
    }

    /**
     * Returns a fresh copy, so callers cannot mutate the stored orientation through the record.
     */
    public Quaterniond orientation() { return new Quaterniond(orientation); }

    /**
     * Builds a SPACE-mode frame with zeroed ids, sequence and anchor, an identity orientation and
     * no sections. The surface is built with body 0 to match planet 0, which the constructor's
     * body check requires.
     */
    public static HugeFramePacket space() {
        return new HugeFramePacket(SPACE, NONE, 0L, 0,
                new CubeSurface.Patch(new CubeSurface(0L, 16L), CubeSurface.Face.TOP, 0, 0, 0),
                NONE, Vec3.ZERO, new Quaterniond(), List.of());
    }

    private void encode(RegistryFriendlyByteBuf b) {
        // endBase comes first as a full int. mode is a single byte, and sequence and planet are
        // variable-length.
        b.writeInt(endBase); b.writeByte(mode); b.writeUUID(session); b.writeVarLong(sequence); b.writeVarInt(planet);
        // Only the surface's halfExtent and the face ordinal are written; the surface's body is
        // not sent, because decode rebuilds it from planet.
        b.writeLong(patch.surface().halfExtent()); b.writeByte(patch.face().ordinal());
        b.writeLong(patch.originU()); b.writeLong(patch.originV()); b.writeLong(patch.originHeight());
        b.writeUUID(body); b.writeDouble(anchor.x); b.writeDouble(anchor.y); b.writeDouble(anchor.z);
        // The quaternion is written as x, y, z, w, the same argument order decode passes to the
        // Quaterniond constructor.
        b.writeDouble(orientation.x); b.writeDouble(orientation.y); b.writeDouble(orientation.z);
        b.writeDouble(orientation.w); b.writeDouble(velocityShift.x); b.writeDouble(velocityShift.y); b.writeDouble(velocityShift.z);
        b.writeVarInt(sections.size());
        // Each proof takes 20 bytes, three ints and a long digest, so 128 proofs add 2560 bytes.
        for (SectionProof s : sections) { b.writeInt(s.x()); b.writeInt(s.y()); b.writeInt(s.z()); b.writeLong(s.digest()); }
    }

    private static HugeFramePacket decode(RegistryFriendlyByteBuf b) {
        // readUnsignedByte yields 0 to 255, so a mode above 6 is rejected by the constructor
        // rather than here.
        int endBase = b.readInt(), mode = b.readUnsignedByte(); UUID session = b.readUUID();
        long sequence = b.readVarLong(); int planet = b.readVarInt(); long radius = b.readLong();
        // Face indices of 6 or more are rejected before Face.values() is indexed.
        int face = b.readUnsignedByte(); if (face >= 6) throw new IllegalArgumentException("Invalid face");
        CubeSurface.Patch patch = new CubeSurface.Patch(new CubeSurface(planet, radius), CubeSurface.Face.values()[face],
                b.readLong(), b.readLong(), b.readLong());
        UUID body = b.readUUID();
        Vec3 anchor = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
        Quaterniond orientation = new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble());
        Vec3 shift = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
        // The count is checked before the loop, so a negative or oversized count fails before any
        // proof is read or stored.
        int n = b.readVarInt(); if (n < 0 || n > 128) throw new IllegalArgumentException("Collision proof budget");
        List<SectionProof> proofs = new ArrayList<>();
        for (int i = 0; i < n; i++) proofs.add(new SectionProof(b.readInt(), b.readInt(), b.readInt(), b.readLong()));
        // Construction reruns every check in the canonical constructor, so a malformed frame fails
        // decoding with an IllegalArgumentException.
        return new HugeFramePacket(mode, session, sequence, planet, patch, body, anchor, orientation, proofs, shift, endBase);
    }

    public static void handle(HugeFramePacket p, IPayloadContext c) {
        c.enqueueWork(() -> ClientHugeWorld.receive(p));
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
