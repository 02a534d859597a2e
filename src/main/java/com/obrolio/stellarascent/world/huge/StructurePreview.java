/*
 * Previews a generated structure without a real level: a dynamic proxy stands in for
 * WorldGenLevel, every structure piece post-processes into it, and the recorded block writes are
 * turned into coloured exposed faces. Block reads check the write map first, then fall back to
 * noise columns held in a bounded column memo. Heightmap queries go through an optional
 * per-preview height memo that can answer from columns already retained before asking the
 * generator. Each instance owns its writes, columns, chunks and random source, so sample builds a
 * fresh one per structure. A static probe gated by system properties counts height queries and can
 * dump a JSON trace, and two fixture methods place an ocean monument and a gravity template twice,
 * requiring identical writes and faces between retained and reference sampling.
 */
package com.obrolio.stellarascent.world.huge;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrolio.stellarascent.StellarAscent;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces;
import net.minecraft.world.level.levelgen.structure.templatesystem.GravityProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Runs vanilla structure post-processing against a sparse, in-memory
 * world and converts the final block writes to a bounded set of exposed block
 * faces.
 */
public final class StructurePreview implements InvocationHandler {
    /**
     * Face budget of 24576 (1536 * 16); mesh tries cell sizes 1, 2, 4 and 8 in turn and returns
     * the first result at or under this count, or an empty list if even size 8 exceeds it.
     */
    public static final int MAX_FACES = 1536 * 16;
    /**
     * Capacity handed to each lazily created StructureHeightMemo; it is also logged as the bound
     * next to the probe's maxEntries.
     */
    private static final int HEIGHT_MEMO_LIMIT = 2048;

    /**
     * x, y and z are the minimum corner of a cell in blocks (cell index times size), side indexes
     * mesh's delta table (0 -x, 1 +x, 2 -y, 3 +y, 4 -z, 5 +z), color is a map colour value and
     * size is the cell edge length.
     */
    public record Face(int x, int y, int z, int side, int color, int size) {
        public Face {
            // && binds tighter than ||, so this rejects a side outside 0..5 or a size other than
            // 1, 2, 4 or 8.
            if (side < 0 || side > 5 || size != 1 && size != 2 && size != 4 && size != 8)
                throw new IllegalArgumentException("Invalid structure face");
        }
    }

    /**
     * REFERENCE_HEIGHTS turns off height memoization in every preview; REFERENCE_COLUMNS is passed
     * as referenceColumns by sample, which sizes the column memo as if retention were not allowed.
     */
    private static final boolean REFERENCE_HEIGHTS = Boolean.getBoolean("stellarascent.referenceStructurePreviewHeights");
    private static final boolean REFERENCE_COLUMNS = Boolean.getBoolean("stellarascent.referenceStructurePreviewColumns");
    /**
     * Performance counters need both the validation and the performance properties.
     */
    private static final boolean PERFORMANCE = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    /**
     * Tracing additionally needs its own property; TRACE_IDS stays null otherwise and is only read
     * when HEIGHT_TRACE is true.
     */
    private static final boolean HEIGHT_TRACE = PERFORMANCE
            && Boolean.getBoolean("stellarascent.structureHeightTrace");
    private static final AtomicInteger TRACE_IDS = HEIGHT_TRACE ? new AtomicInteger() : null;
    /**
     * Lets uncachedHeight turn the ordinal key used by the height memo back into a heightmap type
     * without calling values() on each query.
     */
    private static final Heightmap.Types[] HEIGHT_TYPES = Heightmap.Types.values();

    /** Diagnostic counters for height queries, only kept during performance runs. */
    private static final class HeightProbe {
        /**
         * eligible counts queries that reach the memo and uncached those that skip it; hits and
         * misses split the eligible ones by whether the memo's hit count moved.
         */
        final LongAdder queries = new LongAdder();
        final LongAdder eligible = new LongAdder();
        final LongAdder hits = new LongAdder();
        final LongAdder misses = new LongAdder();
        final LongAdder uncached = new LongAdder();
        final LongAdder failures = new LongAdder();
        final LongAdder instances = new LongAdder();
        final AtomicInteger maxEntries = new AtomicInteger();
        final LongAdder retainedColumns = new LongAdder();
        final LongAdder nativeCalls = new LongAdder();
        final StructureHeightTrace trace = HEIGHT_TRACE ? new StructureHeightTrace() : null;
        /**
         * Each probe gets the next id, which keeps trace file names distinct across resets.
         */
        final int traceId = HEIGHT_TRACE ? TRACE_IDS.incrementAndGet() : 0;
    }

