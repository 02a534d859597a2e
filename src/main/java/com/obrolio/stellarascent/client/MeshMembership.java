/*
 * Keeps an ordered list of the sections that pass a readiness test, drawn from a list the caller
 * hands in again on each update. update rebuilds everything when the list object, its size or the
 * change set differ from last time; otherwise it re-tests only the changed sections, appending
 * newly ready ones and swap-removing ones that stopped being ready. The indices map stores each
 * visible entry's position so removal needs no search. epoch counts full rebuilds, so callers can
 * tell when the order was reset.
 */
package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Maintains the visible subset of a stable section-list snapshot. Retained lists are compared by identity and size, so a
 * {@code changedSections} of {@code null} forces a full rebuild.
 */
public final class MeshMembership<T> {
    private final Predicate<T> ready;
    private final Set<T> members = Collections.newSetFromMap(new IdentityHashMap<>());
    private final IdentityHashMap<T, Integer> indices = new IdentityHashMap<>();
    private final ObjectArrayList<T> visible = new ObjectArrayList<>();
    private List<T> source;
    private int size = -1;
    private long epoch;

    public MeshMembership(Predicate<T> ready) {
        this.ready = ready;
    }

    public ObjectArrayList<T> update(List<T> sections, List<T> changedSections) {
        // A different list object, a different size or a null change set means the retained
        // membership cannot be relied on.
        boolean full = source != sections || size != sections.size() || changedSections == null;
        if (!full) {
            // A changed section that is in the list but not in members means the list was altered
            // in place at the same size, so this falls back to a full rebuild.
            for (T changed : changedSections)
                if (!members.contains(changed) && sections.contains(changed)) {
                    full = true;
                    break;
                }
        }
        if (full) {
            source = sections;
            size = sections.size();
            members.clear();
            members.addAll(sections);
            indices.clear();
            visible.clear();
            // The returned list is the same object on every call, so its order is only stable
            // between epoch changes.
            epoch++;
            for (T section : sections)
                if (ready.test(section)) add(section);
            return visible;
        }
        for (T changed : changedSections) {
            // Sections outside the last rebuilt snapshot are ignored here.
            if (!members.contains(changed)) continue;
            boolean current = indices.containsKey(changed);
            boolean target = ready.test(changed);
            if (target && !current) {
                add(changed);
            } else if (current && !target) {
                // Swap-remove: move the last visible entry into the vacated slot.
                int index = indices.remove(changed);
                int last = visible.size() - 1;
                // Example: removing b from [a, b, c] takes c off the end and writes it into slot
                // 1, giving [a, c] with c's index set to 1; when the removed entry was last,
                // nothing moves.
                T moved = visible.remove(last);
                if (index != last) {
                    visible.set(index, moved);
                    indices.put(moved, index);
                }
            }
        }
        return visible;
    }

    private void add(T section) {
        // The index is recorded before appending, so it equals the new entry's position.
        indices.put(section, visible.size());
        visible.add(section);
    }

    public boolean contains(T section) {
        return indices.containsKey(section);
    }

    public long epoch() {
        return epoch;
    }
}
