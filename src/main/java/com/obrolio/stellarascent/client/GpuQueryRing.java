/*
 * Tracks the lifecycle of SIZE timestamp slots used round-robin. begin claims the slot at the
 * cursor and makes it active, end marks it ended, pollable reports it ready once it is
 * RESULT_DELAY frames old, and consumed frees it. abandon frees an active slot that never ended;
 * frames records the frame each slot began on.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;

final class GpuQueryRing {
    static final int SIZE = 16;
    static final int RESULT_DELAY = 8;
    private final boolean[] pending = new boolean[SIZE];
    private final boolean[] ended = new boolean[SIZE];
    private final long[] frames = new long[SIZE];
    private int cursor;
    private int active = -1;

    int begin(long frame) {
        if (active != -1) {
            throw new IllegalStateException("GPU frame already open");
        }
        int slot = cursor;
        cursor = (cursor + 1) % SIZE;
        // A slot still holding an unread result is not overwritten; the cursor still advances, so
        // the next begin tries the following slot.
        if (pending[slot]) {
            return -1;
        }
        pending[slot] = true;
        ended[slot] = false;
        frames[slot] = frame;
        active = slot;
        return slot;
    }

    int end() {
        int slot = active;
        if (slot >= 0) {
            ended[slot] = true;
            active = -1;
        }
        return slot;
    }

    boolean abandon() {
        if (active < 0) {
            return false;
        }
        pending[active] = false;
        ended[active] = false;
        active = -1;
        return true;
    }

    boolean probe(int slot, long now, int age) {
        // Exact age match, so for each probe age an ended slot is counted on one frame only.
        return pending[slot] && ended[slot] && now - frames[slot] == age;
    }

    boolean pollable(int slot, long now) {
        return pending[slot] && ended[slot] && now - frames[slot] >= RESULT_DELAY;
    }

    long frame(int slot) {
        return frames[slot];
    }

    void consumed(int slot) {
        if (!pending[slot] || !ended[slot]) {
            throw new IllegalStateException("Unreadable GPU query slot");
        }
        pending[slot] = false;
        ended[slot] = false;
    }

    int pending() {
        int count = 0;
        for (boolean value : pending) {
            if (value) {
                count++;
            }
        }
        return count;
    }

    void reset() {
        Arrays.fill(pending, false);
        Arrays.fill(ended, false);
        Arrays.fill(frames, 0L);
        cursor = 0;
        active = -1;
    }
}
