/*
 * Maps chunk holders onto a (diameter+2)-square grid whose inner cells cover the window and whose
 * outer ring is a one-chunk halo. Callers supply coordinates and values through Access, and
 * collect() writes each in-grid, non-null value into its cell.
 */
package com.obrolio.stellarascent.client;

/**
 * Places loaded chunks into a grid that covers the window plus a one-chunk border.
 */
final class CoverageChunkInventory {
    private CoverageChunkInventory() { }

    interface Access<H, T> {
        int x(H holder);
        int z(H holder);
        T current(H holder);
    }

    static boolean use(boolean intact, int loaded, int diameter) {
        // Applies only when the inventory is intact and between 1 and one fewer than the grid's
        // cell count are loaded; with diameter 8, that means 1 to 99 loaded chunks. The long cast
        // keeps the product from overflowing.
        return intact && loaded > 0 && loaded < (long) (diameter + 2) * (diameter + 2);
    }

    static int index(int chunkX, int chunkZ, int originBlockX, int originBlockZ, int diameter) {
        // Finds the chunk offset from the origin block's chunk; for example, origin 37 lies in the
        // chunk starting at 32, so chunk 3 gives x = 1.
        int x = (chunkX << 4) - (originBlockX & ~15) >> 4;
        int z = (chunkZ << 4) - (originBlockZ & ~15) >> 4;
        // Accepts offsets from -1 to diameter, confirms that stepping that far from the origin
        // lands on the same chunk, and shifts everything by one so the halo starts at index 0.
        return x < -1 || z < -1 || x > diameter || z > diameter ? -1
            : originBlockX + (x << 4) >> 4 == chunkX && originBlockZ + (z << 4) >> 4 == chunkZ
                ? (z + 1) * (diameter + 2) + x + 1 : -1;
    }

    static <H, T> int collect(Iterable<H> source, int originBlockX, int originBlockZ,
            int diameter, Access<H, T> access, T[] cells) {
        if (cells.length != (diameter + 2) * (diameter + 2)) throw new IllegalArgumentException("Coverage grid");
        int probes = 0;
        for (H holder : source) {
            int index = index(access.x(holder), access.z(holder), originBlockX, originBlockZ, diameter);
            if (index >= 0) {
                probes++;
                T current = access.current(holder);
                // A null value leaves the cell's earlier contents, but the holder is still counted
                // in the returned probe total.
                if (current != null) cells[index] = current;
            }
        }
        return probes;
    }
}
