/*
 * Tracks one GPU transfer through its life: initialize once, then call next and commit in a loop
 * until every byte is uploaded. complete() holds only while the transfer is initialized, fully
 * uploaded and still owned. detach() hands a complete transfer on, and close() gives it up. After
 * either one, initialize, next and commit throw.
 */
package com.obrolio.stellarascent.client;

/** Pure ownership lifecycle for one bounded GPU transfer. */
final class StagedUploadState {
    private final int totalBytes;
    private int uploadedBytes;
    private boolean initialized;
    private boolean closed;
    private boolean detached;

    /**
     * sourceBytes is only checked to be at most totalBytes and is not kept.
     */
    StagedUploadState(int sourceBytes, int totalBytes) {
        if (sourceBytes < 0 || totalBytes < sourceBytes) {
            throw new IllegalArgumentException("Invalid staged byte range");
        }
        this.totalBytes = totalBytes;
    }

    int total() {
        return totalBytes;
    }

    int uploaded() {
        return uploadedBytes;
    }

    boolean initialized() {
        return initialized;
    }

    boolean closed() {
        return closed;
    }

    boolean complete() {
        return initialized && uploadedBytes == totalBytes && !closed && !detached;
    }

    /** Marks the transfer as initialized; allowed only once. */
    void initialize() {
        requireOpen();
        if (initialized) throw new IllegalStateException("Transfer already initialized");
        initialized = true;
    }

    /**
     * Caps a requested chunk at the bytes left: with 1000 total and 900 uploaded, next(256) gives
     * 100.
     */
    int next(int desired) {
        requireOpen();
        if (!initialized) throw new IllegalStateException("Transfer not initialized");
        if (desired < 0) throw new IllegalArgumentException("Negative chunk size");
        return Math.min(desired, totalBytes - uploadedBytes);
    }

    /** Records one completed range of uploaded bytes. */
    void commit(int bytes) {
        requireOpen();
        // Rejects a commit of zero bytes or one larger than what remains, so uploadedBytes never
        // passes totalBytes.
        if (!initialized || bytes <= 0 || bytes > totalBytes - uploadedBytes) {
            throw new IllegalArgumentException("Invalid completed upload");
        }
        uploadedBytes += bytes;
    }

    void detach() {
        if (!complete()) {
            throw new IllegalStateException("Only a complete owned transfer can publish");
        }
        detached = true;
    }

    /**
     * Can be called at any time and more than once, even after detach.
     */
    void close() {
        closed = true;
    }

    void requireOpen() {
        if (closed || detached) throw new IllegalStateException("Transfer no longer owns its storage");
    }
}
