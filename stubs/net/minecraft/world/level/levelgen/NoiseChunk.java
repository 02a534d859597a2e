// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseChunk: only what this project calls.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Walks the cells of a chunk's noise grid and the blocks inside the selected cell. The stand-in samples the router directly at
 * each block, without the host's cell interpolation or caches.
 */
public class NoiseChunk implements DensityFunction.ContextProvider, DensityFunction.FunctionContext {
    final List<NoiseInterpolator> interpolators = new ArrayList<>();
    private final NoiseSettings noiseSettings;
    private final RandomState random;
    private final int cellWidth;
    private final int cellHeight;
    private final int firstCellX;
    private final int firstCellZ;
    private int cellStartBlockX;
    private int cellStartBlockY;
    private int cellStartBlockZ;
    private int inCellX;
    private int inCellY;
    private int inCellZ;
    boolean interpolating;

    public NoiseChunk(int cellCountXZ, RandomState random, int firstNoiseX, int firstNoiseZ, NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.noiseSettings = noiseSettings; this.random = random;
        this.cellWidth = noiseSettings.getCellWidth(); this.cellHeight = noiseSettings.getCellHeight();
        this.firstCellX = Math.floorDiv(firstNoiseX, cellWidth); this.firstCellZ = Math.floorDiv(firstNoiseZ, cellWidth);
    }

    public void initializeForFirstCellX() { interpolating = true; cellStartBlockX = firstCellX * cellWidth; }
    public void advanceCellX(int cellX) { cellStartBlockX = (firstCellX + cellX) * cellWidth; }
    public void selectCellYZ(int cellY, int cellZ) { cellStartBlockY = (cellY + Math.floorDiv(noiseSettings.minY(), cellHeight)) * cellHeight; cellStartBlockZ = (firstCellZ + cellZ) * cellWidth; }
    public void stopInterpolation() { interpolating = false; }
    /** The height where the router's initial density first turns solid in this column, searched from the top. */
    public int preliminarySurfaceLevel(int blockX, int blockZ) {
        for (int y = noiseSettings.minY() + noiseSettings.height() - cellHeight; y >= noiseSettings.minY(); y -= cellHeight)
            if (random.router().initialDensityWithoutJaggedness().compute(new DensityFunction.SinglePointContext(blockX, y, blockZ)) > 0.390625) return y;
        return Integer.MAX_VALUE;
    }

    @Override public int blockX() { return cellStartBlockX + inCellX; }
    @Override public int blockY() { return cellStartBlockY + inCellY; }
    @Override public int blockZ() { return cellStartBlockZ + inCellZ; }
    @Override public DensityFunction.FunctionContext forIndex(int index) {
        int y = cellHeight - 1 - index / (cellWidth * cellWidth), rest = index % (cellWidth * cellWidth);
        return new DensityFunction.SinglePointContext(cellStartBlockX + rest / cellWidth, cellStartBlockY + y, cellStartBlockZ + rest % cellWidth);
    }
    @Override public void fillAllDirectly(double[] values, DensityFunction function) { for (int i = 0; i < values.length; i++) values[i] = function.compute(forIndex(i)); }

    /** One interpolated function of the chunk. */
    public class NoiseInterpolator {
        private final DensityFunction noiseFiller;

        NoiseInterpolator(DensityFunction noiseFiller) { this.noiseFiller = noiseFiller; }
    }
}
