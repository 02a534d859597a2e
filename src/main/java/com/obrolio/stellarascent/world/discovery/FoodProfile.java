/*
 * Derives a generated food's gameplay stats from a seed and fruit flag, the same seed always
 * giving the same result. of draws nutrition, saturation and up to three distinct effects from a
 * SplittableRandom whose stream differs by flag, and gives a non-fruit food one hashed effect when
 * the draws yield none. luminosity independently returns a light level, and Effect lists each
 * effect with a label, help text and a beneficial flag.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/** Gameplay properties of a procedurally generated food. */
public record FoodProfile(boolean drops, int nutrition, float saturation, List<Effect> effects) {
    /**
     * List.copyOf makes the effect list unmodifiable, detaches it from the caller's list and
     * rejects null elements.
     */
    public FoodProfile { effects = List.copyOf(effects); }

    public static int luminosity(long seed, boolean fruit) {
        // floorMod keeps negative hash values in 0..6, so roughly one seed in seven gets a light
        // level of 10 and the rest get 0.
        return Math.floorMod(ProceduralUniverse.mix(seed ^ (fruit ? 5137568511183443273L : 5137568511300026708L)), 7) == 0 ? 10 : 0;
    }

    public static FoodProfile of(long seed, boolean fruit) {
        // Different constants per flag keep fruit and non-fruit stats for one seed uncorrelated.
        SplittableRandom r = new SplittableRandom(ProceduralUniverse.mix(seed ^ (fruit ? 28836296230450738L : 28829630608193074L)));
        // non-fruit profiles skip one draw of the generator
        if (!fruit) r.nextInt(5);
        // Gives 2 to 8 nutrition.
        int nutrition = 2 + r.nextInt(7);
        // Gives saturation in [0.15, 0.80).
        float sat = 0.15f + r.nextFloat() * 0.65f;
        List<Effect> effects = new ArrayList<>();
        // Zero to three attempts; duplicate picks are dropped, so a fruit can end with no effects
        // at all.
        int max = r.nextInt(4);
        for (int i = 0; i < max; i++) {
            // Picks uniformly from every constant, harmful ones included, so adding, removing or
            // reordering constants changes the effects of existing seeds.
            Effect e = Effect.values()[r.nextInt(Effect.values().length)];
            if (!effects.contains(e)) effects.add(e);
        }
        if (effects.isEmpty() && !fruit)
            effects.add(Effect.values()[Math.floorMod(ProceduralUniverse.mix(seed ^ 0x464c_4553_4854_5241L), Effect.values().length)]);
        // Every profile built here has drops set to true.
        return new FoodProfile(true, nutrition, sat, effects);
    }

    /**
     * Ordinal order is part of generation, since of() indexes values() with random draws.
     */
    public enum Effect {
        HEALING("Restorative", "Eating restores 4 health points.", true),
        REGENERATION("Regenerative", "Regeneration for 10 seconds.", true),
        SWIFT("Fleet-footed", "Speed for 30 seconds.", true),
        STRONG("Protein surge", "Strength for 30 seconds.", true),
        TOUGH("Mineral-rich", "Resistance for 30 seconds.", true),
        GILLS("Gill enzymes", "Water breathing for 60 seconds.", true),
        NIGHT_VISION("Retinal nutrients", "Night vision for 60 seconds.", true),
        FIREPROOF("Heat buffering", "Fire resistance for 30 seconds.", true),
        JUMP("Spring proteins", "Jump boost for 30 seconds.", true),
        SLOW_FALL("Featherlight", "Slow falling for 30 seconds.", true),
        ABSORPTION("Reserve tissue", "4 temporary absorption hearts for 30 seconds.", true),
        HASTE("Metabolic catalyst", "Haste for 30 seconds.", true),
        ANTIDOTE("Antitoxin", "Removes poison, hunger and nausea.", true),
        INVISIBLE("Light-bending", "Invisibility for 15 seconds.", true),
        POISON("Toxic", "Poison for 12 seconds.", false),
        WITHER("Necrotic", "Wither for 6 seconds.", false),
        NAUSEA("Disorienting", "Nausea for 12 seconds.", false),
        HUNGER("Parasitic", "Hunger for 30 seconds.", false),
        WEAKNESS("Muscle inhibitor", "Weakness for 30 seconds.", false),
        SLOW("Sedating", "Slowness for 20 seconds.", false),
        BLIND("Blinding", "Blindness for 8 seconds.", false),
        LEVITATION("Buoyant gases", "Levitation for 5 seconds.", false),
        BURNING("Pyrophoric", "Ignites the eater for 5 seconds.", false),
        GLOWING("Tracer pigments", "Glowing for 30 seconds.", false),
        EXPLOSIVE("Volatile digestion", "After a 4-second audible fuse, the eater explodes. Damages nearby creatures but does not destroy blocks.", false),
        TELEPORT("Phase-reactive", "Attempts a short random teleport to a safe nearby location.", false),
        FATIGUE("Cramping", "Mining fatigue for 20 seconds.", false),
        CLEANSING("Purifying", "Extinguishes fire and removes freezing.", true);
        /**
         * label is a short trait name, help a description of the effect, and beneficial separates
         * helpful effects from harmful ones.
         */
        public final String label, help; public final boolean beneficial;
        Effect(String label, String help, boolean beneficial) { this.label = label; this.help = help; this.beneficial = beneficial; }
    }
}
