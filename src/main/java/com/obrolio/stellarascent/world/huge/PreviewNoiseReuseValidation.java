/*
 * Checks at startup that reused preview noise columns give the same blocks as the generator's own
 * base column, and can optionally benchmark that reuse. validate runs run on the given generator
 * and then on amplified, nether and end variants built from the same biome source. Each query
 * compares every voxel and the surface summary of several column paths against getBaseColumn, and
 * any mismatch throws IllegalStateException. When surface batching is on, batched sibling surfaces
 * and the lazy anchor fill are also checked. A JVM system property adds fresh-versus-pooled column
 * and surface timings, cross-checked by checksums and counters read as before/after deltas.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.PreviewNoiseColumnAccess;
import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Private proof for preview noise-column reuse. */
public final class PreviewNoiseReuseValidation {
    // Sink keeps benchmark-only computation from being optimized away.
    private static volatile long microSink;

    /**
     * Entry point: returns at once when reuse is disabled, otherwise runs 512 queries on the given
     * generator and 128 on each of three variants. It then requires water and lava across the
     * totals and logs a summary. Only when the system property is true does it go on to the
     * benchmarks and compact validation.
     */
    public static void validate(NoiseBasedChunkGenerator generator, RandomState random,
            LevelHeightAccessor bounds, HolderLookup.Provider lookups) {
        if (!PreviewNoiseReuse.enabled()) {
            return;
        }
        // 512 queries make 64 groups of the eight-position pattern that run steps through.
        Result overworld = run("source", generator, random, bounds, 512);
        long water = overworld.water;
        long lava = overworld.lava;
        // sameChunk sums the columns checked per run, so a full pass logs 512 + 3 * 128 = 896.
        int sameChunk = overworld.columns;
        for (var key : List.of(NoiseGeneratorSettings.AMPLIFIED, NoiseGeneratorSettings.NETHER, NoiseGeneratorSettings.END)) {
            var settings = lookups.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(key);
            // The variant keeps the original biome source but swaps the noise settings, so the
            // same reuse paths are checked against other heights and fluid setups.
            var variant = new NoiseBasedChunkGenerator(generator.getBiomeSource(), settings);
            // The fixed seed makes every variant run reproducible.
            var variantRandom = RandomState.create(settings.value(),
                    lookups.lookupOrThrow(Registries.NOISE), 0x305L);
            var result = run(key.location().getPath(), variant, variantRandom, bounds, 128);
            sameChunk += result.columns;
            water += result.water;
            lava += result.lava;
        }
        // Fluids are summed over all four runs, so one run with water and no lava passes as long
        // as another run contributes lava.
        if (water == 0L || lava == 0L) {
            throw new IllegalStateException("Preview reuse validation did not exercise both water and lava aquifers");
        }
        StellarAscent.LOGGER.info("PRIVATE NOISE REUSE PARITY PASSED: {} complete signed/A-B-A/chunk-boundary columns; aligned/full isolated; {} water and {} lava voxels",
                sameChunk, water, lava);
        // Boolean.getBoolean reads a JVM system property, so the benchmarks run only under
        // -Dstellarascent.hugeClientValidation=true.
        if (Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            microbenchmark(generator, random, bounds);
            if (PreviewNoiseCells.surfaceBatchingEnabled()) {
                surfaceMicrobenchmark(generator, random, bounds);
            }
            PreviewCompactValidation.validate(generator, random, bounds, lookups);
        }
    }

