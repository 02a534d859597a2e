/*
 * Times one wait started by begin, which expires after 1200 ticks or 60 seconds of the given
 * nanosecond clock; defer ends the wait and sets a retry tick for deferred to compare against.
 */
package com.obrolio.stellarascent.world.huge;

final class CheckpointWait {
    private int started;
    private int retryAt;
    private long began;
    private boolean waiting;

    void begin(int tick, long nanos) {
        started = tick;
        began = nanos;
        waiting = true;
    }

    boolean expired(int tick, long nanos) {
        return waiting && (tick - started >= 1200 || nanos - began >= 60_000_000_000L);
    }

    void defer(int tick, int delay) {
        waiting = false;
        retryAt = tick + delay;
    }

    boolean deferred(int tick) {
        // Comparing the difference against zero keeps the check correct even if tick values wrap
        // past the int range.
        return tick - retryAt < 0;
    }

    void clear() {
        waiting = false;
        retryAt = 0;
    }
}
