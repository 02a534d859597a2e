/*
 * Keeps a copy of the last sampled list's references and returns a bit set describing how the next
 * sample compares. PRIOR means a previous sample exists, MAP and EPOCH mean those arguments match,
 * SIZE means the lengths match, and ORDER means every position holds the identical element. The
 * copy is rewritten only when ORDER is not set, and forget drops everything if it holds the given
 * element.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Remembers the last visible list by identity and reports which aspects of the next sample stayed the same. */
final class VisibleBindingProbe<T> {
    /**
     * Bits OR-ed into sample's result. For example 1|2|8 = 11 means a prior sample exists with the
     * same size and map, but a different epoch and different contents.
     */
    static final int PRIOR = 1, SIZE = 2, ORDER = 4, MAP = 8, EPOCH = 16;

    private Object[] references = new Object[0];
    private int count;
    private Object map;
    private long epoch;
    private boolean present;

    int sample(List<T> visible, Object nextMap, long nextEpoch) {
        int size = visible.size(), sample = 0;
        if (present) {
            sample |= PRIOR;
            if (map == nextMap) sample |= MAP;
            if (epoch == nextEpoch) sample |= EPOCH;
            if (count == size) {
                sample |= SIZE;
                boolean equal = true;
                for (int i = 0; i < size; i++) if (references[i] != visible.get(i)) { equal = false; break; }
                if (equal) sample |= ORDER;
            }
        }
        if ((sample & ORDER) == 0) {
            if (references.length < size) {
                // Doubles capacity without overflowing, capped at Integer.MAX_VALUE. For example,
                // a length of 4 with size 5 grows to 8.
                int grown = references.length <= (Integer.MAX_VALUE >>> 1) ? references.length << 1 : Integer.MAX_VALUE;
                references = new Object[Math.max(size, grown)];
            } else if (count > size) Arrays.fill(references, size, count, null);
            for (int i = 0; i < size; i++) references[i] = visible.get(i);
        }
        count = size; map = nextMap; epoch = nextEpoch; present = true;
        return sample;
    }

    void forget(T element) {
        for (int i = 0; i < count; i++) if (references[i] == element) { clear(); return; }
    }

    void clear() { Arrays.fill(references, 0, count, null); count = 0; map = null; present = false; }

    boolean retainsOnly(Set<?> elements) {
        for (int i = 0; i < count; i++) if (!elements.contains(references[i])) return false;
        return true;
    }

    int retained() {
        int result = 0; for (Object reference : references) if (reference != null) result++; return result;
    }
}
