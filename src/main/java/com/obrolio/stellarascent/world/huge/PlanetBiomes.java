/*
 * Builds and caches a biome source for each planet recipe and layer, keyed by registry access. The
 * core layer, and the surface and cave layers of airless planets, are fixed to plains. The End
 * layer wraps the vanilla End source and may replace two of its biomes. Surface, cave and nether
 * layers wrap a climate source that holds only vanilla biomes, and map each vanilla biome to a
 * seeded pick from vanilla and optional biomes of the same group. Recipes that match the default
 * profile in isAsterRecipe keep vanilla biomes, and roster reports the resulting biome ids for
 * each layer.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.world.ecology.OptionalBiomeRules;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.biome.TheEndBiomeSource;

/** Builds per-planet biome sources by remapping vanilla biomes onto a seeded selection that may include loaded optional biomes. */
public final class PlanetBiomes {
    public enum Layer { SURFACE, CAVES, NETHER, END, CORE }
    /**
     * Cache key; lookups depend on the recipe's equals and hashCode, so two equal recipes share
     * one source.
     */
    private record Key(PlanetEnvironment recipe, Layer layer) {}
    /**
     * Weak keys let a registry access's cached sources be dropped once nothing else references
     * that access.
     */
    private static final Map<RegistryAccess, Map<Key, BiomeSource>> CACHE =
            new WeakHashMap<>();
    /**
     * Unmodified climate sources, shared by every recipe under the same access, so the parameter
     * list is filtered once per access and layer.
     */
    private static final Map<RegistryAccess, Map<Layer, BiomeSource>> BASE =
            new WeakHashMap<>();
    /**
     * Lookup built from vanilla data at most once, and only when an access has no parameter list
     * registry; shared by all accesses after that.
     */
    private static HolderLookup.Provider vanilla;
    /**
     * Synchronized because neither WeakHashMap nor the access-ordered LinkedHashMap is
     * thread-safe. build writes only to BASE, never to this cache, so the nested computeIfAbsent
     * does not modify the map it runs in.
     */
    public static synchronized BiomeSource source(RegistryAccess access, PlanetEnvironment recipe, Layer layer) {
        // Access-ordered map evicting the least recently used sources beyond 384 entries
        Map<Key, BiomeSource> cache = CACHE.computeIfAbsent(access, k ->
                new LinkedHashMap<Key, BiomeSource>(64, .75f, true) {
                    @Override protected boolean removeEldestEntry(Map.Entry<Key, BiomeSource> e) {
                        // Checked after each insertion, so each access holds at most 384 sources.
                        return size() > 384;
                    }
                });
        return cache.computeIfAbsent(new Key(recipe, layer), k ->
                build(access, recipe, layer));
    }
    private static String id(Holder<Biome> b) {
        // Throws for a holder that has no registry key.
        return b.unwrapKey().orElseThrow().location().toString();
    }
    private static String optionalLayer(Holder<Biome> b) {
        // Classification rests on the biome id and its tag ids as strings; the result is a layer
        // name such as "caves".
        return OptionalBiomeRules.layer(id(b),
                b.tags().map(t -> t.location().toString()).collect(Collectors.toSet()));
    }
    private static boolean cave(Holder<Biome> b) {
        return optionalLayer(b).equals("caves");
    }
    private static String group(Holder<Biome> b) {
        // The first match wins: a biome tagged both ocean and beach is "water", and a cave biome
        // stays "cave" whatever its tags.
        return cave(b) ? "cave"
                : b.is(BiomeTags.IS_OCEAN) || b.is(BiomeTags.IS_RIVER) ? "water"
                : b.is(BiomeTags.IS_BEACH) ? "shore" : "land";
    }
    /**
     * Cave biomes live in the surface source, so the surface and cave sets are both split out of
     * it. TreeSet sorts the ids and drops duplicates.
     */
    public static Map<Layer, Set<String>> roster(RegistryAccess access, PlanetEnvironment recipe) {
        EnumMap<Layer, Set<String>> out = new EnumMap<>(Layer.class);
        var surface = source(access, recipe, Layer.SURFACE).possibleBiomes();
        out.put(Layer.SURFACE, new TreeSet<>(surface.stream()
                .filter(b -> !cave(b)).map(PlanetBiomes::id).toList()));
        out.put(Layer.CAVES, new TreeSet<>(surface.stream()
                .filter(PlanetBiomes::cave).map(PlanetBiomes::id).toList()));
        for (Layer layer : List.of(Layer.NETHER, Layer.END, Layer.CORE))
            out.put(layer, new TreeSet<>(source(access, recipe, layer).possibleBiomes()
                    .stream().map(PlanetBiomes::id).toList()));
        return Collections.unmodifiableMap(out);
    }
    private static BiomeSource build(RegistryAccess access, PlanetEnvironment recipe, Layer layer) {
        Registry<Biome> registry = access.registryOrThrow(Registries.BIOME);
        // Since && binds tighter than ||, the core layer is always plains, while airless recipes
        // lose only surface and caves; their nether and End are still built.
        if (layer == Layer.CORE || recipe.airless() && (layer == Layer.SURFACE || layer == Layer.CAVES))
            return new FixedBiomeSource(registry.getHolderOrThrow(Biomes.PLAINS));
        if (layer == Layer.END) {
            // Built fresh for each recipe rather than cached in BASE.
            TheEndBiomeSource vanillaEnd = TheEndBiomeSource.create(registry.asLookup());
            HashMap<Holder<Biome>, Holder<Biome>> replacements = new HashMap<>();
            if (!isAsterRecipe(recipe)) {
                List<Holder<Biome>> optional = optional(registry, layer);
                // A fixed constant XORed into the seed keeps this pick apart from the group picks
                // below.
                List<Holder<Biome>> chosen = choose(optional, 2, recipe.seed() ^ 0x454e44L);
                // End midlands takes the first pick and End barrens the second, so with a single
                // optional biome only midlands is replaced.
                if (!chosen.isEmpty())
                    replacements.put(registry.getHolderOrThrow(Biomes.END_MIDLANDS), chosen.getFirst());
                if (chosen.size() > 1)
                    replacements.put(registry.getHolderOrThrow(Biomes.END_BARRENS), chosen.get(1));
            }
            return new Mapped(vanillaEnd, replacements);
        }
        BiomeSource vanilla = BASE.computeIfAbsent(access, k ->
                        new EnumMap<>(Layer.class))
                .computeIfAbsent(layer, k -> climate(access, layer));
        // Sorting by id fixes the order of from, which the index-based mapping below depends on.
        List<Holder<Biome>> original = vanilla.possibleBiomes().stream()
                .sorted(Comparator.comparing(PlanetBiomes::id)).toList();
        HashMap<Holder<Biome>, Holder<Biome>> replacements = new HashMap<>();
        if (!isAsterRecipe(recipe)) {
            List<Holder<Biome>> optional = optional(registry, layer);
            // The nether layer treats every biome as one "nether" group; surface and cave layers
            // split into four groups.
            for (String group : layer == Layer.NETHER ? List.of("nether")
                    : List.of("land", "water", "shore", "cave")) {
                List<Holder<Biome>> from = original.stream().filter(b ->
                        group.equals("nether") || group(b).equals(group)).toList();
                // Optional biomes of the same group join the vanilla ones; choose removes any
                // duplicates.
                ArrayList<Holder<Biome>> candidates = new ArrayList<>(from);
                optional.stream().filter(b -> group.equals("nether") || group(b).equals(group))
                        .forEach(candidates::add);
                int count = switch (group) {
                    case "land" -> recipe.singleBiome() ? 1 : 5;
                    case "water" -> 2;
                    case "cave" -> 2;
                    case "shore" -> 1;
                    default -> 3;
                };
                // Capped at the number of vanilla slots. An empty group gives count 0, so selected
                // is empty and the loop below never takes a modulo by zero.
                List<Holder<Biome>> selected = choose(candidates, Math.min(count, from.size()),
                        recipe.seed() ^ group.hashCode());
                // The single-biome override applies only when no optional biomes exist;
                // recipe.biome() is read in the minecraft namespace and throws if it is not
                // registered.
                if (group.equals("land") && recipe.singleBiome()
                        && !selected.isEmpty() && optional.isEmpty()) {
                    selected = List.of(registry.getHolderOrThrow(ResourceKey.create(Registries.BIOME,
                            ResourceLocation.withDefaultNamespace(recipe.biome()))));
                }
                // Round robin: with 20 land slots and 5 picks, index 7 maps to selected[7 % 5] =
                // selected[2].
                for (int index = 0; index < from.size(); index++)
                    replacements.put(from.get(index), selected.get(index % selected.size()));
            }
        }
        return new Mapped(vanilla, replacements);
    }
    /**
     * Climate source built from the vanilla nether or overworld preset.
     */
    private static BiomeSource climate(RegistryAccess access, Layer layer) {
        Registry<Biome> registry = access.registryOrThrow(Registries.BIOME);
        ResourceKey<MultiNoiseBiomeSourceParameterList> presetKey = layer == Layer.NETHER
                ? MultiNoiseBiomeSourceParameterLists.NETHER
                : MultiNoiseBiomeSourceParameterLists.OVERWORLD;
        Optional<Registry<MultiNoiseBiomeSourceParameterList>> presets =
                access.registry(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        if (presets.isEmpty() && vanilla == null)
            vanilla = VanillaRegistries.createLookup();
        @SuppressWarnings("deprecation")
        MultiNoiseBiomeSourceParameterList preset = presets.isPresent()
                ? presets.get().getHolderOrThrow(presetKey).value()
                : vanilla.lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                        .getOrThrow(presetKey).value();
        // Keeps only minecraft-namespace biomes and resolves them through this access's registry,
        // so their holders match the keys used in the replacement maps.
        List<Pair<Climate.ParameterPoint, Holder<Biome>>> points = preset.parameters()
                        .values().stream()
                .filter(p -> p.getSecond().unwrapKey().orElseThrow()
                        .location().getNamespace().equals("minecraft"))
                .map(p -> Pair.<Climate.ParameterPoint, Holder<Biome>>of(p.getFirst(), registry.getHolderOrThrow(
                        p.getSecond().unwrapKey().orElseThrow()))).toList();
        return new ClimateSource(new Climate.ParameterList<>(points));
    }
    private static boolean isAsterRecipe(PlanetEnvironment recipe) {
        // True only when every field has its default value; such recipes keep vanilla biomes
        // unchanged.
        return recipe.original() && recipe.shape() == PlanetEnvironment.Shape.VANILLA
                && recipe.geology() == PlanetEnvironment.Geology.TEMPERATE
                && recipe.relief() == 1 && recipe.seaOffset() == 0
                && recipe.pressure() == 1 && recipe.biome().equals("plains")
                && recipe.fauna() == PlanetEnvironment.Fauna.BALANCED;
    }
    private static List<Holder<Biome>> optional(Registry<Biome> registry, Layer layer) {
        // Non-minecraft biomes whose classification fits the layer; surface and cave layers accept
        // both "surface" and "caves". Sorted by id for a stable order.
        return registry.holders().filter(b ->
                        !b.key().location().getNamespace().equals("minecraft"))
                .filter(b -> {
                    String found = optionalLayer(b);
                    return layer == Layer.NETHER ? found.equals("nether")
                            : layer == Layer.END ? found.equals("end")
                            : found.equals("surface") || found.equals("caves");
                }).map(b -> (Holder<Biome>) b)
                .sorted(Comparator.comparing(PlanetBiomes::id)).toList();
    }
    private static List<Holder<Biome>> choose(List<Holder<Biome>> candidates,
                                              int count, long seed) {
        // Deterministic shuffle: each distinct candidate is ranked by mixing the seed with its id
        // hash, ties are broken by id, and the first count are kept. The same seed and candidates
        // always give the same result.
        return candidates.stream().distinct().sorted(Comparator.comparingLong((Holder<Biome> b) ->
                        ProceduralUniverse.mix(seed ^ id(b).hashCode()))
                .thenComparing(PlanetBiomes::id)).limit(count).toList();
    }
    private static final class ClimateSource extends BiomeSource {
        final Climate.ParameterList<Holder<Biome>> points;
        ClimateSource(Climate.ParameterList<Holder<Biome>> points) {
            this.points = points;
        }
        @Override protected MapCodec<? extends BiomeSource> codec() {
            // A unit codec encodes no fields and decodes back to this same instance.
            return MapCodec.unit(this);
        }
        @Override protected Stream<Holder<Biome>> collectPossibleBiomes() {
            return points.values().stream().map(Pair::getSecond);
        }
        @Override
        public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
            // Returns the biome whose parameter point lies closest to the sampled climate.
            return points.findValue(sampler.sample(x, y, z));
        }
    }
    private static final class Mapped extends BiomeSource {
        final BiomeSource delegate;
        final Map<Holder<Biome>, Holder<Biome>> replacements;
        Mapped(BiomeSource source, Map<Holder<Biome>, Holder<Biome>> replacements) {
            this.delegate = source;
            // Immutable copy; Map.copyOf rejects null keys and values.
            this.replacements = Map.copyOf(replacements);
        }
        @Override protected MapCodec<? extends BiomeSource> codec() {
            return MapCodec.unit(this);
        }
        @Override protected Stream<Holder<Biome>> collectPossibleBiomes() {
            // Vanilla biomes that map to the same replacement appear once in the possible-biome
            // set.
            return delegate.possibleBiomes().stream()
                    .map(b -> replacements.getOrDefault(b, b));
        }
        @Override
        public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
            Holder<Biome> b = delegate.getNoiseBiome(x, y, z, sampler);
            // Biomes with no replacement pass through unchanged.
            return replacements.getOrDefault(b, b);
        }
    }
    /**
     * Static members only; not meant to be instantiated.
     */
    private PlanetBiomes() {}
}
