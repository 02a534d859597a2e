package com.obrolio.stellarascent.world.ecology;

import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

/**
 * Which familiar (vanilla-list) animals live on each world. Aster, planet 0, keeps every biome's
 * own list. Elsewhere a seeded, sparse subset of each layer's biome lists is native, with at least
 * one member kept for every biome and category that has any, so no category goes empty.
 */
public final class WorldFauna {
    /** Native members of one world: biome id to the entity type ids living there, per layer. */
    private record Roster(Map<PlanetBiomes.Layer, Map<String, Set<String>>> layers) {}

    /**
     * Keys are held weakly, so a planet's rosters go away with their registry access. WeakHashMap
     * is not thread-safe, so every use goes through the synchronized roster method.
     */
    private static final Map<RegistryAccess, Map<Integer, Roster>> CACHE = new WeakHashMap<>();

    /** The surface spawn pool of a biome on a world. */
    public static WeightedRandomList<MobSpawnSettings.SpawnerData> pool(RegistryAccess access, int planet, Holder<Biome> biome,
            MobCategory category, WeightedRandomList<MobSpawnSettings.SpawnerData> vanilla) {
        return pool(access, planet, PlanetBiomes.Layer.SURFACE, biome, category, vanilla);
    }

    /**
     * The members of a biome's own spawn list that are native to the world's layer, with their
     * own weights. Aster gets the given list back unchanged.
     */
    public static WeightedRandomList<MobSpawnSettings.SpawnerData> pool(RegistryAccess access, int planet, PlanetBiomes.Layer layer,
            Holder<Biome> biome, MobCategory category, WeightedRandomList<MobSpawnSettings.SpawnerData> vanilla) {
        // Aster and empty lists return at once, without building a roster.
        if (planet == 0 || vanilla.isEmpty()) return vanilla;
        // A biome with no roster entry has no natives, so its pool comes out empty.
        Set<String> natives = roster(access, planet).layers().getOrDefault(layer, Map.of()).getOrDefault(WorldBiomes.id(biome), Set.of());
        List<MobSpawnSettings.SpawnerData> kept = new ArrayList<>();
        for (MobSpawnSettings.SpawnerData entry : vanilla.unwrap()) if (natives.contains(type(entry.type))) kept.add(entry);
        // When nothing was dropped, the caller gets the same list instance back.
        return kept.size() == vanilla.unwrap().size() ? vanilla : WeightedRandomList.create(kept);
    }

    /** True when the type is native to that biome on the world's surface. */
    public static boolean nativeSpecies(RegistryAccess access, int planet, Holder<Biome> biome, EntityType<?> type) {
        if (planet == 0) return true;
        return roster(access, planet).layers().getOrDefault(PlanetBiomes.Layer.SURFACE, Map.of())
                .getOrDefault(WorldBiomes.id(biome), Set.of()).contains(type(type));
    }

    /** True when the type is native to any biome of that layer of the world. */
    public static boolean nativeInLayer(RegistryAccess access, int planet, PlanetBiomes.Layer layer, EntityType<?> type) {
        if (planet == 0) return true;
        String id = type(type);
        return roster(access, planet).layers().getOrDefault(layer, Map.of()).values().stream().anyMatch(set -> set.contains(id));
    }

    /**
     * The seeded light niche of a familiar species on a world: each species is bound to light,
     * to darkness, or to neither; monsters keep to darkness above ground.
     */
    public static boolean conditions(int planet, PlanetBiomes.Layer layer, EntityType<?> type, int light) {
        // Surface monsters always need light 7 or less, whatever the seed. Below the surface they
        // take the seeded niche like everything else.
        if (type.getCategory() == MobCategory.MONSTER && layer == PlanetBiomes.Layer.SURFACE) return light <= 7;
        long seed = UniverseRegistry.entry(planet).spec().terrainSeed();
        // The multiply happens before the XOR, so the type's hash is widened and spread before it
        // meets the seed. A residue of 0 gives no limit, 1 needs light 8 or more, and 2 needs
        // light 7 or less. The result is fixed per planet and type.
        return switch ((int) Math.floorMod(mix(seed ^ type(type).hashCode() * 0x9E3779B97F4A7C15L), 3L)) {
            case 1 -> light >= 8;
            case 2 -> light <= 7;
            default -> true;
        };
    }

    private static synchronized Roster roster(RegistryAccess access, int planet) {
        // The whole roster is built while the lock is held, at most once per access and planet.
        return CACHE.computeIfAbsent(access, ignored -> new HashMap<>()).computeIfAbsent(planet, ignored -> build(access, planet));
    }

    private static Roster build(RegistryAccess access, int planet) {
        long seed = UniverseRegistry.entry(planet).spec().terrainSeed();
        Registry<Biome> registry = access.registryOrThrow(Registries.BIOME);
        Map<PlanetBiomes.Layer, Map<String, Set<String>>> layers = new HashMap<>();
        for (PlanetBiomes.Layer layer : PlanetBiomes.Layer.values()) {
            List<VanillaFaunaRoster.Candidate> candidates = new ArrayList<>();
            for (SpeciesRange.Biome place : WorldBiomes.palette(access, planet, layer)) {
                var holder = registry.getHolder(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(place.id())));
                // Palette ids the registry lacks add no candidates.
                if (holder.isEmpty()) continue;
                for (MobCategory category : MobCategory.values())
                    for (MobSpawnSettings.SpawnerData entry : holder.get().value().getMobSettings().getMobs(category).unwrap())
                        candidates.add(new VanillaFaunaRoster.Candidate(type(entry.type), category.getName(), place.id()));
            }
            // XORing in the layer ordinal gives each layer its own draw. The picks are copied into
            // a set for fast contains checks.
            Set<VanillaFaunaRoster.Candidate> chosen = new HashSet<>(VanillaFaunaRoster.select(seed ^ layer.ordinal(), candidates));
            // Every biome and category with a list keeps at least its lowest-ranked member.
            Map<String, List<VanillaFaunaRoster.Candidate>> groups = new HashMap<>();
            // The NUL separator keeps the category and biome parts of the key from running
            // together.
            for (VanillaFaunaRoster.Candidate c : candidates) groups.computeIfAbsent(c.category() + "\0" + c.biome(), k -> new ArrayList<>()).add(c);
            for (List<VanillaFaunaRoster.Candidate> group : groups.values())
                if (group.stream().noneMatch(chosen::contains))
                    chosen.add(group.stream().min(Comparator.comparingLong((VanillaFaunaRoster.Candidate c) -> mix(seed ^ c.type().hashCode()))
                            .thenComparing(VanillaFaunaRoster.Candidate::type)).orElseThrow());
            Map<String, Set<String>> biomes = new HashMap<>();
            // The category is dropped here. A type kept in one category of a biome therefore
            // passes pool checks for every category of that biome.
            for (VanillaFaunaRoster.Candidate c : chosen) biomes.computeIfAbsent(c.biome(), k -> new HashSet<>()).add(c.type());
            layers.put(layer, biomes);
        }
        return new Roster(layers);
    }

    private static String type(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
    }

    /** SplitMix64 finalizer. */
    private static long mix(long h) {
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
        return h ^ (h >>> 31);
    }

    private WorldFauna() {
    }
}
