package com.obrolio.stellarascent.client;

/** Stateful monitor capture scheduler. The interval until the next capture
 * is derived from the measured cost of the last completed capture. */
public final class MonitorCaptureBudget {
    private long next;

    public boolean ready(long now) {
        return now >= next;
    }

    /**
     * Waits at least 33,333,333 ns (one 30 Hz frame) or 7x the capture cost; a 10 ms capture
     * defers the next by 70 ms.
     */
    public void completed(long start, long end) {
        long cost = Math.max(0L, end - start);
        next = end + Math.max(33_333_333L, cost * 7L);
    }

    public void reset() {
        next = 0L;
    }
}