    /**
     * Shared by all previews and replaced by resetHeightMemoProbe; queries read it afresh, so
     * counts go to whichever probe is current at the time.
     */
    private static volatile HeightProbe heightProbe = PERFORMANCE ? new HeightProbe() : null;
    private final RegistryAccess registry;
    private final ChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor height;
    private final long seed;
    private final DimensionType dimension;
    /**
     * Keyed by BlockPos.asLong, so the last write to a position wins; removals store air so later
     * reads see air instead of the underlying noise block.
     */
    private final Map<Long, BlockState> writes = new HashMap<>();
    private final StructureColumnMemo<NoiseColumn> columns;
    /**
     * Defaults to nativeColumn; the fixtures substitute recording or fixed samplers.
     */
    private final StructureColumnMemo.Sampler<NoiseColumn> columnSampler;
    private final PreviewNoiseCells noiseCells;
    /**
     * Created on the first memoized height query, so previews that never ask for heights never
     * allocate one.
     */
    private StructureHeightMemo heightMemo;
    private final boolean memoHeights;
    private final StructureHeightMemo.Sampler heightSampler;
    /**
     * When null, uncachedHeight never reads heights from retained columns and always asks the
     * generator.
     */
    private final StructureColumnHeight.Range retainedHeightRange;
    // Where the last height came from: 1 memo hit, 2 retained column, 3 native query.
    private int lastHeightSource;
    /**
     * Counts heights answered from retained columns; the gravity fixture requires it between 64
     * and 192 in the candidate and 0 in the reference.
     */
    private long retainedColumnReads;
    /**
     * Proto chunks created on demand by the getChunk case, one per chunk coordinate.
     */
    private final Map<Long, ProtoChunk> chunks = new HashMap<>();
    private final WorldGenLevel view;
    /**
     * One source seeded from the world seed is shared by all pieces in order, so two previews of
     * the same start with the same seed draw the same sequence.
     */
    private final RandomSource rng;

    private StructurePreview(RegistryAccess registry, ChunkGenerator generator,
            RandomState random, LevelHeightAccessor height, long seed,
            DimensionType dimension, BoundingBox bounds, boolean referenceColumns,
            StructureColumnMemo.Sampler<NoiseColumn> columnSampler, boolean originalRetainedHeights) {
        this.registry = registry;
        this.generator = generator;
        this.random = random;
        this.height = height;
        this.seed = seed;
        this.dimension = dimension;
        this.rng = RandomSource.create(seed);
        // Only noise-based generators get the preview noise cells; otherwise nativeColumn asks the
        // generator for base columns directly.
        this.noiseCells = generator instanceof NoiseBasedChunkGenerator noise
                ? new PreviewNoiseCells(noise, random, height) : null;
        // Memoizing heights and retaining columns both depend on this: a noise-based generator, a
        // non-null height accessor, and both class checks in StructureHeightMemo passing.
        boolean immutableNoise = generator instanceof NoiseBasedChunkGenerator && height != null
                && StructureHeightMemo.noiseClass(generator.getClass(), NoiseBasedChunkGenerator.class,
                        VanillaSourceLevels.class)
                && StructureHeightMemo.fixedHeightClass(height.getClass(), LevelHeightAccessor.class);
        this.memoHeights = !REFERENCE_HEIGHTS && immutableNoise;
        int minX = bounds.minX(), maxX = bounds.maxX(), minZ = bounds.minZ(), maxZ = bounds.maxZ();
        // Capacity depends on the footprint and level height; retention is requested only when
        // reference columns are off and the noise passed the checks above.
        this.columns = new StructureColumnMemo<>(StructureColumnMemo.capacity(
                minX, maxX, minZ, maxZ, height.getHeight(), !referenceColumns && immutableNoise));
        this.columnSampler = columnSampler == null ? this::nativeColumn : columnSampler;
        // Left null when heights are not memoized, because baseHeight then goes straight to
        // nativeHeight.
        this.heightSampler = memoHeights ? this::uncachedHeight : null;
        // The clamped noise settings are computed only when heights are memoized and the original
        // height path was not requested; their minY, height and cell height, together with the
        // minimum build height, define the range used to read heights out of retained columns.
        NoiseSettings settings = memoHeights && !originalRetainedHeights
                ? ((NoiseBasedChunkGenerator) generator).generatorSettings().value()
                        .noiseSettings().clampToHeightAccessor(height) : null;
        this.retainedHeightRange = settings == null ? null
                : StructureColumnHeight.range(settings.minY(), settings.height(), settings.getCellHeight(),
                        height.getMinBuildHeight());
        // Every WorldGenLevel call on view, including default methods, arrives in invoke on this
        // instance.
        this.view = (WorldGenLevel) Proxy.newProxyInstance(WorldGenLevel.class.getClassLoader(),
                new Class[] { WorldGenLevel.class }, this);
    }