    /**
     * Checks `patterns` query positions one by one. At each position, the getBaseColumn result
     * must match, voxel by voxel, a column built inside PreviewNoiseReuse.fresh, a routed column
     * and a cached cell column. Cached, directly sampled and batched surfaces must match too. The
     * method also counts water and lava voxels and requires the reuse counters to have moved
     * enough.
     */
    private static Result run(String label, NoiseBasedChunkGenerator generator, RandomState random,
            LevelHeightAccessor bounds, int patterns) {
        // cache has no half-cell origin, while packedSurfaces uses half the cell width and exists
        // only when surface batching is on.
        var cache = new PreviewNoiseCells(generator, random, bounds);
        var settings = generator.generatorSettings().value();
        // Clamping to the height accessor fixes the scanned range as minimumY inclusive to
        // maximumY exclusive.
        var noise = settings.noiseSettings().clampToHeightAccessor(bounds);
        int size = noise.getCellWidth();
        int minimumY = noise.minY();
        int maximumY = minimumY + noise.height();
        var packedSurfaces = PreviewNoiseCells.surfaceBatchingEnabled()
                ? new PreviewNoiseCells(generator, random, bounds, size / 2) : null;
        Aquifer.FluidPicker fluids = ((PreviewNoiseColumnAccess) generator).stellarAscent$fluids().get();
        // Indexed by mode: slot 0 holds the anchor for cell-aligned positions and slot 1 the
        // anchor for all others. Each slot is created once and held until the reachability fence.
        NoiseChunk[] anchors = new NoiseChunk[2];
        // A fixed seed gives the same positions on every run.
        var rng = new Random(0x305);
        // The reuse counter is read as a delta, so earlier activity does not count toward this
        // run's requirement.
        long rebasesBefore = PreviewNoiseReuse.reuseCount();
        long water = 0;
        long lava = 0;
        int patternX = 0;
        int patternZ = 0;
        for (int query = 0; query < patterns; query++) {
            // A new chunk-aligned base is drawn every eight queries, as a multiple of 16 in the
            // range -2,097,152 to 2,097,136.
            if (query % 8 == 0) {
                patternX = rng.nextInt(-128 * 1024, 128 * 1024) * 16;
                patternZ = rng.nextInt(-128 * 1024, 128 * 1024) * 16;
            }
            // Positions 0 and 4 use offset 0, 1 and 5 use the cell width, 2 and 6 use 16, and 3
            // and 7 fall to the default of 0. This makes A-B-A revisits of the base after stepping
            // one cell and one chunk away. For example, with cell width 4, query 5 gives x = base
            // + 4 + 129.
            int offset = switch (query % 8) {
                case 1, 5 -> size;
                case 2, 6 -> 16;
                case 0, 4 -> 0;
                default -> 0;
            };
            // Queries 4 to 7 add 129 and 131, odd amounts past eight chunks, so these positions
            // cross chunk boundaries and land off the cell grid whenever the cell width is even.
            int extraX = query % 8 >= 4 ? 129 : 0;
            int extraZ = query % 8 >= 4 ? 131 : 0;
            int x = patternX + offset + extraX;
            int z = patternZ + offset + extraZ;
            // Mode 0 only when both coordinates are multiples of the cell width. With cell width
            // 4, queries 0 to 3 are aligned, because the base is a multiple of 16.
            int mode = Math.floorMod(x, size) == 0 && Math.floorMod(z, size) == 0 ? 0 : 1;
            // The anchor's minimum corner is the cell floor of the first position seen in that
            // mode, e.g. x = -5 with width 4 floors to -8.
            if (anchors[mode] == null) {
                int minimumX = Math.floorDiv(x, size) * size;
                int minimumZ = Math.floorDiv(z, size) * size;
                anchors[mode] = PreviewNoiseRouting.column(x, z,
                        () -> PreviewNoiseReuse.acquire(1, random, minimumX, minimumZ, noise,
                                DensityFunctions.BeardifierMarker.INSTANCE, settings, fluids, Blender.empty()));
            }
            // expected comes straight from the generator. The other three paths must reproduce it
            // at every y, or the query fails with its coordinates.
            var expected = generator.getBaseColumn(x, z, bounds, random);
            var standalone = PreviewNoiseReuse.fresh(() -> privateColumn(generator, random, bounds, x, z));
            var rebased = privateColumn(generator, random, bounds, x, z);
            var cell = cache.column(x, z);
            // Starting one below the range lets a column with no non-air block be told apart from
            // one with a block at minimumY.
            int topSolid = minimumY - 1;
            for (int y = minimumY; y < maximumY; y++) {
                var state = expected.getBlock(y);
                if (!state.equals(standalone.getBlock(y)) || !state.equals(rebased.getBlock(y))
                        || !state.equals(cell.getBlock(y))) {
                    throw new IllegalStateException("Private reused " + label + " voxel differs at query "
                            + query + ": " + x + "," + y + "," + z);
                }
                // Fluid blocks are not air, so topSolid ends at the highest non-air block, water
                // or lava included.
                if (!state.isAir()) {
                    topSolid = y;
                }
                if (state.getFluidState().is(FluidTags.WATER)) water++;
                if (state.getFluidState().is(FluidTags.LAVA)) lava++;
            }
            // firstAir is one above the highest non-air block, e.g. top 62 gives 63. An all-air
            // column falls back to the accessor's minimum build height.
            int firstAir = topSolid >= minimumY ? topSolid + 1 : bounds.getMinBuildHeight();
            var surface = cache.surface(x, z);
            var directSurface = PreviewSurfaceColumn.sample(generator, random, bounds, x, z);
            // The cached and direct surfaces must both match firstAir, and the top block is
            // compared only when a non-air block exists.
            if (surface.firstAir() != firstAir
                    || directSurface.firstAir() != firstAir
                    || topSolid >= minimumY && (!surface.top().equals(expected.getBlock(topSolid))
                    || !directSurface.top().equals(expected.getBlock(topSolid)))) {
                throw new IllegalStateException("Private reused " + label + " surface differs at query " + query
                        + ": " + x + "," + z);
            }
            if (packedSurfaces != null) {
                var packed = packedSurfaces.surface(x, z);
                if (packed.firstAir() != firstAir
                        || topSolid >= minimumY && !packed.top().equals(expected.getBlock(topSolid))) {
                    throw new IllegalStateException("Private batched " + label + " surface differs at query "
                            + query + ": " + x + "," + z);
                }
            }
        }
        // At least one pool rebase is required per query, and cell reuse must reach patterns / 16,
        // which is 32 for 512 queries.
        long rebases = PreviewNoiseReuse.reuseCount() - rebasesBefore;
        if (rebases < patterns || cache.reusedCells() < patterns / 16) {
            throw new IllegalStateException("Private reuse proof did not actually rebase both workspaces: "
                    + label + " pool=" + rebases + " cells=" + cache.reusedCells());
        }
        // Keeps both anchors reachable until every query has run.
        Reference.reachabilityFence(anchors);
        StellarAscent.LOGGER.info("PRIVATE REUSE SOURCE PARITY PASSED: {} {} columns; {} pooled and {} full-cell rebases",
                label, patterns, rebases, cache.reusedCells());
        if (packedSurfaces != null) {
            // Batching must have filled at least once and kept its cache at no more than 64
            // entries.
            if (packedSurfaces.surfaceBatchFills() == 0
                    || packedSurfaces.surfaceBatchCacheSize() > 64) {
                throw new IllegalStateException("Surface batching was not exercised or exceeded its bound: "
                        + label);
            }
            validateSurfaceSiblings(label, generator, random, bounds, noise);
        }
        return new Result(patterns, cache.reusedCells(), rebases, water, lava);
    }

