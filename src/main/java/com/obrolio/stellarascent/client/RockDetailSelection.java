/*
 * Picks the two candidates with the lowest priority in one pass, without sorting, and returns
 * their distinct seeds.
 */
package com.obrolio.stellarascent.client;

import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;

final class RockDetailSelection {
    /**
     * Returns the seeds of the (up to) two candidates with the lowest priority
     * value. On equal priority the earlier candidate is kept.
     */
    static <T> Set<Long> select(
            Iterable<T> candidates, ToDoubleFunction<? super T> priority, ToLongFunction<? super T> seed) {
        T first = null;
        T second = null;
        double firstPriority = 0.0;
        double secondPriority = 0.0;
        boolean hasFirst = false;
        boolean hasSecond = false;

        for (T candidate : candidates) {
            double value = priority.applyAsDouble(candidate);
            // Only a strictly lower value displaces the first, which moves down to second; with
            // priorities 2, 1, 1 the result is the second and third candidates. Under
            // Double.compare, NaN ranks above every number, so a NaN priority is held only until
            // any number replaces it.
            if (!hasFirst || Double.compare(value, firstPriority) < 0) {
                second = first;
                secondPriority = firstPriority;
                hasSecond = hasFirst;

                first = candidate;
                firstPriority = value;
                hasFirst = true;
            } else if (!hasSecond || Double.compare(value, secondPriority) < 0) {
                second = candidate;
                secondPriority = value;
                hasSecond = true;
            }
        }

        if (!hasFirst) {
            return Set.of();
        }

        var firstIdentity = seed.applyAsLong(first);
        if (!hasSecond) {
            return Set.of(firstIdentity);
        }

        var secondIdentity = seed.applyAsLong(second);
        // Two candidates can share a seed, and Set.of throws on duplicate elements, so equal seeds
        // collapse to a one-element set.
        return firstIdentity == secondIdentity
                ? Set.of(firstIdentity)
                : Set.of(firstIdentity, secondIdentity);
    }

    private RockDetailSelection() {
    }
}
