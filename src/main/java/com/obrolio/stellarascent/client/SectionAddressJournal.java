/*
 * Keeps the last capacity addresses added, each at slot version modulo capacity, with version
 * counting every add. after(previous) returns the addresses added since a reader saw version
 * previous. It returns null when that range was overwritten or starts before the last reset.
 */
package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

/**
 * Bounded ring of recent resident-address changes, numbered by version.
 */
final class SectionAddressJournal {
    private final long[] entries;
    private long version;
    private long floor;

    SectionAddressJournal(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Journal capacity");
        }
        entries = new long[capacity];
    }

    long version() {
        return version;
    }

    void reset() {
        // Moves floor to the bumped version, so readers holding an older version get null.
        floor = ++version;
    }

    void add(long address) {
        entries[(int) (version++ % entries.length)] = address;
    }

    /** Null means the complete change window was not retained. */
    LongSet after(long previous) {
        // Example with capacity 4 and version 10: previous 6 replays entries 6..9, while previous
        // 5 needs 5 entries and returns null.
        if (previous < floor || previous > version || version - previous > entries.length) {
            return null;
        }
        if (previous == version) {
            return LongSets.EMPTY_SET;
        }
        LongOpenHashSet result = new LongOpenHashSet();
        for (long n = previous; n < version; n++) {
            result.add(entries[(int) (n % entries.length)]);
        }
        return result;
    }
}