    /**
     * Visits, for each of 20 groups, the four points of a cell at half-cell offsets from an
     * origin, starting at a different point per group. Each surface is checked against the base
     * column, and a full column is checked between surface calls. The fill, hit and cache-size
     * counters must then show sharing within bounds before the lazy anchor check runs.
     */
    private static void validateSurfaceSiblings(String label, NoiseBasedChunkGenerator generator,
            RandomState random, LevelHeightAccessor bounds, NoiseSettings noise) {
        int size = noise.getCellWidth();
        int halfOrigin = size / 2;
        int minimumY = noise.minY();
        int maximumY = minimumY + noise.height();
        var packed = new PreviewNoiseCells(generator, random, bounds, halfOrigin);
        var rng = new Random(5768772L);
        // There are six fixed origins around zero and chunk edges, signed on both sides, and
        // twelve random cell-aligned ones. With cell width 4 the fixed ones are (-4,-4), (0,0),
        // (12,12), (-16,-16), (16,16) and (-20,12).
        int[][] origins = new int[18][2];
        origins[0] = new int[]{-size, -size};
        origins[1] = new int[]{0, 0};
        origins[2] = new int[]{16 - size, 16 - size};
        origins[3] = new int[]{-16, -16};
        origins[4] = new int[]{16, 16};
        origins[5] = new int[]{-16 - size, 16 - size};
        for (int group = 6; group < origins.length; group++) {
            origins[group] = new int[]{
                    rng.nextInt(-128 * 1024, 128 * 1024) * size,
                    rng.nextInt(-128 * 1024, 128 * 1024) * size
            };
        }
        int checks = 0;
        // The two groups past the origin list revisit origins 0 and 2.
        for (int group = 0; group < 20; group++) {
            // Group 18 maps to origin 0 and group 19 to origin 2.
            int[] origin = origins[group < origins.length ? group : group == origins.length ? 0 : 2];
            int order = group;
            for (int delta = 0; delta < 4; delta++) {
                // index 0 to 3 maps to (0,0), (0,half), (half,0) and (half,half) through cellX =
                // index / 2 and cellZ = index % 2. Group 1, for instance, visits 1, 2, 3, 0, so
                // each group covers all four points in a rotated order.
                int index = (delta + order) % 4;
                int cellX = index / 2;
                int cellZ = index % 2;
                int x = origin[0] + cellX * halfOrigin;
                int z = origin[1] + cellZ * halfOrigin;
                var expected = generator.getBaseColumn(x, z, bounds, random);
                // Scanning down from the top stops at the first non-air block, which gives the
                // same topSolid as the upward scan in run.
                int topSolid = maximumY - 1;
                for (; topSolid >= minimumY && expected.getBlock(topSolid).isAir(); topSolid--) {
                }
                int firstAir = topSolid >= minimumY ? topSolid + 1 : bounds.getMinBuildHeight();
                var sibling = packed.surface(x, z);
                if (sibling.firstAir() != firstAir
                        || topSolid >= minimumY && !sibling.top().equals(expected.getBlock(topSolid))) {
                    throw new IllegalStateException("Batched sibling " + label + " differs at "
                            + x + "," + z + " group=" + group + " sibling=" + delta);
                }
                // Only the second point of each group is also read as a full column, placed
                // between surface calls on the same cache.
                if (delta == 1) {
                    var full = packed.column(x, z);
                    for (int y = minimumY; y < maximumY; y++) {
                        if (!full.getBlock(y).equals(expected.getBlock(y))) {
                            throw new IllegalStateException("Batched/full column interleave " + label
                                    + " differs at " + x + "," + y + "," + z);
                        }
                    }
                }
                checks++;
            }
        }
        // The 80 checks need at least 16 batch fills, together at least 60 hits and anchor fills,
        // and a cache of no more than 64.
        if (packed.surfaceBatchFills() < 16
                || packed.surfaceBatchHits() + packed.surfaceAnchorFills() < 60
                || packed.surfaceBatchCacheSize() > 64) {
            throw new IllegalStateException("Sibling batching failed to share or bound results: "
                    + label + " fills=" + packed.surfaceBatchFills() + " hits="
                    + packed.surfaceBatchHits() + " anchors=" + packed.surfaceAnchorFills());
        }
        validateLazySurfaceAnchor(label, generator, random, bounds, noise);
        StellarAscent.LOGGER.info("PRIVATE SURFACE SIBLING PARITY PASSED: {} {} signed/chunk-edge/A-B-A sibling surfaces; {} batch fills, {} hits and {} lazy anchors; full-column interleaves exact",
                label, checks, packed.surfaceBatchFills(), packed.surfaceBatchHits(),
                packed.surfaceAnchorFills());
    }