    /**
     * Builds a fresh preview per call, so writes, columns and memos are never shared between
     * structures.
     */
    public static List<Face> sample(StructureStart start, RegistryAccess registry,
            ChunkGenerator generator, RandomState random, LevelHeightAccessor height,
            long seed, DimensionType dimension, int shift) {
        return new StructurePreview(registry, generator, random, height, seed, dimension,
                start.getBoundingBox(), REFERENCE_COLUMNS, null, false).place(start, shift);
    }

    private List<Face> place(StructureStart start, int shift) {
        BoundingBox chunkBounds = start.getBoundingBox();
        // Clips placement to the structure's bounds widened by 8 blocks on x and z over the full
        // build height; bounds minX 100 gives a clip minX of 92.
        BoundingBox clip = new BoundingBox(chunkBounds.minX() - 8, height.getMinBuildHeight(),
                chunkBounds.minZ() - 8, chunkBounds.maxX() + 8,
                height.getMaxBuildHeight() - 1, chunkBounds.maxZ() + 8);
        // The pivot passed to every piece is the first piece's centre x/z at that piece's minY;
        // getFirst throws if the start has no pieces.
        BoundingBox first = start.getPieces().getFirst().getBoundingBox();
        BlockPos center = new BlockPos(first.getCenter().getX(), first.minY(),
                first.getCenter().getZ());
        // Pieces run in list order against the same writes and random source, so later pieces read
        // earlier pieces' blocks through state.
        for (StructurePiece piece : start.getPieces())
            try {
                piece.postProcess(view, null, generator, rng, clip,
                        new ChunkPos(piece.getBoundingBox().getCenter()), center);
            } catch (EntityMarker ignored) {
                // The piece asked for the real level; the rest of its placement is skipped.
            }
        return mesh(writes, view, shift);
    }

    /**
     * Lookup order is recorded write, then air outside the build height, then the noise column's
     * block at y, loaded through the column memo.
     */
    private BlockState state(BlockPos p) {
        BlockState written = writes.get(p.asLong());
        if (written != null) return written;
        if (height.isOutsideBuildHeight(p)) return Blocks.AIR.defaultBlockState();
        // Called before each column read, so the column memo is never touched without this check.
        PreviewWorkBudget.checkpoint();
        return columns.sample(p.getX(), p.getZ(), columnSampler).getBlock(p.getY());
    }

    private NoiseColumn nativeColumn(int x, int z) {
        return noiseCells == null ? generator.getBaseColumn(x, z, height, random)
                : noiseCells.column(x, z);
    }

