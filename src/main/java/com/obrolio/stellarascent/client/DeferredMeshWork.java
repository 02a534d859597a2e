package com.obrolio.stellarascent.client;

import java.lang.ref.WeakReference;

/**
 * Tracks deferred mesh work for a section: the snapshot a task was created from, the newest dirty
 * epoch seen since, and whether a rebuild is still owed.
 */
final class DeferredMeshWork<P, T> {
    /**
     * One observation of the source snapshot, section address, and pooled task. The palette is
     * compared by identity.
     */
    record Observation<P, T>(P palette, int revision, long address, T task, long completions,
                             long dirty, boolean cancelled, boolean complete, boolean successful,
                             boolean publicationCurrent) {
    }

    private P palette;
    private int revision;
    private long address;
    private WeakReference<T> task = new WeakReference<>(null);
    private long completionFloor;
    private long snapshotDirty;
    /**
     * MIN_VALUE means no epoch has been seen, so any real epoch replaces it through Math.max.
     */
    private long requiredDirty = Long.MIN_VALUE;
    private long playerDirty = Long.MIN_VALUE;
    private boolean pending;
    private boolean queued;

    void created(P source, int version, long sourceAddress, T task, long dirty, long completions) {
        palette = source;
        revision = version;
        address = sourceAddress;
        this.task = new WeakReference<>(task);
        completionFloor = completions;
        snapshotDirty = dirty;
        queued = false;
        // Keep any newer dirty epoch recorded before this task was created.
        requiredDirty = Math.max(requiredDirty, dirty);
    }

    /**
     * Records a dirty epoch without touching the queued flag; work becomes pending once the epoch
     * is newer than the task's snapshot.
     */
    void dirty(long epoch, long lastPlayerEpoch) {
        requiredDirty = Math.max(requiredDirty, epoch);
        playerDirty = Math.max(playerDirty, lastPlayerEpoch);
        if (epoch > snapshotDirty) pending = true;
    }

    /**
     * Reports whether the observation is the tracked task and it is neither cancelled nor complete.
     * Does not change any state.
     */
    boolean live(Observation<P, T> now) {
        return same(now) && !now.cancelled && !now.complete;
    }

    /**
     * Records the observation's dirty epoch and the player epoch, then returns whether the tracked
     * task is still running.
     */
    boolean defer(Observation<P, T> now, long lastPlayerEpoch) {
        dirty(now.dirty, lastPlayerEpoch);
        return live(now);
    }

    /**
     * Records the observation's dirty epoch and reports whether pending work needs a new task: it is
     * not queued yet and the tracked task is not still running.
     */
    boolean requeue(Observation<P, T> now) {
        dirty(now.dirty, Long.MIN_VALUE);
        // A new task is requested only for pending work that is not already queued and when the
        // tracked task is no longer running.
        return pending && !queued && !live(now);
    }

    /** Marks the pending work as queued. */
    void queued() {
        // Calling this without pending work is a caller error.
        if (!pending) throw new IllegalStateException("No deferred work");
        queued = true;
    }

    /** Reports whether a player change newer than the task's snapshot was recorded. */
    boolean playerChanged() {
        return playerDirty > snapshotDirty;
    }

    /**
     * Records the observation's dirty epoch and reports whether publication must wait. A successful,
     * current completion of the tracked task for the latest snapshot clears the pending work.
     */
    boolean blocked(Observation<P, T> now) {
        dirty(now.dirty, Long.MIN_VALUE);
        if (!pending) return false;
        // The completion clears pending work only when the tracked task finished successfully
        // after the counter recorded at creation and with a snapshot at the newest required epoch.
        // Any newer dirty epoch keeps publication blocked.
        if (same(now) && !now.cancelled && now.complete && now.successful && now.publicationCurrent
                && now.completions > completionFloor && now.dirty == snapshotDirty
                && requiredDirty <= snapshotDirty) {
            pending = false;
            queued = false;
            return false;
        }
        return true;
    }

    /**
     * Accepts a current result for the tracked address at or above the required dirty epoch and
     * clears the pending work.
     */
    boolean authoritativePublication(long sourceAddress, long dirty, boolean publicationCurrent) {
        // The result is rejected if it is stale, belongs to another address, or is older than the
        // newest required epoch.
        if (!publicationCurrent || sourceAddress != address || dirty < requiredDirty) return false;
        pending = false;
        queued = false;
        // The epochs are aligned to the accepted result, so later dirty calls mark work pending
        // only for newer epochs.
        requiredDirty = dirty;
        snapshotDirty = dirty;
        playerDirty = Long.MIN_VALUE;
        task.clear();
        return true;
    }

    boolean pending() {
        return pending;
    }

    long requiredDirty() {
        return requiredDirty;
    }

    void reset() {
        palette = null;
        task.clear();
        revision = 0;
        completionFloor = 0L;
        snapshotDirty = 0L;
        address = 0L;
        queued = false;
        pending = false;
        playerDirty = Long.MIN_VALUE;
        requiredDirty = Long.MIN_VALUE;
    }

    private boolean same(Observation<P, T> now) {
        T current = task.get();
        // The task is held weakly. Once it has been collected, nothing matches, and the work
        // counts as not live.
        return palette != null && current != null && now.palette == palette
                && now.revision == revision && now.address == address && now.task == current;
    }
}