    /**
     * Uses a fresh half-origin cache on one cell at (-32 - size, 16 - size). It reads the (half,
     * half) surface first, then the anchor's full column, then the anchor surface three times.
     * Exact counter values are required after each phase.
     */
    private static void validateLazySurfaceAnchor(String label, NoiseBasedChunkGenerator generator,
            RandomState random, LevelHeightAccessor bounds, NoiseSettings noise) {
        int size = noise.getCellWidth();
        int half = size / 2;
        // With cell width 4 the anchor is (-36, 12) and the first sibling (-34, 14): a negative x,
        // with the cell crossing the z = 16 chunk edge.
        int minimumX = -32 - size;
        int minimumZ = 16 - size;
        int minimumY = noise.minY();
        int maximumY = minimumY + noise.height();
        var packed = new PreviewNoiseCells(generator, random, bounds, half);

        // A nonzero sibling fills the batch without touching the canonical parent at local 0,0.
        var nonzero = packed.surface(minimumX + half, minimumZ + half);
        var nonzeroExpected = generator.getBaseColumn(minimumX + half, minimumZ + half, bounds, random);
        int expectedNonzeroTop = maximumY - 1;
        for (; expectedNonzeroTop >= minimumY
                && nonzeroExpected.getBlock(expectedNonzeroTop).isAir(); expectedNonzeroTop--) {
        }
        // Besides matching the base column, the first call must leave exactly one batch fill, no
        // anchor fill and no hits.
        if (nonzero.firstAir() != (expectedNonzeroTop >= minimumY ? expectedNonzeroTop + 1
                : bounds.getMinBuildHeight())
                || (expectedNonzeroTop >= minimumY
                && !nonzero.top().equals(nonzeroExpected.getBlock(expectedNonzeroTop)))
                || packed.surfaceBatchFills() != 1
                || packed.surfaceAnchorFills() != 0
                || packed.surfaceBatchHits() != 0) {
            throw new IllegalStateException("Initial nonzero/lazy anchor surface differs: " + label);
        }

        // The anchor's full column is requested before its lazy surface fill.
        var fullExpected = generator.getBaseColumn(minimumX, minimumZ, bounds, random);
        var full = packed.column(minimumX, minimumZ);
        int expectedTop = maximumY - 1;
        // The full column must match before any anchor surface call, so a column read does not
        // disturb the later lazy fill.
        for (int y = minimumY; y < maximumY; y++) {
            if (!full.getBlock(y).equals(fullExpected.getBlock(y))) {
                throw new IllegalStateException("Lazy anchor/full interleave differs: " + label + " at " + y);
            }
        }
        for (; expectedTop >= minimumY && fullExpected.getBlock(expectedTop).isAir(); expectedTop--) {
        }
        // Three calls at the anchor must end with totals of one batch fill, one anchor fill and
        // two hits. All three must return the same instance, which is checked by reference.
        var anchor = packed.surface(minimumX, minimumZ);
        var anchorAgain = packed.surface(minimumX, minimumZ);
        var anchorHit = packed.surface(minimumX, minimumZ);
        int expectedAnchorFirst = expectedTop >= minimumY ? expectedTop + 1
                : bounds.getMinBuildHeight();
        if (anchor.firstAir() != expectedAnchorFirst
                || expectedTop >= minimumY && !anchor.top().equals(fullExpected.getBlock(expectedTop))
                || anchor != anchorAgain || anchor != anchorHit
                || packed.surfaceBatchFills() != 1 || packed.surfaceAnchorFills() != 1
                || packed.surfaceBatchHits() != 2) {
            throw new IllegalStateException("Lazy anchor did not fill once and remain exact on both revisits: "
                    + label);
        }
        StellarAscent.LOGGER.info("PRIVATE LAZY SURFACE ANCHOR PASSED: {} first sibling3, full-column interleave, anchor0 fill and two cached revisits",
                label);
    }