    /**
     * Places a fixed ocean monument while recording the noise columns it reads,
     * then places it again from only those columns with reference retention,
     * and requires identical writes and faces before checking gravity placement.
     */
    public static void validateColumnReuse(RegistryAccess registry,
            NoiseBasedChunkGenerator generator, RandomState random,
            LevelHeightAccessor height, long seed, DimensionType dimension) {
        // Refuses to run unless the validation property is set.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Fixture only");
        if (PreviewNoiseRouting.active())
            throw new IllegalStateException("Structure-column reference must begin outside private routing");
        Structure monument = registry.registryOrThrow(Registries.STRUCTURE)
                .getHolderOrThrow(BuiltinStructures.OCEAN_MONUMENT).value();
        // Each call builds an equal start from the same fixed random seed and position, so both
        // runs begin from identical, unshared pieces.
        Supplier<StructureStart> start = () -> new StructureStart(monument,
                new ChunkPos(-2, -3), 0, new PiecesContainer(List.of(
                        new OceanMonumentPieces.MonumentBuilding(RandomSource.create(473617L),
                                -32, -48, Direction.NORTH))));
        StructureStart originalStart = start.get();
        PreviewNoiseCells reference = new PreviewNoiseCells(generator, random, height);
        var expectedColumns = new HashMap<Long, NoiseColumn>();
        // Records every column the first run requests, keyed by x/z packed with the chunk-position
        // helper.
        StructureColumnMemo.Sampler<NoiseColumn> expectedSampler = (x, z) -> {
            NoiseColumn column = reference.column(x, z);
            expectedColumns.put(net.minecraft.world.level.ChunkPos.asLong(x, z), column);
            return column;
        };
        // The reference run uses retention-capable sizing, the recording sampler and the retained
        // height path.
        StructurePreview expected = new StructurePreview(registry, generator, random,
                height, seed, dimension, originalStart.getBoundingBox(), false, expectedSampler, false);
        List<Face> expectedFaces = expected.place(originalStart, 0);
        Map<Long, NoiseColumn> exactColumns = Map.copyOf(expectedColumns);
        List<Long> ordered = new ArrayList<>(exactColumns.keySet());
        Collections.sort(ordered);
        int checked = 0;
        // Checks about eight evenly spaced recorded columns against fresh generator columns; with
        // 100 columns the step is 12, giving indexes 0, 12, ..., 96, which is nine checks.
        for (int index = 0; index < ordered.size(); index += Math.max(1, ordered.size() / 8)) {
            long key = ordered.get(index);
            int x = net.minecraft.world.level.ChunkPos.getX(key), z = net.minecraft.world.level.ChunkPos.getZ(key);
            NoiseColumn natural = generator.getBaseColumn(x, z, height, random);
            NoiseColumn retained = exactColumns.get(key);
            for (int y = height.getMinBuildHeight(); y < height.getMaxBuildHeight(); y++) {
                // States are compared by identity over the whole build height.
                if (retained.getBlock(y) != natural.getBlock(y))
                    throw new IllegalStateException("Structure-column original native input differs at "
                            + x + "," + y + "," + z);
            }
            checked++;
        }
        StructureStart candidateStart = start.get();
        // The second run may only read columns the first run read, and fails on any other.
        StructureColumnMemo.Sampler<NoiseColumn> fixedSampler = (x, z) -> {
            NoiseColumn column = exactColumns.get(net.minecraft.world.level.ChunkPos.asLong(x, z));
            if (column == null)
                throw new IllegalStateException("Original monument requested a different source column: "
                        + x + "," + z);
            return column;
        };
        // Reference column sizing plus the original height path, so any difference in writes would
        // come from how columns are retained.
        StructurePreview fixed = new StructurePreview(registry, generator, random, height,
                seed, dimension, candidateStart.getBoundingBox(), true, fixedSampler, true);
        List<Face> candidateFaces = fixed.place(candidateStart, 0);
        if (!expected.writes.equals(fixed.writes) || !expectedFaces.equals(candidateFaces))
            throw new IllegalStateException("Structure-column reuse changed monument writes or exposed faces");
        // Rejects a run too small to prove anything: at least 1000 writes and 100 faces, one
        // reference load per distinct column, a capacity above 2048, and at least four times as
        // many loads in the second run.
        if (expected.writes.size() < 1000 || expectedFaces.size() < 100
                || expected.columns.loads() != exactColumns.size()
                || expected.columns.capacity() <= 2048
                || fixed.columns.loads() < expected.columns.loads() * 4L)
            throw new IllegalStateException(
                    "Structure-column proof did not exercise the real layer-major footprint: writes="
                            + expected.writes.size() + " faces=" + expectedFaces.size()
                            + " candidate=" + expected.columns.loads() + " original=" + fixed.columns.loads());
        StellarAscent.LOGGER.info("STRUCTURE COLUMN RETENTION PARITY PASSED: "
                + "actual monument {} identical writes and {} identical faces; {} original FIFO loads versus {} exact native loads; {}/{} bounded retained columns, {} independently checked complete native inputs",
                expected.writes.size(), expectedFaces.size(), fixed.columns.loads(),
                expected.columns.loads(), expected.columns.size(), expected.columns.capacity(), checked);
        validateGravityPlacement(registry, generator, random, height, seed, dimension);
    }

