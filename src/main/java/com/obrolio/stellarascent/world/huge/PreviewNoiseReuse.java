package com.obrolio.stellarascent.world.huge;

import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Keeps a small per-thread pool of noise chunks and rebases a matching one instead of allocating anew. */
public final class PreviewNoiseReuse {
    /**
     * Read once at class load; any value but "true" turns pooling and in-place rebasing off for
     * good.
     */
    private static final boolean ENABLED =
            Boolean.parseBoolean(System.getProperty("stellarascent.previewNoiseReuse", "true"));
    /** Nesting depth of {@link #fresh} scopes on this thread; reuse is off while it is above zero. */
    private static final ThreadLocal<int[]> FRESH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<PreviewWorkspacePool<NoiseChunk>> POOL =
            ThreadLocal.withInitial(() -> new PreviewWorkspacePool<>(4));
    private static final ThreadLocal<long[]> REUSES = ThreadLocal.withInitial(() -> new long[1]);

    /** Whether reuse is switched on and no {@link #fresh} scope is active on this thread. */
    public static boolean enabled() {
        // Reuse is only possible when the property allows it and no fresh scope is active on this
        // thread.
        return ENABLED && FRESH.get()[0] == 0;
    }

    /** Runs the action with reuse switched off, so every acquisition builds a new chunk. */
    public static <T> T fresh(Supplier<T> action) {
        int[] scope = FRESH.get();
        scope[0]++;
        try {
            return action.get();
        } finally {
            --scope[0];
        }
    }

    /** Number of chunks reused from the pool on this thread. */
    public static long reuseCount() {
        return REUSES.get()[0];
    }

    /** Creates a noise chunk, reusing a pooled one when its shape matches. */
    public static NoiseChunk acquire(
            int cellCountXZ,
            RandomState random,
            int x,
            int z,
            NoiseSettings settings,
            DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings generatorSettings,
            Aquifer.FluidPicker fluidPicker,
            Blender blender
    ) {
        // Only single-cell chunks without beardifier or blending are pooled.
        if (enabled() && PreviewNoiseRouting.active() && cellCountXZ == 1
                && beardifier == DensityFunctions.BeardifierMarker.INSTANCE
                && blender == Blender.empty()) {
            // The pool keys chunks by alignment as well, so an aligned column never receives an
            // unaligned chunk or the other way round.
            boolean aligned = PreviewNoiseRouting.alignedColumn(
                    settings.getCellWidth(), cellCountXZ, Math.floorDiv(x, settings.getCellWidth()),
                    Math.floorDiv(z, settings.getCellWidth()));
            PreviewWorkspacePool<NoiseChunk> pool = POOL.get();
            NoiseChunk noise = pool.find(random, generatorSettings, fluidPicker, settings, aligned);
            if (noise != null) {
                PreviewNoiseReuseAccess access = (PreviewNoiseReuseAccess) noise;
                // A match must also be idle, so that a chunk still being sampled by an outer
                // caller is not moved.
                if (access.stellarAscent$reuseReady(aligned) && access.stellarAscent$reuseIdle()) {
                    try {
                        access.stellarAscent$reuseRebase(x, z, random, generatorSettings, fluidPicker);
                    } catch (RuntimeException | Error failure) {
                        // A partly rebased chunk cannot be trusted; drop it from the pool.
                        pool.forget(noise);
                        throw failure;
                    }
                    // Runs only on the reuse path; freshly built chunks skip this step.
                    PreviewCompactColumn.prepare(noise);
                    REUSES.get()[0] += 1L;
                    return noise;
                }
            }

            // A new chunk is remembered in the pool, so that a later acquire with the same shape
            // can rebase it.
            noise = new NoiseChunk(
                    cellCountXZ, random, x, z, settings, beardifier, generatorSettings,
                    fluidPicker, blender);
            pool.remember(random, generatorSettings, fluidPicker, settings, aligned, noise);
            return noise;
        }
        return new NoiseChunk(
                cellCountXZ, random, x, z, settings, beardifier, generatorSettings, fluidPicker, blender);
    }

    /** Starts sampling, taking the reuse path when the chunk supports it. */
    public static void initialize(NoiseChunk noise) {
        PreviewNoiseReuseAccess access = (PreviewNoiseReuseAccess) noise;
        // A chunk that can be reused in either alignment starts through the reuse hook; any other
        // chunk takes the vanilla first-cell setup.
        if (enabled() && (access.stellarAscent$reuseReady(true) || access.stellarAscent$reuseReady(false))) {
            access.stellarAscent$reuseBegin();
        } else {
            noise.initializeForFirstCellX();
        }
    }

    private PreviewNoiseReuse() {
    }
}
