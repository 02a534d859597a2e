package com.obrolio.stellarascent.client;

/**
 * One frame's shared byte and copy-time allowance for staged GPU uploads.
 *
 * <p>Once the time quota is spent, a frame that has not yet copied anything may still copy a small
 * amount, so progress is guaranteed.</p>
 */
final class StagedUploadBudget {
    static final int CHUNK_BYTES = 256 * 1024;
    static final int FRAME_BYTES = 1024 * 1024;
    /** Maximum bytes copied after the time quota has been exhausted, preserving guaranteed progress. */
    static final int MINIMUM_PROGRESS_BYTES = 16 * 1024;
    /**
     * 500,000 ns is a time quota of 0.5 ms per frame.
     */
    static final long FRAME_NANOS = 500_000L;

    private long frame = Long.MIN_VALUE;
    private long queueNanos;
    private int bytes;
    private int chunks;

    /** Opens both allowances for {@code frame}; reopening the same frame keeps what was already spent. */
    void frame(long frame) {
        // Reopening the same frame keeps the spend, so several callers in one frame share one
        // allowance.
        if (this.frame == frame) return;
        this.frame = frame;
        queueNanos = 0;
        bytes = 0;
        chunks = 0;
    }

    /** Remaining byte allowance, capped by {@code remaining} and one chunk; limited further when time is exhausted. */
    int allowance(int remaining) {
        if (remaining < 0) {
            throw new IllegalArgumentException("Negative remaining bytes");
        }
        // The allowance is capped by one chunk of 256 KiB and by what is left of the 1 MiB frame.
        // For example, with 900 KiB already spent, at most 124 KiB is allowed.
        int available = Math.min(remaining, Math.min(CHUNK_BYTES, FRAME_BYTES - bytes));
        if (queueNanos < FRAME_NANOS) return available;
        // After the time quota is spent, only a frame that has not committed any chunk yet may
        // copy up to 16 KiB. Every later request gets 0.
        return chunks == 0 ? Math.min(available, MINIMUM_PROGRESS_BYTES) : 0;
    }

    void charge(long nanos) {
        if (nanos < 0) {
            throw new IllegalArgumentException("Negative transfer time");
        }
        // The sum saturates at Long.MAX_VALUE instead of overflowing to a negative value.
        queueNanos = Long.MAX_VALUE - queueNanos < nanos
                ? Long.MAX_VALUE
                : queueNanos + nanos;
    }

    void commit(int committedBytes) {
        // A commit must be positive and fit within both the chunk cap and the remaining frame
        // bytes.
        if (committedBytes <= 0
                || committedBytes > CHUNK_BYTES
                || committedBytes > FRAME_BYTES - bytes) {
            throw new IllegalArgumentException("Upload exceeds shared byte budget");
        }
        bytes += committedBytes;
        chunks++;
    }

    int bytes() {
        return bytes;
    }

    long nanos() {
        return queueNanos;
    }
}
