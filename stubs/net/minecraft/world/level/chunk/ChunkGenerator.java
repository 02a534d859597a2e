// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: only what this project calls.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    protected abstract MapCodec<? extends ChunkGenerator> codec();
    public BiomeSource getBiomeSource() { return biomeSource; }

    @SuppressWarnings("unchecked")
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        return new ChunkGeneratorStructureState(randomState, seed, structureSets.listElements().map(h -> (Holder<StructureSet>) h).toList());
    }

    /** Fills the chunk's biomes from the biome source at each quart. */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structures, ChunkAccess chunk) {
        // Runs on the calling thread and hands back an already completed future; the game's fills
        // the biomes as a background task.
        chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    public abstract void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);
    public abstract void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk);
    public abstract void spawnOriginalMobs(WorldGenRegion level);
    public abstract int getGenDepth();
    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);
    public abstract int getSeaLevel();
    public abstract int getMinY();
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);
    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);
    public abstract void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos);

    /**
     * Empty here, so no features or decorations are placed, unlike the game's generator.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {}
    /**
     * Starts no structures, while the game's tries each structure set's placement for this chunk.
     */
    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState structureState, StructureManager structures, ChunkAccess chunk, StructureTemplateManager templates) {}
    /**
     * Records no structure references, unlike the game's.
     */
    public void createReferences(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {}
    /**
     * Gives only the biome's own spawns; the game's also lets structures at the position override
     * them.
     */
    public WeightedRandomList<MobSpawnSettings.SpawnerData> getMobsAt(Holder<Biome> biome, StructureManager structures, MobCategory category, BlockPos pos) { return biome.value().getMobSettings().getMobs(category); }
    public int getSpawnHeight(LevelHeightAccessor level) { return 64; }

    /** The nearest start of one of these structures; the stand-in places no structures, so there is none. */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos pos, int searchRadius, boolean skipKnownStructures) { return null; }
}
