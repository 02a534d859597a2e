/*
 * Decides from hashed seeds alone where antimatter appears: carrier() admits roughly one asteroid
 * seed in 2048, and asteroidCell and craterAmount return nothing unless it holds. Pocket cells are
 * fixed offsets around the asteroid's origin, while crater placement also depends on a colony id
 * and face, with craterAmount supplying the count that craterCell takes as its amount. Each salt
 * keeps the hash streams of the three decisions apart, so one seed gives independent answers to
 * each.
 */
package com.obrolio.stellarascent.universe;

/** Antimatter placement: a sparse set of carrier asteroids with pockets and occasional craters. */
public final class AntimatterDistribution {
    /**
     * Low 11 bits of the hash; all of them are zero for about 1 in 2048 well-mixed hashes.
     */
    private static final long CARRIER_MASK = 0x7FFL;
    private static final long CARRIER_SALT = 0x6A4E54494D415454L;
    private static final long POCKET_SALT = 0x504F434B4554414DL;
    private static final long CRATER_SALT = 0x435241544552414DL;

    /** About one seed in 2048 is a carrier. */
    public static boolean carrier(long asteroidSeed) {
        // Long.MIN_VALUE is excluded outright, whatever its hash.
        return asteroidSeed != Long.MIN_VALUE
                && (ProceduralUniverse.mix(asteroidSeed ^ CARRIER_SALT) & CARRIER_MASK) == 0L;
    }

    /** Up to two single-cell pockets near the centre of a carrier asteroid. */
    public static boolean asteroidCell(long asteroidSeed, int x, int y, int z, int radiusBlocks) {
        if (!carrier(asteroidSeed) || radiusBlocks < 2) return false;
        // Pockets fall in a cube of half-width spread around the origin; radius 10 gives spread 3,
        // width 7 and offsets -3..3, while radius 2 to 7 clamps spread to 1.
        int spread = Math.max(1, radiusBlocks / 2 - 2);
        int width = spread * 2 + 1;
        for (int i = 0; i < 2; i++) {
            // Each pocket takes its own hash; both can land on the same cell, which leaves a
            // single pocket.
            long h = ProceduralUniverse.mix(asteroidSeed ^ POCKET_SALT ^ i * 0x9E3779B97F4A7C15L);
            // floorMod keeps each offset in 0..width-1 before centring, even when h itself is
            // negative.
            int px = Math.floorMod(h, width) - spread;
            int py = Math.floorMod(h >>> 21, width) - spread;
            int pz = Math.floorMod(h >>> 42, width) - spread;
            if (x == px && y == py && z == pz) return true;
        }
        return false;
    }

    /** Zero for non-carriers; a carrier occasionally gets one or two crater cells. */
    public static int craterAmount(long asteroidSeed, long colonyId) {
        if (!carrier(asteroidSeed)) return 0;
        long h = ProceduralUniverse.mix(asteroidSeed ^ colonyId ^ CRATER_SALT);
        // A crater exists only when the low five bits are zero, 1 in 32 seed and colony pairs, and
        // bit 7 then picks 1 or 2 cells.
        return (h & 31L) == 0L ? 1 + (int) ((h >>> 7) & 1L) : 0;
    }

    public static boolean craterCell(long colonyId, int face, int u, int v, int centerU, int centerV,
                                     int radius, int amount) {
        if (amount <= 0) return false;
        // Targets sit 1..spread cells from the centre; radius 9 gives distances 1 to 3, and any
        // radius under 6 forces distance 1.
        int spread = Math.max(1, radius / 3);
        for (int i = 0; i < Math.min(amount, 2); i++) {
            long h = ProceduralUniverse.mix(colonyId ^ CRATER_SALT ^ face * 0x632BE59BD9B4E019L
                    ^ i * 0x9E3779B97F4A7C15L);
            // The top 53 bits scaled by 2^-53 give a fraction in [0, 1), turned into an angle
            // around the full circle.
            double angle = ((h >>> 11) * 0x1.0p-53) * Math.PI * 2.0;
            int distance = 1 + Math.floorMod(h >>> 23, spread);
            // At distance 1 rounding always lands on one of the eight cells around the centre,
            // never on it, because one of |cos| and |sin| is at least 0.707.
            int targetU = centerU + (int) Math.round(Math.cos(angle) * distance);
            int targetV = centerV + (int) Math.round(Math.sin(angle) * distance);
            if (u == targetU && v == targetV) return true;
        }
        return false;
    }

    private AntimatterDistribution() {
    }
}