    /**
     * Builds a base column routed through PreviewNoiseRouting.column for x and z. Both run and the
     * column benchmark use it.
     */
    private static NoiseColumn privateColumn(NoiseBasedChunkGenerator generator, RandomState random,
            LevelHeightAccessor bounds, int x, int z) {
        return PreviewNoiseRouting.column(x, z, () -> generator.getBaseColumn(x, z, bounds, random));
    }

    /**
     * Times 64 columns through the fresh path and the pooled path, with one anchor column held for
     * the whole run. Two untimed warm-up rounds come first, then eight timed trials, with every
     * pair checked by requireSame. Averages and per-trial ns per column are logged.
     */
    private static void microbenchmark(NoiseBasedChunkGenerator generator, RandomState random,
            LevelHeightAccessor bounds) {
        int trials = 8;
        int columns = 64;
        var settings = generator.generatorSettings().value();
        var noise = settings.noiseSettings().clampToHeightAccessor(bounds);
        int size = noise.getCellWidth();
        int minimumY = noise.minY();
        int maximumY = minimumY + noise.height();
        var rng = new Random(5769075L);
        int[] minimumX = new int[columns];
        int[] minimumZ = new int[columns];
        // Sixteen groups of four columns: a chunk-aligned base within plus or minus 1,048,576
        // blocks, then +size in x, in z and in both. With width 4, base (160,-48) adds (164,-48),
        // (160,-44) and (164,-44).
        for (int group = 0; group < columns / 4; group++) {
            minimumX[group * 4] = rng.nextInt(-64 * 1024, 64 * 1024) * 16;
            minimumZ[group * 4] = rng.nextInt(-64 * 1024, 64 * 1024) * 16;
            minimumX[group * 4 + 1] = minimumX[group * 4] + size;
            minimumZ[group * 4 + 1] = minimumZ[group * 4];
            minimumX[group * 4 + 2] = minimumX[group * 4];
            minimumZ[group * 4 + 2] = minimumZ[group * 4] + size;
            minimumX[group * 4 + 3] = minimumX[group * 4] + size;
            minimumZ[group * 4 + 3] = minimumZ[group * 4] + size;
        }
        Aquifer.FluidPicker fluids = ((PreviewNoiseColumnAccess) generator).stellarAscent$fluids().get();
        var anchor = PreviewNoiseRouting.column(minimumX[0], minimumZ[0], () -> PreviewNoiseReuse.acquire(
                1, random, minimumX[0], minimumZ[0], noise, DensityFunctions.BeardifierMarker.INSTANCE,
                settings, fluids, Blender.empty()));
        // Allocation bytes are tracked only when the com.sun ThreadMXBean supports and enables it,
        // otherwise each batch reports -1.
        ThreadMXBean threadMemory = null;
        var runtime = ManagementFactory.getThreadMXBean();
        if (runtime instanceof ThreadMXBean supported
                && supported.isThreadAllocatedMemorySupported()
                && supported.isThreadAllocatedMemoryEnabled()) {
            threadMemory = supported;
        }
        long currentThread = Thread.currentThread().threadId();
        // Warm-up rounds pass no memory bean and are only checked and folded into the sink.
        for (int warm = 0; warm < 2; warm++) {
            var compareFresh = measure(false, generator, random, bounds, minimumX, minimumZ,
                    minimumY, maximumY, null, currentThread);
            var compareReused = measure(true, generator, random, bounds, minimumX, minimumZ,
                    minimumY, maximumY, null, currentThread);
            requireSame(compareFresh, compareReused, columns, noise.height());
            microSink ^= compareFresh.checksum;
        }
        var fresh = new Batch[trials];
        var reused = new Batch[trials];
        for (int trial = 0; trial < trials; trial++) {
            // Even trials run fresh first and odd trials run pooled first, so neither path always
            // comes first.
            if ((trial & 1) == 0) {
                fresh[trial] = measure(false, generator, random, bounds, minimumX,
                        minimumZ, minimumY, maximumY, threadMemory, currentThread);
                reused[trial] = measure(true, generator, random, bounds, minimumX,
                        minimumZ, minimumY, maximumY, threadMemory, currentThread);
            } else {
                reused[trial] = measure(true, generator, random, bounds, minimumX,
                        minimumZ, minimumY, maximumY, threadMemory, currentThread);
                fresh[trial] = measure(false, generator, random, bounds, minimumX,
                        minimumZ, minimumY, maximumY, threadMemory, currentThread);
            }
            requireSame(fresh[trial], reused[trial], columns, noise.height());
            microSink ^= fresh[trial].checksum;
        }
        Reference.reachabilityFence(anchor);
        long freshTime = 0;
        long reusedTime = 0;
        long freshBytes = 0;
        long reusedBytes = 0;
        long references = 0;
        long[] freshNanosPerColumn = new long[trials];
        long[] reusedNanosPerColumn = new long[trials];
        boolean allocationAvailable = true;
        // Negative byte readings count as 0 in the sums, and any negative reading marks tracking
        // as unavailable, which logs -1.0.
        for (int trial = 0; trial < trials; trial++) {
            freshTime += fresh[trial].nanos;
            reusedTime += reused[trial].nanos;
            freshBytes += Math.max(0L, fresh[trial].bytes);
            reusedBytes += Math.max(0L, reused[trial].bytes);
            allocationAvailable &= fresh[trial].bytes >= 0L
                    && reused[trial].bytes >= 0L;
            references += fresh[trial].references;
            // Per-trial figures use integer division by the 64 columns.
            freshNanosPerColumn[trial] = fresh[trial].nanos / columns;
            reusedNanosPerColumn[trial] = reused[trial].nanos / columns;
        }
        // The long cast comes before the multiply, giving 8 * 64 = 512 columns as a double.
        double totalColumns = trials * (long) columns;
        StellarAscent.LOGGER.info(
                "PRIVATE REUSE MICROBENCH PASSED: {} alternating batches x{} columns/path; {} block-state references/path; fresh {} ns/column, {} Java bytes/column; pooled {} ns/column, {} Java bytes/column; allocated-byte tracking {}",
                trials, columns, references, freshTime / totalColumns,
                allocationAvailable ? freshBytes / totalColumns : -1.0,
                reusedTime / totalColumns,
                allocationAvailable ? reusedBytes / totalColumns : -1.0,
                allocationAvailable ? "available" : "unavailable/disabled");
        StellarAscent.LOGGER.info(
                "PRIVATE REUSE MICROBENCH BATCH NS/COLUMN: fresh={} pooled={}",
                Arrays.toString(freshNanosPerColumn), Arrays.toString(reusedNanosPerColumn));
    }

