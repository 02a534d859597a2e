package com.obrolio.stellarascent.client;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/** Entry snapshot that, if first taken empty, is captured again once a later frame has rendered. */
final class HandoffFootprintSnapshot<T> {
    /**
     * Frame on which the initial snapshot was taken.
     */
    private final long frame;
    private List<T> entries;
    private boolean provisional;

    HandoffFootprintSnapshot(Collection<T> initial, long frame) {
        this.frame = frame;
        entries = List.copyOf(initial);
        provisional = entries.isEmpty();
    }

    /**
     * Returns false while the snapshot is still empty and no later frame has rendered; the retake
     * happens only once, even if it is empty again.
     */
    boolean prepare(long renderedFrame, Supplier<? extends Collection<T>> capture) {
        if (!provisional) return true;
        if (renderedFrame <= frame) return false;
        entries = List.copyOf(capture.get());
        provisional = false;
        return true;
    }
    List<T> entries() { return entries; }
}
