/*
 * Answers whether a block position lies inside any published horizon tile. capture copies the
 * tiles and, if every tile meets the checks below, rasterises them into a bitmap of 32-block
 * cells. The checks are that each tile has a power-of-two size from 32 to 8192 aligned to its own
 * size, and that the bounding box stays within MAX_SIDE cells a side. Otherwise it keeps only the
 * set. contains uses the bitmap when there is one, and otherwise calls reference, which probes the
 * set once for each aligned size.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.huge.HorizonPlan;

import java.util.BitSet;
import java.util.Collection;
import java.util.Set;

/** Constant-time coverage lookup over a published tile set, falling back to exact set lookups. */
final class HorizonCoverageIndex {
    /**
     * Side limit in 32-block cells, so the bitmap holds at most 2304 by 2304 bits.
     */
    private static final int MAX_SIDE = 72 * 32;

    private final Set<HorizonPlan.Tile> tiles;
    private final BitSet cells;
    private final long u;
    private final long v;
    private final long endU;
    private final long endV;
    private final int width;

    private HorizonCoverageIndex(
            Set<HorizonPlan.Tile> tiles,
            BitSet cells,
            long u,
            long v,
            long endU,
            long endV,
            int width) {
        this.tiles = tiles;
        this.cells = cells;
        this.u = u;
        this.v = v;
        this.endU = endU;
        this.endV = endV;
        this.width = width;
    }

    static HorizonCoverageIndex capture(Collection<HorizonPlan.Tile> published) {
        Set<HorizonPlan.Tile> tiles = Set.copyOf(published);
        if (tiles.isEmpty()) {
            // An empty set gets a bitmap with zero-sized bounds, so contains returns false for
            // every point.
            return new HorizonCoverageIndex(tiles, new BitSet(), 0, 0, 0, 0, 0);
        }

        long u = Long.MAX_VALUE;
        long v = Long.MAX_VALUE;
        long endU = Long.MIN_VALUE;
        long endV = Long.MIN_VALUE;
        try {
            for (HorizonPlan.Tile tile : tiles) {
                int size = tile.size();
                if (size < 32 || size > 8192 || (size & (size - 1)) != 0
                        || Math.floorMod(tile.u(), size) != 0 || Math.floorMod(tile.v(), size) != 0) {
                    return fallback(tiles);
                }
                u = Math.min(u, tile.u());
                v = Math.min(v, tile.v());
                // addExact throws on overflow, and the catch below turns that into the set-only
                // fallback.
                endU = Math.max(endU, Math.addExact(tile.u(), size));
                endV = Math.max(endV, Math.addExact(tile.v(), size));
            }

            long spanU = Math.subtractExact(endU, u);
            long spanV = Math.subtractExact(endV, v);
            // MAX_SIDE is measured in 32-block cells.
            if (spanU > (long) MAX_SIDE * 32 || spanV > (long) MAX_SIDE * 32) {
                return fallback(tiles);
            }

            // Alignment makes both spans multiples of 32, so these divisions are exact; tiles
            // spanning u 0 to 8192 give a width of 256.
            int width = (int) (spanU / 32);
            int height = (int) (spanV / 32);
            BitSet cells = new BitSet(width * height);
            for (HorizonPlan.Tile tile : tiles) {
                int x = (int) ((tile.u() - u) / 32);
                int z = (int) ((tile.v() - v) / 32);
                int size = tile.size() / 32;
                for (int row = z; row < z + size; row++) {
                    // Sets size consecutive bits in each row; a 64-block tile at cell x 2, z 3
                    // sets cells 2 and 3 in rows 3 and 4.
                    cells.set(row * width + x, row * width + x + size);
                }
            }
            return new HorizonCoverageIndex(tiles, cells, u, v, endU, endV, width);
        } catch (ArithmeticException overflow) {
            return fallback(tiles);
        }
    }

    private static HorizonCoverageIndex fallback(Set<HorizonPlan.Tile> tiles) {
        return new HorizonCoverageIndex(tiles, null, 0, 0, 0, 0, 0);
    }

    boolean contains(long x, long z) {
        if (cells == null) {
            return reference(x, z);
        }
        // endU and endV are exclusive, so x equal to endU is outside.
        if (x < u || x >= endU || z < v || z >= endV) {
            return false;
        }
        return cells.get((int) ((z - v) / 32) * width + (int) ((x - u) / 32));
    }

    boolean reference(long x, long z) {
        // Rounds the point down to each candidate size's grid. For (100, -5), this tests tile (96,
        // -32, 32), then (64, -64, 64), and so on up to 8192.
        for (int size = 32; size <= 8192; size *= 2) {
            if (tiles.contains(new HorizonPlan.Tile(Math.floorDiv(x, size) * size,
                    Math.floorDiv(z, size) * size, size))) {
                return true;
            }
        }
        return false;
    }

    boolean indexed() {
        return cells != null;
    }

    int storageBytes() {
        // BitSet.size() counts allocated bits, so this reports the space reserved rather than the
        // number of cells set.
        return cells == null ? 0 : cells.size() / 8;
    }
}
