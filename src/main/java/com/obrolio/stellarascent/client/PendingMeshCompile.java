/*
 * Records what a mesh compile was scheduled against: palette, revision, address, task and
 * completion count. When the compile finishes, live can then tell whether its result still matches
 * the current state. The task is held weakly, so this record alone does not keep it reachable.
 */
package com.obrolio.stellarascent.client;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

final class PendingMeshCompile<P, T> {
    private final P palette;
    private final int revision;
    private final long address;
    private final long completions;
    private final WeakReference<T> task;

    PendingMeshCompile(final P palette, final int revision, final long address,
                       final T task, final long completions) {
        this.palette = palette;
        this.revision = revision;
        this.address = address;
        this.task = new WeakReference<>(task);
        this.completions = completions;
    }

    /**
     * Returns null once the task has been collected.
     */
    T task() { return task.get(); }

    /**
     * True only if the task is still reachable, palette and task are the same objects, the numbers
     * are equal and the cancelled predicate rejects the task; any change marks the result as
     * stale.
     */
    boolean live(final P currentPalette, final int currentRevision, final long currentAddress,
                 final T currentTask, final long currentCompletions,
                 final Predicate<T> cancelled) {
        final T scheduled = task.get();
        return scheduled != null
                && palette == currentPalette
                && revision == currentRevision
                && address == currentAddress
                && scheduled == currentTask
                && completions == currentCompletions
                && !cancelled.test(scheduled);
    }
}
