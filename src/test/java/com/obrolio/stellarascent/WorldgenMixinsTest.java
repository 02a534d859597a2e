/*
 * Checks world-generation behaviour that the mod's mixins bring to vanilla generator classes: the
 * private preview's surfaces and columns against generated chunks, the thread that fills chunks
 * from noise, and whether a source level's snapshot can run while features are placed. Each test
 * hands a nested job class to inside, which loads it through the loader MixinHost.start returns
 * and calls its static run, so the job works on the mixed-in classes. The registries and an
 * overworld noise generator come from two shared helpers.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.world.huge.PreviewNoiseCells;
import com.obrolio.stellarascent.world.huge.PreviewSurfaceColumn;
import com.obrolio.stellarascent.world.huge.SourceTerrainSnapshots;
import com.obrolio.stellarascent.world.huge.VanillaSourceLevels;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.junit.jupiter.api.Test;

/** The world-generation mixins at work, on classes loaded through the start's Mixin loader. */
class WorldgenMixinsTest {
    @Test
    void previewTerrainSampledThroughTheNoiseMixinsIsTheTerrainTheGeneratorMakes() throws Exception {
        inside(PreviewTerrain.class);
    }

    @Test
    void terrainIsFilledOnTheModsOwnGenerationWorkers() throws Exception {
        inside(NoiseWorkers.class);
    }

    @Test
    void sourceLevelFeaturesRunUnderTheSnapshotLockSoNoSnapshotIsTakenMeanwhile() throws Exception {
        inside(SourceFeatures.class);
    }

    /** Runs the job's run() on its class loaded through the start's Mixin loader (the test classes are on its class path). */
    private static void inside(Class<?> job) throws Exception {
        // Found with getDeclaredMethod and opened with setAccessible. Invoked with a null
        // receiver, as a static method, and false as its one argument, it returns the class loader
        // the jobs run in.
        Method start = Class.forName("net.neoforged.fml.loading.MixinHost").getDeclaredMethod("start", boolean.class);
        start.setAccessible(true);
        ClassLoader mixins = (ClassLoader) start.invoke(null, false);
        // Loading by name through that loader, with initialisation, gives a class distinct from
        // the job passed in. A failed assertion inside run comes out of invoke wrapped in an
        // InvocationTargetException, which fails the test.
        Class.forName(job.getName(), true, mixins).getMethod("run").invoke(null);
    }

    static RegistryAccess registries() { return (RegistryAccess) VanillaRegistries.createLookup(); }

