/*
 * Turns navigation distances and speeds into display values. `eta` divides remaining distance by
 * closing speed. The first `arrival` overload feeds that result into the second, which formats it
 * with a shared 0.5 "Arrived" threshold. `amount` compacts large numbers, and `surfaceDistance`
 * shortens a centre range by a scaled half-size.
 */
package com.obrolio.stellarascent.world.navigation;

import java.util.Locale;

public final class NavigationReadout {
    public static double eta(double remaining, double closing) {
        // Gives infinity for negative or non-finite distance or a closing speed of 0.01 or less,
        // avoiding division by zero. 1000 at 50 gives 20 seconds.
        return Double.isFinite(remaining) && remaining >= 0 && Double.isFinite(closing) && closing > 0.01
                ? remaining / closing : Double.POSITIVE_INFINITY;
    }

    /** Compact suffixes k, M, B and T, with fewer decimals for larger values. */
    public static String amount(double value) {
        if (!Double.isFinite(value)) return "—";
        double magnitude = Math.abs(value);
        String suffix = "";
        // 1,234,567 becomes 1.234567 with `M`, then `%.2f` gives "1.23M"; 950 keeps no suffix and
        // prints "950".
        if (magnitude >= 1.0e12) { value /= 1.0e12; suffix = "T"; }
        else if (magnitude >= 1.0e9) { value /= 1.0e9; suffix = "B"; }
        else if (magnitude >= 1.0e6) { value /= 1.0e6; suffix = "M"; }
        else if (magnitude >= 1.0e3) { value /= 1.0e3; suffix = "k"; }
        magnitude = Math.abs(value);
        String precision = magnitude < 10 ? "%.2f" : magnitude < 100 ? "%.1f" : "%.0f";
        return String.format(Locale.ROOT, precision + "%s", value, suffix);
    }

    public static String arrival(double remaining, double closing) {
        if (remaining <= 0.5) return "Arrived";
        return arrival(remaining, closing, eta(remaining, closing));
    }

    /** Rounds the ETA up to whole seconds and shows its two largest units; a year or more is capped. */
    public static String arrival(double remaining, double closing, double seconds) {
        if (remaining <= 0.5) return "Arrived";
        // An infinite ETA says "moving away" only when closing is below -0.01; near-zero speeds
        // read "not approaching".
        if (!Double.isFinite(seconds)) return closing < -0.01 ? "ETA — moving away" : "ETA — not approaching";
        // The cap is 31,536,000 seconds, a 365-day year.
        if (seconds >= 24 * 3600 * 365) return "ETA > 1 year";
        long whole = (long) Math.ceil(seconds);
        // 90,061 seconds gives "ETA ~1d 1h".
        if (whole >= 24 * 3600) return String.format(Locale.ROOT, "ETA ~%dd %dh", whole / 86_400, whole / 3_600 % 24);
        if (whole >= 3_600) return String.format(Locale.ROOT, "ETA ~%dh %dm", whole / 3_600, whole / 60 % 60);
        if (whole >= 60) return String.format(Locale.ROOT, "ETA ~%dm %ds", whole / 60, whole % 60);
        return "ETA ~" + whole + "s";
    }

    /** Subtracts the scaled half-size from the range, never going below zero. */
    public static double surfaceDistance(double range, double half, double maxAxis) {
        // A range of 100 with half-size 20 and max axis 4 gives 95.
        return Math.max(0, range - (half > 0 && maxAxis > 1e-9 ? half / maxAxis : 0));
    }

    private NavigationReadout() {}
}
