package com.obrolio.stellarascent.client;

/**
 * Advances a positive quantity in log-space so it changes at one controlled
 * rate and overshoot cannot occur.
 */
public final class SmoothMagnification {
    /**
     * Moves exponentially toward target with a rate of 14 per second. After 0.1 s about 75% of the
     * log distance is covered, and the result never passes the target. Both values must be
     * positive.
     */
    public static double advance(double current, double target, double seconds) {
        if (seconds <= 0.0) {
            return current;
        }
        double ratio = Math.log(target / current);
        // Snaps to the target once the two are within about 0.001% of each other.
        if (Math.abs(ratio) < 0.00001) {
            return target;
        }
        return current * Math.exp(ratio * -Math.expm1(-14.0 * seconds));
    }

    private SmoothMagnification() {
    }
}
