package com.obrolio.stellarascent.world;

/** Dense index of surface tiles across the six cube faces. */
public final class SurfaceTileLayout {
    /**
     * Tile range -12..12 inclusive, WIDTH 25, giving 6 × 625 = 3750 keys.
     */
    public static final int MIN = Math.floorDiv(-192, 16), MAX = Math.floorDiv(192, 16), WIDTH = MAX - MIN + 1;
    private SurfaceTileLayout() {}
    public static int key(int face, int u, int v) {
        // Out-of-range input throws, because it would otherwise collide with another face's keys.
        if (face < 0 || face >= 6 || u < MIN || u > MAX || v < MIN || v > MAX) throw new IllegalArgumentException("Invalid surface tile");
        return face * WIDTH * WIDTH + (u - MIN) * WIDTH + (v - MIN);
    }
    /** Index (0-3) of the 8x8 quadrant of a 16x16 tile that contains (u, v). */
    public static int sampleAt(int u, int v) { return Math.floorMod(u, 16) / 8 + 2 * (Math.floorMod(v, 16) / 8); }
}
