/*
 * Tracks expected entries and prepares them a few at a time. update resyncs the queue with a new
 * expected set. poll tries queued entries in order, records successes in prepared and moves
 * failures to the back.
 */
package com.obrolio.stellarascent.client;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/** Queue of expected entries that are prepared a budgeted number at a time. */
final class HandoffPreparation<T> {
    private final ArrayDeque<T> remaining;
    private final Set<T> prepared = new HashSet<>();

    HandoffPreparation(Collection<T> expected) { remaining = new ArrayDeque<>(expected); }

    void update(Collection<T> expected) {
        LinkedHashSet<T> current = new LinkedHashSet<>(expected);
        remaining.removeIf(candidate -> !current.contains(candidate));
        prepared.retainAll(current);
        HashSet<T> queued = new HashSet<>(remaining);
        // Newly expected entries join the tail in the expected collection's order, while
        // duplicates and already prepared entries are skipped.
        for (T entry : current) if (!prepared.contains(entry) && queued.add(entry))
            remaining.addLast(entry);
    }

    int remaining() { return remaining.size(); }

    /** Runs at most budget operations and reports whether all live entries are ready. */
    boolean poll(int budget, Predicate<T> prepare) {
        if (budget < 1) throw new IllegalArgumentException("Preparation budget");
        // Each queued entry is tried at most once per call; for example, a budget of 5 with 2
        // entries queued gives 2 attempts.
        int attempts = Math.min(budget, remaining.size());
        for (int i = 0; i < attempts; i++) {
            T entry = remaining.removeFirst();
            if (!prepare.test(entry)) remaining.addLast(entry);
            else prepared.add(entry);
        }
        return remaining.isEmpty();
    }
}
