/*
 * Delays newly queued columns for one or two ticks, so a column queued again in that window is
 * counted as coalesced and sent once. queued records the first tick, eligible and next decide when
 * a column may be dequeued, and release or dequeued forget it. A tick that goes backwards or out
 * of range, or a full table, puts the object into fail-open mode, where every column is eligible
 * until clear is called.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.function.BooleanSupplier;

/** Holds newly queued columns for a few ticks so repeated queues coalesce; fails open when over capacity. */
final class PacketCoalescing<T> {
    private final int capacity;
    private final int holdTicks;
    /**
     * Identity keys mean two equal but distinct column objects are held separately.
     */
    private final IdentityHashMap<T, Long> firstQueued = new IdentityHashMap<>();
    private long latestTick = Long.MIN_VALUE;
    private boolean failedOpen;
    private long held, coalesced, released, expired, failures, scanned, dequeues, clears;

    PacketCoalescing(int capacity) { this(capacity, 2); }

    PacketCoalescing(int capacity, int holdTicks) {
        if (capacity < 1 || capacity > 8192)
            throw new IllegalArgumentException("Packet hold capacity outside scene bound");
        if (holdTicks < 1 || holdTicks > 2)
            throw new IllegalArgumentException("Packet hold must be one or two game ticks");
        this.capacity = capacity; this.holdTicks = holdTicks;
    }

    /**
     * A non-load event releases the column. A repeat queue keeps the original first tick, and
     * columns that were not newly queued are never held.
     */
    void queued(T column, long tick, boolean load, boolean newlyQueued) {
        if (!clock(tick)) return;
        if (!load) { release(column); return; }
        if (column == null) return;
        if (firstQueued.containsKey(column)) { coalesced++; return; }
        if (!newlyQueued) return;
        if (firstQueued.size() >= capacity) { failOpen(); return; }
        firstQueued.put(column, tick); held++;
    }

    void release(T column) {
        if (firstQueued.remove(column) != null) released++;
    }

    /**
     * Example with holdTicks 2 and a first queue at tick 100: tick 101 gives 1 < 2 and returns
     * false, and tick 102 releases the column, counts it as expired and returns true.
     */
    boolean eligible(T column, long tick) {
        if (!clock(tick)) return true;
        Long first = firstQueued.get(column);
        if (first == null) return true;
        if (tick - first < holdTicks) return false;
        release(column); expired++;
        return true;
    }

    /** Scans a bounded prefix and returns the first eligible column, if any. */
    T next(Collection<T> queue, long tick, BooleanSupplier timeRemaining) {
        if (queue.isEmpty()) return null;
        // A queue longer than the capacity switches to fail-open, so nothing is held back.
        if (queue.size() > capacity) failOpen();
        int remaining = capacity;
        for (T column : queue) {
            // Scanning stops after capacity entries or once the time budget reports none left.
            if (remaining-- <= 0 || !timeRemaining.getAsBoolean()) return null;
            scanned++;
            if (eligible(column, tick)) return column;
        }
        return null;
    }

    void dequeued(T column) { release(column); dequeues++; }

    /**
     * Also resets latestTick and the fail-open flag; this is the only way out of fail-open.
     */
    void clear() {
        released += firstQueued.size(); firstQueued.clear();
        latestTick = Long.MIN_VALUE; failedOpen = false; clears++;
    }

    int size() { return firstQueued.size(); }

    String summary() {
        return "holdTicks=" + holdTicks + ",held=" + held
                + ",coalesced=" + coalesced + ",released=" + released
                + ",expired=" + expired + ",pending=" + firstQueued.size()
                + ",failOpen=" + failures + ",scanned=" + scanned
                + ",dequeued=" + dequeues + ",clears=" + clears;
    }

    /**
     * Accepts equal or later ticks only; negative ticks, ticks within holdTicks of Long.MAX_VALUE
     * and ticks earlier than the last one trigger fail-open.
     */
    private boolean clock(long tick) {
        if (failedOpen) return false;
        if (tick < 0 || tick > Long.MAX_VALUE - holdTicks
                || (latestTick != Long.MIN_VALUE && tick < latestTick)) {
            failOpen(); return false;
        }
        latestTick = tick;
        return true;
    }

    /**
     * Runs only once until clear, so failures counts entries into fail-open rather than calls.
     */
    private void failOpen() {
        if (failedOpen) return;
        released += firstQueued.size(); firstQueued.clear();
        failedOpen = true; failures++;
    }
}
