/*
 * Answers surface-height and full-column queries for any block column by sampling the generator's
 * noise through single-cell noise chunks. The chunks sit in a cache of at most 64 entries, keyed
 * by the block origin of the horizontal cell and evicted least recently used first. Both surface
 * and column get a chunk through cell, which finds it, rebases an evicted one or builds a new one.
 * They then walk the cell layers from top to bottom, setting y, x and z with their fractions
 * within the cell before each block state is read. When the stride is half the cell width, surface
 * scans the four strided columns of a cell in one pass. It keeps those results until that cell is
 * evicted.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.mixin.PreviewNoiseCellAccess;
import com.obrolio.stellarascent.mixin.PreviewNoiseColumnAccess;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Samples generator columns through a small cache of single-cell noise chunks. */
public final class PreviewNoiseCells {
    /**
     * Read once when the class loads; parseBoolean turns batching off for every instance on any
     * value except "true", with case ignored.
     */
    private static final boolean SURFACE_BATCHING =
            Boolean.parseBoolean(System.getProperty("stellarascent.previewSurfaceBatch", "true"));

    private final NoiseBasedChunkGenerator generator;
    private final RandomState random;
    private final NoiseSettings settings;
    private final int width;
    private final int height;
    /**
     * floorDiv keeps this right for a negative minimum height, e.g. minY -64 with cell height 8
     * gives layer -8.
     */
    private final int minCell;
    /**
     * Number of whole vertical cell layers, e.g. a height of 384 with cell height 8 gives 48; at
     * zero or less, surface returns an air column and column returns an all-null array.
     */
    private final int cells;
    /**
     * Height reported for a column in which no solid block was found.
     */
    private final int emptyHeight;
    private final int surfaceStride;
    /** Up to 64 noise chunks keyed by cell origin, oldest first; each covers one horizontal cell. */
    private final Long2ObjectLinkedOpenHashMap<NoiseChunk> cache = new Long2ObjectLinkedOpenHashMap<>();
    /** Batched surface columns per cell origin, dropped together with the cell when it is evicted. */
    private final Long2ObjectOpenHashMap<PreviewSurfaceColumn[]> surfaceBatches;
    /**
     * Counts cache misses served by rebasing the evicted chunk instead of building a new one.
     */
    private int reusedCells;
    private int surfaceBatchFills;
    private int surfaceBatchHits;
    private int surfaceAnchorFills;

    public int reusedCells() {
        return reusedCells;
    }

    public int surfaceBatchFills() {
        return surfaceBatchFills;
    }

    public int surfaceBatchHits() {
        return surfaceBatchHits;
    }

    public int surfaceAnchorFills() {
        return surfaceAnchorFills;
    }

    static boolean surfaceBatchingEnabled() {
        return SURFACE_BATCHING;
    }

    int surfaceBatchCacheSize() {
        return surfaceBatches == null ? 0 : surfaceBatches.size();
    }

    public PreviewNoiseCells(NoiseBasedChunkGenerator generator, RandomState random, LevelHeightAccessor level) {
        this(generator, random, level, 0);
    }

    public PreviewNoiseCells(NoiseBasedChunkGenerator generator, RandomState random,
                             LevelHeightAccessor level, int surfaceStride) {
        this.generator = generator;
        this.random = random;
        this.settings = generator.generatorSettings().value().noiseSettings().clampToHeightAccessor(level);
        this.emptyHeight = level.getMinBuildHeight();
        this.width = settings.getCellWidth();
        this.height = settings.getCellHeight();
        this.minCell = Math.floorDiv(settings.minY(), height);
        this.cells = settings.height() / height;
        // Batching needs exactly a 2x2 grid of strided columns inside one noise cell; otherwise it stays off.
        this.surfaceStride = SURFACE_BATCHING
                && surfaceStride > 0
                && width % surfaceStride == 0
                && width / surfaceStride == 2 ? surfaceStride : 0;
        // Allocated only when batching is active, so batchedSurface is reached only with a
        // non-null map.
        this.surfaceBatches = this.surfaceStride == 0 ? null : new Long2ObjectOpenHashMap<>(64);
    }

    /** Removes the oldest cell together with its batched surface columns. */
    private NoiseChunk evictFirst() {
        // The key is read before removeFirst, because after the removal the first key is a
        // different cell.
        long key = cache.firstLongKey();
        NoiseChunk noise = cache.removeFirst();
        if (surfaceBatches != null) {
            surfaceBatches.remove(key);
        }
        return noise;
    }

