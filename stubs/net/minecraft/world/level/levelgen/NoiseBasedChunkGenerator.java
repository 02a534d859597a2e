// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: only what this project calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.Util;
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
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.blending.Blender;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Plain terrain from the settings: the default block up to a surface height that rolls gently with x and z around a few
 * blocks above sea level, the default fluid up to sea level, air above. The surface height is set at the corners of the noise
 * cells and blends straight between them, so a noise chunk's interpolation of the terrain's density gives the same blocks. The
 * host's noise router, aquifers, ore veins and surface rules are not run. Biomes and terrain are made on the background executor.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;
    private Aquifer.FluidPicker fluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        this.globalFluidPicker = () -> {
            if (fluidPicker == null) {
                Aquifer.FluidStatus sea = new Aquifer.FluidStatus(settings.value().seaLevel(), settings.value().defaultFluid());
                fluidPicker = (x, y, z) -> sea;
            }
            return fluidPicker;
        };
    }

    /**
     * Decoding gives back this very generator, unlike Minecraft's codec, which reads the biome
     * source and the settings.
     */
    @Override protected MapCodec<? extends ChunkGenerator> codec() { return MapCodec.unit(this); }
    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    @Override public int getSeaLevel() { return settings.value().seaLevel(); }
    @Override public int getMinY() { return settings.value().noiseSettings().minY(); }
    @Override public int getGenDepth() { return settings.value().noiseSettings().height(); }

    /** The surface height at a cell corner: sea level plus 4, rolling by up to a sixty-fourth of the generation height. */
    private static int corner(NoiseGeneratorSettings s, int x, int z) {
        return s.seaLevel() + 4 + (int) Math.round(s.noiseSettings().height() / 64.0 * Math.sin(x / 48.0) * Math.cos(z / 48.0));
    }

    /** The top of the default block at x, z: the corner heights of its noise cell, blended straight by x, then by z. */
    static double surface(NoiseGeneratorSettings s, int x, int z) {
        int width = s.noiseSettings().getCellWidth(), x0 = Math.floorDiv(x, width) * width, z0 = Math.floorDiv(z, width) * width;
        double fx = (double) (x - x0) / width, fz = (double) (z - z0) / width;
        double near = corner(s, x0, z0) + fx * (corner(s, x0 + width, z0) - corner(s, x0, z0));
        double far = corner(s, x0, z0 + width) + fx * (corner(s, x0 + width, z0 + width) - corner(s, x0, z0 + width));
        return near + fz * (far - near);
    }

    private BlockState stateAt(int x, int y, int z) {
        NoiseGeneratorSettings s = settings.value();
        if (y < surface(s, x, z)) return s.defaultBlock();
        return globalFluidPicker.get().computeFluid(x, y, z).at(y);
    }

    /**
     * Walks the column at x, z down from the top through a one-cell noise chunk: fills the column when one is given, and stops at
     * the first block that the predicate accepts, answering the height above it.
     */
    private OptionalInt iterateNoiseColumn(LevelHeightAccessor level, RandomState random, int x, int z, MutableObject<NoiseColumn> column, Predicate<BlockState> stop) {
        NoiseSettings n = settings.value().noiseSettings().clampToHeightAccessor(level);
        int width = n.getCellWidth(), height = n.getCellHeight(), minCell = Math.floorDiv(n.minY(), height), cells = Math.floorDiv(n.height(), height);
        if (cells <= 0) return OptionalInt.empty();
        BlockState[] states = column == null ? null : new BlockState[cells * height];
        if (column != null) column.setValue(new NoiseColumn(minCell * height, states));
        int cellX = Math.floorDiv(x, width), cellZ = Math.floorDiv(z, width);
        double fx = (double) Math.floorMod(x, width) / width, fz = (double) Math.floorMod(z, width) / width;
        NoiseChunk chunk = new NoiseChunk(1, random, cellX * width, cellZ * width, n, DensityFunctions.BeardifierMarker.INSTANCE, settings.value(), globalFluidPicker.get(), Blender.empty());
        chunk.initializeForFirstCellX();
        chunk.advanceCellX(0);
        try {
            for (int cy = cells - 1; cy >= 0; cy--) {
                chunk.selectCellYZ(cy, 0);
                for (int dy = height - 1; dy >= 0; dy--) {
                    int y = (minCell + cy) * height + dy;
                    chunk.updateForY(y, (double) dy / height);
                    chunk.updateForX(x, fx);
                    chunk.updateForZ(z, fz);
                    BlockState state = chunk.getInterpolatedState();
                    if (state == null) state = settings.value().defaultBlock();
                    if (states != null) states[cy * height + dy] = state;
                    if (stop != null && stop.test(state)) return OptionalInt.of(y + 1);
                }
            }
        } finally {
            chunk.stopInterpolation();
        }
        return OptionalInt.empty();
    }

    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        MutableObject<NoiseColumn> column = new MutableObject<>();
        iterateNoiseColumn(level, random, x, z, column, null);
        return column.getValue() != null ? column.getValue() : new NoiseColumn(level.getMinBuildHeight(), new BlockState[0]);
    }
    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return iterateNoiseColumn(level, random, x, z, null, type.isOpaque()).orElse(level.getMinBuildHeight());
    }
    @Override public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structures, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            // The blender goes unused here; Minecraft passes the biome source through the
            // blender's resolver.
            chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
            return chunk;
        }, Util.backgroundExecutor());
    }
    @Override public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            NoiseSettings n = settings.value().noiseSettings().clampToHeightAccessor(chunk);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) for (int y = n.minY(); y < n.minY() + n.height(); y++) {
                int x = chunk.getPos().getMinBlockX() + dx, z = chunk.getPos().getMinBlockZ() + dz;
                BlockState state = stateAt(x, y, z);
                // This loop updates no heightmap itself, where Minecraft's fill updates
                // OCEAN_FLOOR_WG and WORLD_SURFACE_WG per block.
                if (!state.isAir()) chunk.setBlockState(pos.set(x, y, z), state, false);
            }
            return chunk;
        }, Util.backgroundExecutor());
    }
    @Override public void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk) {}
    /**
     * An empty body; Minecraft's carvers cut caves and canyons into the chunk.
     */
    @Override public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {}
    /**
     * An empty body; Minecraft's places the biome's starting mobs.
     */
    @Override public void spawnOriginalMobs(WorldGenRegion level) {}
    /**
     * Adds no lines, unlike Minecraft, which lists the noise router's values at pos.
     */
    @Override public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {}

    /** The plain terrain's density: how far below the surface a point lies (solid where positive). */
    record Terrain(NoiseGeneratorSettings settings) implements DensityFunction.SimpleFunction {
        public double compute(FunctionContext c) { return surface(settings, c.blockX(), c.blockZ()) - c.blockY(); }
        public double minValue() { NoiseSettings n = settings.noiseSettings(); return settings.seaLevel() + 4 - Math.ceil(n.height() / 64.0) - n.minY() - n.height(); }
        public double maxValue() { NoiseSettings n = settings.noiseSettings(); return settings.seaLevel() + 4 + Math.ceil(n.height() / 64.0) - n.minY(); }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return KeyDispatchDataCodec.of(MapCodec.unit(this)); }
    }
}
