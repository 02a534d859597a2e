package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

/**
 * Checks the optical transition between the plain view and magnified detail: exposure and detail
 * range rise monotonically with zoom between their fixed ends, newly arrived detail fades in over
 * 1.2 seconds, and the optical ray lands on terrain where geometry says it must.
 */
final class OpticalTransitionValidation {
    /**
     * Throws IllegalStateException at the first failed check; the pass message is logged only when
     * every check holds.
     */
    static void run() {
        // Exact float equality: both curves must clamp to exactly 0 and 1 at and beyond their
        // ends.
        require(OpticalDetail.exposure(1) == 0F && OpticalDetail.exposure(0.5) == 0F && OpticalDetail.exposure(10) == 1F
                && OpticalDetail.exposure(1_000) == 1F, "exposure ends");
        require(OpticalDetail.range(1) == 1F && OpticalDetail.range(256) == 16F && OpticalDetail.range(1e9) == 16F, "detail range ends");
        // Start values equal the zoom-1 ends, so the first loop pass compares zoom 1 against
        // itself.
        float exposure = 0F, range = 1F;
        // Zoom steps 1, 1.25, 1.5625, ... up to about 211.8 (1.25^24); 256 itself is covered only
        // by the end checks above.
        for (double zoom = 1; zoom <= 256; zoom *= 1.25) {
            float e = OpticalDetail.exposure(zoom), r = OpticalDetail.range(zoom);
            require(e >= exposure && r >= range, "monotonic transition at zoom " + zoom);
            exposure = e;
            range = r;
        }
        // Arguments differ in nanoseconds: 1.2e9 apart gives 1, 6e8 apart gives 0.5, equal gives
        // 0.
        require(OpticalDetail.arrival(5L, 0L) == 1F && OpticalDetail.arrival(1_000L, 1_000L) == 0F
                && OpticalDetail.arrival(1_200_001_000L, 1_000L) == 1F
                && Math.abs(OpticalDetail.arrival(600_001_000L, 1_000L) - 0.5F) < 1e-6F, "arrival fade");
        // Eye 10 above flat ground, looking 45 degrees down: the hit is 10 * sqrt(2) away.
        double hit = OpticalTerrainRay.hit(0, 0, 10, 1, -1, 0, 1_000, (u, v) -> 0.0);
        // The 1e-3 tolerance is far looser than the bisection's precision.
        require(Math.abs(hit - 10 * Math.sqrt(2)) < 1e-3, "flat ground hit " + hit);
        // A rising ray from above flat ground is never at or below it, so the march runs out and
        // returns NaN.
        require(Double.isNaN(OpticalTerrainRay.hit(0, 0, 10, 1, 1, 0, 1_000, (u, v) -> 0.0)), "upward ray misses");
        // Unknown samples are passed over: heights are known only from u = 20 on; the ray falls
        // 0.25 per block from 10 and meets the ground at u = 40.
        double shelf = OpticalTerrainRay.hit(0, 0, 10, 1, -0.25, 0, 1_000, (u, v) -> u < 20 ? null : 0.0);
        // Falling 0.25 per block from 10 reaches 0 at u = 40; along the ray that is sqrt(40^2 +
        // 10^2), about 41.23.
        require(Math.abs(shelf - Math.sqrt(40 * 40 + 10 * 10)) < 1e-3, "unknown samples skipped " + shelf);
        StellarAscent.LOGGER.info("OPTICAL TRANSITION PASSED: exposure and detail range monotonic over zoom 1..256, 1.2 s arrival fade, optical terrain ray");
    }

    private static void require(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("Optical transition failed: " + what);
    }

    private OpticalTransitionValidation() {}
}
