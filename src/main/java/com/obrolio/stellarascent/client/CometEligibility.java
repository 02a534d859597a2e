/*
 * Wraps MeteorPresentation.comet in two predicates that are true when their distance inputs are
 * finite and the meteor would not be shown as a comet.
 */
package com.obrolio.stellarascent.client;

/** Checks whether a meteor is not presented as a comet. */
final class CometEligibility {
    private CometEligibility() {
    }

    static boolean zeroSignal(long seed, int color, double radiusBlocks, double observerDistance) {
        return Double.isFinite(radiusBlocks) && Double.isFinite(observerDistance)
                && ineligible(seed, color);
    }

    static boolean noVacuumWake(long seed, int color, double starDistance) {
        return Double.isFinite(starDistance) && ineligible(seed, color);
    }

    private static boolean ineligible(long seed, int color) {
        // Only the exact colour 0xAEC7D1 passes 1 as the second argument; any other colour passes
        // 0.
        return !MeteorPresentation.comet(seed, color == 0xAEC7D1 ? 1D : 0D);
    }
}
