package com.obrolio.stellarascent.client;

/** Accepts only ticks newer than the last accepted one; negative ticks always pass. */
final class CameraSampleOrder {
    /**
     * Starting at Long.MIN_VALUE makes the first non-negative tick always accepted.
     */
    private long latest = Long.MIN_VALUE;

    boolean accept(long tick) {
        // Negative ticks bypass ordering and do not move the latest tick.
        if (tick < 0L) return true;
        if (tick <= latest) return false;
        latest = tick;
        return true;
    }
}
