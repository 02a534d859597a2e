package com.obrolio.stellarascent.world.huge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/**
 * The volume a ship hull displaces in water: its solid boxes plus the air it encloses. Air cells
 * of the block grid inside the bounds that no path of open cells links to the outside of the
 * bounds count as hull, so a sealed boat floats on the air in its cabin.
 */
final class HullDisplacement {
    /** Grids larger than this many cells are not searched; only the solid boxes displace then. */
    private static final long MAX_CELLS = 1L << 21;

    static List<AABB> boxes(AABB bounds, List<AABB> solid) {
        // Floor and ceil widen the grid to whole cells, so a partly covered cell is still
        // searched.
        int minX = (int) Math.floor(bounds.minX), minY = (int) Math.floor(bounds.minY), minZ = (int) Math.floor(bounds.minZ);
        int sx = (int) Math.ceil(bounds.maxX) - minX, sy = (int) Math.ceil(bounds.maxY) - minY, sz = (int) Math.ceil(bounds.maxZ) - minZ;
        // The solid boxes always come back; enclosed air is only ever added to them.
        List<AABB> out = new ArrayList<>(solid);
        // With fewer than 3 cells on any axis every cell touches a face, so none can be enclosed.
        // The cap, 2,097,152 cells (128 cubed), keeps the arrays and the flood small.
        if (sx <= 2 || sy <= 2 || sz <= 2 || (long) sx * sy * sz > MAX_CELLS) return out;
        boolean[] blocked = new boolean[sx * sy * sz];
        for (AABB box : solid) {
            // A cell that any solid box reaches into is closed to water.
            for (int x = Math.max(0, (int) Math.floor(box.minX) - minX); x < Math.min(sx, (int) Math.ceil(box.maxX) - minX); x++)
                for (int y = Math.max(0, (int) Math.floor(box.minY) - minY); y < Math.min(sy, (int) Math.ceil(box.maxY) - minY); y++)
                    for (int z = Math.max(0, (int) Math.floor(box.minZ) - minZ); z < Math.min(sz, (int) Math.ceil(box.maxZ) - minZ); z++)
                        blocked[(x * sy + y) * sz + z] = true;
        }
        // Flood the open cells from the faces of the bounds.
        boolean[] outside = new boolean[blocked.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) {
            // Only cells on the six faces of the bounds seed the flood.
            if (x != 0 && y != 0 && z != 0 && x != sx - 1 && y != sy - 1 && z != sz - 1) continue;
            int i = (x * sy + y) * sz + z;
            if (!blocked[i] && !outside[i]) { outside[i] = true; queue.add(i); }
        }
        // Face neighbours only: air that touches the outside just by an edge or corner stays
        // enclosed.
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!queue.isEmpty()) {
            // This decodes i = (x * sy + y) * sz + z. With sy 4 and sz 5, i 33 gives x 1, y 2, z
            // 3.
            int i = queue.poll(), x = i / (sy * sz), y = i / sz % sy, z = i % sz;
            for (int[] d : steps) {
                int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                // Everything beyond the bounds counts as open water, so the flood never leaves the
                // grid.
                if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz) continue;
                int n = (nx * sy + ny) * sz + nz;
                if (!blocked[n] && !outside[n]) { outside[n] = true; queue.add(n); }
            }
        }
        // Enclosed air is added as runs along z, one box a run.
        for (int x = 0; x < sx; x++) for (int y = 0; y < sy; y++) {
            int start = -1;
            // z runs one past the last cell so a run that reaches the end of the row still closes.
            // The z < sz test keeps that extra step from reading the array.
            for (int z = 0; z <= sz; z++) {
                int i = (x * sy + y) * sz + z;
                boolean enclosed = z < sz && !blocked[i] && !outside[i];
                if (enclosed && start < 0) start = z;
                if (!enclosed && start >= 0) {
                    // Each run spans z from start up to, but not including, the first cell that is
                    // not enclosed.
                    out.add(new AABB(minX + x, minY + y, minZ + start, minX + x + 1, minY + y + 1, minZ + z));
                    start = -1;
                }
            }
        }
        return out;
    }

    private HullDisplacement() {}
}
