/*
 * Streams a distant-terrain horizon for the current cube face. Each frame it plans quadtree tiles
 * around the camera and samples their heights, colours and water on a small background pool. It
 * stitches each tile's seams against its neighbours, uploads meshes and draws them after the sky.
 * Finished samples live in sampledTiles; stitched meshes collect in a staging set and replace
 * meshes, drawing and coverage in one step once the whole plan is stitched. An epoch counter makes
 * workers drop results after a large move or a reset. The class also answers near-band coverage
 * queries and telescope ray hits, and runs validation passes that compare preview sampling and
 * batched drawing with reference paths.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.PreviewNoiseColumnAccess;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CancellableTerrainSurvey;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HeightfieldVertexData;
import com.obrolio.stellarascent.world.huge.HorizonPlan;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.ImpactCrater;
import com.obrolio.stellarascent.world.huge.PreviewNoiseCells;
import com.obrolio.stellarascent.world.huge.PreviewNoiseReuseValidation;
import com.obrolio.stellarascent.world.huge.PreviewNoiseRouting;
import com.obrolio.stellarascent.world.huge.PreviewPreliminaryCache;
import com.obrolio.stellarascent.world.huge.PreviewPreliminaryValidation;
import com.obrolio.stellarascent.world.huge.PreviewSpline;
import com.obrolio.stellarascent.world.huge.PreviewSurfaceColumn;
import com.obrolio.stellarascent.world.huge.StructureColumnHeightValidation;
import com.obrolio.stellarascent.world.huge.StructureHeightMemoValidation;
import com.obrolio.stellarascent.world.huge.StructurePreview;
import com.obrolio.stellarascent.world.huge.SurfaceLodMesh;
import com.obrolio.stellarascent.world.huge.TerracedSurfaceMesh;
import com.obrolio.stellarascent.world.huge.TerracedSurfaceMeshReference;
import com.obrolio.stellarascent.world.huge.TerrainDetail;
import com.obrolio.stellarascent.world.huge.TerrainSeams;
import com.obrolio.stellarascent.world.huge.TerrainSurveyGrid;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.apache.commons.lang3.mutable.MutableObject;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Registered on the client event bus so the static render handler below runs for each level stage;
 * all mutable state is static and touched from the render thread except the epoch, the completed
 * queue and the worker-side sampling.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SurfaceTerrainHorizon {
    /**
     * Horizontal draw reach in blocks: tiles farther than this from the eye are skipped in
     * drawTiles, and optical rays march no farther than this.
     */
    private static final int REACH = 32_768;
    /**
     * Soft cap on sampled tiles before far, undrawn ones are evicted; it also bounds the
     * per-staging conversion memo in renderTile.
     */
    private static final int LIMIT = 1024;
    /**
     * True only when both system properties are set; pointCovered then queries the slower
     * reference coverage lookup instead of the index.
     */
    private static final boolean REFERENCE_COVERAGE = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.referenceHorizonCoverageIndex");
    /**
     * Both properties must be set; otherwise the two counters below are null and surveyAvoided
     * does nothing.
     */
    private static final boolean CANCELLATION_METER = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    private static final AtomicLong obsoleteSurveys = CANCELLATION_METER ? new AtomicLong() : null;
    private static final AtomicLong avoidedSurveyColumns = CANCELLATION_METER ? new AtomicLong() : null;
    /**
     * One sampled tile: heights, colors and water are row-major with (grid + 1) squared entries,
     * index z * (grid + 1) + x. The epoch records the request generation, and an empty heights
     * array marks a failed sample that must be re-requested.
     */
    private record Tile(HorizonPlan.Tile key, float[] heights, int[] colors, int grid, long epoch, boolean[] water) {
        /**
         * Builds a tile whose water flags are all false, with one flag per height.
         */
        Tile(HorizonPlan.Tile key, float[] heights, int[] colors, int grid, long epoch) { this(key, heights, colors, grid, epoch, new boolean[heights.length]); }
    }
    /**
     * Pool size is availableProcessors / 8 clamped to 1..2, e.g. 12 cores gives 1 thread and 16 or
     * 32 cores give 2. Threads are daemons at reduced priority, so they never keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(
            Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 8)), r -> { var t = new Thread(r, "Stellar surface horizon"); t.setDaemon(true); t.setPriority(Thread.NORM_PRIORITY - 2); return t; });
    /**
     * Published GPU meshes, keyed by tile; drawTiles and the batcher read them, and entries are
     * closed when replaced, evicted or reset.
     */
    private static final Map<HorizonPlan.Tile, HorizonBatches.Mesh> meshes = new IdentityRevisionMap<>();
    private static final HorizonBatches batches = new HorizonBatches();
    /**
     * Finished samples; written only on the render thread, when completed results are polled or
     * when barren tiles are sampled inline.
     */
    private static final Map<HorizonPlan.Tile, Tile> sampledTiles = new HashMap<>();
    /**
     * Tiles overlapping a recent crater; any entry forces a seam revision so every drawn tile is
     * restitched with the aftermath applied.
     */
    private static final Set<HorizonPlan.Tile> impactDirty = new LinkedHashSet<>();
    /**
     * Snapshot of the inputs to one tile's stitched mesh. Record equality compares the nested Tile
     * records, whose arrays compare by identity, so a fresh sample always counts as a change.
     */
    private record SeamStamp(Tile own, Tile west, Tile east, Tile north, Tile south, long revision) {}
    /**
     * Last published stamp per tile; publishStitched restitches a tile only when its new stamp
     * differs or it has no mesh.
     */
    private static final Map<HorizonPlan.Tile, SeamStamp> stamps = new HashMap<>();
    /**
     * Meshes stitched for the pending plan but not yet visible; insertion order follows the seam
     * queue.
     */
    private static final Map<HorizonPlan.Tile, HorizonBatches.Mesh> staging = new LinkedHashMap<>();
    /**
     * A non-null stagingPlan means a publish is in progress and seamQueue holds the tiles still to
     * stitch. The scanned revisions remember the last plan scan, and -1 forces a rescan.
     */
    private static Map<HorizonPlan.Tile, SeamStamp> stagingStamps; private static List<HorizonPlan.Tile> stagingPlan; private static IdentityHashMap<Tile, Tile> stagingRenderTiles; private static ArrayDeque<HorizonPlan.Tile> seamQueue; private static boolean highQuality; private static HorizonPlan.Focus opticalFocus; private static Vector3d opticalHit; private static long seamRevision, sampleRevision, scannedSamples = -1L, scannedSeams = -1L;
    /**
     * A NaN scannedU forces the next scan. requested holds tiles that are queued or sampled, so
     * the planner never asks for them twice.
     */
    private static double scannedU = Double.NaN, scannedV; private static final Set<HorizonPlan.Tile> requested = new HashSet<>();
    /**
     * Lock-free handoff of finished tiles from worker threads to the render thread.
     */
    private static final ConcurrentLinkedQueue<Tile> completed = new ConcurrentLinkedQueue<>();
    /**
     * epoch is volatile because workers read it to abandon obsolete jobs. The initial seed makes
     * the first frame reset, and NaN anchors force the first plan.
     */
    private static volatile long epoch; private static long seed = Long.MIN_VALUE, nextPlan; private static double plannedU = Double.NaN, plannedV, drawPlanU = Double.NaN, drawPlanV;
    /**
     * The published draw list and the coverage index built from it; both are replaced together in
     * publishStitched.
     */
    private static List<HorizonPlan.Tile> drawing = List.of(); private static HorizonCoverageIndex coverage = HorizonCoverageIndex.capture(List.of());
    /**
     * face, world and seed identify the surface the caches belong to; nearOwnerReady is volatile
     * because other threads may query ownsNearBand.
     */
    private static CubeSurface.Face face; private static Object world; private static int jobs, requestOrdinal; private static CompletableFuture<PlanetTerrainSource> source; private static volatile boolean nearOwnerReady;
    /**
     * lastHorizonEvent is kept so validateBatches can replay the latest frame; broadMask is a 9×9
     * per-root-tile texture anchored at maskU and maskV.
     */
    private static RenderLevelStageEvent lastHorizonEvent; private static DynamicTexture broadMask; private static long maskU, maskV;
    private static Set<HorizonPlan.Tile> maskedRoots = Set.of();
    /**
     * Sends the coverage mask to the shader with coordinates taken relative to the mask corner, so
     * the float values stay small. The mask is active only when the horizon owns the near band on
     * the requested face and the texture exists; otherwise the sampler is 0 and the flag is 0.
     */
    static void maskBroad(ShaderInstance shader, CubeSurface.Point eye, CubeSurface.Face requestedFace, double u, double v) {
        boolean active = ownsNearBand(eye) && requestedFace == face && broadMask != null;
        shader.safeGetUniform("HorizonInfo").set((float) (u - maskU), (float) (v - maskV), 1.3563368e-05F, active ? 1.0F : 0.0F);
        shader.safeGetUniform("HorizonEye").set((float) (eye.u() - maskU), (float) (eye.v() - maskV), 32112.64F);
        shader.setSampler("HorizonCoverage", active ? broadMask.getId() : 0);
    }
    /**
     * Marks which 8192-block root cells contain drawn tiles, in a 9×9 texture centred on the
     * point's cell. For example, u = 10000 gives floorDiv 1, so the origin is 8192 - 32768 =
     * -24576 and the texture covers root cells from -24576 to 40960.
     */
    private static void updateBroadMask(double u, double v) {
        HashSet<HorizonPlan.Tile> roots = new HashSet<>();
        for (HorizonPlan.Tile tile : drawing) {
            while (tile.size() < 8192) tile = HorizonPlan.parent(tile);
            roots.add(tile);
        }
        long x = Math.floorDiv((long) Math.floor(u), 8192) * 8192L - 32768L;
        long z = Math.floorDiv((long) Math.floor(v), 8192) * 8192L - 32768L;
        // Skips the texture upload when neither the origin nor the set of drawn roots has changed.
        if (broadMask != null && x == maskU && z == maskV && roots.equals(maskedRoots)) return;
        // Created once; filtering is off so each root cell reads as a hard on or off value.
        if (broadMask == null) { broadMask = new DynamicTexture(9, 9, true); broadMask.setFilter(false, false); }
        maskU = x; maskV = z; maskedRoots = Set.copyOf(roots);
        // A pixel is lit when the root tile at that cell is drawn and black otherwise; pixel (a,
        // b) is the root at origin + (a, b) * 8192.
        for (int a = 0; a < 9; a++) for (int b = 0; b < 9; b++) broadMask.getPixels().setPixelRGBA(a, b,
                roots.contains(new HorizonPlan.Tile(x + a * 8192L, z + b * 8192L, 8192)) ? 0xFF0000FF : 0xFF000000);
        broadMask.upload();
    }
    /**
     * terraced says whether a tile of this size uses the stepped mesh: only tiles of 128 blocks or
     * less, and only after the source loaded without error. drawTiles disables culling for those
     * tiles.
     */
    public static int visibleTiles() { return meshes.size(); } static boolean terraced(int size) { return size <= 128 && source != null && source.isDone() && !source.isCompletedExceptionally(); }
    /**
     * The telescope focus takes precedence. Otherwise only barren planets get a focus around the
     * player, with radius renderDistance * 16 + 64 capped at 512 and minimum size 64; for example,
     * 12 chunks gives 256 and 32 chunks gives 512. Otherwise it returns null.
     */
    private static HorizonPlan.Focus planningFocus(double u, double v) {
        if (opticalFocus != null) return opticalFocus;
        if (source == null || !source.isDone() || source.isCompletedExceptionally() || !source.join().barren) return null;
        return new HorizonPlan.Focus(u, v, Math.min(512, Minecraft.getInstance().options.renderDistance().get() * 16 + 64), 64);
    }
    /**
     * Returns false until a non-barren source has loaded, then runs every preview parity check and
     * throws on the first mismatch. It compares the server's generator, the preview generator, the
     * fast surface sampler and the aligned routing at 49 spread columns, then 64 adjacent
     * noise-cell columns, then 24 far columns.
     */
    static boolean validateSource(ServerLevel level) {
        if (source == null || !source.isDone() || source.isCompletedExceptionally()) return false;
        PlanetTerrainSource sampled = source.join();
        if (sampled.barren) return false;
        PreviewSpline.validateParity();
        PreviewNoiseReuseValidation.validate(sampled.generator, sampled.random, LevelHeightAccessor.create(-64, 384), PlanetTerrainSource.vanilla());
        StructureHeightMemoValidation.validate(sampled.generator, sampled.random, LevelHeightAccessor.create(-64, 384));
        StructureColumnHeightValidation.validate(sampled.generator, sampled.random, LevelHeightAccessor.create(-64, 384), PlanetTerrainSource.vanilla());
        StructurePreview.validateColumnReuse(level.registryAccess(), sampled.generator, sampled.random,
                LevelHeightAccessor.create(-64, 384), level.getSeed(), level.dimensionType());
        NativeBiomeDistanceValidation.validate(level.registryAccess());
        if (PreviewPreliminaryCache.enabled()) {
            PreviewPreliminaryValidation.validate(sampled.generator, sampled.random,
                    LevelHeightAccessor.create(-64, 384), PlanetTerrainSource.vanilla());
        }
        ChunkGenerator actual = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        LevelHeightAccessor bounds = LevelHeightAccessor.create(-64, 384);
        int columns = 0;
        var cells = new PreviewNoiseCells(sampled.generator, sampled.random, bounds);
        // Seven coordinates per axis from -1536 to 1536 in steps of 512, giving 49 columns spread
        // over about three kilometres.
        for (int z = -1536; z <= 1536; z += 512) for (int x = -1536; x <= 1536; x += 512) {
            NoiseColumn expected = actual.getBaseColumn(x, z, bounds, random);
            NoiseColumn preview = sampled.generator.getBaseColumn(x, z, bounds, sampled.random);
            PreviewSurfaceColumn fast = PreviewSurfaceColumn.sample(sampled.generator, sampled.random, bounds, x, z);
            MutableObject<NoiseColumn> aligned = new MutableObject<>();
            int queryX = x, queryZ = z;
            PreviewNoiseRouting.column(x, z, () -> ((PreviewNoiseColumnAccess) sampled.generator)
                    .stellarAscent$surface(bounds, sampled.random, queryX, queryZ, aligned, null));
            // Finds the highest non-air block. The fast sampler's firstAir must be that y + 1, and
            // its top block must match unless the column is all air.
            int top = bounds.getMaxBuildHeight() - 1;
            while (top >= bounds.getMinBuildHeight() && preview.getBlock(top).isAir()) top--;
            if (fast.firstAir() != top + 1 || top >= bounds.getMinBuildHeight() && !fast.top().equals(preview.getBlock(top)))
                throw new IllegalStateException("Fast surface sampler differs at " + x + "," + z);
            // Compares every block from -64 up to but not including 320, the full range of the
            // height accessor built above.
            for (int y = -64; y < 320; y++) {
                if (!expected.getBlock(y).equals(preview.getBlock(y)))
                    throw new IllegalStateException("Distant terrain differs from source at " + x + "," + y + "," + z);
                if (!expected.getBlock(y).equals(aligned.getValue().getBlock(y)))
                    throw new IllegalStateException("Aligned preview changed native voxel at " + x + "," + y + "," + z);
            }
            columns++;
        }
        // An 8×8 block around the origin, 64 columns, so neighbouring columns share and reuse
        // noise cells.
        for (int z = -4; z < 4; z++) for (int x = -4; x < 4; x++) {
            NoiseColumn expected = sampled.generator.getBaseColumn(x, z, bounds, sampled.random), full = cells.column(x, z);
            PreviewSurfaceColumn fast = cells.surface(x, z);
            int top = bounds.getMaxBuildHeight() - 1;
            while (top >= bounds.getMinBuildHeight() && expected.getBlock(top).isAir()) top--;
            for (int y = bounds.getMinBuildHeight(); y < bounds.getMaxBuildHeight(); y++)
                if (!expected.getBlock(y).equals(full.getBlock(y))) throw new IllegalStateException("Reused noise cell changed native voxel at " + x + "," + y + "," + z);
            if (fast.firstAir() != top + 1 || top >= bounds.getMinBuildHeight() && !fast.top().equals(expected.getBlock(top)))
                throw new IllegalStateException("Reused noise cell changed native surface at " + x + "," + z);
        }
        // Fixed seed, so every run probes the same 24 distant coordinates, which may be negative
        // and not aligned to cells.
        java.util.Random coordinates = new java.util.Random(773L);
        for (int i = 0; i < 24; i++) {
            int x = coordinates.nextInt(-1_000_000, 1_000_000), z = coordinates.nextInt(-1_000_000, 1_000_000);
            NoiseColumn expected = sampled.generator.getBaseColumn(x, z, bounds, sampled.random), cached;
            MutableObject<NoiseColumn> privateColumn = new MutableObject<>();
            PreviewNoiseRouting.column(x, z, () -> ((PreviewNoiseColumnAccess) sampled.generator)
                    .stellarAscent$surface(bounds, sampled.random, x, z, privateColumn, null));
            cached = cells.column(x, z);
            PreviewSurfaceColumn fast = cells.surface(x, z);
            int top = bounds.getMaxBuildHeight() - 1;
            while (top >= bounds.getMinBuildHeight() && expected.getBlock(top).isAir()) top--;
            for (int y = bounds.getMinBuildHeight(); y < bounds.getMaxBuildHeight(); y++)
                if (!expected.getBlock(y).equals(privateColumn.getValue().getBlock(y))
                        || !expected.getBlock(y).equals(cached.getBlock(y)))
                    throw new IllegalStateException("Lazy preview changed distant unaligned voxel at " + x + "," + y + "," + z);
            if (fast.firstAir() != top + 1 || top >= bounds.getMinBuildHeight() && !fast.top().equals(expected.getBlock(top)))
                throw new IllegalStateException("Lazy preview changed distant unaligned surface at " + x + "," + z);
        }
        StellarAscent.LOGGER.info("LAZY PREVIEW VOXEL PARITY PASSED: 24 distant signed/unaligned complete columns match native density, aquifers and surface searches");
        StellarAscent.LOGGER.info("PREVIEW NOISE CELL PARITY PASSED: 64 adjacent full voxel columns and repeated surface queries match native world generation");
        StellarAscent.LOGGER.info("HORIZON SOURCE PASSED: {} full density columns match native world generation", columns);
        StellarAscent.LOGGER.info("ALIGNED PREVIEW VOXEL PARITY PASSED: {} complete columns match native density, interpolation and aquifers", columns);
        return true;
    }
    /**
     * Returns a copy, so callers cannot move the stored hit.
     */
    static Vector3d opticalTarget() { return opticalHit == null ? null : new Vector3d(opticalHit); }
    /**
     * Returns NaN unless the query matches the surface cached here: local world, same planet,
     * level and face, and a seed recomputed exactly as renderMeasured does. The body direction is
     * turned into face axes and marched against sampledHeight; unsampled points yield null to the
     * ray.
     */
    static double cachedOpticalHit(int planet, CubeSurface.Point at, Vector3dc bodyDirection) {
        long expected = ProceduralUniverse.mix(UniverseRegistry.entry(planet).spec().terrainSeed() ^ at.face().ordinal() * -7046029254386353131L);
        if (!ClientHugeWorld.local() || ClientHugeWorld.active().planet() != planet || world != Minecraft.getInstance().level
                || face != at.face() || seed != expected) return Double.NaN;
        Vector3d ray = at.face().fromBody(new Vector3d(bodyDirection));
        return OpticalTerrainRay.hit(at.u(), at.v(), at.height(), ray.x, ray.y, ray.z, REACH,
                (u, v) -> { Float height = sampledHeight(u, v); return height == null ? null : (double) height; });
    }
    /**
     * True once some drawn tile at or below the focus minimum size lies within the focus radius.
     */
    static boolean opticalReady() { return opticalFocus != null && drawing.stream().anyMatch(t -> t.size() <= opticalFocus.minimum()
            && t.distance(opticalFocus.u(), opticalFocus.v()) < opticalFocus.radius()); }
    static String opticalStatus() { return "focus=" + opticalFocus + " sampled=" + sampledTiles.size()
            + " drawn=" + drawing.size() + " pending=" + jobs; }
    /**
     * finestReady uses integer division: size / 16 <= 2 holds for sizes below 48, so a 32 tile
     * qualifies (2) and a 64 tile does not (4).
     */
    static boolean detailReady() { return drawing.stream().anyMatch(t -> t.size() <= 256); }
    static boolean finestReady() { return drawing.stream().anyMatch(t -> t.size() / 16 <= 2); }
    /**
     * Draws one green quad three times into an offscreen 128×128 target with different DetailRange
     * values and reads the centre pixel. Tier 0 must stay green, tier 2 must show the coarse
     * colour carried in the UV, and tier 1 must be a blend of both.
     */
    static void validateMorph() {
        Minecraft mc = Minecraft.getInstance();
        ShaderInstance program = HugeSurfaceRenderer.backgroundShader();
        TextureTarget output = new TextureTarget(128, 128, true, Minecraft.ON_OSX);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 1.0F, 0.05F, 8192.0F);
        try {
            RenderSystem.disableCull(); RenderSystem.disableDepthTest(); RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            program.safeGetUniform("TerrainDepth").set(0.0F); program.safeGetUniform("SurfaceLight").set(1.0F);
            for (int test = 0; test < 3; test++) {
                output.setClearColor(0.0F, 0.0F, 0.0F, 1.0F); output.clear(Minecraft.ON_OSX); output.bindWrite(true);
                program.safeGetUniform("DetailRange").set(test == 0 ? 20.0F : 0.0F, test == 0 ? 40.0F : test == 1 ? 20.0F : 1.0F);
                BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, TerrainLodVertex.FORMAT);
                for (float[] p : new float[][] {{-4.0F,-4.0F},{4.0F,-4.0F},{4.0F,4.0F},{-4.0F,4.0F}})
                    b.addVertex(p[0], p[1], -10.0F).setColor(0, 255, 0, 255).setUv(p[1], 0x00FF0000);
                try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
                    gpu.bind(); gpu.upload(b.buildOrThrow()); gpu.drawWithShader(new Matrix4f(), projection, program);
                }
                VertexBuffer.unbind();
                try (NativeImage pic = Screenshot.takeScreenshot(output)) {
                    // In NativeImage's packing the low byte is red and the next byte is green.
                    int rgb = pic.getPixelRGBA(64, 64), r = rgb & 255, g = rgb >> 8 & 255;
                    if (test == 0 ? g < 240 || r > 5 : test == 2 ? r < 240 || g > 5 : r < 90 || r > 190 || g < 65 || g > 165) throw new IllegalStateException("Terrain LOD colour morph failed at tier " + test + ": " + Integer.toHexString(rgb));
                }
            }
            StellarAscent.LOGGER.info("HORIZON GPU MORPH PASSED: full detail, continuously blended midpoint and coarse parent colour");
            HorizonMaskValidation.run(program);
        } finally {
            program.safeGetUniform("DetailRange").set(0.0F, 0.0F); output.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true); RenderSystem.enableCull(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
        }
    }
    static int drawnTiles() { return drawing.size(); }
    /**
     * Largest distance from the player's surface point to any drawn tile, truncated to an int;
     * returns 0 without a frame.
     */
    static int farthestTile() {
        HugeSurfaceFrame f = ClientHugeWorld.frame(1.0F); if (f == null) return 0;
        CubeSurface.Point at = f.patch().surface().fromBody(f.sceneToBody(ClientHugeWorld.vector(Minecraft.getInstance().player.position())));
        return (int) drawing.stream().mapToDouble(k -> k.distance(at.u(), at.v())).max().orElse(0);
    }
    /** Whether drawn fine tiles or native chunks cover the whole square of the given radius around the point. */
    static boolean terrainReadyAt(CubeSurface.Face requestedFace, double u, double v, double radius) {
        if (face != requestedFace || radius < 0.0) return false;
        // Fast path: a single drawn tile of 512 blocks or less contains the whole square.
        for (HorizonPlan.Tile key : drawing) if (key.size() <= 512 && key.u() <= u - radius
                && key.u() + key.size() >= u + radius && key.v() <= v - radius && key.v() + key.size() >= v + radius) return true;
        // Beyond a radius of 4096 it does not walk cells.
        if (radius > 4096.0) return false;
        // Walks 32-block cells aligned with floorDiv. For u = 100 and radius 40, the start is
        // floorDiv(60, 32) * 32 = 32 and the cells are 32, 64, 96 and 128, stopping before 140.
        // Each cell needs native chunks or one fine drawn tile containing it.
        for (long x = Math.floorDiv((long) Math.floor(u - radius), 32) * 32; x < u + radius; x += 32)
            for (long z = Math.floorDiv((long) Math.floor(v - radius), 32) * 32; z < v + radius; z += 32) {
                boolean present = ClientHugeWorld.local() && HugeSurfaceRenderer.nativeCovered(ClientHugeWorld.active().planet(), face, x, z, 32, 32);
                if (!present) for (HorizonPlan.Tile key : drawing) if (key.size() <= 512
                        && key.u() <= x && key.u() + key.size() >= x + 32 && key.v() <= z && key.v() + key.size() >= z + 32) { present = true; break; }
                if (!present) return false;
            }
        return true;
    }
    /**
     * Drops every cache and closes GPU meshes and the mask. Bumping the epoch makes in-flight
     * workers discard their results, and bumping both revisions and clearing stamps forces a full
     * restitch. seed and face are left alone; renderMeasured sets them right after calling this.
     */
    public static void reset() { opticalHit = null; opticalFocus = null; cancelStaging(); scannedU = Double.NaN; scannedSamples = -1; sampleRevision++; stamps.clear(); seamRevision++; epoch++; batches.close(); meshes.values().forEach(HorizonBatches.Mesh::close); meshes.clear(); sampledTiles.clear(); impactDirty.clear(); requested.clear(); completed.clear(); requestOrdinal = 0; jobs = 0; world = null; source = null; nextPlan = 0; drawing = List.of(); coverage = HorizonCoverageIndex.capture(List.of()); nearOwnerReady = false; drawPlanU = Double.NaN; plannedU = Double.NaN; if (broadMask != null) { broadMask.close(); broadMask = null; } maskedRoots = Set.of(); }
    /** Whether the published horizon owns the near band for this point's planet, face and height. */
    static boolean ownsNearBand(CubeSurface.Point at) { return nearOwnerReady && source != null && source.isDone() && !source.isCompletedExceptionally() && source.join().planet == ClientHugeWorld.active().planet()
            && face == at.face() && at.height() >= -64.0 && at.height() <= 8192.0; }
    /** Whether the rectangle is within reach and its corners and centre are covered by drawn horizon tiles. */
    static boolean tileInsideNearBand(CubeSurface.Point at, long u, long v, long width, long depth) {
        // Fails whenever the published horizon does not own the near band.
        if (!ownsNearBand(at) || face != at.face()) return false;
        // Largest offset of the rectangle from the eye on each axis; for example, an eye 100
        // blocks right of u with width 200 gives max(100, 300) = 300. The hypot of both bounds the
        // farthest corner.
        double farU = Math.max(Math.abs(u - at.u()), Math.abs((double) u + width - at.u()));
        double farV = Math.max(Math.abs(v - at.v()), Math.abs((double) v + depth - at.v()));
        if (Math.hypot(farU, farV) > 32276.48) return false;
        // Probe points sit one block inside each edge, so a rectangle flush with a tile border
        // tests its own interior. The max keeps the far probe at u + 1 when the width is 2 or
        // less.
        long x1 = u + 1, x2 = u + Math.max(1, width - 1), z1 = v + 1, z2 = v + Math.max(1, depth - 1);
        long xm = u + width / 2, zm = v + depth / 2;
        return pointCovered(x1, z1) && pointCovered(x2, z1) && pointCovered(x1, z2) && pointCovered(x2, z2) && pointCovered(xm, zm);
    }
    private static boolean pointCovered(long u, long v) { return REFERENCE_COVERAGE ? coverage.reference(u, v) : coverage.contains(u, v); }
    /**
     * The finally block closes the meter even when renderMeasured throws.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent e) {
        if (PerformanceIsolation.sky()) return;
        long started = RenderWorkMeter.start(); try { renderMeasured(e); } finally { RenderWorkMeter.end("SurfaceTerrainHorizon", started); }
    }

    /**
     * Per-frame driver. It checks that the horizon applies, rebuilds caches when the surface
     * changes, and updates the telescope focus. It then polls finished samples, plans and
     * dispatches new jobs, stitches and publishes staged meshes, evicts far tiles and draws.
     */
    private static void renderMeasured(RenderLevelStageEvent e) {
        // All work happens once per frame, at the after-sky stage.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.getInstance(); HugeSurfaceFrame f = ClientHugeWorld.frame(e.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Ownership is cleared whenever the horizon is not drawn, so ownsNearBand fails until a
        // later publish.
        if (mc.level == null || f == null || !ClientHugeWorld.local() || HugeSurfaceRenderer.backgroundShader() == null) { nearOwnerReady = false; return; }
        Vector3d eye = ClientHugeWorld.vector(e.getCamera().getPosition());
        CubeSurface.Point at = f.patch().surface().fromBody(f.sceneToBody(eye));
        // Only heights from -64 to 8192 on an upright, non-End patch outside any roofed interior
        // are drawn.
        if (at.height() < -64.0 || at.height() > 8192.0 || f.patch().inverted() || f.patch().end()
                || InteriorTerrainLod.underRoof(f, eye)) { nearOwnerReady = false; return; }
        UniverseCatalog.BodySpec spec = UniverseRegistry.entry(ClientHugeWorld.active().planet()).spec();
        // The seed depends on planet and face, so crossing a cube edge also triggers a rebuild.
        long next = ProceduralUniverse.mix(spec.terrainSeed() ^ at.face().ordinal() * -7046029254386353131L);
        // While rendering a remote camera or portal view, a surface change gives up ownership for
        // that frame instead of resetting, and no new jobs are planned.
        boolean remote = WirelessCameraClient.renderContext() || PortalViewClient.packet() != null;
        // After the reset, the terrain source is built asynchronously on the same worker pool; its
        // temperature comes from the planet's distance to body 0.
        if (world != mc.level || seed != next || face != at.face()) { if (remote) { nearOwnerReady = false; return; } reset(); world = mc.level; seed = next; face = at.face();
            var recipe = PlanetEnvironment.of(spec); var registry = mc.level.registryAccess();
            double kelvin = StellarClimate.temperature(recipe,
                    ClientUniverse.catalog().system(ClientUniverse.system()).bodies().getFirst(),
                    ClientUniverse.body(UniverseRegistry.entry(ClientHugeWorld.active().planet()).body()).distanceTo(ClientUniverse.body(0)));
            long noiseSeed = UniverseRegistry.catalog().seed();
            int planet = ClientHugeWorld.active().planet(); source = CompletableFuture.supplyAsync(() -> new PlanetTerrainSource(spec, planet, kelvin, registry, noiseSeed), WORKER); }
        // Nothing else runs until the source has loaded; a failed load stops the horizon here on
        // every frame.
        if (!source.isDone() || source.isCompletedExceptionally()) return;
        HorizonPlan.Focus focus = null;
        // Cleared each frame, so the target exists only while the telescope magnifies.
        opticalHit = null;
        if (StellarTelescope.magnifying()) {
            Vec3 direction = StellarTelescope.forward(e);
            // The conjugate rotation takes the scene direction into body space, then into face
            // axes.
            Vector3d local = f.bodyToSceneRotation().conjugate().transform(new Vector3d(direction.x, direction.y, direction.z));
            Vector3d ray = at.face().fromBody(local);
            var terrain = ObservedTerrainHorizon.sample(ClientHugeWorld.active().planet(), at.face(), (long) at.u(), (long) at.v(), 1.0);
            double ground = terrain == null ? 0.0 : terrain.height();
            // Fallback range: for a downward ray, intersect a flat plane at the sampled ground
            // height, clamped to 128..29491.2; otherwise use 24576. For example, ground 64, eye
            // 164 and ray.y = -0.5 give 200.
            double distance = ray.y < -0.001 ? Math.clamp((ground - at.height()) / ray.y, 128.0, 29491.2) : 24576.0;
            // A hit against sampled tile heights replaces the flat-plane estimate.
            double intersection = OpticalTerrainRay.hit(at.u(), at.v(), at.height(), ray.x, ray.y, ray.z, REACH, (u, v) -> { Float h = sampledHeight(u, v); return h == null ? null : (double) h; });
            if (Double.isFinite(intersection)) distance = intersection;
            // The height coordinate is offset by the surface half-extent, as in the other toBody
            // calls.
            opticalHit = at.face().toBody(at.u() + ray.x * distance, f.patch().surface().halfExtent() + at.height() + ray.y * distance, at.v() + ray.z * distance);
            double zoom = StellarTelescope.magnification();
            // Minimum tile size is the largest power of two not above distance / (zoom * 4),
            // clamped to 32..512. For example, distance 8000 and zoom 8 give 250, which becomes
            // 128.
            int minimum = Integer.highestOneBit((int) Math.clamp(distance / (zoom * 4.0), 32.0, 512.0));
            // Focus radius is distance / zoom * 1.5, clamped to 64..4096 and rounded up to a
            // multiple of 64; 8000 / 8 * 1.5 = 1500 becomes 1536.
            double radius = Math.ceil(Math.clamp(distance / zoom * 1.5, 64.0, 4096.0) / 64.0) * 64.0;
            // The centre snaps to a 64-block grid, so small aim changes produce an equal focus.
            focus = new HorizonPlan.Focus(Math.rint((at.u() + ray.x * distance) / 64.0) * 64.0,
                    Math.rint((at.v() + ray.z * distance) / 64.0) * 64.0, radius, minimum);
        }
        // Hysteresis: the old focus is kept if the minimum size matches and the centre moved less
        // than max(64, half the old radius), which avoids replanning while the view jitters.
        if (focus != null && opticalFocus != null && focus.minimum() == opticalFocus.minimum()
                && Math.hypot(focus.u() - opticalFocus.u(), focus.v() - opticalFocus.v()) < Math.max(64.0, opticalFocus.radius() * 0.5)) {
            focus = opticalFocus;
        }
        // A changed focus forces a rescan of the draw plan and a request plan on this tick.
        if (!Objects.equals(focus, opticalFocus)) { opticalFocus = focus; scannedSamples = -1; nextPlan = 0; }
        // Moving more than 1024 blocks from the last anchor starts a new epoch. Queued results and
        // staging are dropped, and tiles requested but never sampled are forgotten so they can be
        // requested again.
        if (!remote && (!Double.isFinite(plannedU) || Math.hypot(at.u() - plannedU, at.v() - plannedV) > 1024.0)) { epoch++; cancelStaging(); completed.clear(); requested.retainAll(sampledTiles.keySet()); jobs = 0; nextPlan = 0; plannedU = at.u(); plannedV = at.v(); }
        // Stitching and uploading get a 2 ms budget this frame.
        long uploadDeadline = System.nanoTime() + 2_000_000L;
        // Takes at most four results per frame. Results from an old epoch are ignored; jobs was
        // already zeroed for them. An empty sample is un-requested so it can be retried.
        for (int i = 0; i < 4; i++) { Tile t = completed.poll(); if (t == null) break; if (t.epoch == epoch) { jobs--; if (t.heights.length > 0) { sampledTiles.put(t.key, t); sampleRevision++; } else requested.remove(t.key); } }
        // A crater invalidates every stamp via the seam revision and restarts staging.
        if (!impactDirty.isEmpty()) { seamRevision++; impactDirty.clear(); cancelStaging(); }
        // Only one concurrent job during the player's first 400 ticks, four afterwards.
        long tick = mc.level.getGameTime(); int jobLimit = mc.player.tickCount < 400 ? 1 : 4;
        // Plans at most once per game tick, and only when a job slot is free or the camera moved
        // since the last plan.
        if (!remote && tick >= nextPlan && (jobs < jobLimit || !Double.isFinite(drawPlanU) || Math.hypot(at.u() - drawPlanU, at.v() - drawPlanV) > 1.0e-6)) {
            long planningStarted = RenderWorkMeter.start();
            nextPlan = tick + 1; drawPlanU = at.u(); drawPlanV = at.v();
            // Tiles whose whole square is covered by native chunks are never requested.
            ArrayList<HorizonPlan.Tile> plan = new ArrayList<>(HorizonPlan.requests(at.u(), at.v(), sampledTiles.keySet(), k -> !HugeSurfaceRenderer.nativeCovered(ClientHugeWorld.active().planet(), face, k.u(), k.v(), k.size(), k.size()), planningFocus(at.u(), at.v())));
            // 8192 roots come first, nearest first. Tiles of 256 or more weigh mostly by size
            // (distance * 0.05 + size * 0.1); smaller tiles follow by distance. For example, a 256
            // tile 2000 away scores 125.6, while a 128 tile at 0 scores 10000.
            plan.sort(Comparator.comparingDouble(k -> k.size() == 8192 ? -1_000_000.0 + k.distance(at.u(), at.v())
                    : k.size() >= 256 ? k.distance(at.u(), at.v()) * 0.05 + k.size() * 0.1 : 10_000.0 + k.distance(at.u(), at.v())));
            // With a telescope focus, tiles whose parent the focus refines come first, smallest
            // first. Because List.sort is stable, ties keep the order of the previous sort.
            if (opticalFocus != null) plan.sort(Comparator.comparingDouble(k -> opticalFocus.refine(HorizonPlan.parent(k))
                    ? -2_000_000.0 + k.size() : k.size() == 8192 ? -1_000_000.0 + k.distance(at.u(), at.v()) : k.distance(at.u(), at.v())));
            // Barren planets are cheap to sample, so up to eight fine tiles are sampled inline per
            // plan without using worker slots.
            if (source.join().barren) { int count = 0; for (HorizonPlan.Tile k : plan) if (k.size() <= 512 && !requested.contains(k) && count++ < 8) { sampledTiles.put(k, sample(k, source.join(), face, epoch)); sampleRevision++; requested.add(k); } }
            while (jobs < jobLimit) {
                HorizonPlan.Tile k = HorizonPlan.nextRequest(plan, requested, at.u(), at.v(), requestOrdinal);
                if (k == null) break;
                // Captures the epoch, source and face at request time, so a worker never mixes in
                // later state.
                requestOrdinal++; requested.add(k); jobs++; long id = epoch; PlanetTerrainSource s = source.join(); CubeSurface.Face tileFace = face;
                // A stale epoch yields no result. An exception posts an empty tile, so the render
                // thread still decrements jobs and un-requests the key.
                WORKER.execute(() -> { try { Tile t = sample(k, s, tileFace, id); if (t != null && id == epoch) completed.add(t); } catch (RuntimeException ex) { if (id == epoch) completed.add(new Tile(k, new float[0], new int[0], 8, id)); StellarAscent.LOGGER.error("Surface horizon sampling failed", ex); } });
            }
            RenderWorkMeter.end("Surface horizon planning", planningStarted);
        }
        boolean elevated = false; if (highQuality != elevated) { highQuality = elevated; seamRevision++; cancelStaging(); }
        publishStitched(at.u(), at.v(), uploadDeadline);
        // Keeps drawn and staged tiles and all their ancestors up to 8192, so coarser fallbacks
        // survive. It then evicts the farthest remaining tiles until the count is back at LIMIT,
        // closing their meshes and forgetting their stamps and requests.
        if (sampledTiles.size() > LIMIT) {
            HashSet<HorizonPlan.Tile> keep = new HashSet<>(drawing); if (stagingPlan != null) keep.addAll(stagingPlan);
            for (HorizonPlan.Tile tile : List.copyOf(keep)) { while (tile.size() < 8192) { tile = HorizonPlan.parent(tile); keep.add(tile); } }
            ArrayList<HorizonPlan.Tile> remove = new ArrayList<>(sampledTiles.keySet()); remove.removeAll(keep); remove.sort(Comparator.comparingDouble((HorizonPlan.Tile k) -> k.distance(at.u(), at.v())).reversed());
            for (HorizonPlan.Tile key : remove) { if (sampledTiles.size() <= LIMIT) break; HorizonBatches.Mesh gpu = meshes.remove(key); if (gpu != null) gpu.close(); batches.changed(key); stamps.remove(key); sampledTiles.remove(key); sampleRevision++; requested.remove(key); }
        }
        // The light colour tints every tile through the shader colour.
        batches.update(meshes, at.u(), at.v()); lastHorizonEvent = e; ShaderInstance shader = HugeSurfaceRenderer.backgroundShader(); Vector3f light = LocalTerrainLight.color(ClientHugeWorld.active().planet(), face);
        // The horizon shader is shared with the observed-terrain and End-structure passes that
        // follow, so the per-tile uniforms are reset to neutral values between them.
        try (var backdrop = TerrainBackdrop.begin(e)) {
            RenderSystem.enableCull(); RenderSystem.setShaderColor(light.x, light.y, light.z, 1.0F); shader.safeGetUniform("NearTerrainRadius").set(64.0F);
            shader.safeGetUniform("SurfaceLight").set(1.0F);
            shader.safeGetUniform("TerrainDepth").set(1.0F); shader.safeGetUniform("DepthBias").set(-1.5e-6F);
            // The wide TileBounds value stops later passes from being clipped to the last tile's
            // square.
            long started = RenderWorkMeter.start(); drawTiles(e, f, eye, at, shader, true); RenderWorkMeter.end("Surface horizon draw", started); shader.safeGetUniform("DetailRange").set(0.0F, 0.0F); shader.safeGetUniform("DepthBias").set(0.0F); shader.safeGetUniform("TileBounds").set(-1.0E30F, -1.0E30F, 1.0E30F, 1.0E30F);
            ObservedTerrainHorizon.render(e, f, eye, shader);
            EndStructureLod.render(e, f, eye, shader);
        } finally { shader.safeGetUniform("NearTerrainRadius").set(0.0F); shader.safeGetUniform("DetailRange").set(0.0F, 0.0F); shader.safeGetUniform("TileBounds").set(-1.0E30F, -1.0E30F, 1.0E30F, 1.0E30F); shader.safeGetUniform("TerrainDepth").set(0.0F); shader.safeGetUniform("DepthBias").set(0.0F); VertexBuffer.unbind(); RenderSystem.enableCull(); RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); }
    }
    /**
     * Staged meshes were never published, so they are closed here; published meshes stay drawable.
     */
    private static void cancelStaging() { for (HorizonBatches.Mesh mesh : staging.values()) mesh.close(); staging.clear(); stagingPlan = null; stagingStamps = null; seamQueue = null; clearStagingRenderTiles(); }
    private static void clearStagingRenderTiles() { if (stagingRenderTiles != null) stagingRenderTiles.clear(); stagingRenderTiles = null; }
    /**
     * Sides 0 to 3 are west, east, north and south. It probes the point one block beyond the
     * middle of that side, then climbs sizes up to 8192 to find the planned tile containing it.
     * For example, key (0, 0, 256) on side 1 probes (256, 128) and tries (256, 0, 256) first. It
     * returns that tile's sample, or null.
     */
    private static Tile neighbour(HorizonPlan.Tile key, int side, Set<HorizonPlan.Tile> plan) {
        long u = key.u() + key.size() / 2, v = key.v() + key.size() / 2;
        if (side == 0) u = key.u() - 1; else if (side == 1) u = key.u() + key.size(); else if (side == 2) v = key.v() - 1; else v = key.v() + key.size();
        for (int size = key.size(); size <= 8192; size *= 2) {
            HorizonPlan.Tile candidate = new HorizonPlan.Tile(Math.floorDiv(u, size) * size, Math.floorDiv(v, size) * size, size);
            if (plan.contains(candidate)) return sampledTiles.get(candidate);
        }
        return null;
    }
    /**
     * Tiles larger than 128 with a grid finer than 16 are reduced to a 17×17 grid by picking every
     * ratio-th sample, without averaging. With grid 32 the ratio is 2, so output (x, z) takes
     * input (2x, 2z). Other tiles are returned unchanged.
     */
    private static Tile renderTile(Tile t) {
        if (t == null || t.grid <= 16 || t.key.size() <= 128) return t;
        int grid = 16, ratio = t.grid / grid;
        float[] heights = new float[(grid + 1) * (grid + 1)];
        int[] colors = new int[heights.length];
        boolean[] water = new boolean[heights.length];
        for (int z = 0; z <= grid; z++) for (int x = 0; x <= grid; x++) {
            int i = z * (grid + 1) + x, j = z * ratio * (t.grid + 1) + x * ratio;
            heights[i] = t.heights[j]; colors[i] = t.colors[j]; water[i] = t.water[j];
        }
        return new Tile(t.key, heights, colors, grid, t.epoch, water);
    }
    /**
     * Memo keyed by identity, so a replacement sample with equal content is converted afresh.
     * After LIMIT entries it still converts but stops caching.
     */
    private static Tile renderTile(Tile t, IdentityHashMap<Tile, Tile> converted) {
        if (t == null || t.grid <= 16 || t.key.size() <= 128) return t;
        Tile cached = converted.get(t); if (cached != null) return cached;
        Tile rendered = renderTile(t);
        if (converted.size() < LIMIT) converted.put(t, rendered);
        return rendered;
    }
    /**
     * Wraps a tile at render resolution for TerrainSeams; a missing neighbour stays null.
     */
    private static TerrainSeams.Patch patch(Tile t, IdentityHashMap<Tile, Tile> converted) { t = renderTile(t, converted); return t == null ? null : new TerrainSeams.Patch(t.key, t.grid, t.heights, t.colors); }
    /**
     * Searches sizes from 32 upward and uses the finest sampled tile containing the point,
     * interpolating bilinearly. For a 256 tile with grid 32, an offset of 100 blocks gives x =
     * 12.5, so samples 12 and 13 are weighted 0.5 each.
     */
    private static Float sampledHeight(double u, double v) {
        for (int size = 32; size <= 8192; size *= 2) {
            HorizonPlan.Tile key = new HorizonPlan.Tile(Math.floorDiv((long) Math.floor(u), size) * size,
                    Math.floorDiv((long) Math.floor(v), size) * size, size);
            Tile tile = sampledTiles.get(key); if (tile == null) continue;
            // Clamping keeps points on the far edge inside the grid; x1 and z1 are capped at grid
            // for the same reason.
            double x = Math.clamp((u - key.u()) / size * tile.grid, 0.0, tile.grid), z = Math.clamp((v - key.v()) / size * tile.grid, 0.0, tile.grid);
            int x0 = (int) x, z0 = (int) z, x1 = Math.min(tile.grid, x0 + 1), z1 = Math.min(tile.grid, z0 + 1), stride = tile.grid + 1;
            double a = tile.heights[z0 * stride + x0] * (1.0 - x + x0) + tile.heights[z0 * stride + x1] * (x - x0);
            double b = tile.heights[z1 * stride + x0] * (1.0 - x + x0) + tile.heights[z1 * stride + x1] * (x - x0);
            return (float) (a * (1.0 - z + z0) + b * (z - z0));
        }
        return null;
    }
    /**
     * Rebuilds the draw plan when samples, seams or position changed, then stitches queued tiles a
     * few per frame. When the queue empties it swaps the whole set into meshes, drawing and
     * coverage together.
     */
    private static void publishStitched(double u, double v, long deadline) {
        // An unfinished staging plan is kept until every queued seam has been stitched.
        if (stagingPlan == null) {
            // Skips planning when both revisions are unchanged and the camera moved less than 16
            // blocks.
            if (scannedSamples == sampleRevision && scannedSeams == seamRevision && Double.isFinite(scannedU)
                    && Math.hypot(u - scannedU, v - scannedV) < 16.0) return;
            long planningStarted = RenderWorkMeter.start();
            scannedSamples = sampleRevision; scannedSeams = seamRevision; scannedU = u; scannedV = v;
            List<HorizonPlan.Tile> plan = HorizonPlan.draw(u, v, sampledTiles.keySet(), planningFocus(u, v)); HashSet<HorizonPlan.Tile> set = new HashSet<>(plan);
            HashMap<HorizonPlan.Tile, SeamStamp> next = new HashMap<>(); ArrayDeque<HorizonPlan.Tile> queue = new ArrayDeque<>();
            // Each stamp holds the tile's own sample, its four neighbours and the seam revision; a
            // tile is queued when that differs from its published stamp or it has no mesh.
            for (HorizonPlan.Tile key : plan) { SeamStamp stamp = new SeamStamp(sampledTiles.get(key), neighbour(key, 0, set), neighbour(key, 1, set), neighbour(key, 2, set), neighbour(key, 3, set), seamRevision); next.put(key, stamp); if (!stamp.equals(stamps.get(key)) || !meshes.containsKey(key)) queue.add(key); }
            RenderWorkMeter.end("Surface seam planning", planningStarted);
            // Nothing to stitch and an identical ordered plan means there is nothing to publish.
            if (queue.isEmpty() && plan.equals(drawing)) return;
            stagingPlan = plan; stagingStamps = next; seamQueue = queue; stagingRenderTiles = new IdentityHashMap<>();
        }
        // Stitches at most three tiles per frame and stops at the deadline; the rest continue next
        // frame while stagingPlan stays set.
        for (int uploaded = 0; !seamQueue.isEmpty() && uploaded < 3 && System.nanoTime() < deadline; uploaded++) {
            HorizonPlan.Tile key = seamQueue.removeFirst(); SeamStamp stamp = stagingStamps.get(key); Tile own = stamp.own;
            long stitchingStarted = RenderWorkMeter.start();
            // Neighbours go through the same identity memo, so a tile bordering several others is
            // downsampled once per staging group.
            TerrainSeams.Patch stitched = TerrainSeams.stitch(patch(own, stagingRenderTiles), new TerrainSeams.Patch[] {
                    patch(stamp.west, stagingRenderTiles), patch(stamp.east, stagingRenderTiles), patch(stamp.north, stagingRenderTiles), patch(stamp.south, stagingRenderTiles) });
            RenderWorkMeter.end("Surface seam stitching", stitchingStarted);
            // Water flags come from the render-resolution tile, so they line up with the stitched
            // grid.
            staging.put(key, mesh(new Tile(key, stitched.heights(), stitched.colors(), stitched.grid(), own.epoch, renderTile(own, stagingRenderTiles).water)));
        }
        // Publishes only a complete set, so neighbouring seams change in the same frame.
        if (!seamQueue.isEmpty()) return;
        long publishStarted = RenderWorkMeter.start();
        // Replaced meshes are closed and the batcher is told which keys changed.
        for (var entry : staging.entrySet()) { HorizonBatches.Mesh old = meshes.put(entry.getKey(), entry.getValue()); if (old != null) old.close(); batches.changed(entry.getKey()); }
        stamps.putAll(stagingStamps); drawing = stagingPlan; coverage = HorizonCoverageIndex.capture(drawing); staging.clear(); stagingPlan = null; stagingStamps = null; seamQueue = null; clearStagingRenderTiles();
        updateBroadMask(u, v);
        // Owns the near band only when a published tile of 512 blocks or less contains the eye
        // point.
        nearOwnerReady = drawing.stream().anyMatch(k -> k.size() <= 512 && u >= k.u() && u < k.u() + k.size() && v >= k.v() && v < k.v() + k.size());
        RenderWorkMeter.end("Surface seam publish", publishStarted);
    }
    /**
     * With batched set, the batcher draws what it can and returns the tiles left for individual
     * draws; without it, every drawn tile is drawn individually as the validation reference. Each
     * tile is skipped when it has no mesh, lies beyond REACH, is covered natively or falls outside
     * the view.
     */
    private static void drawTiles(RenderLevelStageEvent e, HugeSurfaceFrame f, Vector3d eye, CubeSurface.Point at, ShaderInstance shader, boolean batched) {
        Matrix4f specified = new Matrix4f(e.getModelViewMatrix()); Matrix4f model = new Matrix4f(); Matrix3f basis = new Matrix3f(); Matrix4f view = new Matrix4f();
        var individual = batched ? batches.draw(e, f, eye, face, at, drawing, meshes, shader) : drawing;
        long submitStarted = HorizonBatches.drawMeterStart();
        for (HorizonPlan.Tile k : individual) {
            HorizonBatches.Mesh gpu = meshes.get(k);
            if (gpu == null || k.distance(at.u(), at.v()) > REACH || HugeSurfaceRenderer.nativeCovered(ClientHugeWorld.active().planet(), face, k.u(), k.v(), k.size(), k.size())) continue;
            HorizonMeshBounds bounds = gpu.bounds();
            Vector3d middle = f.bodyToScene(face.toBody(k.u() + bounds.x(), f.patch().surface().halfExtent() + bounds.y(), k.v() + bounds.z())).sub(eye);
            if (!TerrainVisibility.visible(e, middle, bounds.radius())) continue;
            double pu = k.u(), pv = k.v(), h = f.patch().surface().halfExtent();
            Vector3d o = f.bodyToScene(face.toBody(pu, h, pv));
            // Sends the face square [-h, h] in tile-local coordinates.
            shader.safeGetUniform("TileBounds").set((float) (-h - pu), (float) (-h - pv), (float) (h - pu), (float) (h - pv));
            // The basis columns are unit steps along u, height and v mapped into scene space, so
            // mesh coordinates (x * step, height, z * step) land in the scene. The origin is made
            // eye-relative to keep float precision.
            Vector3d x = f.bodyToScene(face.toBody(pu + 1, h, pv)).sub(o), y = f.bodyToScene(face.toBody(pu, h + 1, pv)).sub(o), z = f.bodyToScene(face.toBody(pu, h, pv + 1)).sub(o); o.sub(eye); basis.set((float) x.x, (float) x.y, (float) x.z, (float) y.x, (float) y.y, (float) y.z, (float) z.x, (float) z.y, (float) z.z);
            model.set(OpticalView.model(e, o, basis));
            HugeSurfaceRenderer.maskObserved(shader, ClientHugeWorld.active().planet(), face, k.u(), k.v(), terraced(k.size()));
            StellarTelescope.detailRange(shader);
            // Terraced tiles draw both faces; other tiles keep back-face culling.
            if (terraced(k.size())) RenderSystem.disableCull(); else RenderSystem.enableCull();
            gpu.gpu().bind(); gpu.gpu().drawWithShader(model, e.getProjectionMatrix(), shader);
        }
        RenderWorkMeter.end("Horizon fallback submit", submitStarted);
    }
    /**
     * Compares the indexed lookup with the reference lookup at 49 probes per drawn tile: one
     * before, at, middle, last, one past and two past each edge, plus the four extreme long
     * corners.
     */
    private static void validateCoverageIndex() {
        if (drawing.isEmpty() || !coverage.indexed()) throw new IllegalStateException("Horizon ownership proof needs a real published indexed drawing");
        int queries = 0;
        for (HorizonPlan.Tile tile : drawing) {
            long[] offsets = {-1, 0, 1, tile.size() / 2, tile.size() - 1, tile.size(), tile.size() + 1};
            for (long dx : offsets) for (long dz : offsets) {
                long x = tile.u() + dx, z = tile.v() + dz;
                if (coverage.contains(x, z) != coverage.reference(x, z)) throw new IllegalStateException("Horizon ownership changed at " + x + "," + z);
                queries++;
            }
        }
        for (long x : new long[] {Long.MIN_VALUE, Long.MAX_VALUE}) for (long z : new long[] {Long.MIN_VALUE, Long.MAX_VALUE})
            if (coverage.contains(x, z) != coverage.reference(x, z)) throw new IllegalStateException("Horizon ownership changed at extreme coordinates");
        StellarAscent.LOGGER.info("HORIZON COVERAGE INDEX LIVE PARITY PASSED: {} actual published tiles; {} edge/corner/hole queries; {} bytes bounded finest-cell ownership; original five-point suppression policy unchanged",
                drawing.size(), queries, coverage.storageBytes());
    }
    /**
     * Requires a live frame. It checks the coverage index, packing, the conversion memo and canopy
     * geometry, then compares batched and individual rendering through routing reuse, reordering
     * and mesh replacement.
     */
    static void validateBatches() {
        validateCoverageIndex();
        if (CANCELLATION_METER) StellarAscent.LOGGER.info("HORIZON OBSOLETE SURVEYS: {} canceled coarse surveys; {} complete column queries avoided; current epochs retain every anchor", obsoleteSurveys.get(), avoidedSurveyColumns.get());
        batches.validatePacking(); validateRenderTileMemo(); validateCanopyHandoff(); RenderLevelStageEvent e = lastHorizonEvent;
        if (e == null || batches == null) throw new IllegalStateException("No horizon draw for batch validation");
        Minecraft mc = Minecraft.getInstance(); HugeSurfaceFrame f = ClientHugeWorld.frame(e.getPartialTick().getGameTimeDeltaPartialTick(false)); Vector3d eye = ClientHugeWorld.vector(e.getCamera().getPosition()); CubeSurface.Point at = f.patch().surface().fromBody(f.sceneToBody(eye));
        ShaderInstance shader = HugeSurfaceRenderer.backgroundShader(); TextureTarget target = new TextureTarget(256, 144, true, Minecraft.ON_OSX);
        try { batches.validateRoutingReuse(() -> validateBatchView(e, f, eye, at, shader, target)); validateBatchRouteOrder(e, f, eye, at, shader, target); batches.validateReplacement(meshes, at.u(), at.v(), k -> drawing.contains(k) && k.distance(at.u(), at.v()) <= REACH && !HugeSurfaceRenderer.nativeCovered(ClientHugeWorld.active().planet(), face, k.u(), k.v(), k.size(), k.size()) && TerrainVisibility.visible(e, f.bodyToScene(face.toBody(k.u() + k.size() * 0.5, f.patch().surface().halfExtent() + 64, k.v() + k.size() * 0.5)).sub(eye), Math.hypot(k.size() * 0.7072, 256.0)), () -> batches.validateRoutingReuse(() -> validateBatchView(e, f, eye, at, shader, target)));
        } finally { target.destroyBuffers(); mc.getMainRenderTarget().bindWrite(true); shader.safeGetUniform("TerrainDepth").set(0.0F); shader.safeGetUniform("DetailRange").set(0.0F, 0.0F); shader.safeGetUniform("TileBounds").set(-1.0E30F, -1.0E30F, 1.0E30F, 1.0E30F); shader.safeGetUniform("DepthBias").set(0.0F); VertexBuffer.unbind(); }
    }

    /**
     * Permutes the real draw list in place and restores it in finally, checking after each change
     * that batched output still matches individual draws.
     */
    private static void validateBatchRouteOrder(RenderLevelStageEvent e, HugeSurfaceFrame f, Vector3d eye, CubeSurface.Point at, ShaderInstance shader, TextureTarget target) {
        List<HorizonPlan.Tile> original = drawing; ArrayList<HorizonPlan.Tile> mutable = new ArrayList<>(drawing);
        if (mutable.size() < 3) throw new IllegalStateException("Horizon routing proof needs multiple real drawn tiles");
        try {
            drawing = mutable; batches.validateRoutingReuse(() -> validateBatchView(e, f, eye, at, shader, target));
            Collections.swap(mutable, 0, mutable.size() - 1); batches.validateRoutingReuse(() -> validateBatchView(e, f, eye, at, shader, target));
            Collections.rotate(mutable, 1); batches.validateRoutingReuse(() -> validateBatchView(e, f, eye, at, shader, target));
            HorizonPlan.Tile last = mutable.removeLast(); batches.validateRoutingReuse(() -> validateBatchView(e, f, eye, at, shader, target));
            mutable.addFirst(last); batches.validateRoutingReuse(() -> validateBatchView(e, f, eye, at, shader, target));
        } finally { drawing = original; }
        batches.validateRoutingReuse(() -> validateBatchView(e, f, eye, at, shader, target));
        StellarAscent.LOGGER.info("HORIZON RETAINED ROUTING GPU PARITY PASSED: actual tracked source-map routes reused; same drawing list swapped/rotated/removed/reinserted/restored; every state compared to original individual VBOs");
    }

    /**
     * Draws the same view batched and then individually into one 256×144 target and compares
     * pixels. It needs at least 100 lit pixels, no more than 2% of them with any channel off by
     * over 10 (for example 100 of 5000), and a mean channel difference of at most 1.
     */
    private static void validateBatchView(RenderLevelStageEvent e, HugeSurfaceFrame f, Vector3d eye, CubeSurface.Point at, ShaderInstance shader, TextureTarget target) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F); RenderSystem.disableBlend(); RenderSystem.enableCull(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
        shader.safeGetUniform("TerrainDepth").set(1.0F); shader.safeGetUniform("SurfaceLight").set(1.0F); shader.safeGetUniform("DepthBias").set(-1.5e-6F); target.setClearColor(0, 0, 0, 1); target.clear(Minecraft.ON_OSX); target.bindWrite(true);
        drawTiles(e, f, eye, at, shader, true);
        try (NativeImage actual = Screenshot.takeScreenshot(target)) {
            target.clear(Minecraft.ON_OSX); target.bindWrite(true); drawTiles(e, f, eye, at, shader, false);
            try (NativeImage expected = Screenshot.takeScreenshot(target)) {
                double error = 0.0; int bad = 0, lit = 0; for (int y = 0; y < 144; y++) for (int x = 0; x < 256; x++) { int a = actual.getPixelRGBA(x, y), b = expected.getPixelRGBA(x, y); int max = 0; if ((a & 0xFFFFFF) != 0 || (b & 0xFFFFFF) != 0) lit++; for (int shift : new int[] {0, 8, 16}) { int d = Math.abs((a >> shift & 255) - (b >> shift & 255)); error += d; max = Math.max(max, d); } if (max > 10) bad++; }
                if (lit < 100 || bad > lit * 0.02 || error / (256.0 * 144.0 * 3.0) > 1.0) throw new IllegalStateException("Horizon batching changed terrain: lit=" + lit + " bad=" + bad + " mean=" + error / (256.0 * 144.0 * 3.0));
                StellarAscent.LOGGER.info("HORIZON BATCH GPU PARITY PASSED: {} lit pixels; {} edge differences; mean channel difference {}", lit, bad, error / (256.0 * 144.0 * 3.0));
            }
        }
    }
    /**
     * Builds a 128-block tile with grid 32 (step 4) at height 12 with a stepped square raised over
     * cells 8 to 24, so the terraced builder runs. It checks that the scalar builder matches the
     * reference byte for byte, and that turning highQuality off leaves the bytes the same.
     */
    private static void validateCanopyHandoff() {
        int grid = 32; float[] heights = new float[(grid + 1) * (grid + 1)]; int[] colors = new int[heights.length]; java.util.Arrays.fill(heights, 12f); java.util.Arrays.fill(colors, 0xFFFFFF);
        for (int z = 8; z <= 24; z++) for (int x = 8; x <= 24; x++) {
            // Height adds 4 plus the distance to the raised square's border: 17 at corner (8, 8)
            // and 25 at the centre (16, 16).
            int i = z * 33 + x; heights[i] += 4 + Math.min(Math.min(x - 7, 25 - x), Math.min(z - 7, 25 - z)); colors[i] = 0x426B43;
        }
        Tile tile = new Tile(new HorizonPlan.Tile(0, 0, 128), heights, colors, grid, epoch); boolean previous = highQuality;
        try { highQuality = true; try (var scoped = mesh(renderTile(tile)); var reference = mesh(renderTile(tile), true)) {
                if (scoped.count() != reference.count() || !java.util.Arrays.equals(scoped.vertices(), reference.vertices())) throw new IllegalStateException("Scalar terraced terrain changed uploaded vertex bytes or triangle order");
                StellarAscent.LOGGER.info("TERRACED MESH BYTE PARITY PASSED: {} uploaded vertices match the original array builder", scoped.count());
                highQuality = false; try (var ordinary = mesh(renderTile(tile))) { if (!java.util.Arrays.equals(scoped.vertices(), ordinary.vertices())) throw new IllegalStateException("Releasing zoom changed retained forest canopy geometry or snow colour"); }
            } StellarAscent.LOGGER.info("FOREST HANDOFF GEOMETRY PASSED: releasing zoom retains all stepped canopy faces and snow colours"); }
        finally { highQuality = previous; }
    }

    /**
     * Uses random raw bit patterns, NaNs included, across grids and sizes. It checks that memoized
     * conversion matches direct conversion bit for bit, is reused for the same instance, is not
     * reused for a replacement, and stays within LIMIT entries.
     */
    private static void validateRenderTileMemo() {
        IdentityHashMap<Tile, Tile> converted = new IdentityHashMap<>(); java.util.Random random = new java.util.Random(773L);
        for (int grid : new int[] {16, 32, 64})
            for (int size : new int[] {128, 256, 2048, 8192}) {
                float[] heights = new float[(grid + 1) * (grid + 1)]; int[] colors = new int[heights.length]; boolean[] water = new boolean[heights.length];
                for (int i = 0; i < heights.length; i++) { heights[i] = Float.intBitsToFloat(random.nextInt()); colors[i] = random.nextInt(); water[i] = random.nextBoolean(); }
                Tile tile = new Tile(new HorizonPlan.Tile(-8192L, size, size), heights, colors, grid, 17L, water), expected = renderTile(tile), actual = renderTile(tile, converted);
                checkRenderTile(expected, actual); if (actual != renderTile(tile, converted)) throw new IllegalStateException("Repeated immutable tile conversion was not reused");
                float[] changed = heights.clone(); changed[0] = 123.5F; Tile replacement = new Tile(tile.key, changed, colors, grid, 18L, water);
                checkRenderTile(renderTile(replacement), renderTile(replacement, converted)); checkRenderTile(expected, actual);
                // Grids of 16 and sizes of 128 pass through unchanged, so reuse is expected only
                // above both.
                if (grid > 16 && size > 128 && actual == renderTile(replacement, converted))
                    throw new IllegalStateException("Replacement sample reused an obsolete conversion");
            }
        if (renderTile(null, converted) != null) throw new IllegalStateException("Missing seam neighbour gained a conversion");
        converted.clear(); float[] h = new float[(32 + 1) * (32 + 1)]; int[] c = new int[h.length]; boolean[] w = new boolean[h.length]; Tile first = null, firstRendered = null;
        // Converts LIMIT + 1 distinct tiles, so the memo must stop at LIMIT while keeping the
        // first entry.
        for (int i = 0; i <= LIMIT; i++) { Tile tile = new Tile(new HorizonPlan.Tile(i * 256L, 0, 256), h, c, 32, 19L, w); Tile actual = renderTile(tile, converted); checkRenderTile(renderTile(tile), actual); if (i == 0) { first = tile; firstRendered = actual; } }
        if (converted.size() != LIMIT || renderTile(first, converted) != firstRendered) throw new IllegalStateException("Tile conversion memo exceeded its bound or evicted a captured sample");
        converted.clear(); if (!converted.isEmpty() || renderTile(first, converted) == firstRendered) throw new IllegalStateException("Tile conversion survived staging-group reset");
        StellarAscent.LOGGER.info("HORIZON CONVERSION MEMO PASSED: raw heights, colours, water, replacement identities and {}-entry staging bound", LIMIT);
    }

    /**
     * Heights compare by raw bits, so NaN payloads and negative zero must survive conversion
     * exactly.
     */
    private static void checkRenderTile(Tile expected, Tile actual) {
        if (!expected.key.equals(actual.key) || expected.grid != actual.grid || expected.epoch != actual.epoch
                || expected.heights.length != actual.heights.length || !java.util.Arrays.equals(expected.colors, actual.colors)
                || !java.util.Arrays.equals(expected.water, actual.water)) throw new IllegalStateException("Memoized render tile changed sample metadata, colours or water");
        for (int i = 0; i < expected.heights.length; i++) if (Float.floatToRawIntBits(expected.heights[i]) != Float.floatToRawIntBits(actual.heights[i]))
            throw new IllegalStateException("Memoized render tile changed raw height at " + i);
    }
    /**
     * Runs on a worker and returns null when the epoch moves on; it checks before surveying,
     * inside the survey and at every vertex. Grid size: barren tiles of 128 or less use min(64,
     * size), tiles from 128 to 2048 use 32, others use 16. For example, an 8192 tile gets grid 16,
     * step 512.
     */
    private static Tile sample(HorizonPlan.Tile k, PlanetTerrainSource s, CubeSurface.Face face, long id) {
        boolean coarseSurvey = !s.barren && k.size() > 128;
        int intervals = k.size() > 2048 ? 4 : 8;
        if (id != epoch) {
            if (coarseSurvey) surveyAvoided((long) (intervals + 1) * (intervals + 1));
            return null;
        }
        int GRID = s.barren && k.size() <= 128 ? Math.min(64, k.size())
                : k.size() >= 128 && k.size() <= 2048 ? 32 : 16;
        // Tiles with a step of 4 or less blend canopy colour at weight 1.0; coarser tiles blend at
        // 0.4.
        double trees = k.size() / GRID <= 4 ? 1.0 : 0.0;
        float[] heights = new float[(GRID + 1) * (GRID + 1)]; int[] colors = new int[heights.length]; boolean[] water = new boolean[heights.length];
        // Fine ground tiles reuse noise cells; coarse tiles interpolate a cancellable survey grid.
        PreviewNoiseCells cells = !s.barren && k.size() / GRID < 4
                ? new PreviewNoiseCells(s.generator, s.random, LevelHeightAccessor.create(-64, 384), k.size() / GRID) : null;
        // Coarse non-barren tiles sample (intervals + 1) squared columns: 81 up to 2048, 25 above.
        // The vertex grid is interpolated from them, and the supplier stops the survey once the
        // epoch moves on.
        TerrainSurveyGrid survey = coarseSurvey ? CancellableTerrainSurvey.build(
                k.u(), k.v(), k.size(), intervals, () -> id == epoch, (u, v, i, h, w) -> {
                    PlanetTerrainSource.Sample sampled = s.at(face, u, v, null); h[i] = sampled.height(); w[i] = sampled.water() ? 1.0F : 0.0F;
                }, CANCELLATION_METER ? SurfaceTerrainHorizon::surveyAvoided : null) : null;
        // A null survey means it was cancelled.
        if (coarseSurvey && survey == null) return null;
        for (int z = 0; z <= GRID; z++) for (int x = 0; x <= GRID; x++) {
            if (id != epoch) return null;
            int i = z * (GRID + 1) + x;
            long u = k.u() + x * (k.size() / GRID), v = k.v() + z * (k.size() / GRID);
            // Vertices with a coordinate beyond 28,000,000 keep zero height, colour and water.
            if (Math.abs(u) > 28_000_000 || Math.abs(v) > 28_000_000) continue;
            var observed = ObservedTerrainHorizon.sample(s.planet, face, u, v, 0.0);
            if (observed != null) { heights[i] = (float) observed.height(); colors[i] = observed.color(); water[i] = observed.water(); continue; }
            // Coarse tiles feed the survey's interpolated height and wetness at the vertex
            // fraction into mapped.
            PlanetTerrainSource.Sample sampled = survey == null ? s.at(face, u, v, cells)
                    : s.mapped(face, u, v, survey.height((double) x / GRID, (double) z / GRID), survey.wet((double) x / GRID, (double) z / GRID));
            heights[i] = sampled.height();
            colors[i] = sampled.canopy() > 0 ? TerrainDetail.blendColor(sampled.color(), sampled.foliage(), 0.4 + 0.6 * trees) : sampled.color();
            water[i] = sampled.water();
        }
        return new Tile(k, heights, colors, GRID, id, water);
    }
    /**
     * Counts one avoided survey and its column count, only when the meter is enabled.
     */
    private static void surveyAvoided(long columns) { if (CANCELLATION_METER) { obsoleteSurveys.incrementAndGet(); avoidedSurveyColumns.addAndGet(columns); } }
    /**
     * Marks sampled tiles whose square overlaps the crater's bounding square. The comparisons are
     * strict, so a tile that only touches the edge is not marked. Other planets and faces are
     * ignored.
     */
    static void impact(int planet, ImpactCrater scar) { if (!ClientHugeWorld.local() || ClientHugeWorld.active().planet() != planet || face != scar.face()) return;
        for (HorizonPlan.Tile key : sampledTiles.keySet()) if (key.u() < scar.u() + scar.radius() && key.u() + key.size() > scar.u() - scar.radius()
                && key.v() < scar.v() + scar.radius() && key.v() + key.size() > scar.v() - scar.radius()) impactDirty.add(key); }
    private static HorizonBatches.Mesh mesh(Tile raw) { return mesh(raw, false); }
    /**
     * Clones heights and colours, then applies crater aftermath at each vertex, where vertex i
     * maps to u = key.u + (i % (grid + 1)) * size / grid. Tiles of 128 or less with a step of 4 or
     * less use the terraced builder; others use a heightfield of two triangles per cell. The
     * vertex bytes are kept alongside the uploaded buffer.
     */
    private static HorizonBatches.Mesh mesh(Tile raw, boolean reference) {
        long geometryStarted = RenderWorkMeter.start();
        Tile t = new Tile(raw.key, raw.heights.clone(), raw.colors.clone(), raw.grid, raw.epoch, raw.water); int planet = ClientHugeWorld.active().planet();
        for (int i = 0; i < t.heights.length; i++) { var sample = ImpactAftermathClient.surface(planet, face, t.key.u() + i % (t.grid + 1) * t.key.size() / t.grid,
                t.key.v() + i / (t.grid + 1) * t.key.size() / t.grid, new SurfaceLodMesh.Sample(t.heights[i], t.colors[i], t.water[i]));
            t.heights[i] = (float) sample.height(); t.colors[i] = sample.color(); }
        int GRID = t.grid, STEP = t.key.size() / GRID;
        // The reference builder is accepted only where the terraced path would run.
        if (reference && (STEP > 4 || t.key.size() > 128 || source == null || !source.isDone()))
            throw new IllegalStateException("Terraced byte oracle requires a completed fine terrain source");
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, TerrainLodVertex.FORMAT);
        boolean terraced = STEP <= 4 && t.key.size() <= 128 && source != null && source.isDone();
        if (terraced) {
            TerracedSurfaceMesh.Mesh crust = reference ? TerracedSurfaceMeshReference.build(GRID, STEP, t.heights, t.colors) : TerracedSurfaceMesh.build(GRID, STEP, t.heights, t.colors);
            RenderWorkMeter.end("Surface mesh geometry", geometryStarted); long packingStarted = RenderWorkMeter.start();
            for (int i = 0; i < crust.colors().length; i++) { int rgb = crust.colors()[i], p = i * 3;
                // Each terraced vertex is three floats. Its UV carries the vertex height and its
                // own colour, so the morph has no coarser target.
                b.addVertex(crust.vertices()[p], crust.vertices()[p + 1], crust.vertices()[p + 2]).setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255).setUv(crust.vertices()[p + 1], rgb); }
            RenderWorkMeter.end("Surface mesh packing", packingStarted);
        } else {
        HeightfieldVertexData attributes = HeightfieldVertexData.build(GRID, STEP, t.heights, t.colors,
                source != null && source.isDone() && source.join().barren);
        RenderWorkMeter.end("Surface mesh geometry", geometryStarted); long packingStarted = RenderWorkMeter.start();
        // Two triangles per cell. With GRID 16 and top-left index a, they are (a, a + 17, a + 1)
        // and (a + 1, a + 17, a + 18).
        int[] corners = {0, GRID + 1, 1, 1, GRID + 1, GRID + 2};
        for (int z = 0; z < GRID; z++)
            for (int x = 0; x < GRID; x++) {
                int a = z * (GRID + 1) + x;
                for (int corner : corners) { int index = a + corner, rgb = attributes.colors()[index];
                    // The UV carries the morph height and the coarse colour the shader blends
                    // toward with distance.
                    b.addVertex(index % (GRID + 1) * STEP, t.heights[index], index / (GRID + 1) * STEP)
                            .setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255)
                            .setUv(attributes.morphHeights()[index], attributes.coarseColors()[index]); }
            }
        RenderWorkMeter.end("Surface mesh packing", packingStarted);
        }
        long uploadStarted = RenderWorkMeter.start();
        // Copies the bytes through a duplicate, so the buffer's position is unchanged for the
        // upload.
        MeshData data = b.buildOrThrow(); byte[] bytes = new byte[data.vertexBuffer().remaining()]; data.vertexBuffer().duplicate().get(bytes); int count = data.drawState().vertexCount();
        VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC); gpu.bind(); gpu.upload(data); VertexBuffer.unbind();
        batches.changed(raw.key);
        RenderWorkMeter.end("Surface mesh upload", uploadStarted);
        return new HorizonBatches.Mesh(gpu, bytes, count);
    }
    private static void vertex(BufferBuilder b, Tile t, int i, float height, int rgb, float shade, int step) {
        int x = i % (t.grid + 1), z = i / (t.grid + 1), coarse = TerrainDetail.color(t.colors, t.grid, x, z);
        int packed = (int) ((coarse >> 16 & 255) * shade) << 16 | (int) ((coarse >> 8 & 255) * shade) << 8 | (int) ((coarse & 255) * shade);
        b.addVertex(x * step, height, z * step).setColor((int) ((rgb >> 16 & 255) * shade), (int) ((rgb >> 8 & 255) * shade), (int) ((rgb & 255) * shade), 255)
                .setUv(TerrainDetail.height(t.heights, t.grid, x, z), packed);
    }
    private static void wall(BufferBuilder b, Tile t, int a, int c, float h, float other, int ownRgb, int otherRgb, float shade, int step) {
        if (h == other) return; float high = Math.max(h, other), low = Math.min(h, other); int rgb = h > other ? ownRgb : otherRgb;
        int[] indices = {a, c, a, c, c, a}; boolean[] lower = {false, false, true, false, true, true};
        for (int n = 0; n < 6; n++) vertex(b, t, indices[n], lower[n] ? low : high, rgb, shade, step);
    }
    private static void skirt(BufferBuilder b, Tile t, int a, int c, int step) {
        int GRID = t.grid; int[] indices = {a, c, a, c, c, a}; boolean[] lower = {false, false, true, false, true, true};
        for (int n = 0; n < 6; n++) { int i = indices[n], x = i % (GRID + 1), z = i / (GRID + 1), rgb = t.colors[i], coarse = TerrainDetail.color(t.colors, GRID, x, z);
            float drop = lower[n] ? 1.0F : 0.0F; int packed = (int) ((coarse >> 16 & 255) * 0.7) << 16
                    | (int) ((coarse >> 8 & 255) * 0.7) << 8 | (int) ((coarse & 255) * 0.7);
            b.addVertex(x * step, t.heights[i] - drop, z * step).setColor((int) ((rgb >> 16 & 255) * 0.7), (int) ((rgb >> 8 & 255) * 0.7), (int) ((rgb & 255) * 0.7), 255).setUv(TerrainDetail.height(t.heights, GRID, x, z) - drop, packed); }
    }
    /**
     * Static holder; it is never instantiated.
     */
    private SurfaceTerrainHorizon() {}
}
