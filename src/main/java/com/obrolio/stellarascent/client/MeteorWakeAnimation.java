/*
 * Shapes a meteor or comet wake for drawing. segments picks the piece count from the wake's
 * on-screen length, and phase gives each seed a fixed offset. intensity, width and color evaluate
 * a point at fraction along, where 0 is the tail end and 1 the head.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.DebrisShape;

/** Deterministic per-seed flicker, taper and colour for meteor wakes. */
final class MeteorWakeAnimation {
    /**
     * NaN or under 4 pixels gives 1 segment, under 14 gives 3, under 48 gives 5, and longer gives
     * 8.
     */
    static int segments(double pixels) {
        if (!Double.isFinite(pixels) || pixels < 4.0) return 1;
        if (pixels < 14.0) return 3;
        return pixels < 48.0 ? 5 : 8;
    }

    static double phase(long seed) {
        return DebrisShape.random(seed ^ 0x4d4554454f52L) * Math.PI * 2.0;
    }

    /**
     * Brightness is zero at the tail and full at the head. The cubed sine adds travelling pulses,
     * the head term flickers between 0.85 and 1.0, and comets pulse more slowly.
     */
    static double intensity(double phase, double seconds, double along, boolean comet) {
        double t = Math.clamp(along, 0.0, 1.0);
        double fade = Math.pow(t, comet ? 0.5 : 0.7);
        double pulse = Math.sin(phase + seconds * (comet ? 2.3 : 11.0) - t * (comet ? 9 : 23));
        double head = 0.85 + 0.15 * Math.sin(seconds * (comet ? 1.7 : 19.0) + phase * 3.0);
        return fade * (0.68 + 0.32 * Math.pow(Math.max(0.0, pulse), 3.0)) * head;
    }

    /**
     * Meteors thicken toward the head (from 0.2 to 1.0), while comets are widest at the tail and
     * narrow to 0.25 at the head.
     */
    static double width(double phase, double seconds, double along, boolean comet) {
        double t = Math.clamp(along, 0.0, 1.0);
        double taper = comet ? 0.25 + 0.75 * Math.sqrt(1.0 - t) : 0.2 + 0.8 * Math.sqrt(t);
        return taper * (0.9 + 0.1 * Math.sin(phase + seconds * (comet ? 1.9 : 7.0) - t * 13.0));
    }

    /**
     * Blends each 8-bit channel by along squared; for example, along 0.5 gives 0.25, so the meteor
     * red channel is 231·0.75 + 255·0.25 = 237.
     */
    static int color(double along, boolean comet) {
        double t = Math.pow(Math.clamp(along, 0.0, 1.0), 2.0);
        int tail = comet ? 0x6e9fea : 0xe7772d;
        int head = comet ? 0xe5f8ff : 0xfff2c7;
        int rgb = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            rgb |= (int)Math.round((tail >> shift & 0xff) * (1.0 - t)
                    + (head >> shift & 0xff) * t) << shift;
        }
        return rgb;
    }

    private MeteorWakeAnimation() {}
}
