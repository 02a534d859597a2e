/*
 * equals compares the three coordinates first and the layer last with Objects.equals, while
 * hashCode returns a value computed once in the constructor.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.Objects;

/** Arena coordinates qualified by their layer, with a precomputed mixed hash. */
final class NativeArenaKey<L> {
    final L layer;
    final int x;
    final int y;
    final int z;
    private final int hash;

    NativeArenaKey(L layer, int x, int y, int z) {
        this.layer = layer;
        this.x = x;
        this.y = y;
        this.z = z;
        // Each axis is mixed separately, and y and z are rotated by 21 and 42 bits so equal values
        // on different axes land in different bits; the layer enters by identity hash.
        long value = ProceduralUniverse.mix(x)
                ^ Long.rotateLeft(ProceduralUniverse.mix(y), 21)
                ^ Long.rotateLeft(ProceduralUniverse.mix(z), 42)
                ^ System.identityHashCode(layer);
        hash = Long.hashCode(ProceduralUniverse.mix(value));
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object value) {
        return value == this || value instanceof NativeArenaKey<?> other
                && x == other.x && y == other.y && z == other.z && Objects.equals(layer, other.layer);
    }
}
