// Plain stand-in for Minecraft's net.minecraft.data.registries.VanillaRegistries: only what this project calls.
package net.minecraft.data.registries;

import static net.minecraft.world.entity.MobCategory.*;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;

/**
 * The game's own world-generation content in plain form: the dimension types, the biomes the code
 * names (their tags come with the data packs' tags; their mob spawn lists as the game's), the four noise settings and the overworld and nether
 * multi-noise parameter lists. The server's registries are filled from it as from the game's data pack.
 */
public final class VanillaRegistries {
    private VanillaRegistries() {}

    /** Biome name, temperature, humidity, continentalness, depth; the climate point is measured from plains', so a router at zero picks plains. */
    private record Plain(String name, float temperature, float humidity, float continentalness, float depth) {}

    private static final List<Plain> OVERWORLD_BIOMES = List.of(
            new Plain("plains", 0.8F, 0.4F, 0.3F, 0F),
            new Plain("forest", 0.7F, 0.8F, 0.3F, 0F),
            new Plain("birch_forest", 0.6F, 0.6F, 0.35F, 0F),
            new Plain("dark_forest", 0.7F, 0.9F, 0.4F, 0F),
            new Plain("flower_forest", 0.7F, 0.7F, 0.45F, 0F),
            new Plain("taiga", 0.25F, 0.8F, 0.3F, 0F),
            new Plain("old_growth_pine_taiga", 0.3F, 0.9F, 0.4F, 0F),
            new Plain("snowy_taiga", -0.5F, 0.8F, 0.3F, 0F),
            new Plain("jungle", 0.95F, 0.9F, 0.3F, 0F),
            new Plain("bamboo_jungle", 0.95F, 0.95F, 0.4F, 0F),
            new Plain("savanna", 1.2F, 0.0F, 0.3F, 0F),
            new Plain("desert", 2.0F, 0.0F, 0.3F, 0F),
            new Plain("badlands", 2.0F, -0.2F, 0.45F, 0F),
            new Plain("wooded_badlands", 2.0F, 0.1F, 0.5F, 0F),
            new Plain("snowy_plains", -0.5F, 0.2F, 0.3F, 0F),
            new Plain("ice_spikes", -0.5F, 0.0F, 0.45F, 0F),
            new Plain("swamp", 0.8F, 0.9F, 0.1F, 0F),
            new Plain("mangrove_swamp", 0.8F, 1.0F, 0.1F, 0F),
            new Plain("cherry_grove", 0.5F, 0.6F, 0.6F, 0F),
            new Plain("meadow", 0.5F, 0.5F, 0.6F, 0F),
            new Plain("windswept_hills", 0.2F, 0.3F, 0.7F, 0F),
            new Plain("stony_peaks", 1.0F, 0.3F, 0.8F, 0F),
            new Plain("mushroom_fields", 0.9F, 1.0F, -1.1F, 0F),
            new Plain("ocean", 0.5F, 0.5F, -0.5F, 0F),
            new Plain("warm_ocean", 0.5F, 0.5F, -0.45F, 0F),
            new Plain("frozen_ocean", 0.0F, 0.5F, -0.5F, 0F),
            new Plain("deep_frozen_ocean", 0.5F, 0.5F, -0.8F, 0F),
            new Plain("river", 0.5F, 0.5F, -0.05F, 0F),
            new Plain("beach", 0.8F, 0.4F, -0.15F, 0F),
            new Plain("lush_caves", 0.5F, 0.5F, 0.3F, 0.6F),
            new Plain("dripstone_caves", 0.8F, 0.4F, 0.6F, 0.6F),
            new Plain("deep_dark", 0.8F, 0.4F, 0.3F, 1.1F));
    private static final List<Plain> NETHER_BIOMES = List.of(
            new Plain("nether_wastes", 2.0F, 0.0F, 0F, 0F),
            new Plain("soul_sand_valley", 2.0F, 0.0F, 0F, 0F),
            new Plain("crimson_forest", 2.0F, 0.0F, 0F, 0F),
            new Plain("warped_forest", 2.0F, 0.0F, 0F, 0F),
            new Plain("basalt_deltas", 2.0F, 0.0F, 0F, 0F));
    /** The nether's climate points (temperature, humidity), one a biome in the order above. */
    private static final float[][] NETHER_POINTS = {{0F, 0F}, {0F, -0.5F}, {0.4F, 0F}, {0F, 0.5F}, {-0.5F, 0F}};
    private static final List<Plain> END_BIOMES = List.of(
            new Plain("the_end", 0.5F, 0.5F, 0F, 0F),
            new Plain("end_highlands", 0.5F, 0.5F, 0F, 0F),
            new Plain("end_midlands", 0.5F, 0.5F, 0F, 0F),
            new Plain("end_barrens", 0.5F, 0.5F, 0F, 0F),
            new Plain("small_end_islands", 0.5F, 0.5F, 0F, 0F));

