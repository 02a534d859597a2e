/*
 * Decides, from system properties read once at class load, whether sky and horizon drawing is
 * dropped during GPU frame measurement. This applies either for the whole run or only after phase
 * switches to the second phase.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

final class PerformanceIsolation {
    private static final boolean FIXTURE = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    private static final boolean SKY = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance")
            && Boolean.getBoolean("stellarascent.hugeClientPerformanceIsolateSky");
    private static final boolean SECOND = FIXTURE
            && Boolean.getBoolean("stellarascent.hugeClientPerformanceIsolateSkySecond");
    private static boolean secondPhase;

    /**
     * Phase 0 is the first phase; any other value selects the second.
     */
    static void phase(final int phase) { secondPhase = phase != 0; }

    /**
     * && binds tighter than ||, so this means SKY, or SECOND together with the second phase, and
     * in both cases only while timings are being measured.
     */
    static boolean sky() {
        return (SKY || SECOND && secondPhase) && GpuFrameTimings.measuring();
    }

    static void describe() {
        final boolean active = SKY || SECOND && secondPhase;
        if (active) StellarAscent.LOGGER.info("PERFORMANCE ISOLATION DIAGNOSTIC: sky and horizon drawing removed ONLY during measurement; this is not a full-quality performance result or a gameplay setting");
    }

    private PerformanceIsolation() { }
}
