/*
 * Merges axis-aligned collision boxes inside one 16x16x16 cell region anchored at (x, y, z). add
 * records each box that is exactly one whole unit cell as a bit, and keeps every other box
 * unchanged in a separate list. boxes greedily grows each first set cell into a run along u, then
 * across w rows, then up v layers. It clears the covered bits and returns the kept boxes followed
 * by the merged ones.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelCollisionMesh {
    private final int x;
    private final int y;
    private final int z;
    private final BitSet cells = new BitSet(4096);
    private final List<AABB> partial = new ArrayList<>();

    public VoxelCollisionMesh(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void add(AABB box) {
        int u = (int) Math.floor(box.minX) - x;
        int v = (int) Math.floor(box.minY) - y;
        int w = (int) Math.floor(box.minZ) - z;
        // Only an exact unit cube inside the region becomes a bit; e.g. a box from (x+2, y, z+3)
        // to (x+3, y+1, z+4) sets cell 50, while a slab or a box outside the region goes to
        // partial.
        if (u < 0 || u >= 16 || v < 0 || v >= 16 || w < 0 || w >= 16
                || box.minX != x + u || box.minY != y + v || box.minZ != z + w
                || box.maxX != x + u + 1 || box.maxY != y + v + 1
                || box.maxZ != z + w + 1) {
            partial.add(box);
            return;
        }
        this.cells.set(index(u, v, w));
    }

    private static int index(int u, int v, int w) {
        // u varies fastest, then w, then v, giving indices 0 to 4095.
        return (v * 16 + w) * 16 + u;
    }

    private static boolean row(BitSet filled, int u, int end, int v, int w) {
        int first = index(u, v, w);
        // True when cells u through end-1 of row (v, w) are all set; the row is contiguous in the
        // bitset because u is the fastest index.
        return filled.nextClearBit(first) >= first + end - u;
    }

    public List<AABB> boxes() {
        ArrayList<AABB> result = new ArrayList<>(partial);
        // The clone is consumed by merging, so boxes can be called repeatedly and add still works
        // afterwards.
        BitSet filled = (BitSet) cells.clone();
        for (int first = filled.nextSetBit(0); first >= 0; first = filled.nextSetBit(first)) {
            int u = first & 15;
            int w = (first >> 4) & 15;
            int v = first >> 8;
            int end = u + 1;
            while (end < 16 && filled.get(index(end, v, w))) end++;
            int back = w + 1;
            while (back < 16 && row(filled, u, end, v, back)) back++;
            int top = v + 1;
            expand:
            while (top < 16) {
                for (int k = w; k < back; k++) {
                    if (!row(filled, u, end, top, k)) break expand;
                }
                top++;
            }
            for (int j = v; j < top; j++) {
                for (int k = w; k < back; k++) {
                    // Clearing covered cells keeps each cell in exactly one merged box and lets
                    // the outer scan resume from the same index.
                    filled.clear(index(u, j, k), index(u, j, k) + end - u);
                }
            }
            result.add(new AABB(x + u, y + v, z + w, x + end, y + top, z + back));
        }
        return List.copyOf(result);
    }
}
