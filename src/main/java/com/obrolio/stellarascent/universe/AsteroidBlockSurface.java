/*
 * Turns an asteroid's terrain into a list of exposed block faces. Terrain pages of 16³ cells are
 * slotted into a 16×16×16 page grid spanning -128..127 on each axis; every solid cell within the
 * terrain radius is tested against its six neighbours, and each face that borders an empty cell is
 * packed into one int with its coordinates, side and material.
 */
package com.obrolio.stellarascent.universe;

import it.unimi.dsi.fastutil.ints.IntArrayList;

/** Pure, single-pass derivation of an asteroid's exposed, palette-typed block surface. */
public final class AsteroidBlockSurface {
    /** +X,-X,+Y,-Y,+Z,-Z order. */
    public static final int[][] NORMALS = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};

    public record Mesh(int radius, int[] faces) {}

    /** Collects every block face that borders an empty cell. */
    public static Mesh build(AsteroidTerrain terrain) {
        // 4096 page slots, one for each page index -8..7 on each axis.
        var pages = new byte[4096][];
        for (var p : terrain.generate())
            pages[index(p.x(), p.y(), p.z())] = p.cells();
        var out = new IntArrayList();
        int r = terrain.radius();
        for (int x = -r; x < r; x++) for (int z = -r; z < r; z++) for (int y = -r; y < r; y++) {
            int m = cell(pages, x, y, z);
            if (m == 0) continue;
            for (int f = 0; f < 6; f++) {
                int[] n = NORMALS[f];
                if (cell(pages, x + n[0], y + n[1], z + n[2]) == 0)
                    out.add(pack(x, y, z, f, m));
            }
        }
        return new Mesh(r, out.toIntArray());
    }

    private static int index(int ox, int oy, int oz) {
        // Page (-8, -8, -8) maps to 0 and (7, 7, 7) to 4095.
        return ((ox + 8) * 16 + oz + 8) * 16 + oy + 8;
    }

    private static int cell(byte[][] by, int x, int y, int z) {
        // Cells outside the grid, and cells in missing pages, count as empty, so blocks on the
        // boundary still show faces.
        if (x < -128 || x >= 128 || y < -128 || y >= 128 || z < -128 || z >= 128) return 0;
        var p = by[index(Math.floorDiv(x, 16), Math.floorDiv(y, 16), Math.floorDiv(z, 16))];
        // Within a page y is the most significant index, then z, then x.
        return p == null ? 0 : p[((y & 15) << 8) | ((z & 15) << 4) | (x & 15)];
    }

    public static int pack(int x, int y, int z, int face, int index) {
        // Eight bits per coordinate after the +128 offset, three bits for side, and the material
        // from bit 27 up; (-128, -128, -128) packs its coordinates as zeros.
        return (x + 128) | ((y + 128) << 8) | ((z + 128) << 16) | (face << 24) | (index << 27);
    }

    public static int x(int packed) { return (packed & 0xFF) - 128; }
    public static int y(int packed) { return ((packed >>> 8) & 0xFF) - 128; }
    public static int z(int packed) { return ((packed >>> 16) & 0xFF) - 128; }
    public static int side(int packed) { return (packed >>> 24) & 7; }

    /**
     * Unsigned shift returns the top five bits as 0..31.
     */
    public static int material(int packed) { return packed >>> 27; }
    private AsteroidBlockSurface() {}
}
