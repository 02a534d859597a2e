/*
 * Builds repeatable prehistoric-creature DNA from a seed by generating a procedural organism and
 * then overriding its body, traits and stats by family. The family index drawn from the seed
 * selects a NAMES entry and is stored as BodyPlan 22 + family, which genome uses to recognise
 * these tags. aquatic, flying and size depend only on seed and family, so any caller can recompute
 * them.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.huge.AlienTraits;

import java.util.EnumSet;
import java.util.SplittableRandom;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** Deterministic prehistoric templates built on the procedural organism. */
public final class Prehistoric {
    public static final String[] NAMES = {"Tundra mammoth", "Reef mosasaur", "Towering sauropod", "Crested pterosaur",
            "Sabre-toothed prowler", "Crown tyrannosaur", "Crystal stegosaur", "Club-tailed ankylosaur",
            "Frilled ceratopsian", "Needle ichthyosaur", "Long-necked plesiosaur", "Armoured dunkleosteus",
            "Giant meganeura", "Shield trilobite", "Great ground sloth", "Hook-beaked terror bird"};

    /**
     * Accepts only valid mob tags whose BodyPlan lies between 22 and 37, the range dna writes for
     * the 16 NAMES.
     */
    public static boolean genome(CompoundTag tag) {
        return Genomes.valid(tag) && tag.getString("Kind").equals("mob")
                && tag.getInt("BodyPlan") >= 22
                && tag.getInt("BodyPlan") < 22 + NAMES.length;
    }

    public static int family(long seed) { return new SplittableRandom(seed).nextInt(NAMES.length); }
    public static boolean aquatic(int family) { return family == 1 || family == 9 || family == 10 || family == 11 || family == 13; }
    public static boolean flying(int family) { return family == 3 || family == 12; }

    /**
     * Sizes are repeatable per seed. Family 2 is large with 90% odds and the others with 75%, at
     * 12 to 16. Otherwise family 2 gets 5.5 to 9.5, families 1 and 10 get 3.5 to 6.0, and the rest
     * get 1.5 to 4.0.
     */
    public static float size(long seed, int family) {
        var size = new SplittableRandom(seed ^ 0x1ceL);
        if (size.nextDouble() < (family == 2 ? 0.90 : 0.75)) return (float) size.nextDouble(12.0, 16.0);
        return (float) ((family == 2 ? 5.5 : family == 1 || family == 10 ? 3.5 : 1.5) + size.nextDouble() * (family == 2 ? 4.0 : 2.5));
    }

    public static CompoundTag dna(Level level, long seed) { return dna(level, seed, family(seed)); }

    /**
     * The organism only generates and round-trips the DNA; the returned tag is its extraction
     * after applyDna, not the edited tag.
     */
    public static CompoundTag dna(Level level, long seed, int family) {
        var organism = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        organism.generateGenome(seed);
        var tag = organism.extractDna();
        tag.putInt("BodyPlan", 22 + family);
        // The species suffix is at most the first five base-36 digits of the seed.
        tag.putString("Species", NAMES[family] + " " + Long.toUnsignedString(seed, 36).substring(0, Math.min(5,
                Long.toUnsignedString(seed, 36).length())));
        tag.putFloat("BodyScale", size(seed, family));
        tag.putFloat("BodyWidth", 1f); tag.putFloat("BodyHeight", 1f); tag.putFloat("BodyDepth", 1f);
        tag.putBoolean("Aquatic", aquatic(family)); tag.putBoolean("Flying", flying(family));
        // Flyers get two limbs and two wings, swimmers get no limbs and four fins, and the rest
        // get four limbs.
        tag.putInt("Limbs", flying(family) ? 2 : aquatic(family) ? 0 : 4);
        tag.putInt("Wings", flying(family) ? 2 : 0); tag.putInt("Fins", aquatic(family) ? 4 : 0);
        tag.putInt("Eyes", 2); tag.putInt("Antennas", 0);
        var traits = EnumSet.of(AlienTraits.Trait.HEAVY);
        // Every family is HEAVY plus one role: grazer for families 0, 2, 6, 8 and 14, slow fall
        // for flyers, and pack guard otherwise.
        if (family == 0 || family == 2 || family == 6 || family == 8 || family == 14) traits.add(AlienTraits.Trait.GRAZER);
        else if (flying(family)) traits.add(AlienTraits.Trait.SLOW_FALL); else traits.add(AlienTraits.Trait.PACK_GUARD);
        tag.put("Traits", Genomes.traits(traits));
        var stats = tag.getCompound("Stats");
        // size is recomputed from the same seed, so these values match BodyScale. Health is 8 per
        // unit capped at 80, and damage is 2 plus size capped at 10; e.g. size 2.0 gives 16 health
        // and 4 damage, while size 12 hits both caps.
        stats.putDouble("minecraft:generic.max_health", Math.min(80.0f, 8.0f * size(seed, family)));
        stats.putDouble("minecraft:generic.movement_speed", 0.20d);
        stats.putDouble("minecraft:generic.attack_damage", Math.min(10.0f, 2.0f + size(seed, family)));
        tag.put("Stats", stats);
        HybridInheritance.statistics(traits.stream().map(Enum::name).collect(Collectors.toSet()), tag);
        organism.applyDna(tag);
        return organism.extractDna();
    }

    private Prehistoric() {}
}
