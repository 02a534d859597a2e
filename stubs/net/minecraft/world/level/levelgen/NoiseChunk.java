// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseChunk: only what this project calls.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongToIntFunction;
import net.minecraft.core.QuartPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Walks the cells of a chunk's noise grid and the blocks inside the selected cell. Each interpolated function (the plain
 * terrain's density, and any that the router marks as interpolated) is computed at the corners of the cells, one x-slice of
 * corners at a time; the blocks inside a cell take the straight blend of its eight corners. The router's cache marks keep a
 * value per cell (all in cell) or per column (2D); a flat cache computes straight through.
 */
public class NoiseChunk implements DensityFunction.ContextProvider, DensityFunction.FunctionContext {
    private final NoiseSettings noiseSettings;
    private final int cellCountXZ;
    final int cellCountY;
    final int cellNoiseMinY;
    private final int firstCellX;
    private final int firstCellZ;
    final int firstNoiseX;
    final int firstNoiseZ;
    final int noiseSizeXZ;
    final int cellWidth;
    final int cellHeight;
    final List<NoiseInterpolator> interpolators = new ArrayList<>();
    private final List<CacheAllInCell> cellCaches = new ArrayList<>();
    private final Map<DensityFunction, DensityFunction> wrapped = new HashMap<>();
    private final Long2IntMap preliminarySurfaceLevel = new Long2IntOpenHashMap();
    private final Blender blender;
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final DensityFunction initialDensityNoJaggedness;
    private final NoiseInterpolator terrain;
    private final Aquifer aquifer;
    boolean interpolating;
    boolean fillingCell;
    private int cellStartBlockX;
    int cellStartBlockY;
    private int cellStartBlockZ;
    int inCellX;
    int inCellY;
    int inCellZ;
    long interpolationCounter;
    int arrayIndex;

    /** A chunk of cellCountXZ by cellCountXZ cells whose first cell holds the block firstBlockX, firstBlockZ. */
    public NoiseChunk(int cellCountXZ, RandomState random, int firstBlockX, int firstBlockZ, NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        // The blender is stored but never applied here, unlike Minecraft, which uses it to blend
        // density near old chunks.
        this.noiseSettings = noiseSettings; this.cellCountXZ = cellCountXZ; this.blender = blender; this.beardifier = beardifier;
        this.cellWidth = noiseSettings.getCellWidth(); this.cellHeight = noiseSettings.getCellHeight();
        this.cellCountY = Math.floorDiv(noiseSettings.height(), cellHeight); this.cellNoiseMinY = Math.floorDiv(noiseSettings.minY(), cellHeight);
        this.firstCellX = Math.floorDiv(firstBlockX, cellWidth); this.firstCellZ = Math.floorDiv(firstBlockZ, cellWidth);
        this.firstNoiseX = QuartPos.fromBlock(firstBlockX); this.firstNoiseZ = QuartPos.fromBlock(firstBlockZ);
        this.noiseSizeXZ = QuartPos.fromBlock(cellCountXZ * cellWidth);
        NoiseRouter router = random.router();
        router = router.mapAll(this::wrap);
        this.initialDensityNoJaggedness = router.initialDensityWithoutJaggedness();
        this.terrain = new NoiseInterpolator(new NoiseBasedChunkGenerator.Terrain(settings));
        this.aquifer = Aquifer.create(this, new ChunkPos(firstBlockX >> 4, firstBlockZ >> 4), router, random.aquiferRandom(), noiseSettings.minY(), noiseSettings.height(), fluidPicker);
    }

    private DensityFunction wrap(DensityFunction function) { return wrapped.computeIfAbsent(function, this::wrapNew); }

    /** The chunk's own form of a router function: its cache marks become this chunk's caches. */
    private DensityFunction wrapNew(DensityFunction function) {
        if (!(function instanceof DensityFunctions.Marker marker)) return function;
        return switch (marker.type()) {
            case Interpolated -> new NoiseInterpolator(marker.wrapped());
            case CacheAllInCell -> new CacheAllInCell(marker.wrapped());
            case Cache2D -> new Cache2D(marker.wrapped());
            // Cache-once and flat cache marks compute straight through here. Minecraft keeps a
            // cache in the chunk for each of them.
            default -> marker.wrapped();
        };
    }

    /** Starts the walk: the corners of the first x-slice. */
    public void initializeForFirstCellX() {
        interpolating = true;
        interpolationCounter = 0;
        fillSlice(true, firstCellX);
    }

