package com.obrolio.stellarascent.client;

import java.util.BitSet;

/** Tracks which columns need an update when the facts of the bordered grid change. */
final class CoverageColumnUpdates {
    private final int diameter;
    private final int stride;
    private Object[] previous;

    CoverageColumnUpdates(int diameter) {
        if (diameter < 1) throw new IllegalArgumentException();
        this.diameter = diameter;
        this.stride = diameter + 2;
    }

    /** Marks every column whose own fact or a direct neighbour's fact changed; all columns on a reset or first call. */
    BitSet update(Object[] facts, boolean reset) {
        // facts includes the one-column border, so it holds (diameter+2)^2 entries, while the
        // dirty set covers only the diameter^2 inner columns.
        if (facts.length != stride * stride) throw new IllegalArgumentException("Coverage halo size");
        var dirty = new BitSet(diameter * diameter);
        if (reset || previous == null) dirty.set(0, diameter * diameter);
        else for (int z = -1; z <= diameter; z++)
            for (int x = -1; x <= diameter; x++) {
                int i = (z + 1) * stride + x + 1;
                // Compared by reference, so an equal but newly made fact still counts as changed.
                if (previous[i] != facts[i]) {
                    mark(dirty, x, z); mark(dirty, x - 1, z); mark(dirty, x + 1, z);
                    mark(dirty, x, z - 1); mark(dirty, x, z + 1);
                }
            }
        // The array is kept, not copied; the caller must pass a new array each call.
        previous = facts;
        return dirty;
    }

    void mark(BitSet dirty, int x, int z) {
        if (x >= 0 && x < diameter && z >= 0 && z < diameter) dirty.set(z * diameter + x);
    }
}
