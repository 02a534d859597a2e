/*
 * Holds an immutable pair of requested and effective flight speeds in blocks per second, validated
 * on construction, with a formatter for display.
 */
package com.obrolio.stellarascent;

import java.util.Locale;

public record FlightSettings(double requested, double effective) {
    public static final FlightSettings OFF = new FlightSettings(0.0, 0.0);

    public FlightSettings {
        // Effective may fall below requested but never exceed it, and both must be finite and
        // non-negative.
        if (!Double.isFinite(requested) || !Double.isFinite(effective)
                || requested < 0.0 || requested > 1e22
                || effective < 0.0 || effective > requested) {
            throw new IllegalArgumentException("Invalid flight settings");
        }
    }

    public boolean enabled() {
        return this.requested > 0.0;
    }

    public static String format(double speed) {
        String pattern;
        if (speed >= 1_000_000_000.0) pattern = "%.3g blocks/s";
        else if (speed > 0.0 && speed < 1.0) pattern = "%.2f blocks/s";
        else pattern = "%,.0f blocks/s";
        // Locale.ROOT fixes separators: 2.5e9 prints with three significant digits, 0.05 with two
        // decimals, and other values as grouped whole numbers like 1,234.
        return String.format(Locale.ROOT, pattern, speed);
    }
}
