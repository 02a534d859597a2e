/*
 * Builds, for a planet or moon, the set of mob ids and plant ids that can occur there, working
 * from biome palettes, spawn pools, encoded feature configs and seeded rosters rather than from
 * loaded chunks. It then turns that set into found/total counts on a discovery record. roster
 * serves cached results per registry access and body spec, and build fills the cache by walking
 * the surface, nether and end layers. refresh validates a scan record, adds huge-world megafauna
 * to a copy of the roster, and stores the output of counts. The two static maps are shared caches,
 * keyed weakly by RegistryAccess.
 */
package com.obrolio.stellarascent.world.discovery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.ecology.SpeciesRange;
import com.obrolio.stellarascent.world.ecology.WorldBiomes;
import com.obrolio.stellarascent.world.ecology.WorldFauna;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraRoster;
import com.obrolio.stellarascent.world.flora.VanillaFloraRoster;
import com.obrolio.stellarascent.world.huge.FaunaRoster;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.NativeMegafauna;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;
import com.mojang.serialization.JsonOps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Planet fauna/flora catalogue from generated artifacts, not resident chunks. */
public final class LifeSurvey {
    /**
     * Mob and plant ids expected on one body; counts uses the set sizes as the totals.
     */
    public record Roster(Set<String> mobs, Set<String> plants) {
    }

    /**
     * For each RegistryAccess, an access-ordered map from body spec to roster; the weak key lets a
     * whole map go once its RegistryAccess is otherwise unreferenced.
     */
    private static final Map<RegistryAccess, Map<UniverseCatalog.BodySpec, Roster>> CACHE = new WeakHashMap<>();
    /**
     * For each RegistryAccess, biome id to the block ids named in that biome's encoded features;
     * filled lazily by build and never evicted.
     */
    private static final Map<RegistryAccess, Map<String, Set<String>>> BIOME_PLANTS = new WeakHashMap<>();

