/*
 * Schedules repeated follow-up work through tickets. signal enqueues a ticket at most once until
 * process polls it. process runs the predicate on a bounded number of tickets and re-signals those
 * it accepts. invalidate and close stop any further queuing.
 */
package com.obrolio.stellarascent.client;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

final class CompileFollowupQueue<T> {
    static final class Ticket<T> {
        private final CompileFollowupQueue<T> owner;
        private final T value;
        private final AtomicBoolean queued = new AtomicBoolean();
        private volatile boolean valid = true;

        private Ticket(CompileFollowupQueue<T> owner, T value) {
            this.owner = owner;
            this.value = value;
        }

        void signal() {
            // The unlocked read skips the lock in the common case. The checks are repeated under
            // the queue's monitor, which close also holds while clearing, so a ticket cannot be
            // added after close.
            if (valid && owner.open && !queued.get()) {
                synchronized (owner) {
                    if (!valid || !owner.open || !queued.compareAndSet(false, true)) return;
                    owner.count.incrementAndGet();
                    owner.queue.add(this);
                    return;
                }
            }
        }

        void invalidate() { valid = false; }
    }

    private final ConcurrentLinkedQueue<Ticket<T>> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger count = new AtomicInteger();
    private volatile boolean open = true;

    Ticket<T> track(T value) { return new Ticket<>(this, value); }

    /**
     * The count is clamped at zero because close can reset it to 0 while process is still
     * decrementing.
     */
    int pending() { return Math.max(0, count.get()); }

    boolean open() { return open; }

    int process(int budget, Predicate<T> again) {
        if (!open || budget <= 0) return 0;
        // The limit is fixed from the starting count, so a re-signalled ticket lands at the tail.
        // With one pending ticket and a budget of 5, exactly one test runs.
        int limit = Math.min(budget, pending()), processed = 0;
        while (processed < limit) {
            Ticket<T> ticket = queue.poll();
            if (ticket == null) break;
            count.decrementAndGet();
            // queued is cleared before the test so that the ticket can be signalled again.
            ticket.queued.set(false);
            processed++;
            if (ticket.valid && open && again.test(ticket.value)) ticket.signal();
        }
        return processed;
    }

    synchronized void close() {
        open = false;
        queue.clear();
        count.set(0);
    }
}
