/*
 * Keeps at most limit scratch values in a list, oldest first, each keyed by a random state, a
 * generator, a fluid object, bounds and an aligned flag. Keys and values are weakly held except
 * bounds, so an entry dies once any weak target is collected. find and remember prune dead entries
 * as they scan, and forget drops a value by identity.
 */
package com.obrolio.stellarascent.world.huge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A tiny identity-checked pool for mutable scratch. It never searches by hash, so replacing a dead key with an
 * equal-but-not-identical key cannot alias another generator's workspace.
 */
final class PreviewWorkspacePool<V> {
    private final int limit;

    /**
     * bounds is held strongly and compared with equals; the three weak keys are compared only by
     * reference.
     */
    private record Entry<V>(
        WeakReference<Object> random,
        WeakReference<Object> generator,
        WeakReference<Object> fluid,
        Object bounds,
        boolean aligned,
        WeakReference<V> value
    ) {
        boolean dead() {
            return random.get() == null || generator.get() == null
                || fluid.get() == null || value.get() == null;
        }

        boolean matches(Object random, Object generator, Object fluid, Object bounds, boolean aligned) {
            return this.random.refersTo(random) && this.generator.refersTo(generator)
                && this.fluid.refersTo(fluid)
                && Objects.equals(this.bounds, bounds) && this.aligned == aligned;
        }
    }

    private final ArrayList<Entry<V>> entries = new ArrayList<>();

    PreviewWorkspacePool(int limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("Empty preview scratch pool");
        }
        this.limit = limit;
    }

    /**
     * Scans newest to oldest so the most recent matching entry wins, removing dead entries on the
     * way; null means no live match.
     */
    V find(Object random, Object generator, Object fluid, Object bounds, boolean aligned) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            var entry = entries.get(i);
            if (entry.dead()) {
                entries.remove(i);
            } else if (entry.matches(random, generator, fluid, bounds, aligned)) {
                return entry.value.get();
            }
        }
        return null;
    }

    void remember(Object random, Object generator, Object fluid, Object bounds, boolean aligned, V value) {
        // Removing any entry for the same key first keeps at most one entry per key, so the new
        // value replaces the old one.
        entries.removeIf(entry -> entry.dead() || entry.matches(random, generator, fluid, bounds, aligned));
        // Size never exceeds limit, because every add is preceded by this check, so == is enough.
        // With limit 2 and two live entries, the oldest, at index 0, is evicted.
        if (entries.size() == limit) {
            entries.removeFirst();
        }
        entries.add(new Entry<>(
            new WeakReference<>(random),
            new WeakReference<>(generator),
            new WeakReference<>(fluid),
            bounds,
            aligned,
            new WeakReference<>(value)
        ));
    }

    void forget(V value) {
        // Matches the value by identity, so an equal but distinct workspace stays in the pool.
        entries.removeIf(entry -> entry.value.refersTo(value));
    }

    int size() {
        return entries.size();
    }
}