    /**
     * The fresh path wraps timedBatch in PreviewNoiseReuse.fresh. requireSame expects zero counted
     * rebases from that path and one per column from the plain path.
     */
    private static Batch measure(boolean reuse, NoiseBasedChunkGenerator generator,
            RandomState random, LevelHeightAccessor bounds, int[] minimumX, int[] minimumZ,
            int minimumY, int maximumY, ThreadMXBean threadMemory, long currentThread) {
        if (!reuse) {
            return PreviewNoiseReuse.fresh(() -> timedBatch(generator, random, bounds, minimumX, minimumZ,
                    minimumY, maximumY, threadMemory, currentThread));
        }
        return timedBatch(generator, random, bounds, minimumX, minimumZ, minimumY, maximumY,
                threadMemory, currentThread);
    }

    /**
     * Times one pass over all columns. The checksum rotates by 7 and XORs the identity hash of
     * each block state, so equal checksums indicate the same state instances in the same order.
     * references counts the y levels read, and rebases is the reuse-counter delta.
     */
    private static Batch timedBatch(NoiseBasedChunkGenerator generator, RandomState random,
            LevelHeightAccessor bounds, int[] minimumX, int[] minimumZ, int minimumY,
            int maximumY, ThreadMXBean threadMemory, long currentThread) {
        long rebasesBefore = PreviewNoiseReuse.reuseCount();
        long bytesBefore = threadMemory == null ? -1L : threadMemory.getThreadAllocatedBytes(currentThread);
        long started = System.nanoTime();
        long checksum = 5769075L;
        long references = 0;
        for (int column = 0; column < minimumX.length; column++) {
            var result = privateColumn(generator, random, bounds, minimumX[column], minimumZ[column]);
            for (int y = minimumY; y < maximumY; y++) {
                checksum = Long.rotateLeft(checksum, 7)
                        ^ Integer.toUnsignedLong(System.identityHashCode(result.getBlock(y)));
                references++;
            }
        }
        long nanos = System.nanoTime() - started;
        long bytesAfter = threadMemory == null ? -1L : threadMemory.getThreadAllocatedBytes(currentThread);
        // Bytes are -1 when either reading is missing.
        return new Batch(nanos, bytesBefore >= 0L && bytesAfter >= 0L ? bytesAfter - bytesBefore : -1L, checksum,
                references, PreviewNoiseReuse.reuseCount() - rebasesBefore);
    }