    private NoiseChunk cell(int x, int z) {
        // Rounds down to a multiple of the cell width, e.g. width 4 and x = -3 give u = -4.
        int u = Math.floorDiv(x, width) * width, v = Math.floorDiv(z, width) * width;
        long key = ChunkPos.asLong(u, v);
        // Moving a hit to the end keeps the first entry the least recently used one, which is the
        // one evicted.
        NoiseChunk noise = cache.getAndMoveToLast(key);
        if (noise == null) {
            // With a full cache, the oldest chunk is evicted first and rebased to the new origin
            // if it reports ready for unaligned use; otherwise its interpolation is stopped and a
            // new chunk is built below.
            if (PreviewNoiseReuse.enabled() && cache.size() >= 64) {
                NoiseChunk reuse = evictFirst();
                PreviewNoiseReuseAccess access = (PreviewNoiseReuseAccess) reuse;
                if (access.stellarAscent$reuseReady(false)) {
                    access.stellarAscent$reuseRebase(u, v, random,
                            generator.generatorSettings().value(),
                            ((PreviewNoiseColumnAccess) generator).stellarAscent$fluids().get());
                    noise = reuse;
                    reusedCells++;
                } else {
                    reuse.stopInterpolation();
                }
            }
            if (noise == null) {
                // Built inside an unaligned routing scope, so construction is not tied to any
                // column position.
                noise = PreviewNoiseRouting.unaligned(() -> new NoiseChunk(1, random, u, v, settings,
                        DensityFunctions.BeardifierMarker.INSTANCE, generator.generatorSettings().value(),
                        ((PreviewNoiseColumnAccess) generator).stellarAscent$fluids().get(), Blender.empty()));
            }
            PreviewNoiseReuse.initialize(noise);
            // Select the first X cell before any sample is read.
            noise.advanceCellX(0);
            cache.putAndMoveToLast(key, noise);
            // Reached only when no evicted slot was freed above, for example with reuse disabled;
            // this keeps the cache at 64 entries.
            if (cache.size() > 64) evictFirst().stopInterpolation();
        }
        return noise;
    }

    /** Returns the topmost non-air block of the column, scanning down from the top cell. */
    public PreviewSurfaceColumn surface(int x, int z) {
        PreviewWorkBudget.checkpoint();
        if (cells <= 0) {
            return new PreviewSurfaceColumn(emptyHeight, Blocks.AIR.defaultBlockState());
        }
        NoiseChunk noise = cell(x, z);
        // Only positions on the stride grid in both axes go through the batch; every other column
        // is sampled alone.
        if (surfaceStride == 0
                || Math.floorMod(x, surfaceStride) != 0
                || Math.floorMod(z, surfaceStride) != 0) {
            return singleSurface(noise, x, z);
        }
        return batchedSurface(noise, x, z);
    }

    private PreviewSurfaceColumn singleSurface(NoiseChunk noise, int x, int z) {
        PreviewNoiseUpdates updates = (PreviewNoiseUpdates) noise;
        // Fraction across the cell, e.g. width 4 and x = -3 give floorMod 1, so 0.25.
        double fx = (double) Math.floorMod(x, width) / width, fz = (double) Math.floorMod(z, width) / width;
        for (int cy = cells - 1; cy >= 0; cy--) {
            noise.selectCellYZ(cy, 0);
            for (int dy = height - 1; dy >= 0; dy--) {
                // Absolute block y, e.g. minCell -8, cy 0, dy 0 and height 8 give -64.
                int y = (minCell + cy) * height + dy;
                updates.stellarAscent$previewY(y, (double) dy / height);
                updates.stellarAscent$previewX(x, fx);
                updates.stellarAscent$previewZ(z, fz);
                BlockState state = ((PreviewNoiseCellAccess) noise).stellarAscent$state();
                // A null state from the chunk stands for the generator's default block.
                if (state == null) state = generator.generatorSettings().value().defaultBlock();
                // Scanning goes from the top down, so the first non-air block is the surface; the
                // height is one above it.
                if (!state.isAir()) return new PreviewSurfaceColumn(y + 1, state);
            }
        }
        return new PreviewSurfaceColumn(emptyHeight, Blocks.AIR.defaultBlockState());
    }

