/*
 * Binary-searches a list sorted from farthest to nearest for the index range whose distances
 * satisfy minimum <= d < maximum, and packs the start and end into one long that from() and to()
 * read back.
 */
package com.obrolio.stellarascent.client;

import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Selects the index range of a list sorted by descending distance whose
 * distances lie between the minimum (inclusive) and maximum (exclusive).
 */
final class DescendingDistanceRange {
    private DescendingDistanceRange() {}

    static <T> long bounds(List<T> sorted, ToDoubleFunction<T> distance,
            double minimum, double maximum) {
        int size = sorted.size();
        if (size == 0) {
            return 0L;
        }
        // NaN bounds or a non-finite first or last distance fall back to the whole list.
        if (Double.isNaN(minimum) || Double.isNaN(maximum)
                || !Double.isFinite(distance.applyAsDouble(sorted.getFirst()))
                || !Double.isFinite(
                        distance.applyAsDouble(sorted.getLast()))) {
            return pack(0, size);
        }
        // Example: distances 9,7,5,3,1 with minimum 3 and maximum 7 give from 2 and to 4, covering
        // 5 and 3; max() turns a minimum above the maximum into an empty range.
        int from = below(sorted, distance, maximum);
        int to = below(sorted, distance, minimum);
        return pack(from, Math.max(from, to));
    }

    /** Finds the first element closer than the supplied radius. */
    private static <T> int below(List<T> sorted,
            ToDoubleFunction<T> distance, double threshold) {
        int low = 0;
        int high = sorted.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (distance.applyAsDouble(sorted.get(mid)) >= threshold) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    static long full(int size) {
        return pack(0, size);
    }

    private static long pack(int from, int to) {
        return ((long) from << 32) | (to & 0xFFFFFFFFL);
    }

    static int from(long bounds) {
        return (int) (bounds >>> 32);
    }

    static int to(long bounds) {
        return (int) bounds;
    }
}
