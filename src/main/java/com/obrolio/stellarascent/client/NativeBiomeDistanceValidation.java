/*
 * Checks that routing native biome-distance calls through NativeBiomeDistanceMemo returns exactly
 * the native raw bits. It tests direct distance calls first and then real BiomeManager lookups,
 * once in tuple mode and once in point mode. validate reads the memo totals, runs validateMode for
 * each mode and logs both proofs. Any mismatch, missing reuse or leaked scope throws
 * IllegalStateException.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.NativeBiomeDistanceAccess;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;

/** Proves bit-exact reuse of the source-independent biome distance native job. */
public final class NativeBiomeDistanceValidation {
    /**
     * The same direct native adapter as in the replay, ignoring its source argument.
     */
    private static final NativeBiomeDistanceMemo.Source<Object> NATIVE =
            (source, seed, x, y, z, dx, dy, dz) -> NativeBiomeDistanceAccess
                    .stellarAscent$distance(seed, x, y, z, dx, dy, dz);

    /**
     * Counts of checked distance calls and checked biome passes, together with the memo hits seen
     * in each phase.
     */
    private record Proof(int distances, int biomes, long distanceHits, long biomeHits) {}

    public static void validate(RegistryAccess registry) {
        // Also refuses to run while a memo scope is already open, because the checks open their
        // own scopes.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation") || NativeBiomeDistanceMemo.active())
            throw new IllegalStateException("Biome distance oracle must run outside compilation");
        // Read before validateMode runs, matching the pre-oracle labels in the log lines.
        NativeBiomeDistanceMemo.Totals actualWork = NativeBiomeDistanceMemo.totals();
        NativeBiomeDistanceMemo.Totals pointWork = NativeBiomeDistanceMemo.pointTotals();
        Proof tuples = validateMode(registry, false);
        StellarAscent.LOGGER.info("NATIVE BIOME DISTANCE PARITY PASSED: {} exact raw-double native distances, {} real BiomeManager queries with original selected quart and fresh dynamic source answers; {} math hits and {} selection hits; actual pre-oracle native jobs={} calls={} hits={} misses={} uncertainBypasses={} actualWrapperEnabled={} originalMathControl={}",
                tuples.distances(), tuples.biomes(), tuples.distanceHits(), tuples.biomeHits(),
                actualWork.jobs(), actualWork.calls(), actualWork.hits(), actualWork.misses(),
                actualWork.bypasses(), NativeBiomeDistanceMemo.productionEnabled(),
                Boolean.getBoolean("stellarascent.originalBiomeMath"));
        Proof points = validateMode(registry, true);
        StellarAscent.LOGGER.info("NATIVE BIOME POINT DISTANCE PARITY PASSED: {} exact raw-double native distances, {} original BiomeManager queries with unchanged eight-corner loops, selected quarts and fresh dynamic source answers; {} point math hits and {} point selection hits; productionPointMode={} actual pre-oracle point jobs={} calls={} hits={} misses={} uncertainBypasses={}",
                points.distances(), points.biomes(), points.distanceHits(), points.biomeHits(),
                NativeBiomeDistanceMemo.pointMode(), pointWork.jobs(), pointWork.calls(), pointWork.hits(),
                pointWork.misses(), pointWork.bypasses());
    }

