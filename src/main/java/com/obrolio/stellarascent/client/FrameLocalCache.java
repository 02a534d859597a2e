/*
 * Caches up to four values for one frame number, matching keys by equality in a linear scan; the
 * first get for a different frame number empties every slot. Once all slots are full, new entries
 * overwrite slots in round-robin order. The build and hit counters add up across frames and are
 * never cleared.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

final class FrameLocalCache<K, V> {
    private final Object[] keys;
    private final Object[] values;
    private long frame;
    private long builds;
    private long hits;
    private boolean initialized;
    private int size;
    private int next;

    FrameLocalCache(int capacity) {
        if (capacity < 1 || capacity > 4) {
            throw new IllegalArgumentException("Frame-local cache capacity");
        }
        keys = new Object[capacity];
        values = new Object[capacity];
    }

    V get(long currentFrame, K key, Supplier<? extends V> factory) {
        // The initialized flag makes the very first call clear the slots, even when its frame
        // number equals the default of zero.
        if (!initialized || currentFrame != frame) {
            Arrays.fill(keys, null);
            Arrays.fill(values, null);
            next = 0;
            size = 0;
            frame = currentFrame;
            initialized = true;
        }
        Objects.requireNonNull(key);
        for (int i = 0; i < size; i++) {
            if (key.equals(keys[i])) {
                hits++;
                @SuppressWarnings("unchecked")
                var value = (V) values[i];
                return value;
            }
        }
        // A null from the factory throws before anything is stored or counted.
        V value = Objects.requireNonNull(factory.get());
        // Example with capacity 2: keys A and B fill slots 0 and 1, then C overwrites slot 0 and D
        // overwrites slot 1.
        int slot = size < keys.length ? size++ : next;
        keys[slot] = key;
        values[slot] = value;
        next = (slot + 1) % keys.length;
        builds++;
        return value;
    }

    long builds() {
        return builds;
    }

    long hits() {
        return hits;
    }

    int size() {
        return size;
    }
}
