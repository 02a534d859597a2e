/*
 * Self-test that checks the preliminary surface reuse against direct computation, and refuses to
 * run unless the validation property is set. It first tests certify on hand-built graphs. It then
 * checks the source generator, three vanilla presets and a height-clamped source, rebasing two
 * anchor noise chunks across many origins and comparing cached, fresh and raw surface levels as
 * well as whole base columns. Any mismatch throws. Totals are logged only when the runs together
 * produced retained hits and both water and lava voxels.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.PreviewNoiseColumnAccess;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class PreviewPreliminaryValidation {
    private PreviewPreliminaryValidation() {}

    /**
     * Totals from one run: point queries compared, full columns compared, table hits, and water
     * and lava voxels seen.
     */
    private record Result(int preliminary, int columns, long hits, long water, long lava) {}

    public static void validate(
            NoiseBasedChunkGenerator source, RandomState sourceRandom,
            LevelHeightAccessor sourceBounds, HolderLookup.Provider lookup
    ) {
        // With reuse disabled there is nothing to validate, so the method returns before the
        // property check.
        if (!PreviewPreliminaryCache.enabled()) return;
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Fixture only");
        validateCertificationGates();
        int q = 0, columns = 0;
        long hits = 0L, water = 0L, lava = 0L;
        List<Result> results = new ArrayList<>();
        // The source uses its own RandomState and bounds; each preset below gets a new RandomState
        // built from seed 773.
        results.add(run("source", source, sourceRandom, sourceBounds));
        for (ResourceKey<NoiseGeneratorSettings> key : List.of(
                NoiseGeneratorSettings.AMPLIFIED,
                NoiseGeneratorSettings.NETHER,
                NoiseGeneratorSettings.END
        )) {
            Holder.Reference<NoiseGeneratorSettings> settings = lookup
                    .lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(key);
            NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(
                    source.getBiomeSource(), settings);
            RandomState random = RandomState.create(settings.value(),
                    lookup.lookupOrThrow(Registries.NOISE), 773L);
            results.add(run(key.location().getPath(), generator, random,
                    sourceBounds));
        }
        // Runs the source again within bounds of minimum Y -32 and height 192, so the clamped
        // noise settings are exercised.
        results.add(run("source-clamped", source, sourceRandom,
                LevelHeightAccessor.create(-32, 192)));
        for (Result result : results) {
            q += result.preliminary;
            columns += result.columns;
            hits += result.hits;
            water += result.water;
            lava += result.lava;
        }
        // A single run only needs hits; water and lava are required across all runs together.
        if (hits == 0L || water == 0L || lava == 0L)
            throw new IllegalStateException("Preliminary reuse proof lacked retained hits or both aquifer fluids");
        StellarAscent.LOGGER.info(
                "PRIVATE PRELIMINARY SURFACE PARITY PASSED: {} direct original/raw-density/cached queries, {} complete native/private columns, {} retained hits; {} water and {} lava voxels; source/amplified/nether/end/clamped, signed/chunk-edge/A-B-A, aligned/full anchors",
                q, columns, hits, water, lava);
    }

    /**
     * Expected outcomes: a plain Y gradient passes; FlatCache or Cache2D over it fails because the
     * gradient depends on Y; a cached constant passes, alone or added to the gradient.
     */
    private static void validateCertificationGates() {
        DensityFunction certified = DensityFunctions.yClampedGradient(-64, 320,
                1.0D, -1.0D);
        if (!PreviewPreliminaryCache.certify(certified)
                || PreviewPreliminaryCache.certify(DensityFunctions.flatCache(certified))
                || PreviewPreliminaryCache.certify(DensityFunctions.cache2d(certified))
                || !PreviewPreliminaryCache.certify(DensityFunctions.add(certified,
                        DensityFunctions.flatCache(DensityFunctions.constant(0.5D))))
                || !PreviewPreliminaryCache.certify(DensityFunctions.cache2d(
                        DensityFunctions.constant(0.25D))))
            throw new IllegalStateException(
                    "Preliminary certification accepted Y-dependent flat/cache2d density or rejected supported direct/constant density");
        // An anonymous function outside DensityFunctions has no known kind, so certify must reject
        // it both bare and inside FlatCache.
        DensityFunction foreign = new DensityFunction.SimpleFunction() {
            @Override
            public double compute(DensityFunction.FunctionContext position) {
                return position.blockX();
            }
            @Override public double minValue() { return -Double.MAX_VALUE; }
            @Override public double maxValue() { return Double.MAX_VALUE; }
            @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() {
                throw new UnsupportedOperationException();
            }
        };
        if (PreviewPreliminaryCache.certify(foreign)
                || PreviewPreliminaryCache.certify(DensityFunctions.flatCache(foreign)))
            throw new IllegalStateException(
                    "Preliminary certification accepted an unsupported density function");
        StellarAscent.LOGGER.info(
                "PRIVATE PRELIMINARY CERTIFICATION GATES PASSED: direct Y/constant accepted; Y-dependent FlatCache/Cache2D and unknown direct/wrapped functions rejected");
    }

    /**
     * Fails unless every compared value agrees, and requires at least one table hit from the run's
     * two anchors.
     */
    private static Result run(
            String label, NoiseBasedChunkGenerator source, RandomState random,
            LevelHeightAccessor bounds
    ) {
        NoiseGeneratorSettings settings = source.generatorSettings().value();
        NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(bounds);
        // Origins are snapped to multiples of the cell width, so the odd movement offsets below
        // test points off the cell grid.
        int step = noise.getCellWidth();
        int minimumY = noise.minY();
        int top = minimumY + noise.height();
        Aquifer.FluidPicker fluid = ((PreviewNoiseColumnAccess)source)
                .stellarAscent$fluids().get();
        // Anchor 0 is built at column (0,0) and anchor 1 at (1,3); each must report a certified
        // graph and a 4096-entry table.
        NoiseChunk[] anchors = new NoiseChunk[2];
        for (int mode = 0; mode < anchors.length; mode++) {
            int finalMode = mode;
            anchors[mode] = PreviewNoiseRouting.column(finalMode == 0 ? 0 : 1,
                    finalMode == 0 ? 0 : 3,
                    () -> PreviewNoiseReuse.acquire(1, random, 0, 0, noise,
                            DensityFunctions.BeardifierMarker.INSTANCE,
                            settings, fluid, Blender.empty()));
            PreviewPreliminaryAccess access = (PreviewPreliminaryAccess)anchors[mode];
            if (!access.stellarAscent$preliminaryCertified()
                    || access.stellarAscent$preliminaryCapacity() != 4_096)
                throw new IllegalStateException(
                        "Known private density graph was not certified/bounded: "
                                + label + " mode=" + mode);
        }

        int[][] locations = {
            {-32, -16}, {-4, -4}, {0, 0}, {12, 28},
            {16, 16}, {28, -20}, {-1_048_576, 1_048_560},
            {1_048_560, -1_048_576}
        };
        // Movements 0 and 4 both leave the origin at its start, so the last step returns to the
        // first origin after moving away. Example with step 4 and location (-4,-4): movement 4
        // gives origin (-4,-8).
        int[] movements = {0, step, 16, -32, 0};
        int q = 0, columns = 0;
        long water = 0L, lava = 0L;
        DensityFunction density = random.router().initialDensityWithoutJaggedness();
        for (int x0 = 0; x0 < locations.length; x0++) {
            for (int movement = 0; movement < movements.length; movement++) {
                for (int mode = 0; mode < anchors.length; mode++) {
                    int sx = locations[x0][0], sz = locations[x0][1];
                    // floorDiv rounds toward negative infinity, e.g. floorDiv(-5, 4) * 4 = -8, so
                    // negative origins snap down as well.
                    int ox = Math.floorDiv(sx + movements[movement], step) * step;
                    int oz = Math.floorDiv(sz - movements[movement], step) * step;
                    NoiseChunk anchor = anchors[mode];
                    PreviewNoiseReuseAccess reuse = (PreviewNoiseReuseAccess)anchor;
                    PreviewPreliminaryAccess cache = (PreviewPreliminaryAccess)anchor;
                    reuse.stellarAscent$reuseRebase(ox, oz, random, settings, fluid);
                    for (int dx : new int[] {-16, 0, 4, 16}) {
                        for (int dz : new int[] {-16, 0, 4, 16}) {
                            // Odd movement indices add 1 to both coordinates, moving the 16 sample
                            // points off the 4-block grid.
                            int x = sx + dx + (movement & 1);
                            int z = sz + dz + (movement & 1);
                            int fresh = cache.stellarAscent$preliminaryFresh(x, z);
                            int raw = raw(density, noise, x, z);
                            int cached = anchor.preliminarySurfaceLevel(x, z);
                            // All three must match: the fresh value, the raw density scan, and the
                            // value returned by the anchor's cached path.
                            if (cached != fresh || fresh != raw)
                                throw new IllegalStateException(
                                        "Preliminary original/raw/cached mismatch "
                                                + label + " mode=" + mode
                                                + " at " + x + "," + z
                                                + " from " + ox + "," + oz
                                                + ": " + fresh + "/" + raw
                                                + "/" + cached);
                            q++;
                        }
                    }
                    // Full columns are compared only at the unmoved origins, and each anchor's own
                    // offset is added, so 8 locations × 2 movements × 2 anchors give 32 columns.
                    if (movement == 0 || movement == 4) {
                        int x = ox + (mode == 0 ? 0 : 1);
                        int z = oz + (mode == 0 ? 0 : 3);
                        // The unrouted base column is the reference; the routed call must give the
                        // same block state at every Y.
                        NoiseColumn native_ = source.getBaseColumn(x, z, bounds, random);
                        NoiseColumn reused = PreviewNoiseRouting.column(x, z,
                                () -> source.getBaseColumn(x, z, bounds, random));
                        for (int y = minimumY; y < top; y++) {
                            BlockState expected = native_.getBlock(y);
                            if (expected != reused.getBlock(y))
                                throw new IllegalStateException(
                                        "Preliminary reuse changed complete native column: "
                                                + label + " " + x + "," + y + "," + z);
                            if (expected.getFluidState().is(FluidTags.WATER)) water++;
                            if (expected.getFluidState().is(FluidTags.LAVA)) lava++;
                        }
                        columns++;
                    }
                }
            }
        }
        long hits = 0L;
        for (NoiseChunk anchor : anchors)
            hits += ((PreviewPreliminaryAccess)anchor).stellarAscent$preliminaryHits();
        if (hits == 0L)
            throw new IllegalStateException(
                    "No cross-rebase preliminary reuse exercised: " + label);
        // Keeps the anchor array reachable until every check in this run has finished.
        Reference.reachabilityFence(anchors);
        return new Result(q, columns, hits, water, lava);
    }

    private static int raw(
            DensityFunction density, NoiseSettings noise, int x, int z
    ) {
        // Rounds x and z down to a multiple of 4, e.g. -5 becomes -8 and 7 becomes 4.
        x = x >> 2 << 2;
        z = z >> 2 << 2;
        // Scans from the top (minY + height) down to minY by cell height and returns the first Y
        // whose density is above 0.390625. If no Y qualifies it returns Integer.MAX_VALUE, so the
        // fresh and cached values must give that too.
        for (int y = noise.minY() + noise.height(); y >= noise.minY();
                y -= noise.getCellHeight())
            if (density.compute(new DensityFunction.SinglePointContext(x, y, z))
                    > 390.625D / 1_000.0D)
                return y;
        return Integer.MAX_VALUE;
    }
}
