/*
 * Maps time and zoom into 0..1 factors with a clamped smoothstep curve, plus a square-root range
 * scale.
 */
package com.obrolio.stellarascent.client;

/** Pure, bounded optical-detail policy helpers. */
public final class OpticalDetail {
    public static double smooth(double value) {
        double t = Math.clamp(value, 0, 1);
        // Smoothstep: t=0.5 gives 0.5 and t=0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }

    public static float arrival(long now, long since) {
        // since=0 means no start, which gives full strength. Otherwise the factor reaches 0.5 at
        // 600,000,000 elapsed units.
        return since == 0L ? 1f : (float) smooth((now - since) / 1_200_000_000.0);
    }

    public static float exposure(double zoom) {
        // Zoom 1 gives 0, zoom 10 gives 1, and zoom √10 gives 0.5.
        return (float) smooth(Math.log(Math.max(1, zoom)) / Math.log(10));
    }

    public static float range(double zoom) {
        // Zoom is clamped to 1..256, so the range runs from 1 to 16. Zoom 16 gives 4.
        return (float) Math.sqrt(Math.clamp(zoom, 1, 256));
    }

    private OpticalDetail() {}
}
