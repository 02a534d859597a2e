/*
 * Inclusive section bounds covering three by three sections, with block coordinates inside them
 * mapped to a flat 48 by 48 index.
 */
package com.obrolio.stellarascent.client;

/** Three-by-three section bounds, indexed as a 48x48 grid of block columns. */
record NativeLightBounds(int minX, int maxX, int minZ, int maxZ) {
    static NativeLightBounds fromMinimum(int x, int z) {
        return new NativeLightBounds(x, x + 2, z, z + 2);
    }

    boolean contains(int x, int z) {
        int sx = x >> 4;
        int sz = z >> 4;
        return sx >= minX && sx <= maxX && sz >= minZ && sz <= maxZ;
    }

    int index(int x, int z) {
        // Row-major with 48 per z row: for minX = minZ = 0, block (17, 2) gives 2 * 48 + 16 + 1 =
        // 113; outside gives -1.
        return contains(x, z)
                ? (((z >> 4) - minZ) * 16 + (z & 15)) * 48
                        + ((x >> 4) - minX) * 16 + (x & 15)
                : -1;
    }
}
