/*
 * Checks, for one server player, that content from an optional mod namespace and from this mod
 * passes through plant and mob scanning, planet biome rosters, structure selection, spawn
 * filtering and life surveys, throwing IllegalStateException at the first failed condition. verify
 * runs these in a fixed order: a system-property gate, block checks in the biomesoplenty
 * namespace, a check on the mod's whale mob, then a walk over planet and moon bodies from
 * UniverseRegistry. The walk also counts non-vanilla biomes and biomesoplenty plant records, and a
 * success line logs those counts.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.discovery.LifeSurvey;
import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.ecology.WorldFauna;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;
import com.obrolio.stellarascent.world.huge.PlanetStructures;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;

final class OptionalContentValidation {
    static void verify(ServerPlayer p) {
        // Boolean.getBoolean is true only when the JVM system property is set to "true"; otherwise
        // the whole check stops here with "Fixture disabled".
        require(Boolean.getBoolean("stellarascent.hugeClientModContent"), "Fixture disabled");
        var access = p.registryAccess();
        // Whether biomesoplenty:lavender is registered decides whether the namespace is loaded;
        // every biomesoplenty check below, including the final count requirement, depends on this
        // flag.
        boolean bop = BuiltInRegistries.BLOCK.containsKey(
                ResourceLocation.parse("biomesoplenty:lavender"));
        // Each listed block's default state must be accepted as a plant, and its plant id must
        // carry the vanilla_plant:biomesoplenty: prefix.
        if (bop) for (String id : List.of(
                "lavender", "clover", "fir_log", "fir_leaves", "fir_sapling")) {
            Block b = BuiltInRegistries.BLOCK.get(
                    ResourceLocation.parse("biomesoplenty:" + id));
            require(VanillaScans.plant(b.defaultBlockState()), "scannable BOP " + id);
            require(VanillaScans.plantId(b.defaultBlockState())
                            .startsWith("vanilla_plant:biomesoplenty:"),
                    "plant namespace " + id);
        }
        if (bop) {
            // A log and a sapling of the same tree must map to one plant id, so a species is
            // recorded once, whichever block is scanned.
            Block wood = BuiltInRegistries.BLOCK.get(
                    ResourceLocation.parse("biomesoplenty:fir_log"));
            Block sapling = BuiltInRegistries.BLOCK.get(
                    ResourceLocation.parse("biomesoplenty:fir_sapling"));
            require(VanillaScans.plantId(wood.defaultBlockState()).equals(
                            VanillaScans.plantId(sapling.defaultBlockState())),
                    "same mod tree species");
        }
        // The mod's own mob must be accepted by the scanner even though it is not vanilla, and the
        // scan's RegistryId must be its real registry key.
        var mob = ModEntities.STELLAR_WHALE.get().create(p.serverLevel());
        require(VanillaScans.mob(mob), "registered non-vanilla Mob accepted");
        require(VanillaScans.mobScan(p, mob).getString("RegistryId")
                .equals("stellarascent:stellar_space_whale"), "actual mod mob registry ID");

        // checked counts the bodies walked and stops the loop at 32; optionalBiomes counts
        // non-minecraft biome ids, and optionalPlants counts biomesoplenty plant records.
        int checked = 0, optionalBiomes = 0, optionalPlants = 0;
        for (var entry : UniverseRegistry.entries()) {
            // Bodies of any other kind are skipped and do not add to checked.
            if (entry.spec().kind() != UniverseCatalog.Kind.PLANET
                    && entry.spec().kind() != UniverseCatalog.Kind.MOON) continue;
            var env = PlanetEnvironment.of(entry.spec());
            var roster = PlanetBiomes.roster(access, env);
            // Planet index 0 must use only minecraft: biomes across every roster set; each other
            // body adds its non-minecraft ids to optionalBiomes.
            if (entry.planet() == 0) require(roster.values().stream().flatMap(Set::stream)
                    .allMatch(id -> id.startsWith("minecraft:")), "Aster stays vanilla");
            else optionalBiomes += roster.values().stream().flatMap(Set::stream)
                    .filter(id -> !id.startsWith("minecraft:")).count();
            for (var layer : List.of(PlanetBiomes.Layer.SURFACE,
                    PlanetBiomes.Layer.NETHER, PlanetBiomes.Layer.END)) {
                var source = PlanetBiomes.source(access, env, layer);
                // The layer is passed as 0 for the surface, 1 for the nether and 2 for the end,
                // and the last flag is true only for planet 0.
                var sets = PlanetStructures.select(access.registryOrThrow(
                                        Registries.STRUCTURE_SET).asLookup(), source,
                                entry.spec().terrainSeed(),
                                layer == PlanetBiomes.Layer.NETHER ? 1
                                        : layer == PlanetBiomes.Layer.END ? 2 : 0,
                                entry.planet() == 0);
                // Every selected structure set needs at least one structure whose allowed biomes
                // overlap what this layer's source can produce.
                sets.listElements().forEach(set -> require(set.value().structures().stream()
                                .anyMatch(e -> e.structure().value().biomes().stream()
                                        .anyMatch(source.possibleBiomes()::contains)),
                        "structure biome constraint"));
                for (var biome : source.possibleBiomes())
                    for (MobCategory category : MobCategory.values()) {
                        // The filtered pool must be a subset of the biome's registered spawns, so
                        // WorldFauna may drop entries for a layer but never add them.
                        var original = biome.value().getMobSettings().getMobs(category);
                        var filtered = WorldFauna.pool(access, entry.planet(),
                                layer, biome, category, original);
                        require(original.unwrap().containsAll(filtered.unwrap()),
                                "registered spawn pool respects layer/biome");
                    }
            }
            var plants = LifeSurvey.roster(access, entry.planet());
            optionalPlants += plants.plants().stream()
                    .filter(id -> id.startsWith("vanilla_plant:biomesoplenty:")).count();
            // Bodies with no animals, or with no air, must report no mobs in their survey.
            if (env.fauna() == PlanetEnvironment.Fauna.NO_ANIMALS || env.airless())
                require(plants.mobs().isEmpty(), "lifeless discovery count");
            // Pre-increment makes the 32nd counted body the last one walked.
            if (++checked == 32) break;
        }
        require(checked > 1, "multiple bodies checked");
        // Because && binds tighter than ||, this passes when the namespace is absent and otherwise
        // needs both counters above zero.
        require(!bop || optionalBiomes > 0 && optionalPlants > 0,
                "BOP generated biomes and flora in surveys");
        StellarAscent.LOGGER.info("OPTIONAL CONTENT REGISTRIES PASSED: bodies={}, "
                        + "optional biomes={}, BOP plant records={}, BOP installed={}",
                checked, optionalBiomes, optionalPlants, bop);
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
    private OptionalContentValidation() {}
}
