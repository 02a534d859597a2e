package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.world.ecology.SpeciesRange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

/** The stable local fauna for one generated world; the same seed replays the same species. */
public final class FaunaRoster {
    /** A resident species together with its range for one set of biomes. */
    public record Regional(Species species, SpeciesRange range) {}
    /**
     * The key holds the canonical biome list, so orderings of the same biomes share one cache
     * entry.
     */
    private record RegionKey(long seed, List<SpeciesRange.Biome> biomes) {}
    /**
     * Access-ordered map that drops the least recently used entry once more than 256 are held.
     */
    private static final Map<RegionKey, List<Regional>> REGIONS = new LinkedHashMap<>(64, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<RegionKey, List<Regional>> eldest) { return size() > 256; }
    };

    /** Ranges of every resident species for the given biomes, cached per seed and canonical biome list. */
    public static synchronized List<Regional> regional(long seed, List<SpeciesRange.Biome> biomes) {
        return REGIONS.computeIfAbsent(new RegionKey(seed, SpeciesRange.canonical(biomes)), key -> {
            // Separate running index for land [0] and aquatic [1] species.
            int[] counts = new int[2]; List<Regional> result = new ArrayList<>();
            for (Species species : of(seed)) {
                // Tier counts species in roster order within each habitat and feeds the generalist
                // value.
                int tier = counts[species.aquatic() ? 1 : 0]++;
                result.add(new Regional(species, SpeciesRange.generate(seed, species.genome(), species.aquatic(),
                        key.biomes, SpeciesRange.generalist(species.genome(), tier))));
            }
            // Cached lists are shared between callers, so they are stored unmodifiable.
            return List.copyOf(result);
        });
    }

    /** Picks a species of the given habitat whose range allows the given biome, or null if none does. */
    public static Regional choose(long seed, boolean ocean, int roll, List<SpeciesRange.Biome> communityBiomes, String regionalBiome) {
        List<Regional> eligible = regional(seed, communityBiomes).stream()
                .filter(entry -> entry.species.aquatic() == ocean && entry.range.allows(regionalBiome)).toList();
        // floorMod keeps negative rolls in range, e.g. roll -1 with 3 candidates picks index 2.
        return eligible.isEmpty() ? null : eligible.get(Math.floorMod(roll, eligible.size()));
    }

    /** A resident species: its genome and the body plan derived from it. */
    public record Species(long genome, int plan) {
        public boolean aquatic() {
            return AlienMorphology.wildsAquatic(plan) || plan == 5 || plan == 7 || plan == 12
                    || plan == 42 || plan == 43 || (plan >= 46 && plan <= 49) || (plan >= 54 && plan <= 57)
                    || plan == 60 || plan == 66 || plan == 67 || plan == 69;
        }
    }

    private static final Map<Long, List<Species>> CACHE = new LinkedHashMap<>(128, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, List<Species>> eldest) { return size() > 256; }
    };

    /** Immutable resident species for a world: 18-36 base species plus rare extras and appended families. */
    public static synchronized List<Species> of(long seed) {
        return CACHE.computeIfAbsent(seed, s -> {
            // Each phase of the roster draws from its own seed-derived stream, so adding draws in
            // one phase does not shift the others.
            SplittableRandom roster = new SplittableRandom(s ^ 0x4641554e415632L);
            List<Species> list = new ArrayList<>();
            // nextInt(19) yields 0-18, giving 18 to 36 base species.
            int resident = 18 + roster.nextInt(19);
            for (int i = 0; i < resident; i++) {
                long genome; int plan; do { genome = roster.nextLong(); plan = new SplittableRandom(genome).nextInt(14); }
                while (i == 0 && plan != 7 || i == 1 && plan != 8 || i == 2 && plan != 0);
                // The stored plan comes from AlienMorphology.plan, not from the nextInt(14) draw
                // used only for the reroll test.
                list.add(new Species(genome, AlienMorphology.plan(genome)));
            }
            // 0.5% of worlds grow to 101-160 species in total, 4.5% gain up to 24 extra, the rest none.
            SplittableRandom extremes = new SplittableRandom(s ^ 0x455850414E443137L);
            // Rolls 0-4 add enough species to reach 101 to 160 in total; 5-49 add 0 to 24; 950 of
            // 1000 add none. With at most 36 base species the first count stays positive.
            int overflow = extremes.nextInt(1000),
                    extreme = overflow < 5 ? 101 + extremes.nextInt(60) - resident
                    : overflow < 50 ? extremes.nextInt(25) : 0;
            for (int i = 0; i < extreme; i++) { long genome = extremes.nextLong(); list.add(new Species(genome, AlienMorphology.plan(genome))); }
            // Smaller rosters get two species from each further family, appended after the existing ones.
            if (list.size() < 34) {
                SplittableRandom expanded = new SplittableRandom(s ^ 0x4E45574641554E41L);
                for (int i = 0; i < 2; i++) {
                    long genome = AlienMorphology.expandedSeed(expanded.nextLong(), expanded.nextInt(8));
                    list.add(new Species(genome, AlienMorphology.plan(genome)));
                }
            }
            if (list.size() <= 34) {
                SplittableRandom frontier = new SplittableRandom(s ^ 0x4E45574641554E42L);
                for (int i = 0; i < 2; i++) {
                    long genome = AlienMorphology.frontierSeed(frontier.nextLong(), frontier.nextInt(8));
                    list.add(new Species(genome, AlienMorphology.plan(genome)));
                }
            }
            if (list.size() <= 34) {
                SplittableRandom maritime = new SplittableRandom(s ^ 0x4E45574641554E43L);
                for (int i = 0; i < 2; i++) {
                    long genome = AlienMorphology.tidalSeed(maritime.nextLong(), maritime.nextInt(8));
                    list.add(new Species(genome, AlienMorphology.plan(genome)));
                }
            }
            if (list.size() <= 34) {
                SplittableRandom vegetal = new SplittableRandom(s ^ 0x4E45574641554E44L);
                for (int i = 0; i < 2; i++) {
                    long genome = AlienMorphology.groveSeed(vegetal.nextLong(), vegetal.nextInt(8));
                    list.add(new Species(genome, AlienMorphology.plan(genome)));
                }
            }
            if (list.size() <= 34) {
                SplittableRandom environment = new SplittableRandom(s ^ 0x4E45574641554E45L);
                for (int i = 0; i < 2; i++) {
                    // This family picks from 16 variants; the others from 8.
                    long genome = AlienMorphology.wildsSeed(environment.nextLong(), environment.nextInt(16));
                    list.add(new Species(genome, AlienMorphology.plan(genome)));
                }
            }
            return List.copyOf(list);
        });
    }

    /** Chooses one deterministic resident species of the given habitat. */
    public static Species choose(long seed, boolean aquatic, int roll) {
        var eligible = of(seed).stream().filter(species -> species.aquatic() == aquatic).toList();
        // Throws if the roster holds no species of the requested habitat.
        return eligible.get(Math.floorMod(roll, eligible.size()));
    }

    private FaunaRoster() {}
}