    static NoiseBasedChunkGenerator overworld(RegistryAccess registries) {
        Holder<NoiseGeneratorSettings> settings = registries.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.OVERWORLD);
        // A fixed biome source of the first biome the registry lists, so one biome covers the
        // whole test area, with the vanilla overworld noise settings.
        return new NoiseBasedChunkGenerator(new FixedBiomeSource(registries.registryOrThrow(Registries.BIOME).holders().findFirst().orElseThrow()), settings);
    }

    /** Surfaces and columns from the private preview (aligned and not, cached cells rebased in place) against generated chunks. */
    public static final class PreviewTerrain {
        public static void run() {
            RegistryAccess registries = registries();
            NoiseBasedChunkGenerator generator = overworld(registries);
            // Noise built for seed 7 from these settings. The preview and the generator share it,
            // so they must agree block for block.
            RandomState random = RandomState.create(generator.generatorSettings().value(), registries.lookupOrThrow(Registries.NOISE), 7L);
            // Build heights from -64 up to 319: minimum -64, height 384.
            LevelHeightAccessor bounds = LevelHeightAccessor.create(-64, 384);
            PreviewNoiseCells cells = new PreviewNoiseCells(generator, random, bounds);
            boolean water = false;
            // Six chunks hold 96 noise cells, more than the cell cache keeps, from the low ground by x -72 (under sea level).
            for (int chunkX = -5; chunkX <= 0; chunkX++) {
                ProtoChunk chunk = new ProtoChunk(new ChunkPos(chunkX, 0), UpgradeData.EMPTY, bounds, registries.registryOrThrow(Registries.BIOME), null);
                // join waits for the fill, which the NoiseWorkers test shows runs off this thread.
                generator.fillFromNoise(Blender.empty(), random, null, chunk).join();
                for (int x = chunk.getPos().getMinBlockX(); x < chunk.getPos().getMinBlockX() + 16; x++) for (int z = 0; z < 16; z++) {
                    // getMaxBuildHeight is 320 here, so the scan starts at 319 and stops on the
                    // first non-air block, water included.
                    int top = bounds.getMaxBuildHeight() - 1;
                    while (chunk.getBlockState(new BlockPos(x, top, z)).isAir()) top--;
                    BlockState surface = chunk.getBlockState(new BlockPos(x, top, z));
                    // Records whether any surface is a fluid, so the test also covers columns
                    // under water.
                    water |= !surface.getFluidState().isEmpty();
                    // Both the one-off sample and the cached cells must give the same surface:
                    // first air one above the surface block, and that block itself.
                    for (PreviewSurfaceColumn sampled : List.of(PreviewSurfaceColumn.sample(generator, random, bounds, x, z), cells.surface(x, z))) {
                        assertEquals(top + 1, sampled.firstAir(), "surface at " + x + "," + z);
                        assertEquals(surface, sampled.top(), "top block at " + x + "," + z);
                    }
                    // The full column must match the chunk from the bottom of the world to the
                    // top.
                    NoiseColumn column = cells.column(x, z);
                    for (int y = bounds.getMinBuildHeight(); y < bounds.getMaxBuildHeight(); y++)
                        assertEquals(chunk.getBlockState(new BlockPos(x, y, z)), column.getBlock(y), "block at " + x + "," + y + "," + z);
                }
            }
            assertTrue(water, "no column under sea level");
            // reusedCells counts cells taken from the cache; zero would mean the rebasing path was
            // never exercised.
            assertTrue(cells.reusedCells() > 0, "no cached cell was rebased");
        }
    }

    /** The terrain's blocks are set on the mixin's bounded pool, not on the host's background executor. */
    public static final class NoiseWorkers {
        public static void run() {
            RegistryAccess registries = registries();
            NoiseBasedChunkGenerator generator = overworld(registries);
            RandomState random = RandomState.create(generator.generatorSettings().value(), registries.lookupOrThrow(Registries.NOISE), 7L);
            Set<String> threads = new HashSet<>();
            // The chunk subclass records the name of every thread that sets one of its blocks.
            ProtoChunk chunk = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY, LevelHeightAccessor.create(-64, 384), registries.registryOrThrow(Registries.BIOME), null) {
                @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
                    threads.add(Thread.currentThread().getName());
                    return super.setBlockState(pos, state, isMoving);
                }
            };
            generator.fillFromNoise(Blender.empty(), random, null, chunk).join();
            // Exactly one name, the pool's, so not a single block was set on the test thread or
            // any other.
            assertEquals(Set.of("Stellar terrain generation"), threads);
        }
    }

    /** While a source level decorates a chunk, its snapshot lock is held: a snapshot tried then does not run. */
    public static final class SourceFeatures {
        public static void run() throws Exception {
            var dir = Files.createTempDirectory("stellarascent-source");
            PrimaryLevelData data = new PrimaryLevelData();
            MinecraftServer server = new MinecraftServer(data, dir);
            RegistryAccess registries = registries();
            var type = registries.lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(BuiltinDimensionTypes.OVERWORLD);
            // Starts true so that the check also fails if decoration never runs.
            boolean[] snapshotRan = {true};
            // This generator's decoration step places nothing. It only tries a snapshot on its
            // level and records whether it ran.
            NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(overworld(registries).getBiomeSource(), overworld(registries).generatorSettings()) {
                @Override public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
                    // snapshot returns whether the given task ran; an empty task is enough to
                    // tell.
                    snapshotRan[0] = SourceTerrainSnapshots.lock(level.getLevel()).snapshot(() -> { });
                }
            };
            ResourceKey<net.minecraft.world.level.Level> key = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("stellarascent", VanillaSourceLevels.PREFIX + "1/top"));
            ServerLevel level = new ServerLevel(server, server, new LevelStorageSource.LevelStorageAccess(dir), data, key, new LevelStem(type, generator), null, false, 0L, List.of(), false, null);
            Registry<Biome> biomes = registries.registryOrThrow(Registries.BIOME);
            ProtoChunk chunk = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY, level, biomes, null);
            // Runs the features step on an empty neighbour cache, which calls applyBiomeDecoration
            // on the generator above, and waits for it.
            ChunkStatusTasks.generateFeatures(new WorldGenContext(level, generator), new ChunkStep(ChunkStatus.FEATURES), new StaticCache2D<>(), chunk).join();
            assertFalse(snapshotRan[0], "a snapshot ran while features were generated");
            // Once the step is done, a snapshot on the same level must run, so the lock was
            // released.
            assertTrue(SourceTerrainSnapshots.lock(level).snapshot(() -> { }), "the lock stayed held after the features");
        }
    }
}
