/*
 * Rejects stale section work using a build generation and a dirty epoch. Every register, cancelled
 * or reset call advances the generation, so any Build or Sort captured earlier stops matching.
 * dirty() advances the epoch, which makes fresh fail until a build that snapshotted the new epoch
 * is published. published and empty record the current compiled object, address and epoch, and
 * permits gates a later sort on that record.
 */
package com.obrolio.stellarascent.client;

import java.util.concurrent.atomic.AtomicLong;

public final class CompileEpochBarrier {
    /**
     * When observed is false, current rejects the build, and published stores it with
     * publishedKnown false, so fresh then returns false.
     */
    public record Build(long generation, long dirty, long address, boolean observed) { }

    public record Sort(long generation, Object compiled, long address) { }

    private final AtomicLong dirty = new AtomicLong();
    private volatile boolean tracked;
    private long generation, publishedGeneration = Long.MIN_VALUE, publishedDirty, cancelDirty, cancelAddress,
            cancelGeneration = Long.MIN_VALUE, publishedAddress;
    private Object published, sort;
    private boolean publishedKnown;

    public boolean tracked() { return tracked; }

    public void track() { tracked = true; }

    public long dirty() { return dirty.incrementAndGet(); }

    public long dirtyEpoch() { return dirty.get(); }

    public Build register(long address) { return register(address, dirtyEpoch()); }

    public Build register(long address, long snapshotDirty) { return register(address, snapshotDirty, true); }

    /**
     * Clearing sort stops a sort captured earlier from passing permits. Example: with generation 4
     * and epoch 9, this returns Build(5, 9, address, observed).
     */
    public Build register(long address, long snapshotDirty, boolean observed) {
        track();
        sort = null;
        return new Build(++generation, snapshotDirty, address, observed);
    }

    public boolean current(Build build, long address) {
        return build != null && build.observed && build.generation == generation
                && build.address == address;
    }

    /**
     * The epoch at cancellation time is kept so that empty can later publish for this address at
     * the new generation.
     */
    public void cancelled(long address) {
        generation++;
        sort = null;
        cancelDirty = dirtyEpoch();
        cancelAddress = address;
        cancelGeneration = generation;
    }

    /**
     * Unlike cancelled, reset also forgets the published mesh and any pending cancellation, so
     * empty, fresh and permits all fail until a new build is published.
     */
    public void reset() {
        generation++;
        sort = null;
        published = null;
        publishedGeneration = cancelGeneration = Long.MIN_VALUE;
    }

    /** Returns whether this build is still current and was recorded as the published mesh. */
    public boolean published(Build build, Object compiled, long address) {
        if (build == null || build.generation != generation || build.address != address) return false;
        published = compiled;
        publishedGeneration = build.generation;
        publishedDirty = build.dirty;
        publishedAddress = address;
        publishedKnown = build.observed;
        return true;
    }

    /** Only a cancellation recorded for this exact section and generation
     * lets the mesh be recorded as published. */
    public void empty(Object compiled, long address) {
        if (cancelAddress != address || cancelGeneration != generation) return;
        published = compiled;
        publishedGeneration = generation;
        publishedDirty = cancelDirty;
        publishedAddress = address;
        publishedKnown = true;
    }

    /** True when the published mesh matches this section, generation and dirty epoch. */
    public boolean fresh(Object compiled, long address) {
        // Example: a build registered at epoch 9 and then published stays fresh until dirty()
        // moves the epoch to 10.
        return publishedKnown && published == compiled && publishedGeneration == generation
                && publishedAddress == address && publishedDirty == dirtyEpoch();
    }

    public Sort sort(Object token, Object compiled, long address) {
        sort = token;
        return new Sort(generation, compiled, address);
    }

    public void cancelSort(Object token) {
        if (sort == token) sort = null;
    }

    /**
     * Requires the token from the latest sort call, no register, cancel or reset since both the
     * capture and the publication, and the same compiled object and address on all three sides.
     */
    public boolean permits(Object token, Sort captured, Object compiled, long address) {
        return captured != null && sort == token && captured.generation == generation
                && publishedGeneration == generation && captured.compiled == compiled
                && published == compiled && captured.address == address && publishedAddress == address;
    }
}
