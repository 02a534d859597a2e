/*
 * Holds section keys waiting for a sun relight in a linked hash set, so duplicates collapse and
 * keys come out in insertion order. enqueue takes keys the caller has already sorted, while
 * enqueueNearest filters and sorts candidates by distance itself before appending them. drain then
 * removes and reports at most a given number of keys per call.
 */
package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;

/** Ordered queue of section relights, drained in bounded batches. */
public final class SunSectionRefresh {
    private final LongLinkedOpenHashSet pending = new LongLinkedOpenHashSet();
    private record Candidate(long key, double distance) {}
    /**
     * A key already queued keeps its earlier position; adding it again does not move it.
     */
    public void enqueue(final Collection<Long> nearestFirst) {
        for (final long key : nearestFirst) {
            this.pending.add(key);
        }
    }

    public boolean containsPending(final long key) { return this.pending.contains(key); }

    /**
     * Skips keys already pending and candidates the predicate rejects, then appends the rest
     * nearest first. The returned count is of scored candidates, which can exceed the keys newly
     * added when the input repeats a key.
     */
    public <T> int enqueueNearest(final Iterable<T> candidates, final ToLongFunction<T> key,
            final Predicate<T> retained, final ToDoubleFunction<T> distance) {
        final ArrayList<Candidate> scored = new ArrayList<>();
        for (final T candidate : candidates) {
            final long encoded = key.applyAsLong(candidate);
            if (!containsPending(encoded) && retained.test(candidate)) {
                scored.add(new Candidate(encoded, distance.applyAsDouble(candidate)));
            }
        }
        // The list sort is stable, so equal distances keep the candidates' iteration order.
        scored.sort(Comparator.comparingDouble(Candidate::distance));
        for (final Candidate candidate : scored) {
            this.pending.add(candidate.key());
        }
        return scored.size();
    }

    long[] snapshot() {
        return this.pending.toLongArray();
    }

    /** Returns the count without copying the queue. */
    public int size() {
        return this.pending.size();
    }

    public void clear() { this.pending.clear(); }
    /**
     * Each key is removed through the iterator before the consumer runs. A maxDirty of zero or
     * less emits nothing.
     */
    public void drain(final int maxDirty, final LongConsumer dirty) {
        final LongListIterator iterator = this.pending.iterator();
        for (int emitted = 0; emitted < maxDirty && iterator.hasNext(); emitted++) {
            final long key = iterator.nextLong();
            iterator.remove();
            dirty.accept(key);
        }
    }
}
