package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.huge.WorldScale;

/**
 * Converts a signal distance in blocks into a travel time in ticks at light speed for the chosen world scale.
 */
public final class RadioSignalTravel {
    /**
     * The speed of light in m/s; the world scale turns it into blocks per second.
     */
    public static final double METRES_PER_SECOND = 299_792_458.0;

    /** Returns the delay in ticks, at least one; rejects negative or non-finite distances. */
    public static long ticks(double distance, boolean hugeScale) {
        if (!Double.isFinite(distance) || distance < 0.0) {
            throw new IllegalArgumentException("Signal distance");
        }
        WorldScale scale = hugeScale ? WorldScale.HUGE : WorldScale.COMPACT;
        // Multiplying by 20 turns seconds into game ticks at 20 ticks per second.
        double ticks = distance / scale.blocksPerSecond(METRES_PER_SECOND) * 20.0;
        // The result is rounded up and is at least one tick, so even a zero distance arrives on a
        // later tick.
        return Math.max(1L, (long) Math.ceil(ticks));
    }

    private RadioSignalTravel() {
    }
}
