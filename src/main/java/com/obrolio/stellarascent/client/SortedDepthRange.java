/*
 * Finds, by binary search, the index span of a list whose distances lie in (minimum, maximum]. It
 * assumes the list is sorted by non-increasing distance. The constructor checks that order once;
 * if any distance is non-finite or rises, between returns the whole list marked inexact.
 */
package com.obrolio.stellarascent.client;

import java.util.List;
import java.util.function.ToDoubleFunction;

/** Index range of a list sorted by descending distance that lies within a depth interval. */
final class SortedDepthRange<T> {
    record Range(int from, int to, boolean exact) {
        boolean empty() { return from == to; }
    }

    private static final Range EMPTY = new Range(0, 0, true);
    private final List<T> values;
    private final ToDoubleFunction<T> distance;
    private final boolean finiteSorted;

    SortedDepthRange(List<T> values, ToDoubleFunction<T> distance) {
        this.values = values;
        this.distance = distance;
        boolean ordered = true;
        double previous = Double.POSITIVE_INFINITY;
        for (T value : values) {
            double d = distance.applyAsDouble(value);
            // previous starts at infinity, so the first element is checked only for finiteness.
            if (!Double.isFinite(d) || d > previous) ordered = false;
            previous = d;
        }
        this.finiteSorted = ordered;
    }

    Range between(double minimum, double maximum) {
        if (values.isEmpty()) return EMPTY;
        if (!finiteSorted || !Double.isFinite(minimum) || !Double.isFinite(maximum))
            return new Range(0, values.size(), false);
        if (maximum <= minimum) return EMPTY;
        // With distances [9, 7, 5, 3], between(4, 7) gives from 1 and to 3, which covers 7 and 5.
        int from = firstAtMost(maximum), to = firstAtMost(minimum);
        return from == to ? EMPTY : new Range(from, to, true);
    }

    private int firstAtMost(double threshold) {
        int lo = 0, hi = values.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // The predicate flips only once because distances never rise along the list.
            if (distance.applyAsDouble(values.get(mid)) <= threshold) hi = mid;
            else lo = mid + 1;
        }
        return lo;
    }
}
