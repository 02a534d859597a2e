package com.obrolio.stellarascent.client;

/**
 * Rejects an unlocked rock only when it is far below the pixel scale at its
 * distance and its signal is also negligible.
 */
final class RockSignalCull {
    /**
     * Locked rocks are never rejected; both the size test and the signal test must fail for
     * rejection.
     */
    static boolean reject(boolean locked, double radius, double distance, double pixel, double signal) {
        return !locked
                && radius * 128.0 < distance * pixel * 0.08
                && signal < 0.02;
    }

    private RockSignalCull() {
    }
}
