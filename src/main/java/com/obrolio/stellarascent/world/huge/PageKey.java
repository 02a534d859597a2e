/*
 * Names one 16-block page by body, cube face and page coordinates u, v and height, with range
 * checks on construction and helpers for block origins and voxel indices.
 */
package com.obrolio.stellarascent.world.huge;

/** Address of one 16x16x16 terrain page on a face of a body's cube surface. */
public record PageKey(long body, CubeSurface.Face face, long u, long v, long height) {
    private static final long ADDRESS_BOUND = 576460752303419391L;

    /**
     * Rejects a null face and any page coordinate beyond ADDRESS_BOUND in either direction.
     */
    public PageKey {
        if (face == null || u < -ADDRESS_BOUND || u > ADDRESS_BOUND
                || v < -ADDRESS_BOUND || v > ADDRESS_BOUND
                || height < -ADDRESS_BOUND || height > ADDRESS_BOUND)
            throw new IllegalArgumentException("Invalid huge terrain page");
    }

    /**
     * multiplyExact throws instead of wrapping if the block origin overflows.
     */
    public long minU() { return Math.multiplyExact(u, 16); }
    public long minV() { return Math.multiplyExact(v, 16); }
    public long minHeight() { return Math.multiplyExact(height, 16); }

    /**
     * Packs y, then z, then x into a 0..4095 index. Example: (x 1, y 2, z 3) gives 512 + 48 + 1 =
     * 561.
     */
    public static int index(int x, int y, int z) {
        if ((x | y | z) < 0 || x > 15 || y > 15 || z > 15)
            throw new IllegalArgumentException("Section voxel outside 0..15");
        return y << 8 | z << 4 | x;
    }
}
