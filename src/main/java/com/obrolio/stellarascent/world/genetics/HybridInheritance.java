/*
 * Works for `Genomes.hybrid` on mob crosses. `express` runs right after the phenotype cross and
 * copies genes from whichever parent each module came from, then fixes the movement flags,
 * generation and adult size. `reconcile` and `statistics` run later on the chosen trait names,
 * before they are written back. All of these methods modify the passed set or tag in place.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.huge.AlienTraits;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Copies the loci behind each crossed phenotype module into a hybrid and settles its traits and stats. */
public final class HybridInheritance {
    /**
     * Row i belongs to module i of `VanillaGenes.MODULES`, so there must be at least as many rows
     * as modules and the orders must match.
     */
    private static final String[][] LOCI = {
            {"Eyes", "Horns", "Antennas", "Mouth", "EyeSpacing"},
            {"BodyPlan", "Segments", "BodyWidth", "BodyHeight", "BodyDepth", "Aquatic"},
            {"Limbs", "Asymmetry"},
            {"Hue", "SecondaryHue", "AccentHue", "Saturation", "Value", "Pattern", "PatternScale"},
            {"Wings", "Fins", "Tail", "Flying"}
    };
    /**
     * Morphology entries per module, indexed in the same order as `LOCI`.
     */
    private static final String[][] ORGANS = {
            {"skull", "eyes", "pupils", "jaw", "dentition", "tongue", "neck", "muzzle", "ear"},
            {"torso"},
            {"hands", "digits", "limbShape"},
            {"skin"},
            {"wings", "tail", "fins"}
    };

    /**
     * Every module is read from `phenotype`, which must already hold the crossed modules under the
     * `MODULES` names.
     */
    public static void express(CompoundTag result, CompoundTag a, CompoundTag b, CompoundTag phenotype) {
        CompoundTag aa = VanillaGenes.phenotype(a), bb = VanillaGenes.phenotype(b);
        for (int slot = 0; slot < VanillaGenes.MODULES.size(); slot++) {
            String key = VanillaGenes.MODULES.get(slot);
            CompoundTag expressed = phenotype.getCompound(key);
            // Parent `b` is chosen only when the expressed module matches `b`'s and not `a`'s; a
            // tie or no match falls back to `a`.
            CompoundTag parent = expressed.equals(bb.getCompound(key)) && !expressed.equals(aa.getCompound(key)) ? b : a;
            for (String locus : LOCI[slot]) if (parent.contains(locus)) result.put(locus, parent.get(locus).copy());
            for (String locus : ORGANS[slot]) if (parent.getCompound("Morphology").contains(locus))
                result.getCompound("Morphology").put(locus, parent.getCompound("Morphology").get(locus).copy());
            // Slot 3 is the colour row, so its variation entries travel with it; slot 0 likewise
            // brings the whole Anatomy compound.
            if (slot == 3 && parent.contains("Variation")) for (String locus : List.of("marking", "palette", "mottle"))
                if (parent.getCompound("Variation").contains(locus))
                    result.getCompound("Variation").put(locus, parent.getCompound("Variation").get(locus).copy());
            if (slot == 0 && parent.contains("Anatomy")) result.put("Anatomy", parent.getCompound("Anatomy").copy());
        }
        CompoundTag append = phenotype.getCompound("Appendages"), body = phenotype.getCompound("Body");
        // An explicit Aquatic byte, or the ALIEN family, makes the stored boolean decide;
        // otherwise the flag is derived from the module's source id.
        boolean water = !body.contains("Aquatic", Tag.TAG_BYTE) && !body.getString("Family").equals("ALIEN")
                ? VanillaGenes.aquatic(body.getString("Source")) : body.getBoolean("Aquatic");
        boolean air = !append.contains("Flying", Tag.TAG_BYTE) && !append.getString("Family").equals("ALIEN")
                ? VanillaGenes.flying(append.getString("Source")) : append.getBoolean("Flying");
        result.putBoolean("Aquatic", water);
        // Aquatic wins over flying, and a flying hybrid gets at least 2 wings.
        result.putBoolean("Flying", air && !water);
        if (air && !water) result.putInt("Wings", Math.max(2, result.getInt("Wings")));
        // The child is one generation past the older parent, capped at 999: parents at 3 and 5
        // give 6.
        result.putInt("HybridGeneration", Math.min(999, Math.max(a.getInt("HybridGeneration"),
                b.getInt("HybridGeneration")) + 1));
        // The geometric mean keeps the child between its parents: heights 1.8 and 0.7 give about
        // 1.12.
        result.putFloat("AdultHeight", (float) Math.sqrt(adultHeight(a) * adultHeight(b)));
        result.putFloat("AdultWidth", (float) Math.sqrt(adultWidth(a) * adultWidth(b)));
    }

    public static float adultHeight(CompoundTag dna) {
        return stature(dna, "AdultHeight", "SourceHeight", 1.8F);
    }

    public static float adultWidth(CompoundTag dna) {
        return stature(dna, "AdultWidth", "SourceWidth", 0.8F);
    }

