/*
 * Turns a count of discoveries into a train of redstone pulses: each queued discovery yields
 * signal 15 for HIGH_TICKS ticks, then 0 for LOW_TICKS ticks, and pulses advance only while
 * powered.
 */
package com.obrolio.stellarascent.world;

public final class DiscoveryPulse {
    public static final int HIGH_TICKS = 4, LOW_TICKS = 4;
    private int pending, remaining; private boolean high;
    public int signal() { return high ? 15 : 0; }
    public void discover() { if (pending < Integer.MAX_VALUE) pending++; }
    public int pending() { return pending; }
    public int remaining() { return remaining; }
    public boolean high() { return high; }
    public void restore(int pending, int remaining, boolean high) {
        this.pending = Math.max(0, pending); this.remaining = Math.clamp(remaining, 0, high ? HIGH_TICKS : LOW_TICKS);
        this.high = high && this.remaining > 0;
    }
    public void tick(boolean powered) {
        // Without power, a high pulse ends at once and a fresh low gap starts; queued discoveries
        // stay pending.
        if (!powered) { if (high) { high = false; remaining = LOW_TICKS; } return; }
        if (remaining > 0 && --remaining > 0) return;
        if (high) { high = false; remaining = LOW_TICKS; }
        else if (pending > 0) { pending--; high = true; remaining = HIGH_TICKS; }
    }
}
