/*
 * Maps an age in seconds to visual factors. Major impacts last 240 seconds and minor ones 90, and
 * smoke fades over 1200.
 */
package com.obrolio.stellarascent.universe;

/** Fade and size curves for impact visuals by age. */
public final class ImpactVisuals {
    public static double smoke(double ageSeconds) {
        if (!Double.isFinite(ageSeconds) || ageSeconds < 0 || ageSeconds >= 1_200)
            return 0.0;
        // At 600 seconds smoke is 0.5^0.65, about 0.64.
        return Math.pow(1.0 - ageSeconds / 1_200.0, 0.65);
    }

    public static double lifetime(boolean major) {
        return major ? 240.0 : 90.0;
    }

    public static double envelope(double age, boolean major) {
        if (!Double.isFinite(age) || age < 0 || age >= lifetime(major)) return 0;
        double fade = 1.0 - age / lifetime(major);
        return Math.pow(fade, 0.7) * (0.58 + 0.42 * Math.exp(-age / (major ? 55.0 : 18.0)));
    }

    public static double expansion(double age, boolean major) {
        // Age is clamped to the lifetime, so a major impact grows to at most 1 + 2.1 ln 61, about
        // 9.63.
        return 1.0 + (major ? 2.10 : 1.30) * Math.log1p(Math.clamp(age, 0, lifetime(major)) / 4.0);
    }

    public static double core(double age) { return Math.exp(-Math.max(0, age) / 3.5); }
    public static double shock(double age, boolean major) {
        return envelope(age, major) * Math.exp(-Math.max(0, age) / (major ? 70.0 : 24.0));
    }

    private ImpactVisuals() {}
}
