package com.obrolio.stellarascent.client;

/**
 * Deterministic falling-particle phase for rain and snow.
 */
public final class PrecipitationMotion {
    /**
     * Uses gravity 1, which gives a fall scale of 1.
     */
    public static float phase(double tick, boolean snow, long salt) {
        return phase(tick, snow, salt, 1);
    }

    /**
     * Square root of the gravity clamped to [0, 16]; 1 when the gravity is not finite.
     */
    public static double fallScale(double gravity) {
        return Double.isFinite(gravity) ? Math.sqrt(Math.clamp(gravity, 0, 16)) : 1;
    }

    public static float phase(double tick, boolean snow, long salt, double gravity) {
        // Snow cycles 30 times slower than rain; the low 16 salt bits offset the phase in [0, 1],
        // e.g. salt 0x8000 adds about 0.5.
        double phase = tick * (snow ? 0.006 : 0.18) * fallScale(gravity) + (salt & 0xFFFFL) / 65535.0;
        // Keeps the fractional part in [0, 1), including for negative ticks.
        return (float) (phase - Math.floor(phase));
    }

    private PrecipitationMotion() {
    }
}
