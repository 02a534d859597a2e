/*
 * Builds and caches, per terrain seed, a deterministic list of plant genomes, and, per seed and
 * biome set, each genome's regional range. of and create produce the genome list. regional pairs
 * each genome with a SpeciesRange generated from the seed, a per-genome identity and the biomes.
 * The choose methods filter a pool and pick one entry by reducing a roll modulo its size. Both
 * caches are access-ordered maps that evict the least recently used entry beyond 128 keys, and
 * they are reached only through synchronized methods.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.world.ecology.SpeciesRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

public final class FloraRoster {
    public record Regional(FloraGenome genome, SpeciesRange range) {
    }

    private record RegionKey(long seed, List<SpeciesRange.Biome> biomes) {
    }

    private static final Map<RegionKey, List<Regional>> REGIONS = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<RegionKey, List<Regional>> e) {
            return size() > 128;
        }
    };

    public static synchronized List<Regional> regional(long seed, List<SpeciesRange.Biome> biomes) {
        // The biome list is canonicalised so that equivalent lists share one cache key.
        return REGIONS.computeIfAbsent(new RegionKey(seed, SpeciesRange.canonical(biomes)), key -> {
            EnumMap<FloraGenome.Habitat, Integer> counts = new EnumMap<>(FloraGenome.Habitat.class);
            ArrayList<Regional> out = new ArrayList<>();
            for (FloraGenome g : of(seed)) {
                // index counts the genomes of the same habitat seen so far: the first aquatic
                // genome gets 0 and the second gets 1. It goes to SpeciesRange.generalist together
                // with identity.
                int index = counts.merge(g.habitat(), 1, Integer::sum) - 1;
                // The shift binds before the xor, so the generation lands in the top bits before
                // mixing; equal seeds from different generations get different identities.
                long identity = FloraGenome.mix(g.seed() ^ (long) g.generation() << 48);
                out.add(new Regional(g, SpeciesRange.generate(seed, identity, g.habitat() == FloraGenome.Habitat.AQUATIC, key.biomes,
                        SpeciesRange.generalist(identity, index))));
            }
            return List.copyOf(out);
        });
    }

    /**
     * Returns null when no genome of the habitat allows at. floorMod keeps a negative roll a valid
     * index: roll -1 with 5 entries picks index 4.
     */
    public static Regional choose(long seed, FloraGenome.Habitat habitat, long roll, List<SpeciesRange.Biome> biomes, String at) {
        List<Regional> pool = regional(seed, biomes).stream()
                .filter(region -> region.genome.habitat() == habitat && region.range.allows(at))
                .toList();
        return pool.isEmpty() ? null : pool.get(Math.floorMod(roll, pool.size()));
    }

    private static final Map<Long, List<FloraGenome>> CACHE = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, List<FloraGenome>> e) {
            return size() > 128;
        }
    };

    /**
     * The returned list is immutable and shared by every caller with the same seed.
     */
    public static synchronized List<FloraGenome> of(long terrainSeed) {
        return CACHE.computeIfAbsent(terrainSeed, FloraRoster::create);
    }

    /**
     * Each stage draws from its own generator, seeded by mixing the seed with a different salt, so
     * the number of values one stage consumes never shifts another stage's draws.
     */
    private static List<FloraGenome> create(long seed) {
        SplittableRandom r = new SplittableRandom(FloraGenome.mix(seed ^ 0x464c4f524131L));
        ArrayList<FloraGenome> list = new ArrayList<>();
        // Rejection sampling guarantees one genome for each of the first 12 forms.
        for (FloraGenome.Form form : Arrays.copyOf(FloraGenome.Form.values(), 12)) {
            FloraGenome g;
            do g = FloraGenome.of(r.nextLong());
            while (g.form() != form);
            list.add(g);
        }
        // Adds 6 to 18 unconstrained genomes, since the upper bound is exclusive.
        int n = r.nextInt(6, 19);
        for (int i = 0; i < n; i++) list.add(FloraGenome.of(r.nextLong()));
        SplittableRandom expanded = new SplittableRandom(FloraGenome.mix(seed ^ 0x464c4f524132L));
        int rarity = expanded.nextInt(1000);
        // Rarity roll out of 1000: below 5 targets 101–160 genomes, below 50 targets 37–60, and
        // otherwise the list grows by 0–6. All fill entries are generation 2.
        int target = rarity < 5 ? 101 + expanded.nextInt(60) : rarity < 50 ? 37 + expanded.nextInt(24) : list.size() + expanded.nextInt(7);
        while (list.size() < target) list.add(FloraGenome.of(expanded.nextLong(), 2));
        SplittableRandom latest = new SplittableRandom(FloraGenome.mix(seed ^ 0x464c4f524133L));
        // Each later stage adds two genomes of a newer generation, each with a form ordinal at or
        // above the stage's threshold, but only while the list is small. A list of 24 grows
        // through generations 3 to 7 to 34; a list of 32 reaches 36 after generations 3 and 4.
        if (list.size() < 34) for (int j = 0; j < 2; j++) {
            FloraGenome g;
            do g = FloraGenome.of(latest.nextLong(), 3);
            while (g.form().ordinal() < 36);
            list.add(g);
        }
        SplittableRandom future = new SplittableRandom(FloraGenome.mix(seed ^ 0x464c4f524134L));
        if (list.size() <= 34) for (int j = 0; j < 2; j++) {
            FloraGenome g;
            do g = FloraGenome.of(future.nextLong(), 4);
            while (g.form().ordinal() < 44);
            list.add(g);
        }
        SplittableRandom fifth = new SplittableRandom(FloraGenome.mix(seed ^ 0x464c4f524135L));
        if (list.size() <= 34) for (int j = 0; j < 2; j++) {
            FloraGenome g;
            do g = FloraGenome.of(fifth.nextLong(), 5);
            while (g.form().ordinal() < 52);
            list.add(g);
        }
        SplittableRandom sixth = new SplittableRandom(FloraGenome.mix(seed ^ 0x464c4f524136L));
        if (list.size() <= 34) for (int j = 0; j < 2; j++) {
            FloraGenome g;
            do g = FloraGenome.of(sixth.nextLong(), 6);
            while (g.form().ordinal() < 60);
            list.add(g);
        }
        SplittableRandom seventh = new SplittableRandom(FloraGenome.mix(seed ^ 0x464c4f524137L));
        if (list.size() <= 34) for (int j = 0; j < 2; j++) {
            FloraGenome g;
            do g = FloraGenome.of(seventh.nextLong(), 7);
            while (g.form().ordinal() < 68);
            list.add(g);
        }
        SplittableRandom eighth = new SplittableRandom(FloraGenome.mix(seed ^ 0x464c4f524138L));
        // Every roster ends with two generation-8 genomes, one having AIR_PRODUCER and one having
        // VACUUM_HARDY.
        for (FloraGenome.Trait trait : new FloraGenome.Trait[]{FloraGenome.Trait.AIR_PRODUCER, FloraGenome.Trait.VACUUM_HARDY}) {
            FloraGenome g;
            do g = FloraGenome.of(eighth.nextLong(), 8);
            while (!g.has(trait));
            list.add(g);
        }
        return List.copyOf(list);
    }

    public static FloraGenome choose(long seed, FloraGenome.Habitat habitat, long roll) {
        // Picks from the whole roster regardless of biome. If no genome has the habitat, floorMod
        // divides by zero and throws ArithmeticException.
        List<FloraGenome> list = of(seed).stream().filter(g -> g.habitat() == habitat).toList();
        return list.get(Math.floorMod(roll, list.size()));
    }

    private FloraRoster() {
    }
}
