package com.obrolio.stellarascent.client;

/**
 * Limits deferrable client work to a fixed time budget per frame; the budget restarts whenever the
 * frame number changes.
 */
public final class FrameWorkBudget {
    private final long nanos;
    private long frame = Long.MIN_VALUE;
    private long deadline;

    public FrameWorkBudget(long nanos) {
        if (nanos < 1L) {
            throw new IllegalArgumentException("Positive frame budget required");
        }
        this.nanos = nanos;
    }

    /**
     * The first call in a frame is always allowed and starts the deadline; later calls pass only
     * while now < deadline. Long.MIN_VALUE as the start means any real frame number starts a
     * budget.
     */
    public boolean allow(long frame, long now) {
        if (this.frame != frame) {
            this.frame = frame;
            deadline = now + nanos;
            return true;
        }
        return now < deadline;
    }
}
