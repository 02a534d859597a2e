/*
 * Decides for a body which integer cells hold the material. A body carries it only when
 * carrier(seed) passes and its rock fraction is above zero. Such a body gets one fixed three-cell
 * cluster at a seed-derived point within a quarter radius of the origin, plus rare pockets found
 * by hashing each 3×3×3 group of cells.
 */
package com.obrolio.stellarascent.universe;

/** Deterministic, sparse debris deposits derived from the procedural rock composition. */
public final class NetheriteDistribution {
    /** Roughly one seed in eight carries the material. */
    public static boolean carrier(long seed) {
        return (ProceduralUniverse.mix(seed ^ SALT) & 7L) == 0L;
    }

    private static final long SALT = 0x4E45544845524954L;

    private final long seed;
    private final boolean enabled;
    private final long px, py, pz;

    public NetheriteDistribution(long seed, double radius, ImpactMaterial material) {
        this.seed = seed;
        this.enabled = carrier(seed)
            && material.fraction(ImpactMaterial.Element.ROCK) > 0.0;
        // extent is clamped at zero, so a radius below 12 puts the cluster at the origin. A radius
        // of 40 gives extent 8, span 17 and coordinates from -8 to 8.
        long extent = Math.max(0L, (long) (radius * 0.25) - 2L);
        long span = extent * 2L + 1L;
        long mixed = ProceduralUniverse.mix(seed ^ SALT ^ 0x504f434b4554L);
        this.px = Math.floorMod(mixed, span) - extent;
        this.py = Math.floorMod(ProceduralUniverse.mix(mixed), span) - extent;
        // Hashing ~mixed gives pz a different input from py, which hashes mixed itself.
        this.pz = Math.floorMod(ProceduralUniverse.mix(~mixed), span) - extent;
    }

    public boolean cell(long cellX, long cellY, long cellZ) {
        if (!enabled) { return false; }
        // The fixed cluster is an L shape of three cells in the plane z = pz.
        if (cellZ == pz && (cellX == px && cellY == py || cellX == px + 1 && cellY == py || cellX == px && cellY == py + 1)) {
            return true;
        }
        // floorDiv also groups negative cells in threes: cells -3 to -1 all share group -1.
        long key = seed ^ SALT
            ^ Math.floorDiv(cellX, 3) * 0x9e3779b97f4a7c15L
            ^ Math.floorDiv(cellY, 3) * 0xc2b2ae3d27d4eb4fL
            ^ Math.floorDiv(cellZ, 3) * 0x165667b19e3779f1L;
        // About one 3x3x3 cell group in 4096 holds a small pocket.
        if ((ProceduralUniverse.mix(key) & 0xFFFL) != 0L) { return false; }
        int localX = Math.floorMod(cellX, 3);
        int localY = Math.floorMod(cellY, 3);
        int localZ = Math.floorMod(cellZ, 3);
        // A selected group marks three cells, all at local y 1: (1,1,1), (1,1,2) and (2,1,1).
        return localY == 1 && (localX == 1 && (localZ == 1 || localZ == 2)
            || localX == 2 && localZ == 1);
    }
}
