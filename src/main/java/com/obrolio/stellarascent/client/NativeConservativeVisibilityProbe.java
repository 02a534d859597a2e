/*
 * Collects statistics while native terrain passes skip connectivity during GPU timing measurement.
 * The statistics are pass count, total meshed candidates and the largest candidate count. report
 * fails if the measurement never used the bypass. All of it is inert unless three system
 * properties are true.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

public final class NativeConservativeVisibilityProbe {
    private static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance")
            && Boolean.getBoolean("stellarascent.probeNativeConservativeVisibility");
    private static long passes;
    private static long meshedCandidates;
    private static int maximumCandidates;

    /**
     * Requires both the flag and an active GPU timing measurement, so the bypass applies only
     * while frames are measured.
     */
    public static boolean active() {
        return ENABLED && GpuFrameTimings.measuring();
    }

    /**
     * Counts one pass with candidates meshed candidates; for example, uses of 5 and 3 give passes
     * 2, a total of 8 and a maximum of 5.
     */
    public static void used(int candidates) {
        if (!ENABLED) {
            return;
        }
        passes++;
        meshedCandidates += candidates;
        maximumCandidates = Math.max(maximumCandidates, candidates);
    }

    static void reset() {
        if (ENABLED) {
            passes = meshedCandidates = maximumCandidates = 0;
        }
    }

    /**
     * Throws if no pass was recorded or every recorded pass had zero candidates. In that case the
     * diagnostic would have measured nothing.
     */
    static void report(int sampledFrames) {
        if (!ENABLED) {
            return;
        }
        if (passes == 0 || meshedCandidates == 0) {
            throw new IllegalStateException(
                    "Conservative visibility diagnostic did not bypass an actual native terrain pass");
        }
        StellarAscent.LOGGER.info("NATIVE CONSERVATIVE VISIBILITY DIAGNOSTIC VERIFIED: frames={} "
                        + "bypassedPasses={} meshedCandidates={} maximumCandidates={}; connectivity construction/traversal bypassed only "
                        + "during measurement, full resident geometry plus original frustum/distance/layer filtering "
                        + "retained; ordinary connectivity restored for posttiming proofs; explicit fixture flag only",
                sampledFrames, passes, meshedCandidates, maximumCandidates);
    }

    private NativeConservativeVisibilityProbe() {
    }
}
