/*
 * Reports readiness when the remaining distance and threshold are finite and non-negative and
 * remaining is within the threshold; requiring settlement adds 2 of slack but needs a finite speed
 * in [0, 0.3).
 */
package com.obrolio.stellarascent.world.automation;

public final class ArrivalTrigger {
    public static boolean ready(double remaining, double threshold,
                                boolean requireSettled, double speed) {
        return Double.isFinite(remaining) && remaining >= 0
                && Double.isFinite(threshold) && threshold >= 0
                && remaining <= threshold + (requireSettled ? 2 : 0)
                && (!requireSettled
                || (Double.isFinite(speed) && speed >= 0 && speed < 0.3));
    }

    private ArrivalTrigger() {}
}
