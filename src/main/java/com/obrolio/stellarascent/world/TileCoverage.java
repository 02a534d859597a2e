/*
 * Records which tiles of a six-faced planet are complete, one bit per tile. The BitSet round-trips
 * through save and the constructor's long array, and index rejects any coordinate outside the
 * square face.
 */
package com.obrolio.stellarascent.world;

import java.util.BitSet;

/** Bit set of completed tiles on the six faces of a finite planet. */
public final class TileCoverage {
    private final int minimum, width;
    private final BitSet completed;

    public TileCoverage(int minimum, int width, long[] saved) {
        if (width <= 0) throw new IllegalArgumentException("width");
        this.minimum = minimum; this.width = width; completed = BitSet.valueOf(saved);
    }

    public int index(int face, int u, int v) {
        if (face < 0 || face >= 6 || u < minimum || v < minimum || u >= minimum + width || v >= minimum + width)
            throw new IllegalArgumentException("Tile outside finite planet");
        // Index is face-major, then u, then v; e.g. minimum -5, width 10, face 1, u -5, v 0 gives
        // (10 + 0) * 10 + 5 = 105.
        return (face * width + (u - minimum)) * width + (v - minimum);
    }
    public boolean contains(int face, int u, int v) { return completed.get(index(face, u, v)); }
    public void add(int face, int u, int v) { completed.set(index(face, u, v)); }
    public long[] save() { return completed.toLongArray(); }
    public int size() { return completed.cardinality(); }
}
