package com.obrolio.stellarascent.physics;

/** Adjusts an active body's fixed-time sampling rate from its recent cost. */
public final class SleepWorkBudget {
    private double rate = 20.0;

    public double rate() { return rate; }

    public void record(double costMillis, double physicsRate) {
        // Non-finite or non-positive cost, or a physics rate below 1, leaves the rate unchanged.
        if (!Double.isFinite(costMillis) || costMillis <= 0.0
            || !Double.isFinite(physicsRate) || physicsRate < 1.0) return;
        // Target rate keeps cost near 12 ms per physics-rate unit, bounded to 1..20; e.g. rate 20
        // at cost 24 ms gives 10.
        double settled = Math.clamp(physicsRate * 12.0 / costMillis, 1.0, 20.0);
        if (settled < rate) {
            rate = settled;
        } else {
            // Drop at once, recover gradually.
            rate = Math.min(settled, rate + 0.25);
        }
    }

    public SleepWorkBudget() {}
}
