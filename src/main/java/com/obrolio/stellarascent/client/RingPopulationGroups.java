/*
 * Checks once that a source list is split into consecutive runs, each holding elements of a single
 * body with no body repeated, then lets callers copy only the runs whose body is visible.
 * appendVisible relies on that check and accepts only the exact list instance that was captured,
 * compared by reference.
 */
package com.obrolio.stellarascent.client;

import java.util.HashSet;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;

/**
 * Immutable, source-owned proof that a ring population can be copied as
 * contiguous body ranges.
 */
final class RingPopulationGroups<T> {
    private final List<T> source;
    private final List<Group> groups;

    record Group(int body, int fromInclusive, int toExclusive) {
    }

    private RingPopulationGroups(List<T> source, List<Group> groups) {
        this.source = source;
        this.groups = List.copyOf(groups);
    }

    /**
     * Returns null unless the groups tile the whole source from index 0 with no gap, empty run or
     * repeated body, and every element matches its group's body; for example (3,0,2),(5,2,5) over
     * five elements pass, while (3,0,2),(3,2,5) fail on the repeated body.
     */
    static <T> RingPopulationGroups<T> capture(
            List<T> immutableSource, List<Group> groups, ToIntFunction<T> body) {
        int cursor = 0;
        var seen = new HashSet<Integer>();
        for (Group group : groups) {
            if (group.body < 0 || group.fromInclusive != cursor || group.toExclusive <= cursor
                    || group.toExclusive > immutableSource.size() || !seen.add(group.body)) {
                return null;
            }
            for (int i = cursor; i < group.toExclusive; i++) {
                if (body.applyAsInt(immutableSource.get(i)) != group.body) {
                    return null;
                }
            }
            cursor = group.toExclusive;
        }
        return cursor == immutableSource.size()
                ? new RingPopulationGroups<>(immutableSource, groups) : null;
    }

    boolean owns(List<T> source) {
        return this.source == source;
    }

    List<Group> groups() {
        return groups;
    }

    /**
     * Returns -1 for any other list; otherwise it appends the visible runs in group order and
     * returns how many elements it added.
     */
    int appendVisible(List<T> source, IntPredicate visible, List<T> output) {
        if (!owns(source)) {
            return -1;
        }
        int count = 0;
        for (Group group : groups) {
            if (visible.test(group.body)) {
                for (int i = group.fromInclusive; i < group.toExclusive; i++) {
                    output.add(source.get(i));
                }
                count += group.toExclusive - group.fromInclusive;
            }
        }
        return count;
    }
}