    /**
     * Scans the 2x2 strided columns of one noise cell together in a single top-down pass and caches the
     * results by cell origin.
     */
    private PreviewSurfaceColumn batchedSurface(NoiseChunk noise, int x, int z) {
        int u = Math.floorDiv(x, width) * width, v = Math.floorDiv(z, width) * width;
        long key = ChunkPos.asLong(u, v);
        // Slot is bx * 2 + bz, e.g. width 4, stride 2 and in-cell offsets x 2, z 0 give slot 2.
        int index = Math.floorMod(x, width) / surfaceStride * 2 + Math.floorMod(z, width) / surfaceStride;
        PreviewSurfaceColumn[] ready = surfaceBatches.get(key);
        if (ready != null) {
            // Column 0 is missing from batches started by another column; it is filled on its own.
            if (ready[index] != null) {
                surfaceBatchHits++;
                return ready[index];
            }
            // Only slot 0 can be missing here, because a batch started by another slot skips it.
            ready[index] = singleSurface(noise, x, z);
            surfaceAnchorFills++;
            return ready[index];
        }

        PreviewSurfaceColumn[] result = new PreviewSurfaceColumn[4];
        // Column 0 is only part of the batch when it is the one requested.
        int requested = index == 0 ? 0b1111 : 0b1110;
        int pending = requested;
        PreviewNoiseUpdates updates = (PreviewNoiseUpdates) noise;
        BlockState defaultBlock = generator.generatorSettings().value().defaultBlock();
        // The pass ends as soon as every pending column has found its surface.
        for (int cy = cells - 1; cy >= 0 && pending != 0; cy--) {
            noise.selectCellYZ(cy, 0);
            for (int dy = height - 1; dy >= 0 && pending != 0; dy--) {
                int y = (minCell + cy) * height + dy;
                updates.stellarAscent$previewY(y, (double) dy / height);
                for (int bx = 0; bx < 2; bx++) {
                    // Skips an x row once both of its z bits, bx * 2 and bx * 2 + 1, are cleared.
                    if ((pending & (0b11 << bx * 2)) == 0) continue;
                    // X is set once per row and z once per column, since y and x stay fixed across
                    // the inner loop.
                    updates.stellarAscent$previewX(u + bx * surfaceStride, (double) (bx * surfaceStride) / width);
                    for (int bz = 0; bz < 2; bz++) {
                        int at = bx * 2 + bz, bit = 1 << at;
                        if ((pending & bit) == 0) continue;
                        updates.stellarAscent$previewZ(v + bz * surfaceStride, (double) (bz * surfaceStride) / width);
                        BlockState state = ((PreviewNoiseCellAccess) noise).stellarAscent$state();
                        if (state == null) state = defaultBlock;
                        if (!state.isAir()) {
                            result[at] = new PreviewSurfaceColumn(y + 1, state);
                            pending &= ~bit;
                        }
                    }
                }
            }
        }
        // Requested columns that never met a solid block get the empty result; an unrequested slot
        // 0 stays null so that a later call fills it alone.
        for (int i = 0; i < 4; i++) {
            if ((requested & (1 << i)) != 0 && result[i] == null) {
                result[i] = new PreviewSurfaceColumn(emptyHeight, Blocks.AIR.defaultBlockState());
            }
        }
        // Stored so that the other strided columns of this cell are answered from the cache until
        // the cell is evicted.
        surfaceBatches.put(key, result);
        surfaceBatchFills++;
        return result[index];
    }

    /** Builds the full block column at the given position. */
    public NoiseColumn column(int x, int z) {
        PreviewWorkBudget.checkpoint();
        // Filled bottom up: index cy * height + dy, where index 0 is the block at settings.minY.
        BlockState[] states = new BlockState[settings.height()];
        if (cells > 0) {
            NoiseChunk noise = cell(x, z);
            PreviewNoiseUpdates updates = (PreviewNoiseUpdates) noise;
            double fx = (double) Math.floorMod(x, width) / width, fz = (double) Math.floorMod(z, width) / width;
            for (int cy = cells - 1; cy >= 0; cy--) {
                noise.selectCellYZ(cy, 0);
                for (int dy = height - 1; dy >= 0; dy--) {
                    int y = (minCell + cy) * height + dy;
                    updates.stellarAscent$previewY(y, (double) dy / height);
                    updates.stellarAscent$previewX(x, fx);
                    updates.stellarAscent$previewZ(z, fz);
                    BlockState state = ((PreviewNoiseCellAccess) noise).stellarAscent$state();
                    states[cy * height + dy] = state == null
                            ? generator.generatorSettings().value().defaultBlock()
                            : state;
                }
            }
        }
        return new NoiseColumn(settings.minY(), states);
    }
}
