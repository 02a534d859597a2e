/*
 * Keeps at most one background sample in flight per instance, run by default on a shared pool.
 * Callers `submit` a supplier, then `poll` on later calls until a result appears, at which point
 * the slot clears. `invalidate` forgets the task without cancelling it; the one-argument form also
 * hands any late non-null result to a discard callback.
 */
package com.obrolio.stellarascent.client;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Runs low-priority preview samples off-thread, with at most one pending task per instance. */
final class AsyncEphemeris<T> {
    /**
     * Two daemon threads below normal priority, with a queue of eight. Once both threads are busy
     * and the queue is full, further submissions are rejected, and submit turns that into false.
     */
    private static final Executor WORKERS = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
            runnable -> {
                Thread thread = new Thread(runnable, "Stellar orbital previews");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 2);
                return thread;
            });

    private final Executor executor;
    private CompletableFuture<T> pending;

    AsyncEphemeris() {
        this(WORKERS);
    }

    AsyncEphemeris(Executor executor) {
        this.executor = executor;
    }
    boolean pending() {
        return pending != null;
    }

    /**
     * Returns false when a task is already pending or the executor rejects it. After a rejection,
     * pending stays null, so a later call can try again.
     */
    boolean submit(Supplier<T> sample) {
        if (pending != null) {
            return false;
        }
        try {
            pending = CompletableFuture.supplyAsync(sample, executor);
            return true;
        } catch (RejectedExecutionException full) {
            return false; // queue full; the caller may submit again later
        }
    }

    /**
     * Returns null both while nothing is ready and when the supplier itself returned null. If the
     * sample threw, getNow throws a CompletionException after the slot has been cleared.
     */
    T poll() {
        if (pending == null || !pending.isDone()) {
            return null;
        }
        CompletableFuture<T> done = pending;
        pending = null;
        return done.getNow(null);
    }

    /**
     * The task is not cancelled; it keeps running and its result is dropped.
     */
    void invalidate() {
        pending = null;
    }

    /** Drops the pending task and hands any eventual non-null result to {@code discard}. */
    void invalidate(Consumer<? super T> discard) {
        Objects.requireNonNull(discard);
        CompletableFuture<T> abandoned = pending;
        pending = null;
        if (abandoned != null) {
            // If the task has already finished, discard runs at once on this thread; otherwise it
            // runs on the thread that completes the task.
            abandoned.thenAccept(value -> {
                if (value != null) {
                    discard.accept(value);
                }
            });
        }
    }
}
