package com.obrolio.stellarascent.physics;

/** Local orbital tick that follows the latest received tick at a smoothly adjusted rate. */
public final class OrbitalClock {
    private double tick;
    private double rate = 1.0;

    public void reset(double tick) {
        this.tick = tick;
        rate = 1.0;
    }

    public double tick() { return tick; }

    /** Jumps forward when more than maxLag behind the received tick. */
    public void catchUp(double latest, double maxLag) {
        double minimum = latest - maxLag;
        // A non-finite lag bound leaves the clock untouched.
        if (Double.isFinite(minimum) && tick < minimum) {
            tick = minimum;
            rate = 1.0;
        }
    }

    /** Steers the rate toward latest + 1, clamped to 0..1.25 and changing by at most 0.025 per step. */
    public double step(double latest) {
        double lag = latest + 1.0 - tick;
        // E.g. 5 ticks behind gives a target of 1.2; 25 or more ahead gives 0, pausing the clock.
        double target = Math.clamp(1.0 + lag * 0.04, 0.0, 1.25);
        // Limiting the change to 0.025 per step keeps the rate from jumping when received ticks
        // arrive unevenly.
        rate += Math.clamp(target - rate, -0.025, 0.025);
        tick += rate;
        return rate;
    }
}
