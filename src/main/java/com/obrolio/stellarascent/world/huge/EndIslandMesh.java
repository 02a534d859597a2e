package com.obrolio.stellarascent.world.huge;

/** Quad indexing over a height-field with a one-cell border; negative heights are empty. */
public final class EndIslandMesh {
    /**
     * The grid is (resolution + 3) wide, with cells from -1 to resolution + 1, and the +1 offsets
     * shift the -1 border to index 0. For example, with resolution 4, cell (0,0) is at index 8.
     */
    public static int index(int resolution, int x, int z) {return (z + 1) * (resolution + 3) + x + 1;}

    public static boolean filled(short[] top, int resolution, int x, int z) {
        // Out-of-range cells count as empty, so quads on the border always expose their outer
        // edges.
        if (x < -1 || z < -1 || x > resolution || z > resolution) return false;
        int i = index(resolution, x, z);
        int stride = resolution + 3;
        // A quad is filled only when all four corner heights are non-negative.
        return top[i] >= 0 && top[i + 1] >= 0 && top[i + stride] >= 0 && top[i + stride + 1] >= 0;
    }

    /** Exposed horizontal edges in bits 0..3: north, east, south, west. */
    public static int exposedEdges(short[] top, int resolution, int x, int z) {
        // Empty quads expose nothing. For example, a lone filled quad returns 15.
        if (!filled(top, resolution, x, z)) return 0;
        return (filled(top, resolution, x, z - 1) ? 0 : 1) |
            (filled(top, resolution, x + 1, z) ? 0 : 2) |
            (filled(top, resolution, x, z + 1) ? 0 : 4) |
            (filled(top, resolution, x - 1, z) ? 0 : 8);
    }

    private EndIslandMesh() {}
}
