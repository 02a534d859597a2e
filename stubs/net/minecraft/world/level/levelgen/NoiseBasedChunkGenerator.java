// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: only what this project calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Plain terrain from the settings: the default block up to a surface height that rolls gently with x and z around a few
 * blocks above sea level, the default fluid up to sea level, air above. The host's noise router, aquifers, ore veins and
 * surface rules are not run.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) { super(biomeSource); this.settings = settings; }

    @Override protected MapCodec<? extends ChunkGenerator> codec() { return MapCodec.unit(this); }
    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    @Override public int getSeaLevel() { return settings.value().seaLevel(); }
    @Override public int getMinY() { return settings.value().noiseSettings().minY(); }
    @Override public int getGenDepth() { return settings.value().noiseSettings().height(); }

    /** The top of the default block at x, z: sea level plus 4, rolling by up to a sixty-fourth of the generation height. */
    private int surface(int x, int z) {
        NoiseGeneratorSettings s = settings.value();
        return s.seaLevel() + 4 + (int) Math.round(s.noiseSettings().height() / 64.0 * Math.sin(x / 48.0) * Math.cos(z / 48.0));
    }

    private BlockState stateAt(int x, int y, int z, RandomState random) {
        NoiseGeneratorSettings s = settings.value();
        if (y < surface(x, z)) return s.defaultBlock();
        return y < s.seaLevel() ? s.defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        NoiseSettings n = settings.value().noiseSettings().clampToHeightAccessor(level);
        BlockState[] column = new BlockState[n.height()];
        for (int i = 0; i < column.length; i++) column[i] = stateAt(x, n.minY() + i, z, random);
        return new NoiseColumn(n.minY(), column);
    }
    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        NoiseSettings n = settings.value().noiseSettings().clampToHeightAccessor(level);
        for (int y = n.minY() + n.height() - 1; y >= n.minY(); y--) if (type.isOpaque().test(stateAt(x, y, z, random))) return y + 1;
        return n.minY();
    }
    @Override public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        NoiseSettings n = settings.value().noiseSettings().clampToHeightAccessor(chunk);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) for (int y = n.minY(); y < n.minY() + n.height(); y++) {
            int x = chunk.getPos().getMinBlockX() + dx, z = chunk.getPos().getMinBlockZ() + dz;
            BlockState state = stateAt(x, y, z, random);
            if (!state.isAir()) chunk.setBlockState(pos.set(x, y, z), state, false);
        }
        return CompletableFuture.completedFuture(chunk);
    }
    @Override public void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk) {}
    @Override public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {}
    @Override public void spawnOriginalMobs(WorldGenRegion level) {}
    @Override public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {}
}