    /**
     * Both paths must produce the same checksum and reference count, columns times height (e.g. 64
     * * 384 = 24,576 at height 384). Fresh must make no rebases and pooled exactly one per column.
     */
    private static void requireSame(Batch fresh, Batch reused, int columns, int height) {
        if (fresh.checksum != reused.checksum
                || fresh.references != (long) columns * height
                || fresh.references != reused.references
                || fresh.rebases != 0
                || reused.rebases != columns) {
            throw new IllegalStateException(
                    "Private fresh/pooled microbenchmark changed columns or failed to reuse: fresh="
                            + fresh + " pooled=" + reused);
        }
    }

    /**
     * Requires four-block cells, then times exact surfaces (half origin 0) against batched ones
     * (half origin 2) on a 17 by 17 grid spaced two blocks apart. This runs twice, once on the
     * full grid and once without the even-even points, with warm-ups and four alternating trials
     * each.
     */
    private static void surfaceMicrobenchmark(NoiseBasedChunkGenerator generator,
            RandomState random, LevelHeightAccessor bounds) {
        int batches = 4;
        int columns = 16;
        int spacing = 2;
        if (generator.generatorSettings().value().noiseSettings().getCellWidth() != 4) {
            throw new IllegalStateException(
                    "Fine-grid microbenchmark requires native four-block noise cells");
        }
        ThreadMXBean threadMemory = null;
        var runtime = ManagementFactory.getThreadMXBean();
        if (runtime instanceof ThreadMXBean supported
                && supported.isThreadAllocatedMemorySupported()
                && supported.isThreadAllocatedMemoryEnabled()) {
            threadMemory = supported;
        }
        long currentThread = Thread.currentThread().threadId();
        for (boolean parentCache : new boolean[]{false, true}) {
            // The full grid has 17 * 17 = 289 points, and dropping the 9 * 9 = 81 even-even points
            // leaves 208. expectedParents is the fill count requireSurfaceSame demands: 81 or 80.
            int sampleCount = parentCache ? 208 : 289;
            int expectedParents = parentCache ? 80 : 81;
            int[] minimumX = new int[sampleCount];
            int[] minimumZ = new int[sampleCount];
            int index = 0;
            for (int z = 0; z <= columns; z++) {
                for (int x = 0; x <= columns; x++) {
                    // The parent-cached variant skips the points on the four-block parent grid.
                    if (parentCache && (x & 1) == 0 && (z & 1) == 0) {
                        continue;
                    }
                    // Points run from -32 to 0 in both axes, with x changing fastest.
                    minimumX[index] = -32 + x * spacing;
                    minimumZ[index++] = -32 + z * spacing;
                }
            }
            for (int warm = 0; warm < 2; warm++) {
                var exact = timedSurfaceBatch(false, generator, random, bounds, minimumX,
                        minimumZ, null, currentThread);
                var cached = timedSurfaceBatch(true, generator, random, bounds, minimumX,
                        minimumZ, null, currentThread);
                requireSurfaceSame(exact, cached, sampleCount, expectedParents);
                microSink ^= cached.checksum;
            }
            var exact = new SurfaceBatch[batches];
            var cached = new SurfaceBatch[batches];
            for (int trial = 0; trial < batches; trial++) {
                if ((trial & 1) == 0) {
                    exact[trial] = timedSurfaceBatch(false, generator, random, bounds,
                            minimumX, minimumZ, threadMemory, currentThread);
                    cached[trial] = timedSurfaceBatch(true, generator, random, bounds,
                            minimumX, minimumZ, threadMemory, currentThread);
                } else {
                    cached[trial] = timedSurfaceBatch(true, generator, random, bounds,
                            minimumX, minimumZ, threadMemory, currentThread);
                    exact[trial] = timedSurfaceBatch(false, generator, random, bounds,
                            minimumX, minimumZ, threadMemory, currentThread);
                }
                requireSurfaceSame(exact[trial], cached[trial], sampleCount, expectedParents);
                microSink ^= cached[trial].checksum;
            }
            long exactNanos = 0;
            long cachedNanos = 0;
            long exactBytes = 0;
            long cachedBytes = 0;
            boolean allocationAvailable = true;
            long[] exactNanosPerSample = new long[batches];
            long[] cachedNanosPerSample = new long[batches];
            for (int trial = 0; trial < batches; trial++) {
                exactNanos += exact[trial].nanos;
                cachedNanos += cached[trial].nanos;
                exactBytes += Math.max(0L, exact[trial].bytes);
                cachedBytes += Math.max(0L, cached[trial].bytes);
                allocationAvailable &= exact[trial].bytes >= 0L
                        && cached[trial].bytes >= 0L;
                exactNanosPerSample[trial] = exact[trial].nanos / sampleCount;
                cachedNanosPerSample[trial] = cached[trial].nanos / sampleCount;
            }
            // The long cast comes before the multiply, giving, e.g., 4 * 289 = 1,156 samples.
            double samples = batches * (long) sampleCount;
            StellarAscent.LOGGER.info(
                    "SURFACE BATCH MICROBENCH PASSED: {} size32/GRID16 {} samples/trial; {} alternating cold-cell trials; existing {} ns/sample, {} Java bytes/sample; batched {} ns/sample, {} Java bytes/sample; {} fills + {} hits/trial, cache<=64; allocated-byte tracking {}",
                    parentCache ? "parent-cached" : "cold-grid",
                    sampleCount, batches, exactNanos / samples,
                    allocationAvailable ? exactBytes / samples : -1.0,
                    cachedNanos / samples,
                    allocationAvailable ? cachedBytes / samples : -1.0,
                    expectedParents, sampleCount - expectedParents,
                    allocationAvailable ? "available" : "unavailable/disabled");
            StellarAscent.LOGGER.info(
                    "SURFACE BATCH MICROBENCH NS/SAMPLE: {} existing={} batched={}",
                    parentCache ? "parent-cached" : "cold-grid",
                    Arrays.toString(exactNanosPerSample), Arrays.toString(cachedNanosPerSample));
        }
    }