    /**
     * The fixed Random seed makes every run check the same inputs. The points flag is passed
     * through to select point mode.
     */
    private static Proof validateMode(RegistryAccess registry, boolean points) {
        Random positions = new Random(473872L);
        int distances = 0, biomes = 0;
        long distanceHits;
        try (NativeBiomeDistanceMemo.Scope scope =
                NativeBiomeDistanceMemo.beginForValidation(true, points)) {
            for (int i = 0; i < 4096; i++) {
                // Seeds cycle through zero, both long extremes and a random value, so each extreme
                // is hit by every fourth input.
                long seed = switch (i % 4) {
                    case 0 -> 0L;
                    case 1 -> Long.MIN_VALUE;
                    case 2 -> Long.MAX_VALUE;
                    default -> positions.nextLong();
                };
                int x = positions.nextInt(), y = positions.nextInt(), z = positions.nextInt();
                // Deltas are multiples of 0.25 from -1.0 to 0.75, all of which the point cache
                // accepts rather than bypasses.
                double dx = (positions.nextInt(8) - 4) / 4.0;
                double dy = (positions.nextInt(8) - 4) / 4.0;
                double dz = (positions.nextInt(8) - 4) / 4.0;
                double expected = NativeBiomeDistanceAccess.stellarAscent$distance(seed, x, y, z, dx, dy, dz);
                // Each input is asked twice in the same scope. The second ask should come from
                // cache, so at least 4096 hits are required.
                for (int pass = 0; pass < 2; pass++) {
                    double actual = NativeBiomeDistanceMemo.distance(seed, x, y, z, dx, dy, dz,
                            null, NATIVE);
                    if (Double.doubleToRawLongBits(expected) != Double.doubleToRawLongBits(actual))
                        throw new IllegalStateException("Cached original biome distance changed raw double bits at "
                                + i + " pass " + pass);
                    distances++;
                }
            }
            distanceHits = scope.hits();
            if (distanceHits < 4096)
                throw new IllegalStateException("Native biome distance proof never reused exact inputs");
        }

        Registry<Biome> registryBiomes = registry.registryOrThrow(Registries.BIOME);
        Holder.Reference<Biome> plains = registryBiomes.getHolderOrThrow(Biomes.PLAINS);
        Holder.Reference<Biome> desert = registryBiomes.getHolderOrThrow(Biomes.DESERT);
        AtomicReference<Holder<Biome>> answer = new AtomicReference<>(plains);
        int[] selected = new int[3];
        int[] sourceCalls = {0};
        // Test source that records the quart coordinates BiomeManager picked and returns whichever
        // holder is currently set, so a cached biome would show up as the wrong holder.
        BiomeManager.NoiseBiomeSource live = (x, y, z) -> {
            selected[0] = x;
            selected[1] = y;
            selected[2] = z;
            sourceCalls[0]++;
            return answer.get();
        };
        // The origin, negatives, world-height-like bounds, integer extremes and far coordinates;
        // the remaining 121 of the 128 queries per seed are random.
        int[][] edgePoints = {
                {0, 0, 0}, {-1, -1, -1}, {-16, -64, 16}, {15, 319, -17},
                {Integer.MIN_VALUE, Integer.MAX_VALUE, 0},
                {Integer.MAX_VALUE, Integer.MIN_VALUE, -1},
                {-28_000_000, 128, 28_000_000}
        };
        long biomeHits;
        try (NativeBiomeDistanceMemo.Scope scope =
                NativeBiomeDistanceMemo.beginForValidation(true, points)) {
            for (long seed : new long[]{0L, 773L, Long.MIN_VALUE, Long.MAX_VALUE, 473872L}) {
                BiomeManager manager = new BiomeManager(live, seed);
                for (int i = 0; i < 128; i++) {
                    BlockPos p = i < edgePoints.length
                            ? new BlockPos(edgePoints[i][0], edgePoints[i][1], edgePoints[i][2])
                            : new BlockPos(positions.nextInt(), positions.nextInt(), positions.nextInt());
                    int before = sourceCalls[0];
                    answer.set(plains);
                    // The baseline query runs inside a nested scope begun with false, and the
                    // quart it selects is the reference that the later passes must reproduce.
                    try (NativeBiomeDistanceMemo.Scope disabled = NativeBiomeDistanceMemo.begin(false)) {
                        if (manager.getBiome(p) != plains)
                            throw new IllegalStateException("Original biome source answer changed");
                    }
                    int x = selected[0], y = selected[1], z = selected[2];
                    for (int pass = 0; pass < 3; pass++) {
                        // Answers alternate desert, plains, desert, so reusing a previous biome
                        // instead of making a fresh source call fails the identity check.
                        Holder.Reference<Biome> expected = pass % 2 == 0 ? desert : plains;
                        answer.set(expected);
                        if (manager.getBiome(p) != expected || selected[0] != x || selected[1] != y
                                || selected[2] != z)
                            throw new IllegalStateException("Cached distance changed actual native selected quart or retained a stale biome at "
                                    + p + " seed " + seed + " pass " + pass);
                        biomes++;
                    }
                    // One baseline query plus three passes means exactly four source calls per
                    // position.
                    if (sourceCalls[0] != before + 4)
                        throw new IllegalStateException("Native biome source was not invoked exactly once per query");
                }
            }
            biomeHits = scope.hits();
            // With production disabled, the wrapper must never hit. Otherwise each checked pass
            // must average at least four hits: 5 seeds × 128 positions × 3 passes = 1920 passes,
            // which requires 7680 hits.
            if (!NativeBiomeDistanceMemo.productionEnabled()) {
                if (biomeHits != 0)
                    throw new IllegalStateException("Original biome math unexpectedly applied the opt-in cache wrapper");
            } else if (biomeHits < biomes * 4)
                throw new IllegalStateException("Actual BiomeManager did not exercise wrapped distance reuse: " + biomeHits);
        }
        // Both scopes are closed at this point, so an active memo means a scope leaked.
        if (NativeBiomeDistanceMemo.active())
            throw new IllegalStateException("Biome distance oracle leaked compilation scope");
        return new Proof(distances, biomes, distanceHits, biomeHits);
    }

    private NativeBiomeDistanceValidation() {}
}
