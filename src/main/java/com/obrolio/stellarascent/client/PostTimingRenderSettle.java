package com.obrolio.stellarascent.client;

/**
 * Waits until several consecutive newly rendered frames are fully covered; an uncovered frame restarts
 * the count, and exceeding the timeout fails.
 */
final class PostTimingRenderSettle {
    private final long began;
    private final long timeout;
    private long lastFrame = Long.MIN_VALUE;
    private int coveredFrames;

    PostTimingRenderSettle(long began, long timeout) {
        if (timeout <= 0) throw new IllegalArgumentException("Positive render-settle timeout required");
        this.began = began;
        this.timeout = timeout;
    }

    /**
     * now and began are nanoseconds; renderedFrame must increase for a covered frame to count, so
     * the same frame reported twice counts once.
     */
    boolean ready(long now, long renderedFrame, boolean covered) {
        if (now - began > timeout) {
            throw new IllegalStateException("Post-timing observed-mask coverage did not settle within "
                    + timeout / 1_000_000_000L + " seconds");
        }
        if (!covered) {
            coveredFrames = 0;
            // An uncovered frame still advances lastFrame so it cannot be counted later as
            // covered.
            lastFrame = Math.max(lastFrame, renderedFrame);
            return false;
        }
        if (renderedFrame > lastFrame) {
            lastFrame = renderedFrame;
            coveredFrames++;
        }
        // Three consecutive covered frames are required.
        return coveredFrames >= 3;
    }

    double seconds(long now) {
        return Math.max(0, now - began) * 1.0e-9;
    }
}