    /**
     * Synchronized because neither WeakHashMap nor LinkedHashMap is thread-safe, and an
     * access-ordered get also reorders entries; the BIOME_PLANTS writes in build happen under this
     * same lock.
     */
    public static synchronized Roster roster(RegistryAccess access, int planet) {
        Map<UniverseCatalog.BodySpec, Roster> cache = CACHE.computeIfAbsent(access,
                ignored -> new LinkedHashMap<UniverseCatalog.BodySpec, Roster>(32, .75F, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<UniverseCatalog.BodySpec, Roster> e) {
                        return size() > 128;
                    }
                });
        return cache.computeIfAbsent(UniverseRegistry.entry(planet).spec(),
                spec -> build(access, planet, spec));
    }

    /**
     * Stars, airless bodies and LIFELESS fauna get an empty roster; otherwise each layer adds
     * spawn-pool mobs, feature-derived plants and seeded vanilla flora, and bodies other than 0
     * also get regional alien species and generated flora. The TreeSets remove duplicates across
     * biomes and layers.
     */
    private static Roster build(RegistryAccess access, int planet, UniverseCatalog.BodySpec spec) {
        TreeSet<String> mobs = new TreeSet<>(), plants = new TreeSet<>();
        PlanetEnvironment env = PlanetEnvironment.of(spec);
        if (spec.kind() == UniverseCatalog.Kind.STAR || env.airless()
                || env.fauna() == PlanetEnvironment.Fauna.LIFELESS)
            return new Roster(Set.of(), Set.of());
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        for (PlanetBiomes.Layer layer : List.of(PlanetBiomes.Layer.SURFACE, PlanetBiomes.Layer.NETHER, PlanetBiomes.Layer.END)) {
            List<SpeciesRange.Biome> palette = WorldBiomes.palette(access, planet, layer);
            Map<String, Set<String>> vanillaFlora = VanillaFloraRoster.of(spec.terrainSeed(), palette);
            for (SpeciesRange.Biome descriptor : palette) {
                Biome biome = biomes.get(ResourceLocation.parse(descriptor.id()));
                // Palette ids that have no registered biome are skipped.
                if (biome == null) continue;
                Holder.Reference<Biome> biomeHolder = biomes.getHolderOrThrow(
                        ResourceKey.create(Registries.BIOME, ResourceLocation.parse(descriptor.id())));
                for (MobCategory category : MobCategory.values()) {
                    // MISC is never surveyed, and PEACEFUL drops monsters only on the surface
                    // layer; nether and end still list theirs.
                    if (category == MobCategory.MISC) continue;
                    if (layer == PlanetBiomes.Layer.SURFACE && category == MobCategory.MONSTER
                            && env.fauna() == PlanetEnvironment.Fauna.PEACEFUL) continue;
                    WeightedRandomList<MobSpawnSettings.SpawnerData> vanilla =
                            biome.getMobSettings().getMobs(category);
                    // WorldFauna.pool is given the vanilla list and returns the pool actually
                    // used; each entity id is stored with a "mob:" prefix.
                    for (MobSpawnSettings.SpawnerData e : WorldFauna.pool(access, planet, layer,
                            biomeHolder, category, vanilla).unwrap())
                        mobs.add("mob:" + BuiltInRegistries.ENTITY_TYPE.getKey(e.type));
                }
                // Each configured feature is encoded to JSON with registry-aware ops, and every
                // "Name" string found in it is collected, which is how encoded block states carry
                // their block id; features that fail to encode are dropped through result().
                Set<String> native_ = BIOME_PLANTS.computeIfAbsent(access, ignored -> new HashMap<>())
                        .computeIfAbsent(descriptor.id(), ignored -> {
                            HashSet<String> found = new HashSet<>();
                            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
                            for (HolderSet<PlacedFeature> step : biome.getGenerationSettings().features())
                                for (Holder<PlacedFeature> placed : step)
                                    placed.value().getFeatures()
                                            .forEach(feature -> ConfiguredFeature.DIRECT_CODEC.encodeStart(ops, feature)
                                                    .result().ifPresent(value -> blocks(value, found)));
                            return Set.copyOf(found);
                        });
                for (String id : native_) {
                    Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
                    String path = ResourceLocation.parse(id).getPath();
                    // On planet 0, and on the nether and end layers, every feature block that
                    // VanillaScans.plant accepts is kept. On other surfaces, a minecraft block
                    // whose species is in MANAGED counts only if vanillaFlora lists that species
                    // for this biome.
                    if ((layer != PlanetBiomes.Layer.SURFACE || !ResourceLocation.parse(id).getNamespace()
                            .equals("minecraft") || planet == 0 || !VanillaFloraRoster.MANAGED.contains(
                            VanillaFloraRoster.species(path)) || vanillaFlora.getOrDefault(descriptor.id(),
                            Set.of()).contains(VanillaFloraRoster.species(path)))
                            && VanillaScans.plant(block.defaultBlockState()))
                        plants.add(VanillaScans.plantId(block.defaultBlockState()));
                }
                // Seeded vanilla flora ids are bare paths resolved in the minecraft namespace, and
                // they are added without the VanillaScans.plant check.
                if (layer == PlanetBiomes.Layer.SURFACE && planet != 0)
                    for (String id : vanillaFlora.getOrDefault(descriptor.id(), Set.of()))
                        plants.add(VanillaScans.plantId(
                                BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(id)).defaultBlockState()));
            }
            // Planet 0 gets no regional alien fauna and no generated flora.
            if (planet == 0) continue;
            // The surface uses the terrain seed directly, while inner layers use
            // InteriorLayers.ecologySeed, and the end also XORs in a constant so that nether and
            // end rosters differ.
            long ecology = layer == PlanetBiomes.Layer.SURFACE ? spec.terrainSeed()
                    : InteriorLayers.ecologySeed(spec.terrainSeed())
                    ^ (layer == PlanetBiomes.Layer.END ? 4994004105334967873L : 0L);
            for (FaunaRoster.Regional regional : FaunaRoster.regional(ecology, palette)) {
                // Aquatic species count only on the surface, and species whose range covers no
                // palette biome are skipped.
                if ((layer != PlanetBiomes.Layer.SURFACE && regional.species().aquatic())
                        || regional.range().biomes().isEmpty()) continue;
                mobs.add(DiscoveryData.alien(regional.species().genome()));
            }
            if (layer == PlanetBiomes.Layer.SURFACE)
                for (FloraGenome genome : FloraRoster.of(spec.terrainSeed()))
                    plants.add(DiscoveryData.plant(genome.seed(), genome.generation()));
        }
        // NO_ANIMALS clears every mob gathered above, including alien species, but leaves the
        // plants.
        if (env.fauna() == PlanetEnvironment.Fauna.NO_ANIMALS) mobs.clear();
        return new Roster(Set.copyOf(mobs), Set.copyOf(plants));
    }

    /**
     * Depth-first walk over the whole JSON tree; any object with a primitive Name adds it, at any
     * depth.
     */
    private static void blocks(JsonElement value, Set<String> out) {
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            if (object.has("Name") && object.get("Name").isJsonPrimitive())
                out.add(object.get("Name").getAsString());
            object.entrySet().forEach(entry -> blocks(entry.getValue(), out));
        } else if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(v -> blocks(v, out));
        }
    }

    /**
     * Returns without changes unless the record is a planet or moon whose Scan.PlanetId is valid
     * and whose Id matches that entry's body id. Otherwise it writes LifeDiscovery into the Scan
     * compound.
     */
    public static void refresh(ServerPlayer player, DiscoveryData discovery, CompoundTag record) {
        if (!Set.of("planet", "moon").contains(record.getString("Category"))) return;
        CompoundTag scan = record.getCompound("Scan");
        if (!scan.contains("PlanetId") || !UniverseRegistry.valid(scan.getInt("PlanetId"))) return;
        int planet = scan.getInt("PlanetId");
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        if (!record.getString("Id").equals(DiscoveryData.body(entry.spec().id()))) return;
        Roster roster = roster(player.registryAccess(), planet);
        // A mutable copy, so the megafauna added below never reach the cached roster.
        HashSet<String> mobs = new HashSet<>(roster.mobs());
        if (HugeWorldFormat.enabled(player.serverLevel()) && NativeMegafauna.eligible(entry.spec())) {
            NativeMegafauna animals = NativeMegafauna.of(entry.spec().terrainSeed());
            // Megafauna identities combine the universe seed from saved data with the planet
            // index; the flag is true for the whale and false for the worm.
            long seed = UniverseSavedData.get(player.serverLevel()).seed();
            if (animals.whale()) mobs.add(MegafaunaScans.id(NativeMegafauna.identity(seed, planet, true)));
            if (animals.worm()) mobs.add(MegafaunaScans.id(NativeMegafauna.identity(seed, planet, false)));
        }
        scan.put("LifeDiscovery", counts(discovery, record.getString("Id"), new Roster(mobs, roster.plants())));
    }

    public static CompoundTag counts(DiscoveryData discovery, String world, Roster roster) {
        CompoundTag tag = new CompoundTag();
        // discovered returns a long, which is narrowed to int for NBT.
        tag.putInt("MobsFound", (int) discovery.discovered(world, roster.mobs()));
        tag.putInt("MobsTotal", roster.mobs().size());
        tag.putInt("PlantsFound", (int) discovery.discovered(world, roster.plants()));
        tag.putInt("PlantsTotal", roster.plants().size());
        return tag;
    }

    private LifeSurvey() {
    }
}
