/*
 * Caches the sections of an ordered list that belong to a membership set, keeping the list's
 * order. The filter is rebuilt only when the list or set object changes, when invalidate or reset
 * was called, or when the caller forces it. Otherwise the same filtered list comes back. One
 * Observation at a time can count builds, reuses and visited entries.
 */
package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Set;

/** Exactly equivalent membership-ordered water lists with contiguous storage. */
public final class NativeWaterOrder<T> {
    private List<T> source;
    private Set<T> visible;
    private ObjectArrayList<T> filtered;
    private boolean invalid = true;
    private Observation observing;

    public void invalidate() {
        invalid = true;
    }

    public ObjectArrayList<T> update(List<T> order, Set<T> membership, boolean reference) {
        // Inputs are compared by identity, so changing the contents of the same list or set is
        // only seen after invalidate().
        if (reference || invalid || filtered == null || source != order || visible != membership) {
            // Stays true until the loop finishes, so an exception during filtering forces a
            // rebuild on the next call.
            invalid = true;
            if (filtered == null) filtered = new ObjectArrayList<>(membership.size());
            else filtered.clear();
            for (T section : order) if (membership.contains(section)) filtered.add(section);
            source = order;
            visible = membership;
            invalid = false;
            if (observing != null) {
                observing.builds++;
                observing.visited += order.size();
            }
        } else if (observing != null) {
            observing.reuses++;
        }
        // Returns the same list instance each time; a later rebuild clears and refills it under
        // any caller still holding it.
        return filtered;
    }

    public void reset() {
        invalid = true;
        source = null;
        visible = null;
        if (filtered != null) filtered.clear();
        filtered = null;
    }

    /** Observes the already performed owner rebuilds/reuses without requerying private owner state. */
    public static final class Observation {
        private long builds, reuses, visited;

        public long builds() {
            return builds;
        }

        public long reuses() {
            return reuses;
        }

        public long visited() {
            return visited;
        }
    }

    /**
     * Only one observation may be active at a time, and it must be stopped with the same object.
     */
    public Observation observe() {
        if (observing != null) throw new IllegalStateException("Nested water-order observation");
        return observing = new Observation();
    }

    public void stopObserving(Observation observation) {
        if (observing != observation) throw new IllegalStateException("Wrong water-order observation");
        observing = null;
    }
}
