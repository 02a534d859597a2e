/*
 * Direct-mapped cache from long keys to int values with one entry per slot and no probing, so a
 * colliding key overwrites the old entry. The arrays are allocated lazily at min(32, maximum).
 * They double whenever evictions of a different key reach the current length, until maximum. get
 * packs a hit as (value << 1) | 1, so 0 means a miss. Each allocation is reported to
 * PreviewPreliminaryCache.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

final class PreliminarySurfaceTable {
    private final int maximum;
    private long[] keys;
    private int[] values;
    private boolean[] valid;
    private int replacements;

    PreliminarySurfaceTable(int capacity) {
        // A power of two lets slot use a bit mask instead of a modulo.
        if (capacity < 1 || Integer.bitCount(capacity) != 1) throw new IllegalArgumentException("Power-of-two capacity required");
        maximum = capacity;
    }

    private static int slot(long key, int capacity) {
        return (int)ProceduralUniverse.mix(key) & (capacity - 1);
    }

    long get(long key) {
        if (keys == null) return 0L;
        int i = slot(key, keys.length);
        // Example: value 5 returns 11, and value -1 returns 0x1FFFFFFFF; the low bit marks a hit
        // and shifting right by one gives back the value.
        return valid[i] && keys[i] == key ? ((Integer.toUnsignedLong(values[i]) << 1) | 1L) : 0L;
    }

    void put(long key, int value) {
        if (keys == null) resize(Math.min(32, maximum));
        int i = slot(key, keys.length);
        // Evictions are counted only below maximum; once full, a colliding key simply replaces the
        // old one.
        if (valid[i] && keys[i] != key && keys.length < maximum && ++replacements >= keys.length) {
            resize(keys.length * 2);
            i = slot(key, keys.length);
        }
        keys[i] = key;
        values[i] = value;
        valid[i] = true;
    }

    private void resize(int capacity) {
        long[] nextKeys = new long[capacity];
        int[] nextValues = new int[capacity];
        boolean[] nextValid = new boolean[capacity];
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (valid[i]) {
                    // Doubling keeps each key's low slot bits, so entries from distinct old slots
                    // land in distinct new slots and none is lost.
                    int at = slot(keys[i], capacity);
                    nextKeys[at] = keys[i];
                    nextValues[at] = values[i];
                    nextValid[at] = true;
                }
            }
        }
        boolean growing = keys != null;
        keys = nextKeys;
        values = nextValues;
        valid = nextValid;
        // The eviction count restarts at each size, so the next doubling needs as many evictions
        // as the new length.
        replacements = 0;
        PreviewPreliminaryCache.tableAllocated(capacity, growing);
    }

    /**
     * Returns the configured maximum, not the size allocated so far.
     */
    int capacity() {
        return maximum;
    }

    int allocatedCapacity() {
        return keys == null ? 0 : keys.length;
    }
}
