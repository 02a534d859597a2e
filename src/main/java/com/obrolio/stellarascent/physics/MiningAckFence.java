package com.obrolio.stellarascent.physics;

/** Holds the highest sequence until released; while still destroying, releases only after five seconds. */
public final class MiningAckFence {

    private int held = -1;
    private long since;

    public void hold(int sequence, long now) {
        // The five-second wait counts from the first hold after a release, not from the latest
        // one.
        if (held < 0) since = now;
        held = Math.max(held, sequence);
    }

    public boolean pending() {
        return held >= 0;
    }

    public boolean ready(boolean stillDestroying, long now) {
        // Without destroying, a held sequence is ready at once; otherwise only after 5e9
        // nanoseconds since the first hold.
        return pending() && (!stillDestroying || now - since >= 5_000_000_000L);
    }

    public int release() {
        // Returns -1 when nothing is held, and clears the fence so the next hold restarts the
        // timer.
        int ready = held;
        held = -1;
        return ready;
    }
}
