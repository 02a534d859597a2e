/*
 * Draws a fixed set of small integer variation indices from a seed, deterministically, and turns
 * some of them into body proportions. Separate seeded helpers give a size factor and a health
 * value scaled by it.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.SplittableRandom;

public record AlienVariation(int lineage, int shell, int shellRibs, int stalk, int mantle, int ornament, int marking, int palette, int crest, int neck, int limbs, int bulk, int length, int facial, int voice) {
    public static AlienVariation of(long seed) {
        // Each field takes one draw in order, so reordering or inserting a call changes every
        // value for existing seeds.
        SplittableRandom r = new SplittableRandom(seed ^ 0x5641524941_4E5436L);
        return new AlienVariation(r.nextInt(12), r.nextInt(9), r.nextInt(7), r.nextInt(8), r.nextInt(8), r.nextInt(16), r.nextInt(32), r.nextInt(16), r.nextInt(9), r.nextInt(8), r.nextInt(8), r.nextInt(12), r.nextInt(12), r.nextInt(8), r.nextInt(16));
    }
    public float width() { return 0.62F + bulk * 0.075F; }
    public float depth() { return 0.68F + length * 0.078F; }
    public float neckLength() { return 0.65F + neck * 0.14F; }
    public float limbLength() { return 0.72F + limbs * 0.08F; }

    public static double health(long seed, double size, boolean armoured) {
        double baseline = new SplittableRandom(seed ^ 0x4845414C5448_31_37L).nextDouble(6, 11);
        // Example: a baseline of 8 at size 2 gives 8 × 1.80 ≈ 14.4. Armour adds 2, and the result
        // is clamped to 2–100.
        return Math.clamp(baseline * Math.pow(Math.max(0.05, size), 0.85) + (armoured ? 2 : 0), 2, 100);
    }

    /**
     * 8 of 4096 rolls give a tiny size (0.065–0.18) and 4 give a giant one (12–16). The rest fall
     * in 0.55–3.
     */
    public static float size(long seed) { SplittableRandom r = new SplittableRandom(seed ^ 0x53495A455354_4147L); int roll = r.nextInt(4096); if (roll < 8) return (float) r.nextDouble(0.065, 0.18); if (roll < 12) return (float) r.nextDouble(12, 16); return (float) r.nextDouble(0.55, 3); }
}
