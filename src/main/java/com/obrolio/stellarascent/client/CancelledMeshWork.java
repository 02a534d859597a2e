/*
 * Drops cancelled tasks from a caller's queue and keeps one process-wide atomic count of the
 * dropped tasks. poll takes from a supplier until a task is not cancelled, and compact removes
 * cancelled entries in place; both add to the counter that skipped reads.
 */
package com.obrolio.stellarascent.client;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Skips cancelled mesh tasks before they start and counts how many were dropped.
 */
public final class CancelledMeshWork {
    private static final AtomicLong skipped = new AtomicLong();

    /**
     * Skips at most 128 cancelled tasks per call, so after that the 129th task is returned even if
     * cancelled; a null from the supplier ends the loop and is returned.
     */
    public static <T> T poll(Supplier<T> next, Predicate<T> cancelled) {
        T task = next.get();
        for (int count = 0; task != null && count < 128 && cancelled.test(task); count++) {
            skipped.incrementAndGet();
            task = next.get();
        }
        return task;
    }

    public static long skipped() { return skipped.get(); }

    public static <T> void compact(Collection<T> queue, Predicate<T> cancelled) {
        int before = queue.size();
        queue.removeIf(cancelled);
        // The count is the drop in size, so the counter matches the number of entries removeIf
        // actually took out.
        int removed = before - queue.size();
        if (removed > 0) skipped.addAndGet(removed);
    }

    private CancelledMeshWork() { }
}
