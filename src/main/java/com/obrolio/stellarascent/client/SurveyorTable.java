/*
 * Filters and orders the surveyor contact rows, stored as NBT tags, for a table view, and formats
 * numbers to fit a column. rows() picks a comparator from the mode name, can flip it, and always
 * puts rows with an unusable value for that mode's column last. Ties are then broken by name.
 * direction() describes the resulting order, and number() shortens values until they fit a width
 * measured by the caller.
 */
package com.obrolio.stellarascent.client;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompoundTag;

public final class SurveyorTable {
    public static List<CompoundTag> rows(List<CompoundTag> source, String mode, String query, boolean hideStale) {
        return rows(source, mode, query, hideStale, false);
    }

    public static List<CompoundTag> rows(List<CompoundTag> source, String mode, String query,
                                         boolean hideStale, boolean reverse) {
        // Distance sorts ascending. The other modes sort descending, and any unknown mode falls
        // back to newest Last first. A missing ImpactChance counts as -1.
        Comparator<CompoundTag> order = switch (mode) {
            case "distance" -> Comparator.comparingDouble(n -> n.getDouble("Distance"));
            case "impact" -> Comparator.<CompoundTag>comparingDouble(n -> n.contains("ImpactChance") ? n.getDouble("ImpactChance") : -1).reversed();
            case "threat" -> Comparator.<CompoundTag>comparingDouble(n -> n.getDouble("Threat")).reversed();
            case "size" -> Comparator.<CompoundTag>comparingDouble(n -> n.getDouble("Size")).reversed();
            case "speed" -> Comparator.<CompoundTag>comparingDouble(n -> n.getDouble("Speed")).reversed();
            default -> Comparator.<CompoundTag>comparingLong(n -> n.getLong("Last")).reversed();
        };
        order = reverse ? order.reversed() : order;
        String metric = switch (mode) {
            case "impact" -> "ImpactChance"; case "threat" -> "Threat"; case "size" -> "Size";
            case "speed" -> "Speed"; case "distance" -> "Distance"; default -> "Last";
        };
        // Missing, non-finite or negative ("-1 = not computed yet") values sort to the bottom,
        // while the chosen ascending/descending order still applies inside each group.
        order = Comparator.<CompoundTag, Boolean>comparing(n -> !n.contains(metric)
                        || !Double.isFinite(n.getDouble(metric)) || n.getDouble(metric) < 0)
                .thenComparing(order);
        String needle = query.strip().toLowerCase(Locale.ROOT);
        // An empty query matches every name. With hideStale set, only rows marked Live are kept.
        return source.stream().filter(n -> (!hideStale || n.getBoolean("Live")) &&
                n.getString("Name").toLowerCase(Locale.ROOT).contains(needle))
                .sorted(order.thenComparing(n -> n.getString("Name"))).toList();
    }

    /** Reports the effective sort direction, using oldest/newest wording for the recent mode. */
    public static String direction(String mode, boolean reverse) {
        // Only distance is ascending by default, and reverse flips it. For example, impact with
        // reverse set gives LOWEST FIRST, and recent with reverse set gives OLDEST FIRST.
        boolean ascending = mode.equals("distance") != reverse;
        return mode.equals("recent") ? ascending ? "OLDEST FIRST" : "NEWEST FIRST"
                : ascending ? "LOWEST FIRST" : "HIGHEST FIRST";
    }

    /** Compactly formats large values with k/M/B/T suffixes to fit a column width. */
    public static String number(double value, int limit, ToIntFunction<String> width) {
        if (!Double.isFinite(value) || value < 0) return "--";
        double scale = value >= 1.0e12 ? 1.0e12 : value >= 1.0e9 ? 1.0e9 : value >= 1.0e6 ? 1.0e6 :
                value >= 1_000.0 ? 1_000.0 : 1.0;
        String unit = scale == 1.0e12 ? "T" : scale == 1.0e9 ? "B" : scale == 1.0e6 ? "M" : scale == 1_000.0 ? "k" : "";
        // Tries one decimal and then none, and returns the first text that fits. For example,
        // 1,234,567 gives "1.2M", or "1M" if that is too wide. Unscaled values are tried only with
        // no decimals.
        for (int digits = scale == 1 ? 0 : 1; digits >= 0; --digits) {
            String text = String.format(Locale.ROOT, "%." + digits + "f%s", value / scale, unit);
            if (width.applyAsInt(text) <= limit) return text;
        }
        // Nothing fit the column; fall back to scientific notation rather than truncating.
        return String.format(Locale.ROOT, "%.0e", value).replace("e+0", "e").replace("e+", "e");
    }

    private SurveyorTable() {
    }
}
