/*
 * Derives an alien's optional body features and its front-eye layout. features draws every trait
 * from a generator seeded by the given seed, and frontEyes lays out one to ten eye positions in a
 * fixed pattern.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

public final class AlienAnatomy {
    public record Eye(float x, float y) {}

    public record Features(int antennae, int antennaStyle, int crest,
            boolean rearEyes, boolean chestEye, boolean whiskers, boolean tusks,
            boolean gills, boolean neckFrill, boolean shoulderSpines,
            boolean dorsalSail, boolean throatSac, boolean tailFan, int earStyle) {}

    public static Features features(long seed) {
        var random = new SplittableRandom(seed ^ 0x414e41544f4d5934L);
        // Rolls 0..65 give no antennae (66%), 66..90 give two (25%), 91..97 give one (7%) and
        // 98..99 give three (2%). The draw order below is fixed, so reordering it changes every
        // creature made from the same seed.
        int roll = random.nextInt(100);
        int antennae = roll < 66 ? 0 : roll < 91 ? 2 : roll < 98 ? 1 : 3;
        return new Features(
                antennae,
                random.nextInt(4),
                random.nextInt(100) < 38 ? 1 + random.nextInt(3) : 0,
                random.nextInt(100) < 22,
                random.nextInt(100) < 12,
                random.nextInt(100) < 25,
                random.nextInt(100) < 22,
                random.nextInt(100) < 28,
                random.nextInt(100) < 23,
                random.nextInt(100) < 28,
                random.nextInt(100) < 22,
                random.nextInt(100) < 18,
                random.nextInt(100) < 25,
                random.nextInt(4)
        );
    }

    /** Always gives leftmost and rightmost eyes the same height. Center eyes take odd capacities. */
    public static List<Eye> frontEyes(int capacity) {
        capacity = Math.clamp(capacity, 1, 10);
        var result = new ArrayList<Eye>(capacity);
        if ((capacity & 1) != 0) result.add(new Eye(0.0F, capacity == 1 ? 0.0F : -0.82F));
        int pairs = capacity / 2;
        for (int i = 0; i < pairs; i++) {
            // Pairs spread evenly from y -0.48 to 0.50 and sit slightly nearer the middle as |y|
            // grows; a lone pair sits at 0.08, which also avoids dividing by zero. Capacity 5
            // gives a centre eye at (0, -0.82) and pairs at y -0.48 and 0.50, with x about 0.602
            // and 0.600.
            float y = pairs == 1 ? 0.08F : -0.48F + 0.98F * i / (pairs - 1);
            float x = 0.64F - Math.abs(y) * 0.08F;
            result.add(new Eye(-x, y));
            result.add(new Eye(x, y));
        }
        return List.copyOf(result);
    }

    private AlienAnatomy() {}
}
