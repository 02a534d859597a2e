/*
 * Checks the memo against direct base-height answers from the generator. It uses 64 points: 12
 * edge and extreme coordinates paired in reverse order, and 52 seeded random points within
 * -4096..4096. For every point and every Heightmap type it compares a plain getBaseHeight call
 * with a memoized one whose sampler wraps the call in PreviewNoiseRouting.column. Three passes
 * (forward, reverse, forward) let later passes hit cached entries, and the run fails unless at
 * least one hit happened. It runs only with a system property set and routing inactive on entry,
 * and after each query it checks that routing is inactive again.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import java.util.Random;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public final class StructureHeightMemoValidation {
  public static void validate(
      NoiseBasedChunkGenerator generator, RandomState random, LevelHeightAccessor bounds) {
    // Boolean.getBoolean reads a system property, so this throws unless the JVM was started with
    // it set to true.
    if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
      throw new IllegalStateException("Fixture only");
    }
    if (PreviewNoiseRouting.active()) {
      throw new IllegalStateException(
          "Structure-height reference must begin outside private routing");
    }

    // 2048 is the largest capacity the memo accepts, which is also the bound the final check
    // compares size against.
    var memo = new StructureHeightMemo(2048);
    var types = Heightmap.Types.values();
    // A fixed seed makes the random points the same on every run.
    var positions = new Random(39160167L);
    var points = new int[64][2];
    // Point i for i < 12 pairs edges[i] with edges[11 - i]; for example point 0 is (-28000000,
    // 28000000) and point 4 is (-1, 15).
    int[] edges = {-28_000_000, -8193, -17, -16, -1, 0, 1, 15, 16, 17, 8192, 28_000_000};
    for (int i = 0; i < points.length; i++)
      points[i] =
          i < edges.length
              ? new int[] {edges[i], edges[edges.length - 1 - i]}
              : new int[] {positions.nextInt(-4096, 4097), positions.nextInt(-4096, 4097)};

    // The memo passes the type as an ordinal, which the lambda maps back to a Heightmap.Types
    // value through the values() array.
    StructureHeightMemo.Sampler source =
        (x, z, type) ->
            PreviewNoiseRouting.column(
                x, z, () -> generator.getBaseHeight(x, z, types[type], bounds, random));

    int queries = 0;
    // Forward, reverse, then forward again verifies origin-independent exact values.
    for (int pass = 0; pass < 3; pass++)
      for (int i = 0; i < points.length; i++)
        for (var type : types) {
          // Pass 1 walks the points backwards; passes 0 and 2 walk forwards.
          int p = pass == 1 ? points.length - 1 - i : i;
          int x = points[p][0], z = points[p][1];
          PreviewWorkBudget.checkpoint();
          // The expected value comes from a fresh direct call every time, never from the memo.
          int expected = generator.getBaseHeight(x, z, type, bounds, random);
          int actual = memo.sample(x, z, type.ordinal(), source);
          if (actual != expected)
            throw new IllegalStateException(
                "Memoized structure height differs from original native height at "
                    + x
                    + ","
                    + z
                    + " type "
                    + type
                    + " pass "
                    + pass);
          // Checked after every sample, including misses that ran the routed sampler, so a routing
          // scope left open is caught at the query that opened it.
          if (PreviewNoiseRouting.active())
            throw new IllegalStateException("Memoized structure height leaked private routing scope");
          ++queries;
        }

    // The run must have reused memoized answers while staying within the memo capacity.
    if (memo.hits() == 0 || memo.size() > 2048)
      throw new IllegalStateException("Structure-height proof did not reuse bounded answers");

    StellarAscent.LOGGER.info(
        "STRUCTURE HEIGHT NATIVE PARITY PASSED: {} exact original-native queries across all {} "
            + "heightmap types, signed/chunk-edge/extreme coordinates and reverse/repeated order; "
            + "{} memo hits, {} bounded entries",
        queries,
        types.length,
        memo.hits(),
        memo.size());
  }

  private StructureHeightMemoValidation() {}
}
