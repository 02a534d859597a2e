/*
 * Turns a genome seed and local conditions into repeatable physical traits. A size multiplier
 * grows with water and low gravity, a flight weight derived from air density and gravity gates a
 * per-roll flight check, and plant applies the size multiplier to a flora genome.
 */
package com.obrolio.stellarascent.world.ecology;

import com.obrolio.stellarascent.world.flora.FloraGenome;

import java.util.SplittableRandom;

/** Deterministic physical mapping from an authored genome to the local body. */
public final class HabitatBiology {
    /** Size multiplier; water and low gravity make larger growth more likely. */
    public static double size(long genome, boolean aquatic, double gravity) {
        // Aquatic adds 0.65, and gravity below 1 adds up to 1.05. Example: aquatic at gravity 0.5
        // gives 0.65 + 0.5·1.05 = 1.175, so the chance is 0.764 and the factor falls between 1.29
        // and 2.06. A land genome at gravity ≥ 1 always returns 1.
        double blessing = (aquatic ? 0.65 : 0.0)
                + Math.clamp((1 - Math.max(0, gravity)), 0, 1) * 1.05;
        // Seeded only from the genome, so the same genome always gets the same result. The first
        // draw decides whether to grow and the second sets how much.
        var r = new SplittableRandom(
                FloraGenome.mix(genome ^ 0x42494f53495a45L));
        return r.nextDouble() < Math.min(0.9, blessing * .65)
                ? 1 + blessing * r.nextDouble(.25, .9) : 1;
    }

    public static double flightWeight(double airDensity, double gravity) {
        // Non-finite or non-positive density gives 0; gravity below 0.15 counts as 0.15. Example:
        // density 1 and gravity 1 give weight 1, which is also the clamp ceiling of 3 divided by
        // three.
        return !Double.isFinite(airDensity) || airDensity <= 0 ? 0
                : Math.clamp(Math.pow(airDensity, 1.25) / Math.sqrt(Math.max(.15, gravity)), 0, 3);
    }

    /** Deterministic flight admission for a roll under the given air density and gravity. */
    public static boolean flightAllowed(long roll, double airDensity, double gravity) {
        double chance = flightWeight(airDensity, gravity);
        long bits = FloraGenome
                .mix(roll ^ 0x4149524c494645L) >>> 11;
        // The top 53 mixed bits scaled by 2^-53 form a uniform value in [0,1); any weight of 1 or
        // more always allows flight.
        return bits * 0x1.0p-53 < Math.min(1, chance);
    }

    /**
     * Height is multiplied by the factor and spread by its square root (factor 1.44 gives height
     * ×1.44 and spread ×1.2); every other field is copied unchanged.
     */
    public static FloraGenome plant(
            FloraGenome g, double gravity) {
        double factor = size(g.seed(), g.habitat()
                == FloraGenome.Habitat.AQUATIC, gravity);
        return new FloraGenome(g.seed(), g.form(),
                g.habitat(), g.traits(), g.stem(), g.foliage(), g.bloom(), g.accent(),
                g.branches(), g.petals(), g.leafShape(), g.pattern(),
                g.height() * factor, g.spread() * Math.sqrt(factor), g.curl(), g.name(),
                g.generation(), g.animal(), g.botanical());
    }

    private HabitatBiology() {}
}