    /**
     * Checked in order: a stored adult value, then the Body module's source size (both clamped to
     * 0.15..32), then a per-family table for `minecraft:` sources, and finally the fallback times
     * BodyScale.
     */
    private static float stature(CompoundTag dna, String key, String sourceKey, float fallback) {
        if (dna.contains(key)) return Math.clamp(dna.getFloat(key), 0.15F, 32F);
        CompoundTag module = dna.getCompound("Phenotype").getCompound("Body");
        if (module.contains(sourceKey)) return Math.clamp(module.getFloat(sourceKey), 0.15F, 32F);
        // Table values and the fallback for an unlisted family are returned as is, without
        // BodyScale or clamping.
        if (module.getString("Source").startsWith("minecraft:")) return switch (module.getString("Family")) {
            case "CAMEL" -> key.equals("AdultHeight") ? 2.375F : 1.7F;
            case "WARDEN" -> key.equals("AdultHeight") ? 2.9F : .9F;
            case "IRON_GOLEM" -> key.equals("AdultHeight") ? 2.7F : 1.4F;
            case "GHAST" -> 4F; case "DRAGON" -> key.equals("AdultHeight") ? 8F : 16F;
            case "PARROT", "BIRD", "BAT", "ALLAY", "VEX", "BEE" -> key.equals("AdultHeight") ? .7F : .5F;
            case "FISH", "AXOLOTL", "SILVERFISH" -> key.equals("AdultHeight") ? .7F : .5F;
            case "HORSE" -> key.equals("AdultHeight") ? 1.6F : 1.4F;
            case "SNIFFER" -> key.equals("AdultHeight") ? 1.75F : 1.9F;
            case "BOVINE" -> key.equals("AdultHeight") ? 1.4F : .9F;
            case "SHEEP" -> key.equals("AdultHeight") ? 1.3F : .9F;
            case "PIG" -> .9F;
            case "RABBIT" -> key.equals("AdultHeight") ? .5F : .4F;
            default -> fallback;
        };
        // With no size data and a BodyScale of 2, the height is 1.8 × 2 = 3.6.
        return Math.clamp(fallback * (dna.contains("BodyScale") ? dna.getFloat("BodyScale") : 1F), 0.15F, 32F);
    }

    /**
     * Removes traits that contradict each other or the movement flags, keeping the one that takes
     * precedence in each pair.
     */
    public static void reconcile(java.util.Set<String> chosen, CompoundTag dna) {
        if (dna.getBoolean("Aquatic")) chosen.remove("WATER_SENSITIVE");
        if (dna.getBoolean("Aquatic") || dna.getBoolean("Flying")) chosen.remove("TUNNELLING");
        if (chosen.contains("THERMAL_IMMUNITY")) chosen.remove("SUN_SENSITIVE");
        if (chosen.contains("NOCTURNAL_SPAWN")) chosen.remove("DIURNAL_SPAWN");
        if (chosen.contains("UNWATCHED_MOVER")) chosen.remove("WATCHED_MOVER");
        if (chosen.contains("BLIND_ECHOLOCATION")) {
            chosen.remove("WATCHED_MOVER");
            chosen.remove("UNWATCHED_MOVER");
        }
        if (chosen.contains("SHY")) {
            chosen.remove("CURIOUS");
        }
        if (!chosen.contains("EGG_LAYER")) {
            chosen.remove("BROODER");
        }
        if (!chosen.contains("TAMEABLE")) {
            chosen.remove("LOYAL_COMPANION");
        }
        // An empty set is replaced with SPECIES_RESOURCE, so a hybrid mob always has at least one
        // trait.
        if (chosen.isEmpty()) {
            chosen.add(AlienTraits.Trait.SPECIES_RESOURCE.name());
        }
    }

    /**
     * Does nothing unless the Stats compound already holds a max health entry. Each trait only
     * raises its attribute to a floor, except SLOW_FALL, which caps fall damage.
     */
    public static void statistics(java.util.Set<String> traits, CompoundTag dna) {
        CompoundTag stats = dna.getCompound("Stats");
        if (!stats.contains("minecraft:generic.max_health")) return;
        // Armour is scaled by horn count: 3 horns give a floor of 2 + 2.1 = 4.1.
        if (traits.contains("ARMOUR_PLATING")) floor(stats, "armor", 2 + dna.getInt("Horns") * .7);
        if (traits.contains("LEAPER")) floor(stats, "jump_strength", .6);
        if (traits.contains("HEAVY")) {
            floor(stats, "knockback_resistance", .7);
            floor(stats, "explosion_knockback_resistance", .8);
        }
        if (traits.contains("REACH")) floor(stats, "step_height", 1.2);
        // A missing multiplier counts as 1, so SLOW_FALL always ends at 0.1 or below.
        if (traits.contains("SLOW_FALL")) {
            stats.putDouble("minecraft:generic.fall_damage_multiplier", Math.min(
                    stats.contains("minecraft:generic.fall_damage_multiplier")
                            ? stats.getDouble("minecraft:generic.fall_damage_multiplier") : 1, .1));
        }
        if (traits.contains("ECHOLOCATION")) floor(stats, "follow_range", 64);
    }

    /**
     * A missing attribute reads as 0, so the floor value is written; an existing higher value is
     * never lowered.
     */
    private static void floor(CompoundTag stats, String attribute, double value) {
        String key = "minecraft:generic." + attribute;
        stats.putDouble(key, Math.max(stats.getDouble(key), value));
    }

    private HybridInheritance() {}
}
