/*
 * Holds one thruster's broken flag and the repair start tick, where -1 means no repair is running.
 * breakDown breaks a healthy thruster, begin starts a repair only on a broken one, finish clears
 * it after REPAIR_TICKS (60 ticks, three seconds at 20 per second), and cancel stops a repair
 * without fixing anything.
 */
package com.obrolio.stellarascent.physics;

public final class ThrusterFault {

    public static final int REPAIR_TICKS = 20 * 3;

    public static final double FAILURE_PER_SECOND = 1.0 / 18_000.0;

    private volatile boolean broken;
    private volatile long repairStart = -1L;

    public boolean broken() { return broken; }
    public long repairStart() { return repairStart; }

    public boolean breakDown() {
        if (broken) return false;
        broken = true;
        repairStart = -1L;
        return true;
    }

    public boolean begin(long now) {
        if (!broken || repairStart >= 0L) return false;
        repairStart = now;
        return true;
    }

    public boolean cancel() {
        if (repairStart < 0L) return false;
        repairStart = -1L;
        return true;
    }

    public boolean finish(long now) {
        if (!broken || repairStart < 0L || now - repairStart < REPAIR_TICKS) return false;
        broken = false;
        repairStart = -1L;
        return true;
    }

    public float progress(double now) {
        // Fraction of the repair done, clamped to 0..1: 30 ticks after the start it gives 0.5.
        return repairStart < 0L ? 0f : (float) Math.clamp((now - repairStart) / REPAIR_TICKS, 0.0, 1.0);
    }

    public void load(boolean damaged, long start) {
        broken = damaged;
        repairStart = damaged ? start : -1L;
    }

    /**
     * Succeeds only in space and for a roll in [0, FAILURE_PER_SECOND).
     */
    public static boolean hits(boolean inSpace, double roll) {
        return inSpace && roll >= 0.0 && roll < FAILURE_PER_SECOND;
    }
}