    /**
     * Only four of these eight registries get entries; noise, structure, structure set and
     * configured feature stay empty, unlike the game's lookup, which is built from many more
     * registries and fills these with its noises, structures and features.
     */
    public static HolderLookup.Provider createLookup() {
        List<Registry<?>> registries = new ArrayList<>();
        registries.add(new MappedRegistry<>(Registries.BIOME));
        registries.add(new MappedRegistry<>(Registries.NOISE));
        registries.add(new MappedRegistry<>(Registries.NOISE_SETTINGS));
        registries.add(new MappedRegistry<>(Registries.STRUCTURE));
        registries.add(new MappedRegistry<>(Registries.STRUCTURE_SET));
        registries.add(new MappedRegistry<>(Registries.CONFIGURED_FEATURE));
        registries.add(new MappedRegistry<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST));
        registries.add(new MappedRegistry<>(Registries.DIMENSION_TYPE));
        RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(registries);
        bootstrap(access);
        return access;
    }

    /** Registers the world-generation content into the access's (empty, writable) registries. */
    public static void bootstrap(RegistryAccess access) {
        MappedRegistry<DimensionType> types = (MappedRegistry<DimensionType>) access.<DimensionType>registryOrThrow(Registries.DIMENSION_TYPE);
        types.register(BuiltinDimensionTypes.OVERWORLD, dimension(OptionalLong.empty(), true, false, false, true, 1.0, -64, 384, 384, "infiniburn_overworld", "overworld", 0.0F));
        types.register(BuiltinDimensionTypes.NETHER, dimension(OptionalLong.of(18000L), false, true, true, false, 8.0, 0, 256, 128, "infiniburn_nether", "the_nether", 0.1F));
        types.register(BuiltinDimensionTypes.END, dimension(OptionalLong.of(6000L), false, false, false, false, 1.0, 0, 256, 256, "infiniburn_end", "the_end", 0.0F));

        MappedRegistry<Biome> biomes = (MappedRegistry<Biome>) access.<Biome>registryOrThrow(Registries.BIOME);
        List<Pair<Climate.ParameterPoint, Holder<Biome>>> overworld = new ArrayList<>(), nether = new ArrayList<>();
        // Each overworld biome here is one exact point, with low equal to high and erosion and
        // weirdness at zero, unlike the game's overworld list, which gives biomes ranges over all
        // six climate parameters, often several times each.
        for (Plain b : OVERWORLD_BIOMES) overworld.add(Pair.of(point(b.temperature() - 0.8F, b.humidity() - 0.4F, b.continentalness() - 0.3F, b.depth()), register(biomes, b)));
        for (int i = 0; i < NETHER_BIOMES.size(); i++) nether.add(Pair.of(point(NETHER_POINTS[i][0], NETHER_POINTS[i][1], 0F, 0F), register(biomes, NETHER_BIOMES.get(i))));
        for (Plain b : END_BIOMES) register(biomes, b);

        MappedRegistry<MultiNoiseBiomeSourceParameterList> lists = (MappedRegistry<MultiNoiseBiomeSourceParameterList>) access.<MultiNoiseBiomeSourceParameterList>registryOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);
        lists.register(MultiNoiseBiomeSourceParameterLists.OVERWORLD, new MultiNoiseBiomeSourceParameterList(new Climate.ParameterList<>(overworld)));
        lists.register(MultiNoiseBiomeSourceParameterLists.NETHER, new MultiNoiseBiomeSourceParameterList(new Climate.ParameterList<>(nether)));

        MappedRegistry<NoiseGeneratorSettings> noise = (MappedRegistry<NoiseGeneratorSettings>) access.<NoiseGeneratorSettings>registryOrThrow(Registries.NOISE_SETTINGS);
        noise.register(NoiseGeneratorSettings.OVERWORLD, settings(new NoiseSettings(-64, 384, 1, 2), Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), 63, true));
        noise.register(NoiseGeneratorSettings.AMPLIFIED, settings(new NoiseSettings(-64, 384, 1, 1), Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), 63, true));
        noise.register(NoiseGeneratorSettings.NETHER, settings(new NoiseSettings(0, 128, 1, 2), Blocks.NETHERRACK.defaultBlockState(), Blocks.LAVA.defaultBlockState(), 32, false));
        noise.register(NoiseGeneratorSettings.END, settings(new NoiseSettings(0, 128, 2, 1), Blocks.END_STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), 0, false));
    }

    private static DimensionType dimension(OptionalLong fixedTime, boolean skyLight, boolean ceiling, boolean ultraWarm, boolean natural, double scale,
            int minY, int height, int logicalHeight, String infiniburn, String effects, float ambientLight) {
        return new DimensionType(fixedTime, skyLight, ceiling, ultraWarm, natural, scale, natural, !natural && ceiling, minY, height, logicalHeight,
                TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(infiniburn)), ResourceLocation.withDefaultNamespace(effects),
                ambientLight, new DimensionType.MonsterSettings(ceiling, natural, ceiling ? 7 : 0, 7, ceiling ? 15 : 0));
    }

    private static Holder<Biome> register(MappedRegistry<Biome> biomes, Plain b) {
        // Every biome gets the same three fixed int values and empty generation settings, unlike
        // the game, where water, fog and sky colours and the features placed differ from biome to
        // biome.
        return biomes.register(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(b.name())),
                new Biome(b.temperature() > 0.1F && b.temperature() < 1.5F, b.temperature(), 0x3F76E4, 0x77AB2F, 0x91BD59, new BiomeGenerationSettings(List.of()), spawns(b.name())));
    }

    /**
     * The game's mob spawn lists of a biome (category, type, weight, least and most of a group), in the order its biome code adds
     * them, with its shared groups: farm animals, cave dwellers, the common monsters, and the monsters with their weights.
     */
    private static MobSpawnSettings spawns(String biome) {
        Spawns s = new Spawns();
        switch (biome) {
            case "plains" -> s.farm().add(CREATURE, EntityType.HORSE, 5, 2, 6).add(CREATURE, EntityType.DONKEY, 1, 1, 3).common();
            case "forest" -> s.farm().common().add(CREATURE, EntityType.WOLF, 5, 4, 4);
            case "flower_forest" -> s.farm().common().add(CREATURE, EntityType.RABBIT, 4, 2, 3);
            case "birch_forest", "dark_forest" -> s.farm().common();
            case "taiga", "snowy_taiga" -> s.farm().taigaAnimals().common();
            case "old_growth_pine_taiga" -> s.farm().taigaAnimals().cave().monsters(100, 25, 100, false);
            case "jungle" -> s.farm().add(CREATURE, EntityType.CHICKEN, 10, 4, 4).common().add(CREATURE, EntityType.PARROT, 40, 1, 2)
                    .add(MONSTER, EntityType.OCELOT, 2, 1, 3).add(CREATURE, EntityType.PANDA, 1, 1, 2);
            case "bamboo_jungle" -> s.farm().add(CREATURE, EntityType.CHICKEN, 10, 4, 4).common().add(CREATURE, EntityType.PARROT, 40, 1, 2)
                    .add(CREATURE, EntityType.PANDA, 80, 1, 2).add(MONSTER, EntityType.OCELOT, 2, 1, 1);
            case "savanna" -> s.farm().add(CREATURE, EntityType.HORSE, 1, 2, 6).add(CREATURE, EntityType.DONKEY, 1, 1, 1)
                    .add(CREATURE, EntityType.ARMADILLO, 10, 2, 3).common();
            case "desert" -> s.add(CREATURE, EntityType.RABBIT, 4, 2, 3).cave().monsters(19, 1, 100, false).add(MONSTER, EntityType.HUSK, 80, 4, 4);
            case "badlands" -> s.common().add(CREATURE, EntityType.ARMADILLO, 6, 1, 2);
            case "wooded_badlands" -> s.common().add(CREATURE, EntityType.ARMADILLO, 6, 1, 2).add(CREATURE, EntityType.WOLF, 2, 4, 8);
            case "snowy_plains", "ice_spikes" -> s.add(CREATURE, EntityType.RABBIT, 10, 2, 3).add(CREATURE, EntityType.POLAR_BEAR, 1, 1, 2).cave()
                    .monsters(95, 5, 20, false).add(MONSTER, EntityType.STRAY, 80, 4, 4);
            case "swamp" -> s.farm().common().add(MONSTER, EntityType.SLIME, 1, 1, 1).add(CREATURE, EntityType.FROG, 10, 2, 5);
            case "mangrove_swamp" -> s.common().add(MONSTER, EntityType.SLIME, 1, 1, 1).add(CREATURE, EntityType.FROG, 10, 2, 5)
                    .add(WATER_AMBIENT, EntityType.TROPICAL_FISH, 25, 8, 8);
            case "cherry_grove", "meadow" -> s.add(CREATURE, biome.equals("meadow") ? EntityType.DONKEY : EntityType.PIG, 1, 1, 2)
                    .add(CREATURE, EntityType.RABBIT, 2, 2, 6).add(CREATURE, EntityType.SHEEP, 2, 2, 4).common();
            case "windswept_hills" -> s.farm().add(CREATURE, EntityType.LLAMA, 5, 4, 6).common();
            case "stony_peaks" -> s.common();
            case "mushroom_fields" -> s.add(CREATURE, EntityType.MOOSHROOM, 8, 4, 8).cave();
            case "ocean" -> s.add(WATER_CREATURE, EntityType.SQUID, 1, 1, 4).add(WATER_AMBIENT, EntityType.COD, 10, 3, 6).common()
                    .add(MONSTER, EntityType.DROWNED, 5, 1, 1).add(WATER_CREATURE, EntityType.DOLPHIN, 1, 1, 2);
            case "warm_ocean" -> s.add(WATER_AMBIENT, EntityType.PUFFERFISH, 15, 1, 3).add(WATER_CREATURE, EntityType.SQUID, 10, 4, 4)
                    .add(WATER_AMBIENT, EntityType.TROPICAL_FISH, 25, 8, 8).add(WATER_CREATURE, EntityType.DOLPHIN, 2, 1, 2).common()
                    .add(MONSTER, EntityType.DROWNED, 5, 1, 1);
            case "frozen_ocean", "deep_frozen_ocean" -> s.add(WATER_CREATURE, EntityType.SQUID, 1, 1, 4).add(WATER_AMBIENT, EntityType.SALMON, 15, 1, 5)
                    .add(CREATURE, EntityType.POLAR_BEAR, 1, 1, 2).common().add(MONSTER, EntityType.DROWNED, 5, 1, 1);
            case "river" -> s.add(WATER_CREATURE, EntityType.SQUID, 2, 1, 4).add(WATER_AMBIENT, EntityType.SALMON, 5, 1, 5).common()
                    .add(MONSTER, EntityType.DROWNED, 100, 1, 1);
            case "beach" -> s.add(CREATURE, EntityType.TURTLE, 5, 2, 5).common();
            case "lush_caves" -> s.add(AXOLOTLS, EntityType.AXOLOTL, 10, 4, 6).add(WATER_AMBIENT, EntityType.TROPICAL_FISH, 25, 8, 8).common();
            case "dripstone_caves" -> s.common().add(MONSTER, EntityType.DROWNED, 95, 4, 4);
            case "nether_wastes" -> s.add(MONSTER, EntityType.GHAST, 50, 4, 4).add(MONSTER, EntityType.ZOMBIFIED_PIGLIN, 100, 4, 4)
                    .add(MONSTER, EntityType.MAGMA_CUBE, 2, 4, 4).add(MONSTER, EntityType.ENDERMAN, 1, 4, 4).add(MONSTER, EntityType.PIGLIN, 15, 4, 4).strider();
            case "soul_sand_valley" -> s.add(MONSTER, EntityType.SKELETON, 20, 5, 5).add(MONSTER, EntityType.GHAST, 50, 4, 4)
                    .add(MONSTER, EntityType.ENDERMAN, 1, 4, 4).strider();
            case "basalt_deltas" -> s.add(MONSTER, EntityType.GHAST, 40, 1, 1).add(MONSTER, EntityType.MAGMA_CUBE, 100, 2, 5).strider();
            case "crimson_forest" -> s.add(MONSTER, EntityType.ZOMBIFIED_PIGLIN, 1, 2, 4).add(MONSTER, EntityType.HOGLIN, 9, 3, 4)
                    .add(MONSTER, EntityType.PIGLIN, 5, 3, 4).strider();
            case "warped_forest" -> s.add(MONSTER, EntityType.ENDERMAN, 1, 4, 4).strider();
            case "the_end", "end_highlands", "end_midlands", "end_barrens", "small_end_islands" -> s.add(MONSTER, EntityType.ENDERMAN, 10, 4, 4);
            default -> { }
        }
        Map<MobCategory, WeightedRandomList<MobSpawnSettings.SpawnerData>> lists = new EnumMap<>(MobCategory.class);
        s.lists.forEach((category, list) -> lists.put(category, WeightedRandomList.create(list)));
        // Only the spawn lists are set here, with no spawn costs and no creature generation
        // chance, unlike the game, which gives the nether forests and the soul sand valley spawn
        // costs.
        return new MobSpawnSettings(lists);
    }

    /** A biome's spawn lists as they are built up. */
    private static final class Spawns {
        final Map<MobCategory, List<MobSpawnSettings.SpawnerData>> lists = new EnumMap<>(MobCategory.class);

        Spawns add(MobCategory category, EntityType<?> type, int weight, int min, int max) {
            lists.computeIfAbsent(category, k -> new ArrayList<>()).add(new MobSpawnSettings.SpawnerData(type, weight, min, max));
            return this;
        }
        Spawns farm() {
            return add(CREATURE, EntityType.SHEEP, 12, 4, 4).add(CREATURE, EntityType.PIG, 10, 4, 4).add(CREATURE, EntityType.CHICKEN, 10, 4, 4)
                    .add(CREATURE, EntityType.COW, 8, 4, 4);
        }
        Spawns taigaAnimals() {
            return add(CREATURE, EntityType.WOLF, 8, 4, 4).add(CREATURE, EntityType.RABBIT, 4, 2, 3).add(CREATURE, EntityType.FOX, 8, 2, 4);
        }
        Spawns cave() { return add(AMBIENT, EntityType.BAT, 10, 8, 8).add(UNDERGROUND_WATER_CREATURE, EntityType.GLOW_SQUID, 10, 4, 6); }
        Spawns common() { return cave().monsters(95, 5, 100, false); }
        Spawns monsters(int zombie, int zombieVillager, int skeleton, boolean drowned) {
            return add(MONSTER, EntityType.SPIDER, 100, 4, 4).add(MONSTER, drowned ? EntityType.DROWNED : EntityType.ZOMBIE, zombie, 4, 4)
                    .add(MONSTER, EntityType.ZOMBIE_VILLAGER, zombieVillager, 1, 1).add(MONSTER, EntityType.SKELETON, skeleton, 4, 4)
                    .add(MONSTER, EntityType.CREEPER, 100, 4, 4).add(MONSTER, EntityType.SLIME, 100, 4, 4).add(MONSTER, EntityType.ENDERMAN, 10, 1, 4)
                    .add(MONSTER, EntityType.WITCH, 5, 1, 1);
        }
        Spawns strider() { return add(CREATURE, EntityType.STRIDER, 60, 1, 2); }
    }

    private static Climate.ParameterPoint point(float temperature, float humidity, float continentalness, float depth) {
        return new Climate.ParameterPoint(at(temperature), at(humidity), at(continentalness), at(0F), at(depth), at(0F), 0L);
    }
    private static Climate.Parameter at(float value) { long v = Climate.quantizeCoord(value); return new Climate.Parameter(v, v); }

    /**
     * Noise settings whose router holds only the climate that the biome sources read: plain noises over x and z for temperature,
     * vegetation, continents, erosion and ridges in the ranges of the parameter lists above, and depth growing below y 64. The
     * chunk generator shapes the terrain itself from the settings.
     */
    private static NoiseGeneratorSettings settings(NoiseSettings shape, BlockState block, BlockState fluid, int seaLevel, boolean aquifers) {
        DensityFunction zero = DensityFunctions.constant(0.0);
        // The router here has constant zero for every terrain, fluid and vein field, with no
        // surface rule and an empty spawn target, unlike the game's settings, whose routers and
        // surface rules shape the terrain and cover it.
        return new NoiseGeneratorSettings(shape, block, fluid, new NoiseRouter(zero, zero, zero, zero, DensityFunctions.plainNoise(700, -0.05, 1.25),
                DensityFunctions.plainNoise(500, 0.0, 0.6), DensityFunctions.plainNoise(300, -0.2, 0.9), DensityFunctions.plainNoise(400, 0.0, 0.5),
                DensityFunctions.yClampedGradient(-64, 64, 1.5, 0.0), DensityFunctions.plainNoise(600, 0.0, 0.5), zero, zero, zero, zero, zero),
                null, List.of(), seaLevel, false, aquifers, aquifers, false);
    }
}