    /** Fills the corners at the x edge cellX of every z cell into the first or the second slice. */
    private void fillSlice(boolean first, int cellX) {
        cellStartBlockX = cellX * cellWidth;
        inCellX = 0;
        for (int cellZ = 0; cellZ <= this.cellCountXZ; cellZ++) {
            cellStartBlockZ = (firstCellZ + cellZ) * cellWidth;
            inCellZ = 0;
            for (NoiseInterpolator interpolator : interpolators) {
                double[] corners = (first ? interpolator.slice0 : interpolator.slice1)[cellZ];
                // Each corner is computed at a fresh single-point context, so the chunk's cell
                // caches are passed by. Minecraft fills a slice through the chunk's own context.
                for (int cellY = 0; cellY < corners.length; cellY++)
                    corners[cellY] = interpolator.noiseFiller.compute(new DensityFunction.SinglePointContext(cellStartBlockX, (cellNoiseMinY + cellY) * cellHeight, cellStartBlockZ));
            }
        }
    }

    /** Moves to the cell column cellX: its far x edge fills the second slice. */
    public void advanceCellX(int cellX) {
        fillSlice(false, firstCellX + cellX + 1);
        cellStartBlockX = (firstCellX + cellX) * cellWidth;
    }

    /** Selects the cell at cellY, cellZ of the current cell column; the cell caches fill for its blocks. */
    public void selectCellYZ(int cellY, int cellZ) {
        for (NoiseInterpolator interpolator : interpolators) interpolator.selectCellYZ(cellY, cellZ);
        cellStartBlockY = (cellY + cellNoiseMinY) * cellHeight;
        cellStartBlockZ = (firstCellZ + cellZ) * cellWidth;
        fillingCell = true;
        for (CacheAllInCell cache : cellCaches) cache.noiseFiller.fillArray(cache.values, this);
        fillingCell = false;
    }

    public void updateForY(int blockY, double fraction) {
        inCellY = blockY - cellStartBlockY;
        for (NoiseInterpolator interpolator : interpolators) interpolator.updateForY(fraction);
    }

    public void updateForX(int blockX, double fraction) {
        inCellX = blockX - cellStartBlockX;
        for (NoiseInterpolator interpolator : interpolators) interpolator.updateForX(fraction);
    }

    public void updateForZ(int blockZ, double fraction) {
        inCellZ = blockZ - cellStartBlockZ;
        interpolationCounter++;
        for (NoiseInterpolator interpolator : interpolators) interpolator.updateForZ(fraction);
    }

    /** Swaps the slices, so the far edge of one cell column is the near edge of the next. */
    public void swapSlices() { for (NoiseInterpolator interpolator : interpolators) interpolator.swapSlices(); }

    public void stopInterpolation() { interpolating = false; }

    /** The block at the current position: null where the terrain is solid (the default block), else the aquifer's fluid or air. */
    BlockState getInterpolatedState() {
        // Ore veins are never placed here, even when the settings enable them. Minecraft tries an
        // ore vein rule after the aquifer.
        return aquifer.computeSubstance(this, terrain.compute(this) + beardifier.compute(this));
    }

    /** The height where the router's initial density first turns solid in the column of the quart holding the block, searched from the top. */
    public int preliminarySurfaceLevel(int blockX, int blockZ) {
        long column = ChunkPos.asLong(blockX >> 2 << 2, blockZ >> 2 << 2);
        return preliminarySurfaceLevel.computeIfAbsent(column, (LongToIntFunction) this::computePreliminarySurfaceLevel);
    }

    private int computePreliminarySurfaceLevel(long column) {
        int x = ChunkPos.getX(column), z = ChunkPos.getZ(column);
        for (int y = (cellNoiseMinY + cellCountY - 1) * cellHeight; y >= noiseSettings.minY(); y -= cellHeight)
            if (initialDensityNoJaggedness.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.390625) return y;
        return Integer.MAX_VALUE;
    }

    @Override public int blockX() { return cellStartBlockX + inCellX; }
    @Override public int blockY() { return cellStartBlockY + inCellY; }
    @Override public int blockZ() { return cellStartBlockZ + inCellZ; }

    /** Points at the block of a cell array's index: layers from the top, x, then z. */
    @Override public NoiseChunk forIndex(int index) {
        int layer = cellWidth * cellWidth, rest = index % layer;
        inCellY = cellHeight - 1 - index / layer;
        inCellX = rest / cellWidth;
        inCellZ = rest % cellWidth;
        arrayIndex = index;
        return this;
    }

    @Override public void fillAllDirectly(double[] values, DensityFunction function) {
        for (int i = 0; i < values.length; i++) values[i] = function.compute(forIndex(i));
    }

    private static double lerp(double t, double from, double to) { return from + t * (to - from); }

    /** One interpolated function of the chunk: its corner values in two x-slices, and its blend at the current block. */
    public class NoiseInterpolator implements DensityFunctions.MarkerOrMarked {
        double[][] slice0;
        double[][] slice1;
        private final DensityFunction noiseFiller;
        /** The selected cell's corners, at x * 4 + y * 2 + z; then blended along y, then x, then z. */
        private final double[] corners = new double[8];
        private final double[] alongY = new double[4];
        private final double[] alongX = new double[2];
        private double value;

