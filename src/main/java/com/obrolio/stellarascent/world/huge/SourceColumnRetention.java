/*
 * Callers acquire a column before using it and hand it back either with release, which parks it in
 * held once its last lease ends, or with cancel, which closes it at once. Parked columns leave
 * through overflow in release, age in expire or clear, and each one is closed through the caller's
 * callback. A parked column that is acquired again is taken back out of held, so it can't be
 * closed while in use.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Keeps released source columns for reuse in a bounded, oldest-first queue
 * that also drops entries after a lifetime. Columns with active leases are
 * exempt; leases are counted, so a column may be acquired more than once.
 */
final class SourceColumnRetention<K> {
    private final int capacity;
    private final long lifetime;
    /**
     * Iteration order is the order of release, so the first key is the one parked longest.
     */
    private final LinkedHashMap<K, Long> held = new LinkedHashMap<>();
    private final Map<K, Integer> active = new HashMap<>();

    SourceColumnRetention(int capacity, long lifetime) {
        if (capacity < 1 || lifetime < 1L) throw new IllegalArgumentException();
        this.capacity = capacity;
        this.lifetime = lifetime;
    }

    void acquire(K column) {
        held.remove(column);
        active.merge(column, 1, Integer::sum);
    }

    /**
     * Returns true only when the last lease ends: after two acquires, one release leaves a count
     * of 1 and the column stays active.
     */
    private boolean finished(K column) {
        Integer users = active.get(column);
        if (users == null) throw new IllegalStateException("Unknown generation lease");
        if (users > 1) {
            active.put(column, users - 1);
            return false;
        }
        active.remove(column);
        return true;
    }

    void release(K column, long tick, Consumer<K> close) {
        if (!finished(column)) return;
        // Removing first moves a re-released key to the end; put alone would keep its old place in
        // the order.
        held.remove(column);
        held.put(column, tick);
        // Evicts from the front: with capacity 2 and A then B held, releasing C closes A.
        while (held.size() > capacity) {
            Iterator<K> iterator = held.keySet().iterator();
            K oldest = iterator.next();
            iterator.remove();
            close.accept(oldest);
        }
    }

    void cancel(K column, Consumer<K> close) {
        if (finished(column)) close.accept(column);
    }

    void expire(long tick, Consumer<K> close) {
        Iterator<Map.Entry<K, Long>> iterator = held.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, Long> entry = iterator.next();
            // Stops at the first entry younger than lifetime, which relies on release ticks not
            // decreasing; with lifetime 100, a column released at tick 50 is closed at tick 150.
            if (tick - entry.getValue() < lifetime) break;
            K column = entry.getKey();
            iterator.remove();
            close.accept(column);
        }
    }

    /**
     * Only parked columns are closed; leased ones stay counted in active.
     */
    void clear(Consumer<K> close) {
        for (K column : held.keySet()) close.accept(column);
        held.clear();
    }

    boolean empty() { return held.isEmpty(); }
}
