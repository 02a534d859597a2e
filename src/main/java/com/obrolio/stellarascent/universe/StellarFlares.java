/*
 * Derives each star's flares from its seed and a time alone: every one of MAX_ACTIVE slots repeats
 * on its own seeded period and shows a flare only early in each cycle. A Flare turns its age into
 * an opacity and into strand points just outside the unit cube, and visible tests a sight line
 * against that cube. No state is kept between calls.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/**
 * Dependency-free stellar flare descriptions. The active set, timing, growth,
 * loops and drifting strands are derived from the star seed and the simulated
 * universe time alone.
 */
public final class StellarFlares {
    public static final int MAX_ACTIVE = 10;

    public static List<Flare> active(long starSeed, double seconds) {
        if (!Double.isFinite(seconds)) return List.of();
        ArrayList<Flare> result = new ArrayList<>(MAX_ACTIVE);
        for (int slot = 0; slot < MAX_ACTIVE; slot++) {
            long base = ProceduralUniverse.mix(starSeed + slot * -7046029254386353131L);
            // Period lies in [110, 240) seconds and phase in [0, period), which keeps the slots
            // out of step.
            double period = 110.0 + unit(base) * 130.0;
            double phase = unit(base + 1L) * period;
            // Example: period 175, phase 43.75 and seconds 1000 give cycle 5 and age 168.75; with
            // a life of 91 (unit 0.5) that slot is skipped.
            long cycle = (long)java.lang.Math.floor((seconds + phase) / period);
            double age = seconds + phase - cycle * period;
            // Mixing in the cycle index gives each repetition a fresh face, kind and size.
            long seed = ProceduralUniverse.mix(base ^ ProceduralUniverse.mix(cycle));
            double life = period * (0.42 + unit(seed) * 0.20);
            if (age < 0.0 || age >= life) continue;
            // Kind is 0 to 2 and face 0 to 5; the 1.6 power favours low heights.
            int kind = (int)(unit(seed + 1L) * 3.0);
            result.add(new Flare(seed, (int)(unit(seed + 2L) * 6.0), kind,
                    age, life, (kind == 2 ? 0.65 : 0.22) + java.lang.Math.pow(unit(seed + 3L), 1.6) * (kind == 2 ? 1.8 : 1.25),
                    0.12 + unit(seed + 4L) * 0.38, 0.012 + unit(seed + 5L) * 0.035,
                    (unit(seed + 6L) - 0.5) * 0.8, (unit(seed + 7L) - 0.5) * 0.8,
                    unit(seed + 8L) * java.lang.Math.PI * 2.0));
        }
        return result;
    }

    /**
     * Return whether the segment from the eye to a point is not blocked by the
     * cube [-1,1]^3. Contacts only at the eye or at the point itself do not block.
     */
    public static boolean visible(Vector3d eye, Vector3d point) {
        // Slab test: t runs from 0 at the eye to 1 at the point, and [min, max] shrinks to the
        // part of the segment inside every axis slab.
        double min = 0.0, max = 1.0;
        for (int i = 0; i < 3; i++) {
            double origin = eye.get(i), direction = point.get(i) - origin;
            // A segment parallel to an axis is either outside that slab throughout, so it misses
            // the cube, or is not limited by that axis.
            if (java.lang.Math.abs(direction) < 1.0e-12) {
                if (java.lang.Math.abs(origin) > 1.0) return true;
                continue;
            }
            double a = (-1.0 - origin) / direction, b = (1.0 - origin) / direction;
            if (a > b) { double swap = a; a = b; b = swap; }
            min = java.lang.Math.max(min, a);
            max = java.lang.Math.min(max, b);
            if (min > max) return true;
        }
        // The tiny threshold lets points lying on the cube surface count as unblocked.
        return max <= 0.0 || min >= 1.0 - 1.0e-6;
    }

    private static double smooth(double x) {
        x = java.lang.Math.clamp(x, 0, 1);
        return x*x*(3 - 2*x);
    }

    /**
     * Keeps the top 53 bits of the mixed hash and scales them by 2^-53, giving a double in [0, 1).
     */
    private static double unit(long seed) {
        return (ProceduralUniverse.mix(seed) >>> 11)*0x1.0p-53;
    }

    private StellarFlares() {}

    /** A deterministic, renderer-independent flare instance. */
    public record Flare(long seed, int face, int kind, double age, double life, double height,
                        double span, double width, double u, double v, double angle) {
        /**
         * Fades in over the first 16% of life and out from 65% onward; at t = 0.08 the result is
         * 0.5.
         */
        public double opacity() {
            double t = age/life;
            return smooth(t/0.16)*(1 - smooth((t - 0.65)/0.35));
        }

        /**
         * Branch 1 is the centre strand and the others are offset by branch - 1; height reaches
         * full size by 32% of life.
         */
        public Vector3d point(double s, int branch) {
            double growth = smooth(age/life/0.32), arc = java.lang.Math.sin(java.lang.Math.PI*s);
            // Kind 2 ramps straight up from its foot, while the other kinds arch from -span to
            // +span and peak at s = 0.5.
            double planar = kind == 2 ? s*span : (s - 0.5)*span*2;
            double radial = kind == 2 ? height*s : height*java.lang.Math.pow(java.lang.Math.max(0, arc), 0.8);
            double surfaceTilt = (kind == 1 ? 0.19 : 0.06)*arc*java.lang.Math.sin(s*java.lang.Math.PI*2 + age*0.08 + branch*1.7);
            planar += (branch - 1)*width*1.4*arc*java.lang.Math.cos(s*9 - age*0.12);
            surfaceTilt += (branch - 1)*width*1.4*arc*java.lang.Math.sin(s*9 - age*0.12);
            radial *= growth;
            planar *= 0.6 + 0.4*growth;
            double du = u + planar*java.lang.Math.cos(angle) - surfaceTilt*java.lang.Math.sin(angle);
            double dv = v + planar*java.lang.Math.sin(angle) + surfaceTilt*java.lang.Math.cos(angle);
            // Strand feet sit slightly above the face at 1, outside the cube.
            double r = 1.002 + radial;
            return switch (face) {
                case 0 -> new Vector3d(du, r, dv);
                case 1 -> new Vector3d(du, -r, -dv);
                case 2 -> new Vector3d(r, du, dv);
                case 3 -> new Vector3d(-r, du, -dv);
                case 4 -> new Vector3d(du, dv, r);
                default -> new Vector3d(-du, dv, -r);
            };
        }
    }
}
