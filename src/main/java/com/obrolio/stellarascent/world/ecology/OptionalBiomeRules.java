/*
 * Assigns a biome id and its tag set to a planetary layer name: "excluded", "nether", "end",
 * "caves", "surface" or "unknown". The exclusion tag always wins, then explicit layer tags in the
 * fixed order nether, end, caves, surface, and only then the general tags and id heuristics.
 */
package com.obrolio.stellarascent.world.ecology;

import java.util.Set;

/** Stellar Ascent's own extensible vocabulary for optional-mod biomes. */
public final class OptionalBiomeRules {
    public static String layer(String id, Set<String> tags) {
        if (tags.contains("stellarascent:excluded_planet_biomes")) return "excluded";
        for (var layer : new String[]{"nether", "end", "caves", "surface"}) {
            if (tags.contains("stellarascent:planet_biomes/" + layer)) return layer;
        }
        // Fallback defaults for biomes without an explicit layer tag.
        if (tags.contains("minecraft:is_nether") || tags.contains("c:is_nether")) return "nether";
        if (tags.contains("minecraft:is_end") || tags.contains("c:is_end")) return "end";
        if (Set.of("biomesoplenty:undergrowth", "biomesoplenty:erupting_inferno",
                "biomesoplenty:withered_abyss", "biomesoplenty:crystalline_chasm").contains(id))
            return "nether";
        if (Set.of("biomesoplenty:end_wilds", "biomesoplenty:end_corruption",
                "biomesoplenty:auroral_garden").contains(id)) return "end";
        if (tags.contains("c:is_underground") || tags.contains("c:is_cave")
                || id.endsWith("_caves") || id.equals("biomesoplenty:glowing_grotto")
                || id.equals("minecraft:deep_dark")) return "caves";
        if (tags.contains("minecraft:is_overworld") || tags.contains("c:is_overworld")
                || id.startsWith("biomesoplenty:")) return "surface";
        // A biome that reaches this point with a minecraft id is left as "unknown"; any other
        // namespace is treated as surface.
        return id.startsWith("minecraft:") ? "unknown" : "surface";
    }
    private OptionalBiomeRules() {}
}
