package com.obrolio.stellarascent.client;

import java.util.HashSet;
import java.util.Set;

/**
 * Which cells of an octree arena are currently divided, each divided cell splitting into eight halves. Only cells
 * larger than 16 divide, and the plan holds at most {@code limit} divisions.
 */
final class AdaptiveArenaPlan<L> {
    record Cell<L>(L layer, int x, int y, int z, int size) {}

    private final Set<Cell<L>> divided = new HashSet<>();
    private final int limit;

    AdaptiveArenaPlan(int limit) {
        // A limit below 1 would allow no divisions, so it is rejected.
        if (limit < 1) throw new IllegalArgumentException("Partition limit");
        this.limit = limit;
    }

    /** The undivided cell of a side-{@code root} arena grid, offset by {@code depth}, that encloses the point. */
    Cell<L> cell(L layer, int x, int y, int z, int root, int depth) {
        // Snaps each axis down to a root-sized grid shifted by depth. Example: root 64, depth 8, x
        // 100 gives floorDiv(108, 64) = 1, so cx = 64 - 8 = 56. floorDiv keeps negative
        // coordinates in the cell below rather than rounding toward zero.
        int size = root, cx = Math.floorDiv(x + depth, size) * size - depth,
                cy = Math.floorDiv(y + depth, size) * size - depth, cz = Math.floorDiv(z + depth, size) * size - depth;
        Cell<L> cell = new Cell<>(layer, cx, cy, cz, size);
        // Descends while the current cell is divided, stepping into the half on each axis that
        // holds the point, so the result is always an undivided cell.
        for (int half; divided.contains(cell); cell = new Cell<>(layer,
                cell.x + (x - cell.x >= half ? half : 0),
                cell.y + (y - cell.y >= half ? half : 0),
                cell.z + (z - cell.z >= half ? half : 0), half))
            half = cell.size / 2;
        return cell;
    }

    /** Divides {@code cell} unless it is at/below size 16 or the plan already holds {@code limit} divisions. */
    boolean divide(Cell<L> cell) {
        // Short-circuit order matters: add runs only when size and limit allow. A cell that is
        // already divided returns false without counting twice.
        return cell.size > 16 && divided.size() < limit && divided.add(cell);
    }

    int divisions() {
        return divided.size();
    }

    void clear() {
        divided.clear();
    }
}
