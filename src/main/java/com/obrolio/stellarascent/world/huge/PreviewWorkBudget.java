/*
 * Paces four named preview threads by wall-clock time. Each thread has its own Quota, and
 * checkpoint parks the thread whenever its current work window has run out. Any other thread
 * returns at once.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.concurrent.locks.LockSupport;

/**
 * Throttles preview worker threads by parking them between bounded slices of work.
 */
public final class PreviewWorkBudget {
    static final class Quota {
        private final long work;
        private final long rest;
        private boolean started;
        private long start;

        Quota(long work, long rest) {
            this.work = work;
            this.rest = rest;
        }

        /**
         * Works on System.nanoTime values. The first call opens a window; within work nanoseconds
         * of start it returns 0; past that, start moves to now + rest and rest is returned.
         * Example with 2 ms work and 1 ms rest: a call 2.5 ms in sets start 1 ms ahead. An early
         * wake returns the remaining gap, and a wake at or after start returns 0, with the next
         * window counted from that start.
         */
        long delay(long now) {
            if (!started) {
                started = true;
                start = now;
                return 0L;
            }
            if (now < start) {
                return start - now;
            }
            if (now - start < work) {
                return 0L;
            }
            start = now + rest;
            return rest;
        }
    }

    /**
     * Each thread gets its Quota by name on first use: the telescope survey works 2 ms then rests
     * 1 ms, the orbital survey works 2 ms then rests 6 ms, and any other thread works 4 ms then
     * rests 4 ms.
     */
    private static final ThreadLocal<Quota> QUOTA = ThreadLocal.withInitial(() -> {
        var name = Thread.currentThread().getName();
        if (name.equals("Stellar telescope survey")) {
            return new Quota(2_000_000L, 1_000_000L);
        }
        return new Quota(name.equals("Stellar orbital survey") ? 2_000_000L : 4_000_000L,
                name.equals("Stellar orbital survey") ? 6_000_000L : 4_000_000L);
    });

    public static void checkpoint() {
        var thread = Thread.currentThread();
        var name = thread.getName();
        if (!name.equals("Stellar surface horizon")
                && !name.equals("Stellar structure horizon")
                && !name.equals("Stellar orbital survey")
                && !name.equals("Stellar telescope survey")) {
            return;
        }

        var quota = QUOTA.get();
        long delay;
        // Loops because parkNanos can return early. An interrupt ends the wait without clearing
        // the interrupt flag.
        while (!thread.isInterrupted() && (delay = quota.delay(System.nanoTime())) > 0L) {
            LockSupport.parkNanos(delay);
        }
    }

    private PreviewWorkBudget() {
    }
}
