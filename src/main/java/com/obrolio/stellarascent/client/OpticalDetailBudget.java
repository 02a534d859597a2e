/*
 * Fixed detail limits, plus a test for whether a distance is resolvable at a given focal value.
 */
package com.obrolio.stellarascent.client;

final class OpticalDetailBudget {
    static final int IN_FLIGHT = 2, CACHED_COLUMNS = 128;
    static final long CACHE_BYTES = 64L * 1024 * 1024;
    static final long DWELL = 200_000_000;

    /**
     * Example: distance 48 with focal 32 gives a ratio of 1.5, which passes. A distance under 32
     * or a non-positive focal fails.
     */
    static boolean resolvable(double distance, double focal) {
        return Double.isFinite(distance) && Double.isFinite(focal)
                && distance >= 32.0 && focal > 0 && distance / focal <= 1.5;
    }

    private OpticalDetailBudget() {}
}