    /**
     * Builds a new PreviewNoiseCells on each call, so every trial starts with an empty cache, and
     * its construction is inside the timed span. The checksum folds in firstAir and the identity
     * hash of each top state.
     */
    private static SurfaceBatch timedSurfaceBatch(boolean batched,
            NoiseBasedChunkGenerator generator, RandomState random,
            LevelHeightAccessor bounds, int[] minimumX, int[] minimumZ,
            ThreadMXBean threadMemory, long currentThread) {
        long bytesBefore = threadMemory == null ? -1L : threadMemory.getThreadAllocatedBytes(currentThread);
        long started = System.nanoTime();
        int halfOrigin = batched ? 2 : 0;
        var cells = new PreviewNoiseCells(generator, random, bounds, halfOrigin);
        long checksum = 5768772L;
        for (int sample = 0; sample < minimumX.length; sample++) {
            var surface = cells.surface(minimumX[sample], minimumZ[sample]);
            checksum = Long.rotateLeft(checksum, 7) ^ Integer.toUnsignedLong(surface.firstAir());
            checksum = Long.rotateLeft(checksum, 7)
                    ^ Integer.toUnsignedLong(System.identityHashCode(surface.top()));
        }
        long nanos = System.nanoTime() - started;
        long bytesAfter = threadMemory == null ? -1L : threadMemory.getThreadAllocatedBytes(currentThread);
        // The cache bound is checked after timing stops, so the check adds no time to the
        // measurement.
        if (cells.surfaceBatchCacheSize() > 64) {
            throw new IllegalStateException(
                    "Fine-grid microbenchmark exceeded surface cache bound");
        }
        return new SurfaceBatch(nanos, bytesBefore >= 0L && bytesAfter >= 0L
                ? bytesAfter - bytesBefore : -1L, checksum, minimumX.length,
                cells.surfaceBatchFills(), cells.surfaceBatchHits(), cells.surfaceAnchorFills());
    }

    /**
     * Exact surfaces must record no fills, hits or anchors. Batched ones must have exactly
     * expectedFills fills, the remaining samples as hits, more hits than fills and no anchor
     * fills, e.g. 81 fills and 208 hits on the cold grid.
     */
    private static void requireSurfaceSame(SurfaceBatch exact, SurfaceBatch cached,
            int samples, int expectedFills) {
        if (exact.checksum != cached.checksum
                || exact.samples != samples
                || cached.samples != samples
                || exact.fills != 0
                || exact.hits != 0
                || exact.anchors != 0
                || cached.fills != expectedFills
                || cached.hits != samples - expectedFills
                || cached.hits <= cached.fills
                || cached.anchors != 0) {
            throw new IllegalStateException(
                    "Fine-grid surface microbenchmark changed results or failed to batch: existing="
                            + exact + " batched=" + cached);
        }
    }

    /**
     * bytes is -1 when allocation was not tracked, and rebases is the reuse-counter delta for one
     * batch.
     */
    private record Batch(long nanos, long bytes, long checksum, long references, long rebases) {
    }

    /**
     * validate reads columns, water and lava, while the rebase counts are only carried along.
     */
    private record Result(int columns, int cellRebases, long poolRebases, long water, long lava) {
    }

    private record SurfaceBatch(long nanos, long bytes, long checksum, int samples,
            int fills, int hits, int anchors) {
    }

    /**
     * Only static methods are used, so no instance is made.
     */
    private PreviewNoiseReuseValidation() {
    }
}
