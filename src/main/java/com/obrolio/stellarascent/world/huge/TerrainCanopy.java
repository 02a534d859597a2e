/*
 * Returns a canopy height for one column, or 0 when the biome name contains none of the woodland
 * keywords. Trees sit on a jittered grid with a spacing of 8 for dense biomes and 10 otherwise.
 * The method checks the 3x3 cells around the column, hashing each from the seed and the cell
 * coordinates. It keeps the tallest tree whose round crown covers the column.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

/** Coarse woodland canopy heights for wooded biomes. */
public final class TerrainCanopy {
    public static int height(long seed, long x, long z, String biome) {
        boolean dense = biome.contains("jungle") || biome.contains("bamboo") || biome.contains("mangrove");
        boolean sparse = biome.contains("savanna") || biome.contains("plains");
        boolean woodland = dense || sparse || biome.contains("forest") || biome.contains("woods") || biome.contains("grove") || biome.contains("taiga") || biome.contains("swamp");
        if (!woodland) return 0;
        int spacing = dense ? 8 : 10, best = 0;
        // floorDiv keeps negative columns in the right cell: x=-1 with spacing 10 lands in cell
        // -1, not 0.
        long tx = Math.floorDiv(x, spacing), tz = Math.floorDiv(z, spacing);
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            long cx = tx + dx, cz = tz + dz;
            long h = ProceduralUniverse.mix(seed ^ cx * 73_856_093L ^ cz * 19_349_663L);
            // The low hash byte decides whether a cell holds a tree: up to 22 for sparse, 235 for
            // dense and 190 otherwise. Sparse is tested first, so it wins when both keyword sets
            // match.
            if ((h & 255) > (sparse ? 22 : dense ? 235 : 190)) continue;
            // Each 4-bit field places the centre between 2 and spacing-2 inside the cell; with
            // spacing 10, a field of 15 gives an offset of 8.
            double centerX = cx * spacing + 2 + ((h >>> 8) & 15) * (spacing - 4) / 15D;
            double centerZ = cz * spacing + 2 + ((h >>> 12) & 15) * (spacing - 4) / 15D;
            double radius = dense ? 4.5D : 3.5D, d = Math.hypot(x - centerX, z - centerZ) / radius;
            if (d >= 1D) continue;
            int trunk = dense ? 7 : 4;
            // The height is the trunk plus 0–3 from the hash plus up to 3 that tapers to 0 at the
            // crown edge; a plain tree at its centre with bits of 2 gives 4+2+3=9.
            int trees = (int)Math.round(trunk + ((h >>> 16) & 3) + 3D * Math.sqrt(1D - d * d));
            best = Math.max(best, trees);
        }
        return best;
    }
    private TerrainCanopy() {}
}
