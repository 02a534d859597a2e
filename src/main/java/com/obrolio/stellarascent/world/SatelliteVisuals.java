package com.obrolio.stellarascent.world;

/** Pulse timing and signal-strength colours for satellite link visuals. */
public final class SatelliteVisuals {
    private static final double AGE = 44.0;
    private static final double PERIOD = 60.0;

    /** Pulse progress in [0, 1) for the given tick, or -1 between pulses. */
    public static double pulse(double tick, long edge) {
        // floorMod offsets each edge into 0..59, so neighbouring links pulse out of phase.
        double age = (tick + Math.floorMod(edge, (int) PERIOD)) % PERIOD;
        // Negative ticks make % negative; this brings age back into [0, PERIOD).
        if (age < 0.0) age += PERIOD;
        // A pulse lasts 44 of every 60 ticks; for example age 22 gives 0.5.
        return age < AGE ? age / AGE : -1.0;
    }

    /** Maps signal strength onto a red-yellow-green scale; gray when there is no signal. */
    public static int color(double strength) {
        if (!Double.isFinite(strength) || strength <= 0.0) return 0x657EEB;
        // Saturating curve: strength 0.08 gives 0.5 (yellow), and 0.72 gives 0.9.
        double brightness = Math.clamp(strength / (strength + 0.08), 0.0, 1.0);
        return brightness < 0.5
                ? mix(0xF0654B, 0xFFD45C, brightness * 2.0)
                : mix(0xFFD45C, 0x4DF5A0, (brightness - 0.5) * 2.0);
    }

    private static int mix(int a, int b, double amount) {
        int result = 0;
        // Only the three low bytes (RGB) are mixed; alpha is left zero.
        for (int shift = 0; shift <= 16; shift += 8) {
            double from = a >> shift & 0xff;
            double to = b >> shift & 0xff;
            result |= (int) Math.round(from * (1.0 - amount) + to * amount) << shift;
        }
        return result;
    }

    private SatelliteVisuals() {}
}
