/*
 * Hands out and returns integer spans of a fixed-size arena, keeping free ranges and allocated
 * spans in two maps keyed by start offset. allocate takes the lowest-offset free range that fits,
 * and claim carves out a span at a chosen offset. release and shrinking return space through free,
 * which merges it with adjacent free ranges. resize grows in place when the free range right after
 * the span is large enough and otherwise moves the span to a new allocation. used changes with
 * every allocation and release, so unused() needs no scan.
 */
package com.obrolio.stellarascent.client;

import java.util.Map;
import java.util.TreeMap;

/**
 * First-fit allocator over a fixed arena; free and allocated spans are keyed by their start offset.
 */
final class MeshSpanAllocator {
    private final int capacity;
    private final TreeMap<Integer, Integer> free = new TreeMap<>();
    private final TreeMap<Integer, Integer> allocated = new TreeMap<>();
    private int used;

    MeshSpanAllocator(int capacity) {
        if (capacity < 1)
            throw new IllegalArgumentException("Mesh arena capacity"); //$NON-NLS-1$
        this.capacity = capacity;
        free.put(0, capacity);
    }

    int capacity() {
        return capacity;
    }

    int used() {
        return used;
    }

    int unused() {
        return capacity - used;
    }

    int freeRanges() {
        return free.size();
    }

    void claim(int offset, int length) {
        // Testing offset > capacity - length checks the span's end without computing offset +
        // length, which could overflow.
        if (length < 1 || offset < 0 || offset > capacity - length)
            throw new IllegalArgumentException("Mesh span bounds"); //$NON-NLS-1$
        Map.Entry<Integer, Integer> range = free.floorEntry(offset);
        // The free range starting at or before offset must cover the whole span, otherwise part of
        // it is already allocated.
        if (range == null || range.getKey() + range.getValue() < offset + length)
            throw new IllegalArgumentException("Overlapping mesh spans"); //$NON-NLS-1$
        int start = range.getKey();
        int end = start + range.getValue();
        free.remove(start);
        // What remains on either side stays free; claiming [10,20) from free [0,100) leaves [0,10)
        // and [20,100).
        if (offset > start)
            free.put(start, offset - start);
        if (offset + length < end)
            free.put(offset + length, end - offset - length);
        allocated.put(offset, length);
        used += length;
    }

    int allocate(int length) {
        if (length < 1)
            throw new IllegalArgumentException("Mesh span size"); //$NON-NLS-1$
        // Ranges are visited in ascending offset order, and the method returns right after
        // changing the map, so iteration never resumes over a modified map.
        for (Map.Entry<Integer, Integer> range : free.entrySet()) {
            if (range.getValue() < length)
                continue;
            int offset = range.getKey();
            int rangeLength = range.getValue();
            free.remove(offset);
            if (rangeLength > length)
                free.put(offset + length, rangeLength - length);
            allocated.put(offset, length);
            used += length;
            return offset;
        }
        // -1 means no single free range is long enough, even if the total free space is.
        return -1;
    }

    void release(int offset, int length) {
        check(offset, length);
        allocated.remove(offset);
        used -= length;
        free(offset, length);
    }

    int resize(int offset, int oldLength, int newLength) {
        check(offset, oldLength);
        if (newLength < 1)
            throw new IllegalArgumentException("Mesh span size"); //$NON-NLS-1$
        if (newLength == oldLength)
            return offset;
        if (newLength < oldLength) {
            allocated.put(offset, newLength);
            used -= oldLength - newLength;
            free(offset + newLength, oldLength - newLength);
            return offset;
        }
        // Growing in place needs a free range starting exactly at the span's end.
        int neighbour = offset + oldLength;
        Integer nextLength = free.get(neighbour);
        int delta = newLength - oldLength;
        if (nextLength != null && nextLength >= delta) {
            free.remove(neighbour);
            if (nextLength > delta)
                free.put(neighbour + delta, nextLength - delta);
            allocated.put(offset, newLength);
            used += delta;
            return offset;
        }
        // The new span is allocated before the old one is released, so the arena must fit both at
        // once; when that fails the old span stays allocated and -1 is returned.
        int migrated = allocate(newLength);
        if (migrated >= 0)
            release(offset, oldLength);
        return migrated;
    }

    private void check(int offset, int length) {
        // A span is known only if an allocation with exactly this start and length exists.
        if (length < 1 || offset < 0 || offset > capacity - length || !Integer.valueOf(length).equals(allocated.get(offset)))
            throw new IllegalArgumentException("Unknown mesh span"); //$NON-NLS-1$
    }

    private void free(int offset, int length) {
        Map.Entry<Integer, Integer> previous = free.lowerEntry(offset);
        if (previous != null && previous.getKey() + previous.getValue() == offset) {
            offset = previous.getKey();
            length += previous.getValue();
            free.remove(offset);
        }
        // This lookup uses the offset after any merge with the previous range, so it finds the
        // range following the combined one.
        Map.Entry<Integer, Integer> next = free.ceilingEntry(offset);
        if (next != null && offset + length == next.getKey()) {
            length += next.getValue();
            free.remove(next.getKey());
        }
        free.put(offset, length);
    }
}
