/*
 * Tests whether a block position lies inside a square of chunks around the eye, in chunk units.
 * Both axes are limited on their own, so corners of the square count. Example: x = -1 is chunk -1
 * (by the shift); with the eye in chunk 1 and distance 2 it is inside.
 */
package com.obrolio.stellarascent.client;

public final class NativeViewDistance {
    public static boolean contains(double x, double z, double eyeX, double eyeZ, int distance) {
        long cx = (long) Math.floor(eyeX / 16.0);
        long cz = (long) Math.floor(eyeZ / 16.0);
        return containsChunks((int) Math.floor(x), (int) Math.floor(z), cx, cz, distance);
    }

    public static boolean containsChunks(int x, int z, long eyeChunkX, long eyeChunkZ, int distance) {
        return Math.abs((x >> 4) - eyeChunkX) <= distance && Math.abs((z >> 4) - eyeChunkZ) <= distance;
    }

    private NativeViewDistance() {
    }
}
