package com.obrolio.stellarascent.world.huge;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Keeps source-level snapshots away from chunks that feature generation is still writing. Any
 * number of generation steps may run together; a snapshot runs only while none does, and never
 * waits for one: it reports that it did not run, and the caller retries later.
 */
public final class GenerationSnapshotLock {
    /** Generation holds the shared side, a snapshot the exclusive side. */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** Runs a generation step; it waits only while a snapshot is being taken. */
    public <T> T generate(Supplier<T> work) {
        // Any number of threads may hold the shared side, so generation steps never block one
        // another, only a running snapshot.
        lock.readLock().lock();
        try {
            return work.get();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Runs the task at once if no generation step is running and returns true; otherwise returns
     * false without running it.
     */
    public boolean snapshot(Runnable task) {
        // The untimed tryLock never waits. It fails while any generation step holds the shared
        // side, including one on this thread, so a snapshot asked for from inside generate always
        // returns false.
        if (!lock.writeLock().tryLock()) return false;
        try {
            task.run();
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }
}
