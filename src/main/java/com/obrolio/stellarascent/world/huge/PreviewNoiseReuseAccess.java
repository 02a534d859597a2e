package com.obrolio.stellarascent.world.huge;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/** Reuse hooks added to {@link net.minecraft.world.level.levelgen.NoiseChunk}. */
public interface PreviewNoiseReuseAccess {
    /** Returns whether this chunk can be reused for the given alignment. */
    boolean stellarAscent$reuseReady(boolean aligned);

    /** Returns whether this chunk is currently not in use. */
    boolean stellarAscent$reuseIdle();

    /** Moves the chunk to a new block origin with the given state and settings. */
    void stellarAscent$reuseRebase(
            int blockX,
            int blockZ,
            RandomState randomState,
            NoiseGeneratorSettings generatorSettings,
            Aquifer.FluidPicker fluidPicker
    );

    /** Starts sampling on a reusable chunk in place of {@code initializeForFirstCellX}. */
    void stellarAscent$reuseBegin();
}
