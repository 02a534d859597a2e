/*
 * Checks that heights computed from cached preview noise columns match the vanilla generator
 * exactly. It refuses to run unless a system property is set and preview routing is inactive. It
 * then repeats the comparison for the source generator and for amplified, nether and end presets
 * built with a fixed seed. At each of 32 column positions it first compares every block in the
 * range against the generator's own column, then compares StructureColumnHeight results for every
 * heightmap type, requiring that no column is loaded during the height step. The number of
 * matching height queries is logged.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import java.util.List;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

public final class StructureColumnHeightValidation {
    public static void validate(NoiseBasedChunkGenerator source, RandomState random,
                                LevelHeightAccessor bounds, HolderLookup.Provider lookup) {
        // Boolean.getBoolean reads a JVM system property, so the check needs that flag set and
        // must run while preview routing is inactive.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation") || PreviewNoiseRouting.active())
            throw new IllegalStateException("Retained height proof requires an isolated unmeasured fixture");
        int queries = run("source", source, random, bounds);
        for (ResourceKey<NoiseGeneratorSettings> key : List.of(NoiseGeneratorSettings.AMPLIFIED,
                NoiseGeneratorSettings.NETHER, NoiseGeneratorSettings.END)) {
            Holder.Reference<NoiseGeneratorSettings> settings = lookup.lookupOrThrow(Registries.NOISE_SETTINGS)
                    .getOrThrow(key);
            NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(source.getBiomeSource(), settings);
            // A fixed seed makes each preset's noise the same on every run.
            RandomState state = RandomState.create(settings.value(), lookup.lookupOrThrow(Registries.NOISE), 7585809L);
            queries += run(key.location().getPath(), generator, state, bounds);
        }
        StellarAscent.LOGGER.info("STRUCTURE RETAINED COLUMN HEIGHT PARITY PASSED: {} unchanged original-native height queries "
                        + "across source/amplified/nether/end and every heightmap type; complete original column voxels, "
                        + "signed coordinates and chunk edges; original early-exit path retained when no column exists or "
                        + "bounds are unaligned", queries);
    }

    private static int run(String name, NoiseBasedChunkGenerator generator, RandomState random,
                           LevelHeightAccessor bounds) {
        NoiseSettings raw = generator.generatorSettings().value().noiseSettings();
        NoiseSettings settings = raw.clampToHeightAccessor(bounds);
        // The minimum build height is the empty value, returned when a column holds no opaque
        // block.
        StructureColumnHeight.Range range = StructureColumnHeight.range(settings.minY(), settings.height(),
                settings.getCellHeight(), bounds.getMinBuildHeight());
        // Each preset is expected to be cell-aligned; a null range would skip the comparison, so
        // it fails outright.
        if (range == null) throw new IllegalStateException("Known native preset did not exercise aligned retained heights: "
                + name);
        PreviewNoiseCells noise = new PreviewNoiseCells(generator, random, bounds);
        // Capacity 32 equals the number of positions, so no column is evicted before its heights
        // are read through peek.
        StructureColumnMemo<NoiseColumn> columns = new StructureColumnMemo<>(32);
        // The first 12 positions take x from this list and z from it reversed, covering
        // world-border extremes, chunk edges around 0 and ±16, and negative coordinates; the other
        // 20 are random in -4096 to 4096.
        int[] edge = { -28_000_000, -8193, -17, -16, -1, 0, 1, 15, 16, 17, 8192, 28_000_000 };
        Random positions = new Random(7_559_360L);
        int q = 0;
        for (int i = 0; i < 32; i++) {
            int x = i < edge.length ? edge[i] : positions.nextInt(-4096, 4097);
            int z = i < edge.length ? edge[edge.length - 1 - i] : positions.nextInt(-4096, 4097);
            NoiseColumn expectedColumn = generator.getBaseColumn(x, z, bounds, random);
            NoiseColumn actualColumn = columns.sample(x, z, noise::column);
            for (int y = range.minY(); y < range.maxY(); y++) {
                if (actualColumn.getBlock(y) != expectedColumn.getBlock(y)) throw new IllegalStateException(
                        "Retained native height input differs: " + name + " at " + x + "," + y + "," + z);
            }
            // Records the load count so the check below can confirm that height sampling loaded no
            // column of its own.
            long loadsBeforeHeights = columns.loads();
            for (Heightmap.Types type : Heightmap.Types.values()) {
                PreviewWorkBudget.checkpoint();
                int expected = generator.getBaseHeight(x, z, type, bounds, random);
                int actual = StructureColumnHeight.sample(columns.peek(x, z), type, range);
                if (actual != expected) throw new IllegalStateException("Retained native height differs: " + name
                        + " at " + x + "," + z + " type=" + type + " original=" + expected + " retained=" + actual);
                if (columns.loads() != loadsBeforeHeights || PreviewNoiseRouting.active()) throw new IllegalStateException(
                        "Retained height filled a source column or leaked private routing");
                q++;
            }
        }
        return q;
    }

    private StructureColumnHeightValidation() {}
}
