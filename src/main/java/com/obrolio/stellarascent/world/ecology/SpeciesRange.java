package com.obrolio.stellarascent.world.ecology;

import com.obrolio.stellarascent.world.flora.FloraGenome;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The concrete biome ids from which a creature or plant can arise. */
public record SpeciesRange(List<String> biomes, boolean specialist) {
    public record Biome(String id, boolean waterOnly, boolean wet) {}

    /**
     * Biomes are sorted and distinct, which allows() needs for its binary search.
     */
    public SpeciesRange { biomes = biomes.stream().distinct().sorted().toList(); }
    public boolean allows(String biome) { return Collections.binarySearch(biomes, biome) >= 0; }

    public static List<Biome> canonical(Collection<Biome> biomes) {
        return biomes.stream().distinct().sorted(Comparator.comparing(Biome::id)).toList();
    }

    /** Choose a living-space requirement without merely copying the planet's palette. */
    public static SpeciesRange generate(long worldSeed, long genome, boolean aquatic,
            List<Biome> actual, boolean generalist) {
        var all = canonical(actual);
        if (all.isEmpty()) return new SpeciesRange(List.of(), false);
        if (generalist) return new SpeciesRange(all.stream().map(Biome::id).toList(), false);

        // Aquatic species prefer wet biomes; land species avoid water-only ones.
        var preferred = all.stream().filter(b -> aquatic ? b.wet() : !b.waterOnly()).toList();
        if (preferred.isEmpty()) preferred = all;
        long seed = FloraGenome.mix(worldSeed
                ^ genome ^ 0x42494f52414e4745L);
        var ordered = new ArrayList<>(preferred);
        ordered.sort(Comparator.comparingLong(
                (Biome b) -> FloraGenome.mix(seed ^ hash(b.id())))
                .thenComparing(Biome::id));
        // Three or fewer preferred biomes give one biome. Larger sets give 1 to 3: for example,
        // five preferred give 1 + floorMod(seed, 3).
        int count = preferred.size() <= 3 ? 1
                : 1 + Math.floorMod(seed, Math.min(3, preferred.size() - 1));
        var selected = ordered.subList(0, count).stream().map(Biome::id).toList();
        // The range counts as a specialist only when it covers fewer biomes than the full palette,
        // so a single-biome palette is never a specialist.
        return new SpeciesRange(selected, selected.size() < all.size());
    }

    /** The first member of a habitat is a generalist; from the third on, one in four is. */
    public static boolean generalist(long seed, int withinHabitat) {
        // Member 1, the second, is never a generalist.
        return withinHabitat == 0 || withinHabitat > 1
                && Math.floorMod(FloraGenome.mix(seed), 4) == 0;
    }

    /**
     * A 64-bit FNV-1a string hash.
     */
    private static long hash(String s) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < s.length(); i++) {
            h = (h ^ s.charAt(i)) * 0x100000001b3L;
        }
        return h;
    }
}
