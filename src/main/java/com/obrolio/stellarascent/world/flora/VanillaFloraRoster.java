/*
 * Builds deterministic per-biome sets of permitted vanilla plant species for a world seed and a
 * list of discovered biomes. of canonicalises the biome list, proposes candidates from substrings
 * of each biome id and its wet and water-only flags, and hands them to
 * VanillaFaunaRoster.selectVegetation. It then groups the chosen species by biome into sorted,
 * unmodifiable sets. Results are memoised in a bounded least-recently-used cache, and species maps
 * block paths onto the names used in MANAGED.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.world.ecology.SpeciesRange;
import com.obrolio.stellarascent.world.ecology.VanillaFaunaRoster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Deterministic, cacheable vegetation roster for a canonical world seed and its discovered biome set. */
public final class VanillaFloraRoster {
    /**
     * Record equality compares the seed and the list contents, so the same seed with an equal
     * canonical list reuses one cache entry.
     */
    private record Key(long seed, List<SpeciesRange.Biome> biomes) {}

    /**
     * The third constructor argument makes this map access-ordered, so removeEldestEntry evicts
     * the least recently used roster when a 129th entry arrives; the map itself is unsynchronised
     * and is only touched inside the synchronized of.
     */
    private static final Map<Key, Map<String, Set<String>>> CACHE = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Map<String, Set<String>>> eldest) {
            return size() > 128;
        }
    };

    /** State-family names for generated vegetation whose surface placement this roster owns. */
    public static final Set<String> MANAGED = Set.of(
            "short_grass", "fern", "dead_bush",
            "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip",
            "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "brown_mushroom", "red_mushroom",
            "sunflower", "lilac", "rose_bush", "peony", "sweet_berry_bush", "cactus", "sugar_cane",
            "seagrass", "kelp", "lily_pad");

    /** Maps a vanilla block path to its species name; any other path maps to itself. */
    public static String species(String block) {
        // Tall or multi-part variants collapse onto their base species, so filter treats
        // tall_grass as short_grass and kelp_plant as kelp.
        return switch (block) {
            case "tall_grass" -> "short_grass";
            case "large_fern" -> "fern";
            case "tall_seagrass" -> "seagrass";
            case "kelp_plant" -> "kelp";
            default -> block;
        };
    }

    public static synchronized Map<String, Set<String>> of(long seed, List<SpeciesRange.Biome> discovered) {
        return CACHE.computeIfAbsent(new Key(seed, SpeciesRange.canonical(discovered)), key -> {
            var candidates = new ArrayList<VanillaFaunaRoster.Candidate>();
            for (var biome : key.biomes()) {
                String id = biome.id();
                // Any id containing "desert" or "badlands" counts as arid and is offered only dead
                // bush and cactus from the ground families.
                boolean arid = id.contains("desert") || id.contains("badlands");
                // Water-only biomes skip every land candidate but can still receive seagrass and
                // kelp below.
                if (!biome.waterOnly()) {
                    if (arid) {
                        add(candidates, id, "arid", "dead_bush", "cactus");
                    } else {
                        add(candidates, id, "ground", "short_grass", "dandelion", "poppy");
                        if (id.contains("forest") || id.contains("taiga") || id.contains("jungle") || id.contains("swamp"))
                            add(candidates, id, "ground", "fern");
                        if (id.contains("forest") || id.contains("meadow") || id.contains("plains"))
                            add(candidates, id, "ground", "allium", "azure_bluet", "oxeye_daisy", "cornflower",
                                    "lily_of_the_valley", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip",
                                    "sunflower", "lilac", "rose_bush", "peony");
                        if (id.contains("taiga")) add(candidates, id, "ground", "sweet_berry_bush");
                    }
                    // Mushrooms are offered in every land biome, arid ones included.
                    add(candidates, id, "shade", "brown_mushroom", "red_mushroom");
                    if (biome.wet()) add(candidates, id, "bank", "sugar_cane");
                    if (id.contains("swamp")) {
                        add(candidates, id, "ground", "blue_orchid");
                        add(candidates, id, "surface_water", "lily_pad");
                    }
                }
                if (biome.wet()) add(candidates, id, "water", "seagrass");
                // Kelp is offered to ocean ids without "warm", so "cold_ocean" gets it while both
                // "warm_ocean" and "lukewarm_ocean" do not.
                if (id.contains("ocean") && !id.contains("warm")) add(candidates, id, "water", "kelp");
            }

            // The selection seed is the world seed XORed with a fixed constant, not the world seed
            // itself.
            var selected = VanillaFaunaRoster.selectVegetation(seed ^ 0x554e44455247524fL, candidates);
            var out = new HashMap<String, Set<String>>();
            // Every biome in the key gets an entry, possibly an empty set; an empty set makes
            // filter strip all managed plants there, unlike a biome missing from the map.
            for (var biome : key.biomes()) {
                var species = new TreeSet<String>();
                for (var candidate : selected)
                    if (candidate.biome().equals(biome.id())) species.add(candidate.type());
                out.put(biome.id(), Collections.unmodifiableSet(species));
            }
            // The outer map is copied to an unmodifiable one as well, so a cached result cannot be
            // altered by any caller.
            return Map.copyOf(out);
        });
    }

    /**
     * Each species becomes one candidate carrying the family label and the biome id it is offered
     * to.
     */
    private static void add(List<VanillaFaunaRoster.Candidate> out, String biome, String family, String... species) {
        for (String one : species) out.add(new VanillaFaunaRoster.Candidate(one, family, biome));
    }

    private VanillaFloraRoster() {}
}
