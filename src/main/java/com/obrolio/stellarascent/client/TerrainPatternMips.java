/*
 * Each level is averaged straight from the base pixels, not from the level above, over a block of
 * 2^level by 2^level pixels with rounding to nearest. Level 0 is the given array itself, not a
 * copy.
 */
package com.obrolio.stellarascent.client;

/** Builds box-filtered mip levels for a square terrain pattern. */
final class TerrainPatternMips {
    /**
     * Rejects a side that is not a power of two, a base whose length is not side times side, or a
     * last level beyond log2(side); for side 4, lastLevel may be 0 to 2.
     */
    static int[][] build(int[] base, int side, int lastLevel) {
        if (side < 1 || Integer.bitCount(side) != 1
                || base.length != side * side
                || lastLevel < 0
                || lastLevel > Integer.numberOfTrailingZeros(side)) {
            throw new IllegalArgumentException(
                    "Invalid terrain pattern dimensions");
        }
        int[][] levels = new int[lastLevel + 1][];
        levels[0] = base;
        for (int level = 1; level <= lastLevel; level++) {
            int scale = 1 << level;
            int width = side >> level;
            int count = scale * scale;
            int[] pixels = levels[level] = new int[width * width];
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < width; x++) {
                    // Long sums keep large blocks from overflowing.
                    long r = 0;
                    long g = 0;
                    long b = 0;
                    for (int dy = 0; dy < scale; dy++) {
                        for (int dx = 0; dx < scale; dx++) {
                            int pixel = base[(y * scale + dy) * side
                                    + x * scale + dx];
                            r += pixel & 0xFF;
                            g += pixel >>> 8 & 0xFF;
                            b += pixel >>> 16 & 0xFF;
                        }
                    }
                    // Adding count / 2 rounds: red 1, 2, 2, 2 in a 2x2 block gives (7 + 2) / 4 =
                    // 2. Alpha is forced opaque and input bits 24 to 31 are ignored.
                    pixels[y * width + x] = 0xFF000000
                            | (int) ((r + count / 2) / count)
                            | ((int) ((g + count / 2) / count)) << 8
                            | ((int) ((b + count / 2) / count)) << 16;
                }
            }
        }
        return levels;
    }

    private TerrainPatternMips() {}
}
