package com.obrolio.stellarascent.universe;

public final class CloudPresentation {
    /** Wrap period for the displacement phase. */
    private static final double TEXTURE_PERIOD = 1_048_576.0;

    /** Finite texture displacement for the given time and wind speed. */
    public static double displacement(double simulationSeconds, double speed) {
        // Non-finite inputs and zero speed give no displacement instead of NaN.
        if (!Double.isFinite(simulationSeconds) || !Double.isFinite(speed) || speed == 0.0) {
            return 0.0;
        }
        // Wrap the time so the resulting offset stays small enough for float precision.
        double phase = Math.IEEEremainder(simulationSeconds, TEXTURE_PERIOD);
        return phase * speed;
    }

    /** Smoothstep-shaped opacity between 0.008 and 0.42 over the clamped daylight. */
    public static double opacity(double daylight) {
        double x = Math.clamp(daylight, 0.0, 1.0);
        // 0.412 is 0.42 − 0.008; for example a daylight of 0.5 gives 0.008 + 0.412·0.5 = 0.214.
        return 0.008 + 0.412 * x * x * (3.0 - 2.0 * x);
    }

    /** Slow circular drift of the sampling offset; both axes start at zero. */
    public static double evolutionX(double seconds) {
        return 0.55 * Math.sin(seconds / 110.0);
    }

    public static double evolutionZ(double seconds) {
        // The −1 makes Z start at zero, so the drift traces a circle of radius 0.55 through the
        // origin.
        return 0.55 * (Math.cos(seconds / 110.0) - 1.0);
    }

    private CloudPresentation() {}
}
