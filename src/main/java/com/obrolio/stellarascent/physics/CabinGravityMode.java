/*
 * Switches to walking once a filtered acceleration stays at or above 1.05 standard gravity for 40
 * ticks. It switches back when the raw value stays at or below 0.1 for 100 ticks. Each tick is
 * 0.05 s, and engage, release and reset set the state directly.
 */
package com.obrolio.stellarascent.physics;

/** Hysteresis for switching between floating and walking based on cabin acceleration. */
public final class CabinGravityMode {
    private double strongTicks;
    private boolean walking;
    private double weakTicks;
    private double filtered;

    public boolean update(double acceleration) {
        return update(acceleration, .05);
    }

    public boolean update(double acceleration, double seconds) {
        if (!Double.isFinite(acceleration)) return walking;
        // Each call counts seconds times 20 as ticks, capped at 2. Non-finite time counts as 0, so
        // neither the filter nor the counters grow.
        final double ticks = Double.isFinite(seconds) ? Math.clamp(seconds * 20, 0, 2) : 0;
        // A filter of 0 counts as unset and takes the sample directly. Otherwise it closes 10% of
        // the gap per tick; for example, 10 moving toward 0 over one tick gives 9.
        filtered = filtered == 0 ? acceleration
                : filtered + (acceleration - filtered) * (1 - Math.pow(.9, ticks));
        final double on = SpinGravity.standard() * 1.05;
        if (walking) {
            // This uses the raw value, so a single reading above 0.1 restarts the 100-tick count.
            weakTicks = acceleration <= .1 ? weakTicks + ticks : 0;
            if (weakTicks >= 100) {
                walking = false;
                strongTicks = 0;
            }
        } else {
            strongTicks = filtered >= on ? strongTicks + ticks : 0;
            if (strongTicks >= 40.0) {
                walking = true;
                weakTicks = 0;
            }
        }
        return walking;
    }

    public boolean walking() {
        return walking;
    }

    public void engage() {
        walking = true;
        // Seeds the strong counter at 5, so if deferStanding later drops walking, 35 more strong
        // ticks restore it.
        strongTicks = 5;
        weakTicks = 0;
    }

    /** Starts walking at once and seeds the filter with at least standard gravity. */
    public void engage(double acceleration) {
        engage();
        filtered = Math.max(SpinGravity.standard(), acceleration);
    }

    public void deferStanding() {
        walking = false;
    }

    public void release() {
        weakTicks = 0;
        strongTicks = 0;
        walking = false;
        filtered = 0;
    }

    public void reset() {
        weakTicks = 0;
        strongTicks = 0;
        walking = false;
        filtered = 0;
    }
}
