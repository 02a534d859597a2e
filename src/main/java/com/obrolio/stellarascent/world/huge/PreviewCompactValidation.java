/*
 * Proves that the compact preview column path gives exactly the same blocks, surfaces and
 * heightmaps as the native generator, then times both paths against each other. validate runs only
 * when compact columns are enabled and the JVM property stellarascent.hugeClientValidation is
 * true. It checks the source generator and the amplified, nether and end presets, then a custom
 * density graph that must fall back, then runs the benchmark. Every phase reads the shared
 * PreviewCompactColumn.counts() counters before and after its work to show whether the compact
 * path really ran. Calls wrapped in PreviewCompactColumn.reference stand for the original path,
 * which must report zero fills.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.PreviewNoiseColumnAccess;

import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.util.List;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class PreviewCompactValidation {
	/**
	 * Each compact batch checksum is XORed into this volatile field, so the measured work has a
	 * result that is written out.
	 */
	private static volatile long sink;

	public static void validate(NoiseBasedChunkGenerator source, RandomState sourceRandom,
			LevelHeightAccessor height, HolderLookup.Provider registries) {
		// When compact columns are disabled there is nothing to prove, so the method returns
		// without checking anything.
		if (!PreviewCompactColumn.enabled()) return;
		// Boolean.getBoolean reads a JVM system property, so the property must be set to exactly
		// true or the method throws.
		if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
			throw new IllegalStateException("Compact preview proof requires disposable validation");
		long sourceFills = PreviewCompactColumn.counts().fills();
		int columns = run("source", source, sourceRandom, height);
		// If the fill counter did not move during the source run, the compact path never ran and
		// the parity checks prove nothing.
		if (PreviewCompactColumn.counts().fills() == sourceFills)
			throw new IllegalStateException("Source compact preview was not actually certified/used");
		for (ResourceKey<NoiseGeneratorSettings> key : List.of(NoiseGeneratorSettings.AMPLIFIED,
				NoiseGeneratorSettings.NETHER, NoiseGeneratorSettings.END)) {
			// Each preset reuses the source biome source and a fixed seed of 773, and its checked
			// column count is added to the total.
			var settingsHolder = registries.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(key);
			NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(
					source.getBiomeSource(), settingsHolder);
			columns += run(key.location().getPath(), generator, RandomState.create(
					settingsHolder.value(), registries.lookupOrThrow(Registries.NOISE), 773L), height);
		}
		unsupported(source, registries, height);
		microbenchmark(source, sourceRandom, height);
		StellarAscent.LOGGER.info("PRIVATE COMPACT COLUMN NATIVE PARITY PASSED: {} complete columns; every signed X/Z phase, A-B-A/chunk boundaries, both native and original private full-vector references; full-cell path and unsupported custom graph remain original", columns);
	}

	private static int run(String label, NoiseBasedChunkGenerator generator, RandomState random,
			LevelHeightAccessor height) {
		NoiseGeneratorSettings settings = generator.generatorSettings().value();
		NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(height);
		int size = noise.getCellWidth();
		int min = noise.minY();
		int max = min + noise.height();
		// Cell widths outside 1..16 are rejected before any sampling.
		if (size < 1 || size > 16) throw new IllegalStateException("Unexpected oracle noise width");
		PreviewNoiseCells full = new PreviewNoiseCells(generator, random, height);
		PreviewCompactColumn.Counts baseline = PreviewCompactColumn.counts();
		int columns = 0;
		// Both anchor chunks stay reachable until the reachabilityFence after the loop.
		NoiseChunk[] anchors = anchors(generator, random, height);
		// Each cell phase is checked near the origin and far out, plus across a chunk boundary and back (A-B-A).
		for (int group = 0; group < 2; group++) for (int dx = 0; dx < size; dx++)
			for (int dz = 0; dz < size; dz++) for (int step = 0; step < 3; step++) {
				// With size 4, group 0 and dx=1, dz=2, step 0 samples (-15,18), step 1 samples
				// (1,-14), and step 2 samples (-15,18) again. Group 1 moves the base to 131056, so
				// the same phase lands at (131057,-131054). This gives 2·size²·3 columns in all,
				// which is 96 for size 4.
				int base = group == 0 ? -16 : 131072 - 16;
				int x = base + dx + (step == 1 ? 16 : 0), z = -base + dz + (step == 1 ? -32 : 0);
				NoiseColumn source = generator.getBaseColumn(x, z, height, random);
				// The same column is built three ways: by the native generator, by the routed path
				// under the original reference mode, and by the routed path with compact columns
				// allowed.
				NoiseColumn reference = PreviewCompactColumn.reference(
						() -> column(generator, random, height, x, z));
				NoiseColumn actual = column(generator, random, height, x, z);
				// min - 1 marks a column with no non-air block.
				int top = min - 1;
				for (int y = min; y < max; y++) {
					BlockState expected = source.getBlock(y);
					// Block states are compared by identity, so all three paths must return the
					// same state instances.
					if (expected != reference.getBlock(y) || expected != actual.getBlock(y))
						throw new IllegalStateException("Compact " + label + " voxel differs at " + x + "," + y + "," + z + " step=" + step);
					if (!expected.isAir()) top = y;
				}
				// In an all-air column, firstAir is the minimum build height; otherwise it is one
				// above the highest non-air block, so top=63 gives 64.
				int firstAir = top < min ? height.getMinBuildHeight() : top + 1;
				PreviewSurfaceColumn surface = PreviewSurfaceColumn.sample(
						generator, random, height, x, z);
				PreviewSurfaceColumn referenceSurface = PreviewCompactColumn.reference(
						() -> PreviewSurfaceColumn.sample(generator, random, height, x, z));
				// The surface top block must match the native block at top, but only when the
				// column has a non-air block.
				if (surface.firstAir() != firstAir || referenceSurface.firstAir() != firstAir
						|| surface.top() != referenceSurface.top()
						|| top >= min && surface.top() != source.getBlock(top))
					throw new IllegalStateException("Compact " + label + " surface differs at " + x + "," + z);
				for (Heightmap.Types type : List.of(Heightmap.Types.WORLD_SURFACE_WG,
						Heightmap.Types.OCEAN_FLOOR_WG)) {
					// For both worldgen heightmap types, the native height must equal the routed
					// height and the routed height under the reference mode.
					int expected = generator.getBaseHeight(x, z, type, height, random);
					int routed = PreviewNoiseRouting.column(x, z, () -> generator.getBaseHeight(
							x, z, type, height, random));
					int original = PreviewCompactColumn.reference(() -> PreviewNoiseRouting.column(
							x, z, () -> generator.getBaseHeight(x, z, type, height, random)));
					if (expected != routed || expected != original)
						throw new IllegalStateException("Compact " + label + " heightmap differs at "
								+ x + "," + z + " " + type);
				}
				// Only the first eight columns also check the full-cell oracle. Sampling it must
				// not change any compact counter.
				if (columns < 8) {
					PreviewCompactColumn.Counts before = PreviewCompactColumn.counts();
					NoiseColumn reusable = full.column(x, z);
					for (int y = min; y < max; y++)
						if (reusable.getBlock(y) != source.getBlock(y))
							throw new IllegalStateException("Full-cell oracle differs under compact flag");
					if (!before.equals(PreviewCompactColumn.counts()))
						throw new IllegalStateException("Compact single-column shortcut entered the full-cell cache");
				}
				columns++;
			}
		PreviewCompactColumn.Counts after = PreviewCompactColumn.counts();
		long fills = after.fills() - baseline.fills();
		long fullSlots = after.fullSlots() - baseline.fullSlots();
		long compactSlots = after.compactSlots() - baseline.compactSlots();
		// Once any fill happened, the full slots must equal the compact slots times size². With
		// size 4 and 10 compact slots that is 160. At least one compact slot is required.
		if (fills > 0 && (fullSlots != compactSlots * size * size || compactSlots == 0))
			throw new IllegalStateException("Compact slot counter or vector shape differs");
		Reference.reachabilityFence(anchors);
		StellarAscent.LOGGER.info("PRIVATE COMPACT SOURCE PARITY PASSED: {} columns={} certifiedFills={} originalVectorSlots={} compactVectorSlots={}; unknown preset layouts may retain the exact full path", label, columns, fills, fullSlots, compactSlots);
		return columns;
	}

	private static NoiseChunk[] anchors(NoiseBasedChunkGenerator generator, RandomState random,
			LevelHeightAccessor height) {
		NoiseGeneratorSettings settings = generator.generatorSettings().value();
		NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(height);
		// The fluid picker comes from the generator through the mixin accessor.
		Aquifer.FluidPicker fluids = ((PreviewNoiseColumnAccess)generator).stellarAscent$fluids().get();
		NoiseChunk[] result = new NoiseChunk[2];
		for (int i = 0; i < 2; i++) {
			final int x = i;
			// Two noise chunks are acquired with cell count 1 at origin 0,0 inside routed columns
			// (0,0) and (1,1). Callers hold the array and fence it after their loops.
			result[i] = PreviewNoiseRouting.column(x, x, () ->
					PreviewNoiseReuse.acquire(1, random, 0, 0, noise,
							DensityFunctions.BeardifierMarker.INSTANCE, settings, fluids, Blender.empty()));
		}
		return result;
	}

	private static NoiseColumn column(NoiseBasedChunkGenerator generator, RandomState random,
			LevelHeightAccessor height, int x, int z) {
		// Runs the native base-column call inside PreviewNoiseRouting.column for the same x and z.
		// This routed path is the one compared against the plain getBaseColumn.
		return PreviewNoiseRouting.column(x, z, () -> generator.getBaseColumn(x, z, height, random));
	}

	/**
	 * Density falls linearly with Y, with a sign change at y=80: y=72 gives 1.0 and y=88 gives
	 * -1.0. Its range is unbounded, and codec throws, so this function cannot be serialized.
	 */
	private static final class Unsupported implements DensityFunction.SimpleFunction {
		public double compute(FunctionContext context) { return (80 - context.blockY()) * 0.125D; }
		public double minValue() { return Double.NEGATIVE_INFINITY; }
		public double maxValue() { return Double.POSITIVE_INFINITY; }
		public KeyDispatchDataCodec<? extends DensityFunction> codec() { throw new UnsupportedOperationException("Fixture-only density function"); }
	}

	private static void unsupported(NoiseBasedChunkGenerator source, HolderLookup.Provider registries,
			LevelHeightAccessor height) {
		NoiseGeneratorSettings base = source.generatorSettings().value();
		NoiseRouter routes = base.noiseRouter();
		// The router is copied unchanged except for the slot after
		// initialDensityWithoutJaggedness, which now holds the custom function wrapped in
		// cacheAllInCell.
		NoiseRouter altered = new NoiseRouter(routes.barrierNoise(), routes.fluidLevelFloodednessNoise(),
				routes.fluidLevelSpreadNoise(), routes.lavaNoise(), routes.temperature(), routes.vegetation(),
				routes.continents(), routes.erosion(), routes.depth(), routes.ridges(),
				routes.initialDensityWithoutJaggedness(), DensityFunctions.cacheAllInCell(new Unsupported()),
				routes.veinToggle(), routes.veinRidged(), routes.veinGap());
		NoiseGeneratorSettings settings = new NoiseGeneratorSettings(base.noiseSettings(), base.defaultBlock(),
				base.defaultFluid(), altered, base.surfaceRule(), base.spawnTarget(), base.seaLevel(),
				base.disableMobGeneration(), base.isAquifersEnabled(), base.oreVeinsEnabled(),
				base.useLegacyRandomSource());
		NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(source.getBiomeSource(), Holder.direct(settings));
		RandomState random = RandomState.create(settings, registries.lookupOrThrow(Registries.NOISE), 773L);
		PreviewCompactColumn.Counts baseline = PreviewCompactColumn.counts();
		// The columns checked are (-17,19), (-1,3), (0,2), (3,-1) and (16,-14).
		for (int x : new int[] {-17, -1, 0, 3, 16}) {
			int z = -x + 2;
			NoiseColumn expected = generator.getBaseColumn(x, z, height, random);
			NoiseColumn actual = column(generator, random, height, x, z);
			NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(height);
			for (int y = noise.minY(); y < noise.minY() + noise.height(); y++)
				if (expected.getBlock(y) != actual.getBlock(y))
					throw new IllegalStateException("Unsupported compact graph changed its native fallback");
		}
		// Unchanged counters show that the custom graph never took the compact path.
		if (!baseline.equals(PreviewCompactColumn.counts()))
			throw new IllegalStateException("Unsupported custom graph passed compact certification");
		StellarAscent.LOGGER.info("PRIVATE COMPACT UNSUPPORTED GRAPH PASSED: five signed/chunk-edge columns retain native full vectors");
	}

	private static void microbenchmark(NoiseBasedChunkGenerator generator, RandomState random,
			LevelHeightAccessor height) {
		final int batches = 8, columns = 32;
		Random positions = new Random(5832771L);
		int[] xs = new int[columns], zs = new int[columns];
		// Each X is a random multiple of 16 in [-1048576, 1048560] plus i % 4, and Z adds i / 4 %
		// 4. For example, i=13 adds 1 to X and 3 to Z.
		for (int i = 0; i < columns; i++) { xs[i] = positions.nextInt(-65536, 65536) * 16 + i % 4; zs[i] = positions.nextInt(-65536, 65536) * 16 + i / 4 % 4; }
		NoiseChunk[] anchors = anchors(generator, random, height);
		com.sun.management.ThreadMXBean allocator = null;
		java.lang.management.ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
		// Allocation is measured only when the platform thread bean supports per-thread allocation
		// counting and has it enabled; otherwise allocator stays null.
		if (mxBean instanceof com.sun.management.ThreadMXBean candidate && candidate.isThreadAllocatedMemorySupported() && candidate.isThreadAllocatedMemoryEnabled()) allocator = candidate;
		long thread = Thread.currentThread().threadId();
		// Two warm-up rounds without allocation counting also run same, so they already require
		// identical output.
		for (int i = 0; i < 2; i++) same(measure(true, generator, random, height, xs, zs, null, thread), measure(false, generator, random, height, xs, zs, null, thread));
		long originalMean = 0, compactMean = 0, originalBytes = 0, compactBytes = 0, fills = 0; boolean bytes = true;
		// Alternate which path runs first so warm-up and cache effects do not favour one side.
		for (int i = 0; i < batches; i++) {
			Batch original, compact;
			if ((i & 1) == 0) {
				original = measure(true, generator, random, height, xs, zs, allocator, thread);
				compact = measure(false, generator, random, height, xs, zs, allocator, thread);
			} else {
				compact = measure(false, generator, random, height, xs, zs, allocator, thread);
				original = measure(true, generator, random, height, xs, zs, allocator, thread);
			}
			same(original, compact);
			originalMean += original.nanos; compactMean += compact.nanos;
			// A negative byte count means allocation was not measured. If any batch lacks it, both
			// byte averages are logged as -1.
			originalBytes += Math.max(0, original.bytes); compactBytes += Math.max(0, compact.bytes);
			bytes &= original.bytes >= 0 && compact.bytes >= 0;
			fills += compact.fills; sink ^= compact.checksum;
		}
		Reference.reachabilityFence(anchors);
		// The averages are totals divided by 8·32 = 256 columns.
		double samples = batches * columns;
		StellarAscent.LOGGER.info("PRIVATE COMPACT MICROBENCH PASSED: {} alternating batches x{} complete columns/path; original {} ns/column {} Java bytes/column; compact {} ns/column {} Java bytes/column; certified fills={}; no GC requests, same exact block-state checksum, not an FPS estimate", batches, columns, originalMean / samples, bytes ? originalBytes / samples : -1D, compactMean / samples, bytes ? compactBytes / samples : -1D, fills);
	}

	private static Batch measure(boolean original, NoiseBasedChunkGenerator generator, RandomState random,
			LevelHeightAccessor height, int[] xs, int[] zs, com.sun.management.ThreadMXBean allocator, long thread) {
		// The original side runs inside PreviewCompactColumn.reference, so same can require that
		// it records zero fills.
		return original ? PreviewCompactColumn.reference(() -> timed(generator, random, height, xs, zs, allocator, thread))
				: timed(generator, random, height, xs, zs, allocator, thread);
	}

	private static Batch timed(NoiseBasedChunkGenerator generator, RandomState random, LevelHeightAccessor height,
			int[] xs, int[] zs, com.sun.management.ThreadMXBean allocator, long thread) {
		NoiseSettings noise = generator.generatorSettings().value().noiseSettings().clampToHeightAccessor(height);
		long baseFills = PreviewCompactColumn.counts().fills();
		long startBytes = allocator == null ? -1 : allocator.getThreadAllocatedBytes(thread);
		long started = System.nanoTime(), checksum = 5832771L, result = 0;
		for (int index = 0; index < xs.length; index++) {
			NoiseColumn column = column(generator, random, height, xs[index], zs[index]);
			for (int y = noise.minY(); y < noise.minY() + noise.height(); y++) {
				// The checksum rotates left by 7 and XORs each block state's identity hash, so it
				// depends on both the state instances and their order.
				checksum = Long.rotateLeft(checksum, 7) ^ Integer.toUnsignedLong(System.identityHashCode(column.getBlock(y)));
				result++;
			}
		}
		long nanos = System.nanoTime() - started;
		long endBytes = allocator == null ? -1 : allocator.getThreadAllocatedBytes(thread);
		// Bytes become -1 when either reading is unavailable. Fills is the change in the shared
		// counter across this batch.
		return new Batch(nanos, startBytes < 0 || endBytes < 0 ? -1 : endBytes - startBytes, checksum,
				result, PreviewCompactColumn.counts().fills() - baseFills);
	}

	private static void same(Batch original, Batch compact) {
		// Passing requires equal checksums and block counts, zero fills on the original path and
		// at least one fill on the compact path.
		if (original.checksum != compact.checksum || original.references != compact.references
				|| original.fills != 0 || compact.fills <= 0)
			throw new IllegalStateException("Compact microbenchmark changed output or bypassed the experiment: original="
					+ original + " compact=" + compact);
	}

	private static record Batch(long nanos, long bytes, long checksum, long references, long fills) {}

	private PreviewCompactValidation() {}
}
