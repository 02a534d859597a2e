package com.obrolio.stellarascent.client;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** A resolved universe pick and its UUID identity. */
public record AstralPingTarget(Kind kind, int system, long id, Vec3 point) {
    public enum Kind { BODY, SURFACE, ROCK, HOLE }

    /**
     * The top 32 bits mark the UUID as an astral ping and never collide with the kind and system
     * bits below them.
     */
    private static final long MAGIC = 0x4355505700000000L;

    public AstralPingTarget {
        // System must fit the 28 bits that identity() leaves for it. Points must be finite and
        // within the bound on each axis.
        if (kind == null || system < 0 || system > 268435455 || point == null || !Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)
                || Math.max(Math.max(Math.abs(point.x), Math.abs(point.y)), Math.abs(point.z)) > 8.796093022208E12) {
            throw new IllegalArgumentException("Invalid astral ping");
        }
    }

    /** Packs the magic, kind and system into the high bits and the id into the low bits. */
    public UUID identity() {
        // Kind is stored plus one, in bits 28 to 31, so no valid kind encodes as zero.
        return new UUID(MAGIC | ((long) (kind.ordinal() + 1) << 28) | system, id);
    }

    public static AstralPingTarget decode(UUID identity, Vec3 point) {
        // Any UUID without the magic prefix, such as an entity UUID, decodes to null.
        if (identity == null || (identity.getMostSignificantBits() & 0xFFFFFFFF00000000L) != MAGIC) {
            return null;
        }
        int marker = (int) ((identity.getMostSignificantBits() >>> 28) & 0xF) - 1;
        if (marker < 0 || marker >= Kind.values().length) {
            return null;
        }
        try {
            return new AstralPingTarget(Kind.values()[marker], (int) (identity.getMostSignificantBits() & 0x0FFFFFFF), identity.getLeastSignificantBits(), point);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** Rock targets carry their seed split across the point's x and y. */
    public static AstralPingTarget rock(int system, long id, long seed) {
        // The two 32-bit halves are stored as integers in doubles, which hold them exactly.
        return new AstralPingTarget(Kind.ROCK, system, id, new Vec3((int) (seed >>> 32), (int) seed, 0.0));
    }

    public long seed() {
        // The low half is read unsigned so its sign bit does not smear into the high half.
        return ((long) (int) point.x << 32) | Integer.toUnsignedLong((int) point.y);
    }
}
