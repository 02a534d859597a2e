/*
 * Direct-mapped cache of native distances keyed by seed and quarter-resolution position, where
 * each slot holds up to eight corner results plus a bitmask of which corners are stored. A slot is
 * valid only when its epoch equals the scope's current epoch, so advancing the epoch empties the
 * cache without touching the arrays.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;

/**
 * Exact raw-bit cache for the eight corners of one reconstructed double-position
 * biome lookup inside one actual compilation scope. Storage is allocated once and
 * invalidated by generation, not cleared.
 */
final class NativeBiomePointDistances {
    static final int CAPACITY = 4096;
    private final int[] epochs = new int[CAPACITY];
    private final long[] seeds = new long[CAPACITY];
    private final long[] xs = new long[CAPACITY], ys = new long[CAPACITY], zs = new long[CAPACITY];
    private final byte[] masks = new byte[CAPACITY];
    private final double[] values = new double[CAPACITY * 8];
    private int epoch;

    int nextEpoch() {
        // When the counter wraps to 0, all slot epochs are zeroed and counting restarts at 1, so
        // no slot written in an earlier cycle can match a reused epoch value.
        if (++epoch == 0) {
            Arrays.fill(epochs, 0);
            epoch = 1;
        }
        return epoch;
    }

    /**
     * Returns q only when value is exactly q/4 with q in -4..3, so 0.75 gives 3. Inputs such as
     * -0.0, 1.0, 0.3 and NaN yield Integer.MIN_VALUE.
     */
    static int quarter(double value) {
        int q = (int) (value * 4.0);
        return q >= -4 && q <= 3 && Double.doubleToRawLongBits(value) == Double.doubleToRawLongBits(q / 4.0)
                ? q : Integer.MIN_VALUE;
    }

    /**
     * The low four bits of x, z and y form a 12-bit index matching CAPACITY; for example, (17, 2,
     * -1) gives 1 | 240 | 512 = 753.
     */
    static int slot(long x, long y, long z) {
        return (int) ((x & 15L) | ((z & 15L) << 4) | ((y & 15L) << 8));
    }

    private boolean matches(int slot, int epoch, long seed, long x, long y, long z) {
        return epochs[slot] == epoch && seeds[slot] == seed && xs[slot] == x
                && ys[slot] == y && zs[slot] == z;
    }

    <D> double distance(NativeBiomeDistanceMemo.Scope scope, long seed, int x, int y, int z,
            double dx, double dy, double dz, D delegate, NativeBiomeDistanceMemo.Source<D> original) {
        int qx = quarter(dx), qy = quarter(dy), qz = quarter(dz);
        if (qx == Integer.MIN_VALUE || qy == Integer.MIN_VALUE || qz == Integer.MIN_VALUE) {
            scope.bypass();
            return original.distance(delegate, seed, x, y, z, dx, dy, dz);
        }
        // Long arithmetic avoids overflow at integer extremes. Nonnegative offsets span 0..3 and
        // negative ones -4..-1, so the position plus the sign-based corner recover x and the
        // offset uniquely.
        long px = (4L * x) + qx, py = (4L * y) + qy, pz = (4L * z) + qz;
        int corner = (qx < 0 ? 4 : 0) | (qy < 0 ? 2 : 0) | (qz < 0 ? 1 : 0);
        int bit = 1 << corner;
        int slot = slot(px, py, pz);
        int epoch = scope.epoch();
        if (matches(slot, epoch, seed, px, py, pz) && (masks[slot] & bit) != 0) {
            scope.hit();
            return values[(slot << 3) | corner];
        }
        scope.miss();
        double value = original.distance(delegate, seed, x, y, z, dx, dy, dz);
        // Non-finite results are never cached. A slot holding another key or epoch is reset before
        // its first corner is stored.
        if (Double.isFinite(value)) {
            if (!matches(slot, epoch, seed, px, py, pz)) {
                seeds[slot] = seed;
                xs[slot] = px;
                ys[slot] = py;
                zs[slot] = pz;
                masks[slot] = 0;
                epochs[slot] = epoch;
            }
            values[(slot << 3) | corner] = value;
            masks[slot] |= (byte) bit;
        }
        return value;
    }
}