        NoiseInterpolator(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            this.slice0 = new double[cellCountXZ + 1][cellCountY + 1];
            this.slice1 = new double[cellCountXZ + 1][cellCountY + 1];
            interpolators.add(this);
        }

        void selectCellYZ(int cellY, int cellZ) {
            for (int i = 0; i < 8; i++) corners[i] = ((i & 4) == 0 ? slice0 : slice1)[cellZ + (i & 1)][cellY + (i >> 1 & 1)];
        }

        private void updateForY(double fraction) { for (int xz = 0; xz < 4; xz++) alongY[xz] = lerp(fraction, corners[(xz & 2) << 1 | xz & 1], corners[(xz & 2) << 1 | 2 | xz & 1]); }
        private void updateForX(double fraction) { for (int z = 0; z < 2; z++) alongX[z] = lerp(fraction, alongY[z], alongY[2 | z]); }
        private void updateForZ(double fraction) { value = lerp(fraction, alongX[0], alongX[1]); }

        void swapSlices() { double[][] near = slice0; slice0 = slice1; slice1 = near; }

        @Override public double compute(DensityFunction.FunctionContext context) {
            if (context != NoiseChunk.this) return noiseFiller.compute(context);
            if (!interpolating) throw new IllegalStateException("Trying to sample interpolator outside the interpolation loop");
            if (!fillingCell) return value;
            double fy = (double) inCellY / cellHeight, fx = (double) inCellX / cellWidth, fz = (double) inCellZ / cellWidth;
            double[] y = new double[4];
            for (int xz = 0; xz < 4; xz++) y[xz] = lerp(fy, corners[(xz & 2) << 1 | xz & 1], corners[(xz & 2) << 1 | 2 | xz & 1]);
            return lerp(fz, lerp(fx, y[0], y[2]), lerp(fx, y[1], y[3]));
        }

        @Override public void fillArray(double[] values, DensityFunction.ContextProvider context) {
            if (fillingCell) context.fillAllDirectly(values, this);
            else noiseFiller.fillArray(values, context);
        }

        @Override public DensityFunctions.Marker.Type type() { return DensityFunctions.Marker.Type.Interpolated; }
        @Override public DensityFunction wrapped() { return noiseFiller; }
        @Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new DensityFunctions.Marker(type(), noiseFiller.mapAll(visitor))); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return new DensityFunctions.Marker(type(), noiseFiller).codec(); }
    }

    /** A function's values at every block of the selected cell, filled when the cell is selected. */
    class CacheAllInCell implements DensityFunctions.MarkerOrMarked {
        final DensityFunction noiseFiller;
        final double[] values;

        CacheAllInCell(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            this.values = new double[cellWidth * cellWidth * cellHeight];
            cellCaches.add(this);
        }

        @Override public double compute(DensityFunction.FunctionContext context) {
            if (context != NoiseChunk.this) return noiseFiller.compute(context);
            if (!interpolating) throw new IllegalStateException("Trying to sample interpolator outside the interpolation loop");
            boolean inCell = inCellX >= 0 && inCellX < cellWidth && inCellY >= 0 && inCellY < cellHeight && inCellZ >= 0 && inCellZ < cellWidth;
            return inCell ? values[((cellHeight - 1 - inCellY) * cellWidth + inCellX) * cellWidth + inCellZ] : noiseFiller.compute(context);
        }

        @Override public DensityFunctions.Marker.Type type() { return DensityFunctions.Marker.Type.CacheAllInCell; }
        @Override public DensityFunction wrapped() { return noiseFiller; }
        @Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new DensityFunctions.Marker(type(), noiseFiller.mapAll(visitor))); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return new DensityFunctions.Marker(type(), noiseFiller).codec(); }
    }

    /** A function that does not change with y: the value of the last column asked for is kept. */
    static class Cache2D implements DensityFunctions.MarkerOrMarked {
        private final DensityFunction function;
        private long lastPos2D = ChunkPos.INVALID_CHUNK_POS;
        private double lastValue;

        Cache2D(DensityFunction function) { this.function = function; }

        @Override public double compute(DensityFunction.FunctionContext context) {
            long column = ChunkPos.asLong(context.blockX(), context.blockZ());
            if (column != lastPos2D) { lastPos2D = column; lastValue = function.compute(context); }
            return lastValue;
        }

        @Override public void fillArray(double[] values, DensityFunction.ContextProvider context) { function.fillArray(values, context); }
        @Override public DensityFunctions.Marker.Type type() { return DensityFunctions.Marker.Type.Cache2D; }
        @Override public DensityFunction wrapped() { return function; }
        @Override public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new DensityFunctions.Marker(type(), function.mapAll(visitor))); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return new DensityFunctions.Marker(type(), function).codec(); }
    }
}