    private static void validateGravityPlacement(RegistryAccess registry,
            NoiseBasedChunkGenerator generator, RandomState random, LevelHeightAccessor height,
            long seed, DimensionType dimension) {
        // An 8 by 8 column footprint from -32..-25 on x and -48..-41 on z, matching the template
        // placed below.
        BoundingBox bounds = new BoundingBox(-32, height.getMinBuildHeight(), -48,
                -25, height.getMaxBuildHeight() - 1, -41);
        StructurePreview candidate = new StructurePreview(registry, generator, random, height, seed,
                dimension, bounds, false, null, false);
        // Same footprint; only the last argument differs, so exactly one of the two should compute
        // a retained height range, which the next check requires.
        StructurePreview expected = new StructurePreview(registry, generator, random, height, seed,
                dimension, bounds, false, null, true);
        if (candidate.retainedHeightRange == null || expected.retainedHeightRange != null)
            throw new IllegalStateException("Actual gravity placement did not isolate retained versus original native height producers");
        for (int x = bounds.minX(); x <= bounds.maxX(); x++)
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                // Initialize, not consume, the retained source that the custom
                // heightmap lookups below are expected to read.
                candidate.columns.sample(x, z, candidate.columnSampler);
                expected.columns.sample(x, z, expected.columnSampler);
            }
        // Builds an 8x3x8 template in NBT whose block states alternate between stone and glass by
        // the parity of x + y + z, giving 192 blocks.
        CompoundTag tag = new CompoundTag();
        ListTag palette = new ListTag();
        for (String block : List.of("minecraft:stone", "minecraft:glass")) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", block);
            palette.add(entry);
        }
        tag.put("palette", palette);
        tag.put("size", integerList(8, 3, 8));
        tag.put("entities", new ListTag());
        ListTag blocks = new ListTag();
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 8; x++)
                for (int z = 0; z < 8; z++) {
                    CompoundTag entry = new CompoundTag();
                    entry.put("pos", integerList(x, y, z));
                    entry.putInt("state", (x + y + z) & 1);
                    blocks.add(entry);
                }
        tag.put("blocks", blocks);
        StructureTemplate template = new StructureTemplate();
        template.load(registry.lookupOrThrow(Registries.BLOCK), tag);
        // GravityProcessor makes placement ask for WORLD_SURFACE_WG heights, which reach the
        // proxy's getHeight case and so baseHeight.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setIgnoreEntities(true).setKnownShape(true)
                .addProcessor(new GravityProcessor(Heightmap.Types.WORLD_SURFACE_WG, 0));
        BlockPos placeAt = new BlockPos(-32, 0, -48);
        // Both placements use equally seeded random sources and separate settings copies so they
        // run under the same inputs.
        if (!template.placeInWorld(candidate.view, placeAt, placeAt, settings,
                RandomSource.create(seed), 3)
                || !template.placeInWorld(expected.view, placeAt, placeAt,
                settings.copy(), RandomSource.create(seed), 3))
            throw new IllegalStateException("Original gravity template failed to place");
        List<Face> candidateFaces = mesh(candidate.writes, candidate.view, 0);
        List<Face> expectedFaces = mesh(expected.writes, expected.view, 0);
        // Requires equal writes and faces, all 192 template blocks written, at least 100 faces,
        // between 64 and 192 retained height reads in the candidate, and none in the reference.
        if (!candidate.writes.equals(expected.writes) || !candidateFaces.equals(expectedFaces)
                || candidate.writes.size() != 192 || candidateFaces.size() < 100
                || candidate.retainedColumnReads < 64
                || candidate.retainedColumnReads > 192
                || expected.retainedColumnReads != 0)
            throw new IllegalStateException("Real GravityProcessor changed complete writes/faces or did not exercise retained columns: writes="
                    + candidate.writes.size() + " faces=" + candidateFaces.size() + " retained="
                    + candidate.retainedColumnReads + " reference=" + expected.retainedColumnReads);
        StellarAscent.LOGGER.info(
                "STRUCTURE GRAVITY HEIGHT PLACEMENT PARITY PASSED: actual original template +GravityProcessor, "
                        + "{} identical complete block writes and {} identical exposed faces; {} already-retained native heights versus unchanged reference native queries, no column fills on height misses",
                candidate.writes.size(), candidateFaces.size(), candidate.retainedColumnReads);
    }

    /**
     * Builds a list of integer tags, as the template's size and pos entries expect.
     */
    private static ListTag integerList(int... values) {
        ListTag list = new ListTag();
        for (int value : values)
            list.add(IntTag.valueOf(value));
        return list;
    }

    /**
     * Thrown by the getLevel case and caught in place; with no message, cause, suppression or
     * stack trace it is cheap to throw per piece.
     */
    private static final class EntityMarker extends RuntimeException {
        private EntityMarker() {
            super(null, null, false, false);
        }
    }

    private int baseHeight(int x, int z, Heightmap.Types type) {
        // Every height query passes this check, whether or not it is memoized.
        PreviewWorkBudget.checkpoint();
        // Reading the probe once keeps a concurrent reset from splitting one query's counts across
        // two probes.
        HeightProbe probe = PERFORMANCE ? heightProbe : null;
        if (probe != null) probe.queries.increment();
        try {
            if (!memoHeights) {
                if (probe != null) probe.uncached.increment();
                return nativeHeight(x, z, type);
            }
            if (probe != null) probe.eligible.increment();
            StructureHeightMemo memo = heightMemo;
            if (memo == null) {
                heightMemo = memo = new StructureHeightMemo(HEIGHT_MEMO_LIMIT);
                if (probe != null) probe.instances.increment();
            }
            // Comparing the memo's hit count before and after sample tells a hit from a miss
            // without changing the memo's interface.
            long hits = memo.hits();
            // Set to memo hit first; on a miss the sampler runs and uncachedHeight overwrites it
            // with 2 or 3, so after sample it names the real source.
            if (HEIGHT_TRACE) lastHeightSource = 1;
            // Keyed by exact x, z and heightmap type ordinal; misses go through heightSampler to
            // uncachedHeight.
            int value = memo.sample(x, z, type.ordinal(), heightSampler);
            if (probe != null) {
                if (memo.hits() != hits) probe.hits.increment();
                else probe.misses.increment();
                probe.maxEntries.accumulateAndGet(memo.size(), Math::max);
            }
            if (probe != null && probe.trace != null)
                probe.trace.record(this, x, z, type.ordinal(), value, lastHeightSource);
            return value;
        } catch (RuntimeException | Error failure) {
            if (probe != null) probe.failures.increment();
            throw failure;
        }
    }

    private int uncachedHeight(int x, int z, int type) {
        // peek only looks at columns already held and never loads one, so a height miss does not
        // fill the column memo.
        NoiseColumn column = retainedHeightRange == null ? null : columns.peek(x, z);
        if (column != null) {
            int value = StructureColumnHeight.sample(column, HEIGHT_TYPES[type], retainedHeightRange);
            retainedColumnReads++;
            HeightProbe probe = PERFORMANCE ? heightProbe : null;
            if (probe != null) probe.retainedColumns.increment();
            if (HEIGHT_TRACE) lastHeightSource = 2;
            return value;
        }
        int value = nativeHeight(x, z, HEIGHT_TYPES[type]);
        HeightProbe probe = PERFORMANCE ? heightProbe : null;
        if (probe != null) probe.nativeCalls.increment();
        if (HEIGHT_TRACE) lastHeightSource = 3;
        return value;
    }

    private int nativeHeight(int x, int z, Heightmap.Types type) {
        // The generator's height query runs inside PreviewNoiseRouting.column for the same x and
        // z.
        return PreviewNoiseRouting.column(x, z,
                () -> generator.getBaseHeight(x, z, type, height, random));
    }

    public static void resetHeightMemoProbe() {
        // Replacing the probe starts all counters and the trace from zero; outside performance
        // mode it does nothing.
        if (PERFORMANCE) heightProbe = new HeightProbe();
    }

    public static void reportHeightMemoProbe(int frames) {
        HeightProbe probe = PERFORMANCE ? heightProbe : null;
        if (probe == null) return;
        StellarAscent.LOGGER.info("STRUCTURE HEIGHT EXACT REUSE: frames={} queries={} eligibleMemoQueries={} hits={} successfulMemoMisses={} retainedColumnReads={} originalNativeCalls={} uncachedQueries={} failedQueries={} cacheInstances={} maxEntries={}/{}; per-sandbox exact x/z/heightmap type, checkpoint on every query, reference={}",
                frames, probe.queries.sum(), probe.eligible.sum(), probe.hits.sum(), probe.misses.sum(),
                probe.retainedColumns.sum(), probe.nativeCalls.sum(), probe.uncached.sum(),
                probe.failures.sum(), probe.instances.sum(), probe.maxEntries.get(), HEIGHT_MEMO_LIMIT,
                REFERENCE_HEIGHTS);
        // A trace file is written only when tracing was enabled for this probe.
        if (probe.trace != null) writeHeightTrace(probe);
    }

    private static void writeHeightTrace(HeightProbe probe) {
        StructureHeightTrace.Image image = probe.trace.freeze();
        Map<String, Object> report = StructureHeightTrace.summary(image);
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Object> entry : report.entrySet())
            root.addProperty(entry.getKey(), (Number) entry.getValue());
        root.addProperty("meaning",
                "Diagnostic completed successful-query prefix from one real sandbox; first-seen keys are prefix-unique, not guaranteed first-ever. Repeated misses after a captured successful query prove direct-map replacement. Source 1=height-memo hit,2=already-retained complete column,3=unchanged original native query. Capture disabled unless explicit structureHeightTrace plus disposable performance fixture.");
        root.addProperty("rowFormat", "[x,z,heightmapTypeOrdinal,result,source]");
        JsonArray rows = new JsonArray();
        for (int i = 0; i < image.xs().length; i++) {
            JsonArray row = new JsonArray();
            row.add(image.xs()[i]);
            row.add(image.zs()[i]);
            row.add(image.types()[i]);
            row.add(image.values()[i]);
            row.add(image.sources()[i]);
            rows.add(row);
        }
        root.add("rows", rows);
        // Any character other than a letter, digit, underscore or hyphen becomes an underscore;
        // "run 1/a" becomes "run_1_a".
        String label = System.getProperty("stellarascent.hugeClientPerformanceLabel", "starting-planet")
                .replaceAll("[^A-Za-z0-9_-]", "_");
        Path path = Path.of("../../work/structure-height-" + label + "-trace-" + probe.traceId + ".json");
        try {
            // CREATE_NEW fails if the file already exists, and that failure is rethrown as an
            // IllegalStateException.
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot save bounded structure-height query trace", failure);
        }
        StellarAscent.LOGGER.info("STRUCTURE HEIGHT QUERY TRACE SAVED: {} path={}", report, path);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Taken from the first argument only when it is a BlockPos; the cases that use p rely on
        // the call having one there.
        BlockPos p = args != null && args.length > 0 && args[0] instanceof BlockPos b ? b : null;
        return switch (method.getName()) {
            case "getBlockState" -> state(p);
            case "getFluidState" -> state(p).getFluidState();
            case "setBlock" -> {
                // Throws once the map already holds more than 300000 positions, even when the call
                // would only overwrite one.
                if (writes.size() > 300000) throw new IllegalStateException("Structure preview write budget exceeded");
                // Update flags are ignored and the call always reports success.
                writes.put(p.asLong(), (BlockState) args[1]);
                yield true;
            }
            case "removeBlock", "destroyBlock" -> {
                writes.put(p.asLong(), Blocks.AIR.defaultBlockState());
                yield true;
            }
            // The two-argument lookup returns an empty Optional, the one-argument lookup null, so
            // no block entity is ever seen.
            case "getBlockEntity" -> args.length > 1 ? Optional.<net.minecraft.world.level.block.entity.BlockEntity>empty() : null;
            case "addFreshEntity" -> false;
            // Ends the current piece's placement; place catches this and moves on to the next
            // piece.
            case "getLevel" -> throw new EntityMarker();
            case "setCurrentlyGenerating", "addFreshEntityWithPassengers", "scheduleTick", "levelEvent", "playSound", "addParticle" -> null;
            case "ensureCanWrite", "hasChunk", "hasChunkAt" -> true;
            case "getRandom" -> rng;
            case "getSeed" -> seed;
            // With no arguments this is the level height; otherwise the arguments are heightmap
            // type, x and z, answered through baseHeight.
            case "getHeight" -> args == null || args.length == 0
                    ? height.getHeight()
                    : baseHeight((int) args[1], (int) args[2], (Heightmap.Types) args[0]);
            case "getHeightmapPos" -> {
                BlockPos pos = (BlockPos) args[1];
                yield new BlockPos(pos.getX(), baseHeight(pos.getX(), pos.getZ(),
                        (Heightmap.Types) args[0]), pos.getZ());
            }
            case "getMinBuildHeight" -> height.getMinBuildHeight();
            case "getSeaLevel" -> generator.getSeaLevel();
            case "registryAccess" -> registry;
            case "dimensionType" -> dimension;
            case "enabledFeatures" -> FeatureFlags.DEFAULT_FLAGS;
            // Block coordinates are turned into quart coordinates by >> 2, so block x 37 samples
            // biome x 9.
            case "getBiome" -> generator.getBiomeSource().getNoiseBiome(
                    p.getX() >> 2, p.getY() >> 2, p.getZ() >> 2, random.sampler());
            case "getNoiseBiome" -> generator.getBiomeSource().getNoiseBiome((int) args[0],
                    (int) args[1], (int) args[2], random.sampler());
            case "isClientSide" -> false;
            case "blockUpdated" -> null;
            case "getChunk" -> {
                // Accepts either a BlockPos, converted to chunk coordinates by >> 4, or explicit
                // chunk x and z; the cached ProtoChunk is returned on repeat calls.
                int x = p != null ? p.getX() >> 4 : (int) args[0];
                int z = p != null ? p.getZ() >> 4 : (int) args[1];
                yield chunks.computeIfAbsent(net.minecraft.world.level.ChunkPos.asLong(x, z),
                        k -> new ProtoChunk(new net.minecraft.world.level.ChunkPos(x, z),
                                UpgradeData.EMPTY, height,
                                registry.registryOrThrow(Registries.BIOME), null));
            }
            case "isStateAtPosition" -> ((Predicate<BlockState>) args[1]).test(state(p));
            case "isFluidAtPosition" -> ((Predicate<net.minecraft.world.level.material.FluidState>) args[1]).test(state(p).getFluidState());
            case "gameEvent" -> null;
            case "getBrightness", "getRawBrightness", "getMaxLocalRawBrightness" -> 0;
            case "getEntities", "getEntitiesOfClass" -> List.of();
            case "toString" -> "Structure preview";
            // Identity hash and identity equality keep the proxy usable as a map key.
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> {
                // Default interface methods run against the proxy, so their inner calls come back
                // through these cases; anything else is rejected by name.
                if (method.isDefault()) yield InvocationHandler.invokeDefault(proxy, method, args);
                throw new UnsupportedOperationException("Structure preview query: " + method);
            }
        };
    }

    public static List<Face> mesh(Map<Long, BlockState> blocks, BlockGetter view, int shift) {
        // Tries cell sizes 1, 2, 4 and 8, rebuilding the cell map each time, until the face count
        // fits MAX_FACES.
        for (int n = 1; n <= 8; n *= 2) {
            HashMap<BlockPos, Integer> cells = new HashMap<>();
            for (var e : blocks.entrySet()) {
                BlockState b = e.getValue();
                // Air, structure blocks, barriers and jigsaws never produce faces; blocks whose
                // map colour is 0 are dropped below.
                if (b.isAir() || b.is(Blocks.STRUCTURE_BLOCK) || b.is(Blocks.BARRIER) || b.is(Blocks.JIGSAW))
                    continue;
                BlockPos p = BlockPos.of(e.getKey());
                int c = b.getMapColor(view, p).col;
                // shift is added to y before dividing; floorDiv keeps negative coordinates in the
                // right cell, so x -1 at size 4 lands in cell -1, emitted at x -4. When several
                // blocks share a coarse cell, the first one met in map iteration sets its colour.
                if (c != 0) cells.putIfAbsent(new BlockPos(Math.floorDiv(p.getX(), n),
                        Math.floorDiv(p.getY() + shift, n), Math.floorDiv(p.getZ(), n)), c);
            }
            ArrayList<Face> result = new ArrayList<>();
            int[][] delta = { { -1, 0, 0 }, { 1, 0, 0 }, { 0, -1, 0 },
                { 0, 1, 0 }, { 0, 0, -1 }, { 0, 0, 1 } };
            for (var e : cells.entrySet())
                for (int s = 0; s < 6; s++) {
                    BlockPos p = e.getKey();
                    int[] d = delta[s];
                    // A face is emitted on each side whose neighbouring cell at the same size is
                    // empty, so faces between filled cells are never produced.
                    if (!cells.containsKey(p.offset(d[0], d[1], d[2])))
                        result.add(new Face(p.getX() * n, p.getY() * n, p.getZ() * n,
                                s, e.getValue(), n));
                }
            if (result.size() <= MAX_FACES) return List.copyOf(result);
        }
        // Even size 8 produced more than MAX_FACES faces, so nothing is returned.
        return List.of();
    }
}
