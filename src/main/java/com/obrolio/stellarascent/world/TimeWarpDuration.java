/*
 * Converts a typed amount and a unit index into a time-warp length in years, where a planet day
 * lasts 1200 seconds and a year is 365 such days.
 */
package com.obrolio.stellarascent.world;

import java.math.BigDecimal;

/** User input converted to a time-warp duration in years. */
public final class TimeWarpDuration {
    public enum Unit {
        SECONDS("Seconds", 1),
        MINUTES("Minutes", 60),
        HOURS("Hours", 60 * 60),
        DAYS("Planet days", 20 * 60),
        YEARS("Years", 365 * 20 * 60);
        public final String label; public final double seconds;
        Unit(String label, double seconds) { this.label = label; this.seconds = seconds; }
    }

    public static double years(String amount, int unitIndex) {
        if (unitIndex < 0 || unitIndex >= Unit.values().length || amount == null || amount.length() > 32)
            throw new IllegalArgumentException("Choose a valid duration and unit.");
        double value;
        // BigDecimal parsing accepts scientific forms such as 1e6.
        try { value = new BigDecimal(amount.strip()).doubleValue(); }
        catch (NumberFormatException ignored) { throw new IllegalArgumentException("Enter a positive number, such as 10 or 1e6."); }
        // Example: "2" in HOURS is 7200 seconds, which is 7200 / 438000 ≈ 0.0164 years.
        double seconds = value * Unit.values()[unitIndex].seconds, years = seconds / (20.0 * 60 * 365);
        // Zero, negative and sub-second amounts fail the one-second minimum, and an amount too
        // large for a double becomes infinity and is rejected too.
        if (!Double.isFinite(seconds) || seconds < 1 || years > 1.0e15)
            throw new IllegalArgumentException("Use at least one second and at most 1e15 years.");
        return years;
    }
    private TimeWarpDuration() {}
}
