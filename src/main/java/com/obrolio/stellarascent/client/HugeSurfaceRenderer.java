/*
 * Draws the distant terrain of huge bodies as level-of-detail tile meshes, and keeps an 80 by 80
 * column mask of where compiled native chunk terrain already stands so the coarse meshes can give
 * way to it there. The client tick probes real chunk columns into the shared SAMPLES cache and
 * refreshes the mask. prepare plans tiles with SurfaceLodPlan, builds meshes under upload quotas
 * and time deadlines, queues re-meshes for tiles whose samples, atlas or craters changed, and
 * regroups visible tiles into vertex-buffer batches. draw and creatureDepth render those batches,
 * and blocksSun ray-tests the per-tile meshes, all using the eye and rotation the last draw
 * recorded. All state lives in static fields that selectView swaps per portal session or wireless
 * camera and selectCoverage swaps per native body, each keeping at most eight parked entries, and
 * the validate methods compare incremental, bounded and cached paths with full reference rebuilds
 * and throw on any difference.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.universe.MoonlightPresentation;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.StellarAppearance;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.StellarEvolution;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.BarrenAlbedo;
import com.obrolio.stellarascent.world.huge.BarrenSurface;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeTerrainGenerator;
import com.obrolio.stellarascent.world.huge.ImpactCrater;
import com.obrolio.stellarascent.world.huge.SurfaceColors;
import com.obrolio.stellarascent.world.huge.SurfaceColumn;
import com.obrolio.stellarascent.world.huge.SurfaceLodMesh;
import com.obrolio.stellarascent.world.huge.SurfaceLodPlan;
import com.obrolio.stellarascent.world.huge.SurfaceLodTransition;
import com.obrolio.stellarascent.world.huge.SurfaceLodTree;
import com.obrolio.stellarascent.world.huge.SurfaceMeshBatch;
import com.obrolio.stellarascent.world.huge.SurfacePreviewSamples;
import com.obrolio.stellarascent.world.huge.TerrainRay;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.huge.WormSkin;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;

/**
 * Subscribes the static handlers here, such as tick, to the client-side game event bus; shader
 * registration is in the nested Shaders class on the mod bus.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class HugeSurfaceRenderer {
    /**
     * Maximum tile count passed to SurfaceLodPlan.select for each plan.
     */
    private static final int TILE_LIMIT = 512;
    /**
     * Mesh builds allowed per prepare call without the telescope, counting both missing and
     * refreshed tiles; validate throws if the recorded peak exceeds it.
     */
    private static final int UPLOAD_LIMIT = 8;
    /**
     * Per-call mesh build quota while the telescope magnifies, paired with a 6 ms deadline instead
     * of 2 ms.
     */
    private static final int SCOPE_UPLOAD_LIMIT = 32;
    /**
     * Observed surface samples shared by every view, constructed with 65,536; validate throws when
     * the count goes past that figure.
     */
    private static final SurfacePreviewSamples SAMPLES = new SurfacePreviewSamples(65_536);

    // Native coverage window: COVERAGE_SIZE x COVERAGE_SIZE columns of 16 blocks around the camera.
    private static final int COVERAGE_SIZE = 80;

    /**
     * When set, every present chunk in the coverage grid has its geometry sampled, not only those
     * CoverageGeometryWindow asks for; the validation passes use the same mode to produce
     * reference masks.
     */
    private static final boolean REFERENCE_COVERAGE_GEOMETRY =
            Boolean.getBoolean("stellarascent.referenceCoverageGeometry");
    /**
     * When set, coverageChunks takes the dense per-cell lookup instead of walking the plot's
     * loaded holder inventory.
     */
    private static final boolean REFERENCE_COVERAGE_INVENTORY =
            Boolean.getBoolean("stellarascent.referenceCoverageInventory");

    /**
     * Ownership state for the live mask; the validation passes create their own trackers so they
     * do not disturb this one.
     */
    private static final NativeSurfaceOwnership nativeOwners = new NativeSurfaceOwnership();
    /**
     * Mask texture of the active coverage window, one texel per 16-block column; a texel is opaque
     * white when the column's native terrain counts as ready and zero otherwise.
     */
    private static DynamicTexture coverage;
    /**
     * Surface u of the grid's first column; together with coverageV it places texel (0,0) 640
     * blocks before the camera's column on each axis.
     */
    private static long coverageU;
    private static long coverageV;
    /**
     * Per-row copy of the ready flags, kept beside the texture so nativeCovered can test
     * rectangles on the CPU without reading pixels back.
     */
    private static BitSet[] coverageRows;
    /**
     * Body id the current grid was built for, -1 when none; compared with the patch's body before
     * any stored state is reused.
     */
    private static int coverageBody = -1;
    /**
     * Unique id of the sub-level whose coverage state is loaded into these static fields; other
     * windows are parked in coverageViews.
     */
    private static UUID coverageWindow;
    private static CubeSurface.Face coverageFace;
    /**
     * nanoTime before which a small camera move may reuse the old mask; each rebuild pushes it 100
     * ms ahead.
     */
    private static long nextCoverageNanos;
    /**
     * Readiness-and-distance stamp of the last rebuild; Long.MIN_VALUE does not match a stamp
     * taken by updateCoverage, so setting it forces the next update past both early returns.
     */
    private static long coverageRevision = Long.MIN_VALUE;
    /**
     * Loaded chunk count seen at the last rebuild, part of the vanilla fast-path check.
     */
    private static int coverageChunkCount = -1;
    /**
     * Bookkeeping for incremental rebuilds of the active window; null makes the next pass create
     * fresh state, which then rebuilds fully.
     */
    private static CoverageUpdates coverageUpdates;

    /**
     * State that lets a rebuild revisit only changed columns: the column tracker, the readiness
     * revision the section change set was last read at, the render data's coverage token, and the
     * render distance used.
     */
    private static final class CoverageUpdates {
        final CoverageColumnUpdates columns = new CoverageColumnUpdates(COVERAGE_SIZE);
        /**
         * Revision passed to the render data's change query on the next pass; Long.MIN_VALUE
         * before any pass.
         */
        long readiness = Long.MIN_VALUE;
        /**
         * Compared by identity with the render data's current token; a different object means the
         * incremental history no longer applies.
         */
        Object token;
        /**
         * -1 never equals a real render distance, so a fresh instance starts with a full pass.
         */
        int distance = -1;
    }

    /**
     * Parked copy of every per-window coverage field, restored as a unit when the camera returns
     * to that body.
     */
    private record CoverageView(
            DynamicTexture texture, long u, long v, int planet, CubeSurface.Face face,
            long next, long revision, int chunks, BitSet[] rows,
            CoverageUpdates updates) {
    }

    /**
     * Insertion order makes the first entry the longest parked, which is the one selectCoverage
     * evicts.
     */
    private static final Map<UUID, CoverageView> coverageViews = new LinkedHashMap<>();

    /**
     * Swaps the active coverage fields to the given window: the current window's fields are
     * parked, the target's are restored or reset to never-built defaults, and parked entries
     * beyond eight are dropped with their textures closed. The active window is kept out of the
     * map, so eviction cannot close the texture in use.
     */
    private static void selectCoverage(UUID window) {
        // The same window, including null to null, keeps the live fields as they are.
        if (Objects.equals(window, coverageWindow)) {
            return;
        }
        // A null window has nothing to park, for example on the first call after reset.
        if (coverageWindow != null) {
            coverageViews.put(coverageWindow, new CoverageView(
                    coverage, coverageU, coverageV, coverageBody, coverageFace,
                    nextCoverageNanos, coverageRevision, coverageChunkCount, coverageRows,
                    coverageUpdates));
        }
        // Removing rather than reading keeps the active window out of the map, so it is neither
        // parked twice nor evicted.
        CoverageView saved = coverageViews.remove(window);
        coverageWindow = window;
        coverageRows = saved == null ? null : saved.rows;
        coverage = saved == null ? null : saved.texture;
        coverageU = saved == null ? 0L : saved.u;
        coverageV = saved == null ? 0L : saved.v;
        coverageBody = saved == null ? -1 : saved.planet;
        coverageFace = saved == null ? null : saved.face;
        nextCoverageNanos = saved == null ? 0L : saved.next;
        coverageRevision = saved == null ? Long.MIN_VALUE : saved.revision;
        coverageChunkCount = saved == null ? -1 : saved.chunks;
        coverageUpdates = saved == null ? null : saved.updates;
        // Oldest parked entries go first; closing their textures releases GPU memory for windows
        // no longer visited.
        while (coverageViews.size() > 8) {
            var it = coverageViews.entrySet().iterator();
            var old = it.next();
            if (old.getValue().texture != null) {
                old.getValue().texture.close();
            }
            it.remove();
        }
    }

    /**
     * Render-stage hook that refreshes the mask right after the sky stage from the interpolated
     * camera, so terrain drawn later in the frame sees a current mask. The two property-gated
     * blocks only count nonzero texels for the validation methods below.
     */
    static void prepareCoverage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY
                || !ClientHugeWorld.local()) {
            return;
        }
        var body = ClientHugeWorld.body();
        var frame = ClientHugeWorld.frame(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (body == null || frame == null) {
            return;
        }
        // Camera converted from scene space into the native patch's local block space.
        org.joml.Vector3d eye = frame.sceneToLocal(ClientHugeWorld.vector(
                event.getCamera().getPosition()));
        // Snaps the camera to the low edge of its 16-block column: eye.x 37.9 gives floorDiv(37,
        // 16) * 16 = 32, and -0.5 gives -16 rather than 0, because floorDiv rounds toward negative
        // infinity.
        updateCoverage(frame.patch(), body, Math.floorDiv((int) Math.floor(eye.x), 16) * 16,
                Math.floorDiv((int) Math.floor(eye.z), 16) * 16);
        // Portal diagnostics: counts frames drawn through a portal view and the most ready columns
        // seen in any of them, which validatePortalCoverage checks.
        if (Boolean.getBoolean("stellarascent.hugeClientPortalDetail")
                && PortalViewClient.packet() != null && !frame.patch().inverted()) {
            portalCoverageFrames++;
            int known = 0;
            for (int z = 0; z < COVERAGE_SIZE; z++) {
                for (int x = 0; x < COVERAGE_SIZE; x++) {
                    if (coverage.getPixels().getPixelRGBA(x, z) != 0) {
                        known++;
                    }
                }
            }
            maxPortalCoveredColumns = Math.max(maxPortalCoveredColumns, known);
        }
        // Same tally for ordinary views when the optimisation-terrain property is set, read by
        // validateOptimisedCoverage.
        if (Boolean.getBoolean("stellarascent.hugeClientOptimisationTerrain")
                && PortalViewClient.packet() == null && !frame.patch().inverted()) {
            optimisedCoverageFrames++;
            int known = 0;
            for (int z = 0; z < COVERAGE_SIZE; z++) {
                for (int x = 0; x < COVERAGE_SIZE; x++) {
                    if (coverage.getPixels().getPixelRGBA(x, z) != 0) known++;
                }
            }
            maxOptimisedColumns = Math.max(maxOptimisedColumns, known);
        }
    }

    /**
     * Throws unless at least 10 portal frames were counted and one of them had at least 4 ready
     * columns; the logged view count adds one for the active window, which coverageViews does not
     * hold.
     */
    static void validatePortalCoverage() {
        if (portalCoverageFrames < 10 || maxPortalCoveredColumns < 4) {
            throw new IllegalStateException("Portal native terrain mask not ready: views="
                    + portalCoverageFrames + " columns=" + maxPortalCoveredColumns);
        }
        StellarAscent.LOGGER.info(
                "PORTAL TERRAIN DETAIL PASSED: {} destination render frames, {} native columns suppress nearby coarse terrain; {} retained view masks",
                portalCoverageFrames, maxPortalCoveredColumns, coverageViews.size() + 1);
    }

    /**
     * Throws unless at least 10 ordinary frames were counted and one reached 16 ready columns; it
     * also reports the peak number of columns accepted while buried sections were still
     * uncompiled.
     */
    static void validateOptimisedCoverage() {
        if (optimisedCoverageFrames < 10 || maxOptimisedColumns < 16) {
            throw new IllegalStateException("Optimised native coverage missing: frames=" + optimisedCoverageFrames + " columns=" + maxOptimisedColumns);
        }
        StellarAscent.LOGGER.info(
                "OPTIMISED TERRAIN COVERAGE PASSED: {} views, {} compiled surface columns, {} columns no longer blocked by buried section compilation",
                optimisedCoverageFrames, maxOptimisedColumns, maxPendingBuried);
    }

    /**
     * Diagnostic tallies filled only while their system properties are set, and cleared by reset.
     */
    private static int optimisedCoverageFrames;
    private static int maxOptimisedColumns;

    /**
     * Peak per-pass count of columns marked ready while not all their solid sections were
     * compiled.
     */
    private static int maxPendingBuried;

    private static int portalCoverageFrames;
    private static int maxPortalCoveredColumns;

    /**
     * Live entry point: uses the client's render distance setting in chunks, the
     * reference-geometry property and the shared owners.
     */
    private static void updateCoverage(CubeSurface.Patch patch, ClientSubLevel body,
                                       int baseX, int baseZ) {

        updateCoverage(patch, body, baseX, baseZ,
                Minecraft.getInstance().options.renderDistance().get(),
                REFERENCE_COVERAGE_GEOMETRY, nativeOwners);
    }

    /**
     * Rebuilds the native coverage mask and the vertical section coverage for a grid centred on
     * the camera column. It returns early when nothing relevant changed; otherwise it gathers the
     * 82 by 82 chunk grid, samples column geometry, chooses between a full and an incremental
     * pass, and decides for each revisited column whether native terrain is ready to replace the
     * coarse surface. distance is a radius in chunks; columns farther than that from the camera
     * column stay unknown.
     */
    private static void updateCoverage(CubeSurface.Patch patch, ClientSubLevel body,
                                       int baseX, int baseZ, int distance,
                                       boolean referenceGeometry,
                                       NativeSurfaceOwnership ownership) {
        long inventoryCost = RenderWorkMeter.start();
        // Must come first: every comparison below reads fields that belong to this body's window.
        selectCoverage(body.getUniqueId());
        // 80 columns times 8 is 640 blocks, half the 1280-block grid, so the camera column lands
        // at index 40; with originU 1000 and baseX 32 the grid starts at u 392.
        long wantedU = patch.originU() + baseX - COVERAGE_SIZE * 8L;
        long wantedV = patch.originV() + baseZ - COVERAGE_SIZE * 8L;
        long now = System.nanoTime();
        // An unchanged placement is what permits an incremental pass; any shift of the grid, body
        // or face forces a full one.
        boolean sameGrid = coverageU == wantedU
                && coverageV == wantedV
                && coverageBody == (int) patch.surface().body()
                && coverageFace == patch.face()
                && coverageRows != null;
        // Inverted and end patches skip the vertical check; otherwise NativeSectionCoverage must
        // already hold data for this body at the patch's origin height before a cached mask may be
        // kept.
        boolean verticalResident = patch.inverted() || patch.end()
                || NativeSectionCoverage.has(body.getUniqueId(), patch.originHeight());
        // Folds the mesh readiness counter and the render distance into one stamp, so a change of
        // distance alone also invalidates the cached mask: readiness 5 at distance 12 gives 197.
        long revision = NativeMeshRevision.readiness() * 37L + distance;
        int chunks = body.getPlot().getLoadedChunks().size();
        // Fast path for vanilla chunked render data: identical placement, stamp and loaded chunk
        // count mean the previous mask still holds.
        if (body.getRenderData() instanceof VanillaChunkedSubLevelRenderData && coverage != null
                && coverageBody == (int) patch.surface().body()
                && coverageFace == patch.face()
                && coverageU == wantedU && coverageV == wantedV
                && coverageRevision == revision
                && coverageChunkCount == chunks && verticalResident) {
            RenderWorkMeter.end("Native coverage inventory/grid", inventoryCost);
            return;
        }
        // Throttle for any render data: within 100 ms of the last rebuild, with an unchanged stamp
        // and a grid shift of at most 64 blocks (four columns) on each axis, the slightly stale
        // mask is kept. The loaded chunk count is not compared here.
        if (Objects.equals(coverageWindow, body.getUniqueId())
                && now < nextCoverageNanos
                && coverageBody == (int) patch.surface().body()
                && coverageFace == patch.face()
                && coverageRevision == revision
                && Math.abs(wantedU - coverageU) <= 64L
                && Math.abs(wantedV - coverageV) <= 64L
                && verticalResident) {
            RenderWorkMeter.end("Native coverage inventory/grid", inventoryCost);
            return;
        }
        // Set before the work, so even a pass that finds nothing new keeps the next rebuild at
        // least 100 ms away.
        nextCoverageNanos = now + 100_000_000L;
        // Created lazily per window; unfiltered sampling keeps each texel a hard on or off value
        // per column.
        if (coverage == null) {
            coverage = new DynamicTexture(COVERAGE_SIZE, COVERAGE_SIZE, false);
            coverage.setFilter(false, false);
        }
        NativeImage image = coverage.getPixels();
        ChunkPos center = body.getPlot().getCenterChunk();
        var renderData = body.getRenderData();
        // Only vanilla chunked render data exposes the ready-section set and change tracking
        // through NativeReadySections; any other render data is asked section by section and
        // always gets full passes.
        boolean boundedVanilla = renderData instanceof VanillaChunkedSubLevelRenderData;
        it.unimi.dsi.fastutil.longs.LongSet compiled = boundedVanilla
                ? ((NativeReadySections) renderData).stellarAscent$readySections()
                : it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET;
        coverageU = patch.originU() + baseX - COVERAGE_SIZE * 8L;
        coverageV = patch.originV() + baseZ - COVERAGE_SIZE * 8L;
        coverageFace = patch.face();
        coverageBody = (int) patch.surface().body();
        // Grid includes a one-column halo on every side for neighbour ground lookups.
        int stride = COVERAGE_SIZE + 2;
        // Chunk for each grid cell including the halo, or null where none is loaded, at index (z +
        // 1) * 82 + (x + 1).
        net.minecraft.world.level.chunk.ChunkAccess[] columnChunks =
                coverageChunks(patch, body, center, baseX, baseZ,
                        referenceGeometry || REFERENCE_COVERAGE_INVENTORY);

        // Geometry facts parallel to columnChunks; a null cell is either missing its chunk or
        // outside the geometry window.
        NativeColumnGeometry.Geometry[] geometryGrid =
                new NativeColumnGeometry.Geometry[stride * stride];
        RenderWorkMeter.end("Native coverage inventory/grid", inventoryCost);
        long geometryCost = RenderWorkMeter.start();
        int sampledGeometry = 0;
        int excludedGeometry = 0;
        // Runs from -1 to 80 to cover the halo: cell (-1, -1) is index 0 and (0, 0) is index 83.
        for (int z = -1; z <= COVERAGE_SIZE; z++) {
            for (int x = -1; x <= COVERAGE_SIZE; x++) {
                int i = (z + 1) * stride + x + 1;
                var chunk = columnChunks[i];
                if (chunk == null) continue;
                // Cells outside CoverageGeometryWindow for this distance are not sampled; the
                // reference pass samples them all so both results can be compared.
                if (!referenceGeometry
                        && !CoverageGeometryWindow.needed(x, z, COVERAGE_SIZE, distance)) {
                    excludedGeometry++;
                    continue;
                }
                geometryGrid[i] = NativeColumnGeometry.sample(chunk);
                sampledGeometry++;
            }
        }
        RenderWorkMeter.count("Coverage geometry fact samples", sampledGeometry);
        RenderWorkMeter.count("Coverage irrelevant fact samples avoided", excludedGeometry);
        // Section span of all gathered chunks, handed to NativeSectionCoverage.begin; with no
        // chunks the sentinels remain and are replaced by 0 there.
        int bottom = Integer.MAX_VALUE;
        int top = Integer.MIN_VALUE;
        for (var chunk : columnChunks) {
            if (chunk == null) continue;
            bottom = Math.min(bottom, chunk.getMinSection());
            top = Math.max(top, chunk.getMaxSection());
        }
        // Inverted and end patches track no vertical range.
        if (patch.inverted() || patch.end()) {
            top = 0;
            bottom = 0;
        }
        RenderWorkMeter.end("Native coverage geometry facts", geometryCost);
        long ownershipCost = RenderWorkMeter.start();
        if (coverageUpdates == null) {
            coverageUpdates = new CoverageUpdates();
        }
        // Incremental inputs: the current readiness revision, the token identifying the render
        // data's change log, and the sections changed since the revision stored last pass; a null
        // change set means the log cannot answer and a full pass is needed.
        NativeReadySections readyData = boundedVanilla ? (NativeReadySections) renderData : null;
        long readiness = readyData == null ? 0L : readyData.stellarAscent$coverageRevision();
        Object token = readyData == null ? null : readyData.stellarAscent$coverageToken();
        it.unimi.dsi.fastutil.longs.LongSet changedSections = readyData == null
                ? null
                : readyData.stellarAscent$coverageChanges(coverageUpdates.readiness);
        // A full pass is required for non-vanilla data, a moved grid, a new token, a changed
        // distance, or an unavailable change set.
        boolean full = !boundedVanilla
                || !sameGrid
                || coverageUpdates.token != token
                || coverageUpdates.distance != distance
                || changedSections == null;
        // begin is told whether this pass is incremental; when it returns false the pass is
        // promoted to full.
        if (!NativeSectionCoverage.begin(body.getUniqueId(),
                bottom == Integer.MAX_VALUE ? 0 : bottom,
                top == Integer.MIN_VALUE ? 0 : top, patch.originHeight(), !full)) {
            full = true;
        }
        // Yields the cells, indexed z * 80 + x, that this pass revisits, judged from the new
        // geometry grid; changed sections add more below.
        BitSet changedColumns = coverageUpdates.columns.update(geometryGrid, full);
        if (!full) {
            for (var section = changedSections.iterator(); section.hasNext();) {
                long p = section.next();
                // Maps a section's plot-space block x to a grid column by subtracting the grid's
                // plot-space start: centre min X 0 and baseX 32 put the start at -608, so section
                // x -30 (block -480) gives (-480 + 608) >> 4 = 8. Sections outside the window
                // yield indices outside 0 to 79, which are passed to mark as they are.
                int sx = (SectionPos.x(p) * 16 - (center.getMinBlockX() + baseX - COVERAGE_SIZE * 8)) >> 4;
                int sz = (SectionPos.z(p) * 16 - (center.getMinBlockZ() + baseZ - COVERAGE_SIZE * 8)) >> 4;
                coverageUpdates.columns.mark(changedColumns, sx, sz);
            }
        }
        // Stored only after the change set was consumed, so the next pass asks for changes since
        // this readiness.
        coverageUpdates.readiness = readiness;
        coverageUpdates.token = token;
        coverageUpdates.distance = distance;
        int pendingBuried = 0;
        // Allocated once per window and then updated cell by cell.
        if (coverageRows == null) {
            coverageRows = new BitSet[COVERAGE_SIZE];
            for (int z = 0; z < COVERAGE_SIZE; z++) coverageRows[z] = new BitSet(COVERAGE_SIZE);
        }
        boolean imageChanged = false;
        // Visits only the selected cells; on an incremental pass the rest of the image and rows
        // keep their values.
        for (int cell = changedColumns.nextSetBit(0); cell >= 0;
                cell = changedColumns.nextSetBit(cell + 1)) {
            // Decodes the cell index: 3281 is x 1, z 41.
            int x = cell % COVERAGE_SIZE;
            int z = cell / COVERAGE_SIZE;
            // Incremental passes drop this column's old vertical entries before they are marked
            // again below, so sections no longer compiled fall out.
            if (!full) {
                NativeSectionCoverage.clearColumn(x, z);
            }
            // Column position on the surface, then the same column in plot block coordinates
            // relative to the plot's centre chunk.
            long u = coverageU + x * 16L;
            long v = coverageV + z * 16L;
            int px = center.getMinBlockX() + (int) (u - patch.originU());
            int pz = center.getMinBlockZ() + (int) (v - patch.originV());
            int gi = (z + 1) * stride + x + 1;
            var chunk = columnChunks[gi];
            boolean known = false;
            // Only columns whose chunk is loaded and whose corner lies within distance * 16 blocks
            // of the camera column on both axes can become ready; distance 8 allows 128 blocks.
            if (chunk != null
                    && Math.abs(u - (patch.originU() + baseX)) <= distance * 16L
                    && Math.abs(v - (patch.originV() + baseZ)) <= distance * 16L) {
                var geometry = geometryGrid[gi];
                int[] solid = geometry.solid();
                // Neighbour grounds come from the cells at gi - 1 and gi + 1 along x and gi -
                // stride and gi + stride along z; the halo guarantees these slots exist for edge
                // cells, and a missing neighbour counts as Integer.MIN_VALUE.
                int exposed = NativeTerrainCoverage.exposedGround(
                        geometry.ground(),
                        geometryGrid[gi - 1] == null
                                ? Integer.MIN_VALUE
                                : geometryGrid[gi - 1].ground(),
                        geometryGrid[gi + 1] == null
                                ? Integer.MIN_VALUE
                                : geometryGrid[gi + 1].ground(),
                        geometryGrid[gi - stride] == null
                                ? Integer.MIN_VALUE
                                : geometryGrid[gi - stride].ground(),
                        geometryGrid[gi + stride] == null
                                ? Integer.MIN_VALUE
                                : geometryGrid[gi + stride].ground());
                // Readiness test for one section y of this column: membership in the compiled set
                // for vanilla data, otherwise the render data's own query.
                java.util.function.IntPredicate ready = sy -> boundedVanilla
                        ? compiled.contains(SectionPos.asLong(px >> 4, sy, pz >> 4))
                        : renderData.isSectionCompiled(px >> 4, sy, pz >> 4);
                // Every compiled solid section is recorded in the vertical coverage.
                for (int sy : solid) {
                    if (ready.test(sy)) {
                        NativeSectionCoverage.ready(x, z, sy);
                    }
                }
                // When the surface counts as ready, every section from the ground up to the
                // chunk's top section is marked ready too.
                if (NativeTerrainCoverage.surfaceReady(solid, geometry.ground(), ready)) {
                    for (int sy = geometry.ground(); sy < chunk.getMaxSection(); sy++) {
                        NativeSectionCoverage.ready(x, z, sy);
                    }
                }
                // Inverted and end patches need every solid section compiled; exterior patches
                // need only the exterior test, and then pass through the ownership tracker.
                if (patch.inverted() || patch.end()) {
                    known = NativeTerrainCoverage.ready(solid, ready);
                } else {
                    known = NativeTerrainCoverage.exteriorReady(solid, geometry.ground(),
                            exposed, ready);
                    // Section key at the exposed ground height, identifying this column to the
                    // ownership tracker.
                    long ground = SectionPos.asLong(px >> 4, exposed, pz >> 4);
                    // The ownership tracker gets the computed readiness plus a second test, that
                    // the ground section is compiled and the faces below the exposed ground are
                    // ready; its answer is the column's final state.
                    known = ownership.ready(chunk, body.getUniqueId(), ground, known,
                            geometry.ground() != Integer.MIN_VALUE && ready.test(geometry.ground())
                                    && NativeTerrainCoverage.lowerFacesReady(
                                    solid, geometry.ground(), exposed, ready));
                    // Counts columns accepted while some solid sections are still uncompiled,
                    // which validateOptimisedCoverage reports.
                    if (Boolean.getBoolean("stellarascent.hugeClientOptimisationTerrain")
                            && known && !NativeTerrainCoverage.ready(solid, ready)) {
                        pendingBuried++;
                    }
                }
            }
            // Opaque white marks a ready column; zero leaves the coarse terrain in force there.
            int value = known ? 0xFFFFFFFF : 0;
            // Texels are written on every full pass and otherwise only when they change, so an
            // incremental pass with no flipped column skips the texture upload.
            if (full || image.getPixelRGBA(x, z) != value) {
                image.setPixelRGBA(x, z, value);
                imageChanged = true;
            }
            // Keeps the CPU rows in step with the texel just decided.
            coverageRows[z].set(x, known);
        }
        RenderWorkMeter.end("Native coverage changed columns/ownership", ownershipCost);
        long uploadCost = RenderWorkMeter.start();
        // Vertical data is uploaded every pass; the mask texture only when a texel changed.
        NativeSectionCoverage.upload();
        if (imageChanged) coverage.upload();
        // Recording the stamp and chunk count is what lets the early returns above skip later
        // passes.
        coverageRevision = revision;
        coverageChunkCount = chunks;
        maxPendingBuried = Math.max(maxPendingBuried, pendingBuried);
        RenderWorkMeter.end("Native coverage mask texture uploads", uploadCost);
    }

    /**
     * Collects the chunk for every cell of the 82 by 82 grid. The sparse path walks the plot's
     * loaded holders when the plot is exactly ClientLevelPlot, implements CoveragePlotInventory,
     * and CoverageChunkInventory.use accepts its intact flag and size; otherwise, or in reference
     * mode, every cell is looked up separately.
     */
    private static net.minecraft.world.level.chunk.ChunkAccess[] coverageChunks(
            CubeSurface.Patch patch, ClientSubLevel body, ChunkPos center, int baseX, int baseZ,
            boolean reference) {
        int stride = COVERAGE_SIZE + 2;
        net.minecraft.world.level.chunk.ChunkAccess[] result =
                new net.minecraft.world.level.chunk.ChunkAccess[stride * stride];
        var plot = body.getPlot();
        var holders = plot.getLoadedChunks();
        // The getClass comparison keeps subclasses of ClientLevelPlot on the dense path.
        boolean sparse = !reference && plot.getClass() == ClientLevelPlot.class
                && plot instanceof CoveragePlotInventory state
                && CoverageChunkInventory.use(state
                        .stellarAscent$coverageInventoryIntact(), holders.size(), COVERAGE_SIZE);
        if (sparse) return coverageInventoryChunks(
                patch, plot, center, baseX, baseZ, result);
        long collected = RenderWorkMeter.start();
        long u = patch.originU() + baseX - COVERAGE_SIZE * 8L;
        long v = patch.originV() + baseZ - COVERAGE_SIZE * 8L;
        // Dense path: 6,724 lookups, one per cell, each through the plot's local coordinate
        // conversion.
        for (int z = -1; z <= COVERAGE_SIZE; z++) {
            for (int x = -1; x <= COVERAGE_SIZE; x++) {
                long cu = u + x * 16L;
                long cv = v + z * 16L;
                // cu - originU equals baseX - 640 + x * 16, so the patch origin cancels and only
                // the offset from the plot's centre chunk remains.
                int px = center.getMinBlockX() + (int) (cu - patch.originU());
                int pz = center.getMinBlockZ() + (int) (cv - patch.originV());
                result[(z + 1) * stride + x + 1] =
                        plot.getChunk(plot.toLocal(new ChunkPos(px >> 4, pz >> 4)));
            }
        }
        RenderWorkMeter.end("Coverage dense source collection", collected);
        RenderWorkMeter.count("Coverage dense collector passes", 1L);
        return result;
    }

    /**
     * Sparse collector that fills the grid from the plot's loaded holders and returns how many
     * grid addresses it probed.
     */
    private static net.minecraft.world.level.chunk.ChunkAccess[] coverageInventoryChunks(
            CubeSurface.Patch patch, ClientLevelPlot plot, ChunkPos center, int baseX,
            int baseZ, net.minecraft.world.level.chunk.ChunkAccess[] result) {
        // Plot-space block of the grid's first column; the originU terms cancel, leaving centre
        // min X + baseX - 640.
        int startX = center.getMinBlockX() + (int) (patch.originU() + baseX - COVERAGE_SIZE * 8L - patch.originU());
        int startZ = center.getMinBlockZ() + (int) (patch.originV() + baseZ - COVERAGE_SIZE * 8L - patch.originV());
        var holders = plot.getLoadedChunks();
        long collected = RenderWorkMeter.start();
        // Each holder is placed by its chunk position; the accessor supplies the coordinates and
        // the current chunk.
        int probes = CoverageChunkInventory.collect(holders, startX, startZ, COVERAGE_SIZE,
                new CoverageChunkInventory.Access<PlotChunkHolder, net.minecraft.world.level.chunk.ChunkAccess>() {
                    @Override
                    public int x(PlotChunkHolder holder) {
                        return holder.getPos().x;
                    }
                    @Override
                    public int z(PlotChunkHolder holder) {
                        return holder.getPos().z;
                    }
                    @Override
                    public net.minecraft.world.level.chunk.ChunkAccess current(
                            PlotChunkHolder holder) {
                        // A holder counts only while the plot still maps its position to that same
                        // holder object; a stale holder yields null.
                        return plot.getChunkHolder(plot.toLocal(holder.getPos())) == holder
                                ? holder.getChunk() : null;
                    }
                }, result);
        RenderWorkMeter.end("Coverage inventory source collection", collected);
        RenderWorkMeter.count("Coverage inventory passes", 1L);
        RenderWorkMeter.count("Coverage inventory holders visited", holders.size());
        // Reports how many of the 6,724 addresses were never probed.
        RenderWorkMeter.count("Coverage address probes avoided", (long) result.length - probes);
        return result;
    }

    /**
     * Checks that the incremental mask equals a full rebuild: one normal update, a snapshot of
     * texels and vertical sections, then a forced full update at the same position and a
     * comparison, followed by the bounded geometry and upload checks. Throws when no body, frame
     * or mask exists.
     */
    static void validateCoverageIndex() {
        var body = ClientHugeWorld.body();
        var nativeFrame = ClientHugeWorld.frame(1.0F);
        if (body == null || nativeFrame == null || coverage == null) {
            throw new IllegalStateException("No terrain coverage fixture");
        }
        // Recovers the camera column from the stored grid corner, the inverse of the corner
        // formula in updateCoverage, so the checks run at the current grid placement.
        int baseX = (int) (coverageU + COVERAGE_SIZE * 8L - nativeFrame.patch().originU());
        int baseZ = (int) (coverageV + COVERAGE_SIZE * 8L - nativeFrame.patch().originV());
        updateCoverage(nativeFrame.patch(), body, baseX, baseZ);
        int[] before = new int[COVERAGE_SIZE * COVERAGE_SIZE];
        for (int i = 0; i < before.length; i++) {
            before[i] = coverage.getPixels().getPixelRGBA(i % COVERAGE_SIZE, i / COVERAGE_SIZE);
        }
        int[] sections = NativeSectionCoverage.snapshot(body.getUniqueId());
        // MIN_VALUE and a null update state defeat both early returns and make the next pass full.
        coverageRevision = Long.MIN_VALUE;
        coverageUpdates = null;
        updateCoverage(nativeFrame.patch(), body, baseX, baseZ);
        // Texel-by-texel comparison; index i maps to x = i % 80 and z = i / 80.
        for (int i = 0; i < before.length; i++) {
            if (before[i] != coverage.getPixels().getPixelRGBA(i % COVERAGE_SIZE, i / COVERAGE_SIZE)) {
                throw new IllegalStateException("Incremental coverage differs at column " + i);
            }
        }
        if (!Arrays.equals(sections, NativeSectionCoverage.snapshot(body.getUniqueId()))) {
            throw new IllegalStateException("Incremental vertical coverage differs from full rebuild");
        }
        StellarAscent.LOGGER.info("INCREMENTAL TERRAIN MASK PASSED: {} columns and {} section pixels match full rebuild", before.length, sections.length);
        validateCoverageGeometry(nativeFrame.patch(), body, baseX, baseZ);
        NativeSectionCoverage.validateUploads(body.getUniqueId());
    }

    /**
     * Runs 28 cases, four radii times seven window positions; each compares the sparse chunk
     * inventory with dense lookup, then the bounded geometry mask with the reference mask, texels
     * and vertical sections alike, each pass with a fresh ownership tracker. The finally block
     * rebuilds the live mask with current settings whatever happens.
     */
    private static void validateCoverageGeometry(CubeSurface.Patch patch, ClientSubLevel body,
                                                 int baseX, int baseZ) {
        int currentDistance = Minecraft.getInstance().options.renderDistance().get();
        int cases = 0;
        long sectionPixels = 0;
        long known = 0;
        try {
            for (int distance : new int[]{2, 8, 16, 32}) {
                // Offset that pushes the render box against the grid edge: radius 2 gives (40 - 2)
                // * 16 = 608 blocks, radius 32 gives 128.
                int edge = (COVERAGE_SIZE / 2 - distance) * 16;
                // Windows: the current one, one column either way diagonally, two fixed mixed-sign
                // ones, and the two edge-hugging ones.
                for (int[] probe : new int[][]{{baseX, baseZ}, {baseX - 16, baseZ - 16},
                        {baseX + 16, baseZ + 16}, {-16, 16}, {16, -16},
                        {baseX - edge, baseZ}, {baseX + edge, baseZ}}) {
                    validateCoverageInventory(patch, body, probe[0], probe[1]);
                    // Forces a full bounded pass.
                    coverageRevision = Long.MIN_VALUE;
                    coverageUpdates = null;
                    updateCoverage(patch, body, probe[0], probe[1], distance, false,
                            new NativeSurfaceOwnership());
                    int[] clipped = new int[COVERAGE_SIZE * COVERAGE_SIZE];
                    for (int i = 0; i < clipped.length; i++) {
                        clipped[i] = coverage.getPixels().getPixelRGBA(
                                i % COVERAGE_SIZE, i / COVERAGE_SIZE);
                        if (clipped[i] != 0) known++;
                    }
                    int[] clippedSections = NativeSectionCoverage.snapshot(body.getUniqueId());

                    coverageRevision = Long.MIN_VALUE;
                    coverageUpdates = null;
                    // Same position and radius with reference geometry, which samples every
                    // present cell.
                    updateCoverage(patch, body, probe[0], probe[1], distance, true,
                            new NativeSurfaceOwnership());
                    for (int i = 0; i < clipped.length; i++) {
                        if (clipped[i] != coverage.getPixels().getPixelRGBA(
                                i % COVERAGE_SIZE, i / COVERAGE_SIZE)) {
                            throw new IllegalStateException("Bounded coverage differs from original full geometry at radius "
                                    + distance + " window " + probe[0] + "," + probe[1] + " column " + i);
                        }
                    }
                    if (!Arrays.equals(clippedSections, NativeSectionCoverage.snapshot(body.getUniqueId()))) {
                        throw new IllegalStateException("Bounded vertical coverage differs from original full geometry at radius "
                                + distance + " window " + probe[0] + "," + probe[1]);
                    }
                    cases++;
                    sectionPixels += clippedSections.length;
                }
            }

            validateCoverageRawReplacement();
            // A run where every bounded pass produced an empty mask shows nothing, so it fails.
            if (known == 0) {
                throw new IllegalStateException("Bounded coverage oracle did not exercise resident native geometry");
            }
        } finally {
            // Restores the live mask with the user's render distance, the shared owners and a
            // forced full pass.
            coverageRevision = Long.MIN_VALUE;
            coverageUpdates = null;
            updateCoverage(patch, body, baseX, baseZ, currentDistance,
                    REFERENCE_COVERAGE_GEOMETRY, nativeOwners);
        }
        StellarAscent.LOGGER.info(
                "BOUNDED COVERAGE GEOMETRY PARITY PASSED: {} original-full-grid cases at radii 2/8/16/32 with signed/edge windows, {} mask cells and {} vertical section pixels, {} resident cells; reference-mode={}",
                cases, cases * COVERAGE_SIZE * COVERAGE_SIZE, sectionPixels, known,
                REFERENCE_COVERAGE_GEOMETRY);
        StellarAscent.LOGGER.info(
                "SPARSE COVERAGE INVENTORY PARITY PASSED: {} complete identity grids of {} sources match original native lookups; actual plot inventory={}, adaptive-limit={}, reference-mode={}",
                cases, (COVERAGE_SIZE + 2) * (COVERAGE_SIZE + 2),
                body.getPlot().getLoadedChunks().size(), (COVERAGE_SIZE + 2) * (COVERAGE_SIZE + 2),
                REFERENCE_COVERAGE_INVENTORY);
    }

    /**
     * Throws unless the plot supports the sparse inventory, is intact, is exactly ClientLevelPlot
     * and has loaded chunks, then requires the sparse collector to return the same chunk objects,
     * by identity, as the dense lookup for every cell.
     */
    private static void validateCoverageInventory(CubeSurface.Patch patch, ClientSubLevel body,
                                                  int baseX, int baseZ) {
        ClientLevelPlot plot = body.getPlot();
        if (!(plot instanceof CoveragePlotInventory state)) {
            throw new IllegalStateException("Coverage plot lifecycle guard was not woven");
        }
        if (!state.stellarAscent$coverageInventoryIntact()
                || plot.getClass() != ClientLevelPlot.class
                || plot.getLoadedChunks().isEmpty()) {
            throw new IllegalStateException("No intact nonempty native plot for sparse coverage proof");
        }
        ChunkPos center = plot.getCenterChunk();
        var actual = coverageInventoryChunks(patch, plot, center, baseX, baseZ,
                new net.minecraft.world.level.chunk.ChunkAccess[(COVERAGE_SIZE + 2)
                        * (COVERAGE_SIZE + 2)]);
        var expected = coverageChunks(patch, body, center, baseX, baseZ, true);
        for (int i = 0; i < actual.length; i++) {
            if (actual[i] != expected[i]) {
                throw new IllegalStateException("Sparse coverage source differs from original full-grid lookup at "
                        + baseX + "," + baseZ + " cell " + i);
            }
        }
    }

    /**
     * Checks on a standalone chunk that swapping a section array slot directly is seen by
     * NativeColumnGeometry.sample, and that the geometry window's boundary lies where expected at
     * radius 2.
     */
    private static void validateCoverageRawReplacement() {
        Registry<Biome> registry = Minecraft.getInstance().level.registryAccess().registryOrThrow(Registries.BIOME);
        // Chunk at (-1, -1) with block heights from -64 up to 319.
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(-1, -1), UpgradeData.EMPTY,
                LevelHeightAccessor.create(-64, 384), registry, null);
        // Four stone blocks at y 70, all in section y 4 (70 >> 4), which is the ground the restore
        // check expects.
        for (int x : new int[]{4, 12}) {
            for (int z : new int[]{4, 12}) {
                chunk.setBlockState(new BlockPos(x, 70, z), Blocks.STONE.defaultBlockState(), false);
            }
        }
        var original = NativeColumnGeometry.sample(chunk);
        LevelChunkSection[] array = chunk.getSections();
        // 70 >> 4 is section 4; minus the lowest section -4 gives array slot 8.
        int slot = chunk.getSectionIndex(70);
        LevelChunkSection previous = array[slot];
        try {
            // At radius 2 around column 40, column 44 must lie outside the window.
            if (CoverageGeometryWindow.needed(COVERAGE_SIZE / 2 + 4, COVERAGE_SIZE / 2, COVERAGE_SIZE, 2)) {
                throw new IllegalStateException("Geometry halo is unbounded");
            }
            // Empty section put straight into the array, bypassing setBlockState.
            array[slot] = new LevelChunkSection(registry);
            // Column 43, three from the centre at radius 2, must still be inside the window.
            if (!CoverageGeometryWindow.needed(COVERAGE_SIZE / 2 + 3, COVERAGE_SIZE / 2, COVERAGE_SIZE, 2)) {
                throw new IllegalStateException("Geometry halo dropped an entering neighbour");
            }
            // The new sample must be a new object reporting no ground and no solid sections.
            var entered = NativeColumnGeometry.sample(chunk);
            if (entered == original || entered.ground() != Integer.MIN_VALUE
                    || entered.solid().length != 0) {
                throw new IllegalStateException("Bounded coverage missed a raw section replacement while entering its halo");
            }
            // Putting the saved section back must give a new sample with ground 4 and exactly one
            // solid section.
            array[slot] = previous;
            var restored = NativeColumnGeometry.sample(chunk);
            if (restored == entered || restored.ground() != 4 || restored.solid().length != 1) {
                throw new IllegalStateException("Bounded coverage retained replaced section facts");
            }
        } finally {
            // Puts the saved section back even on failure and clears the chunk's stored geometry
            // facts through NativeColumnGeometryAccess.
            array[slot] = previous;
            ((NativeColumnGeometryAccess) chunk).stellarAscent$geometryFacts(null);
        }
    }

    /**
     * CPU mesh kept with its vertex buffer; the mesh supplies the origin for camera-relative
     * placement and mask offsets.
     */
    private record Gpu(SurfaceLodMesh.Mesh mesh, VertexBuffer buffer) {}

    /**
     * Batch identity. Tiles wider or deeper than 4096 blocks get a key of their own corner with
     * -level in the span slot; smaller tiles share a key per face and 4096-block cell with span
     * 4096. refined keeps telescope-fine tiles in separate batches.
     */
    private record BatchKey(CubeSurface.Face face, long u, long v, long span, boolean refined) {}

    /**
     * One drawable batch: union bounds, GPU data, whether it holds fine telescope terrain, and the
     * nanoTime its detail began arriving, which drives the NativeDetail fade.
     */
    private record DrawMesh(SurfaceLodPlan.Tile bounds, Gpu gpu, boolean refined, long born) {}

    /**
     * parts are the meshes the batch was built from, compared with equals to decide whether it
     * must be rebuilt.
     */
    private record Batch(List<SurfaceLodMesh.Mesh> parts, DrawMesh draw) {}

    /**
     * Current batches by key; their buffers are the same ones drawMeshes holds.
     */
    private static Map<BatchKey, Batch> batches = new HashMap<>();
    /**
     * Unbatched, unstitched mesh of one visible tile, used by blocksSun for ray tests.
     */
    private record RayMesh(SurfaceLodPlan.Tile bounds, SurfaceLodMesh.Mesh mesh) {}
    private static List<DrawMesh> drawMeshes = List.of();
    private static List<RayMesh> rayMeshes = List.of();
    /**
     * Earliest nanoTime for the next batch rebuild; rebuilds are spaced 250 ms apart.
     */
    private static long nextBatch;
    private static boolean batchDirty;
    /**
     * Built CPU mesh for each tile of the current tree; tiles leaving the tree are pruned when the
     * plan changes.
     */
    private static Map<SurfaceLodPlan.Tile, SurfaceLodMesh.Mesh> meshes = new HashMap<>();
    /**
     * Tiles waiting to be re-meshed; tiles are queued only when dirty.add returns true, so each
     * appears once while dirty.
     */
    private static ArrayDeque<SurfaceLodPlan.Tile> refresh = new ArrayDeque<>();
    private static Set<SurfaceLodPlan.Tile> dirty = new HashSet<>();
    /**
     * LOD tree of the last plan; null until the first plan after a reset or surface change.
     */
    private static SurfaceLodTree tree;
    /**
     * Tiles in the tree's upload order; the cursor walks it to find the next tile without a mesh.
     */
    private static List<SurfaceLodPlan.Tile> uploadOrder = List.of();

    /**
     * Remembers how far through uploadOrder every tile already has a mesh, so a frame need not
     * rescan from the start; reset whenever the order changes.
     */
    private static SurfaceUploadCursor<SurfaceLodPlan.Tile> uploadCursor = new SurfaceUploadCursor<>();
    private static final boolean UPLOAD_VALIDATION =
            Boolean.getBoolean("stellarascent.hugeClientValidation");

    /**
     * Evidence from the first pass that found every planned tile meshed: a cursor copy, the order,
     * and the set of meshed tiles at that time.
     */
    private record UploadWitness(
            SurfaceUploadCursor<SurfaceLodPlan.Tile> cursor,
            List<SurfaceLodPlan.Tile> order,
            Set<SurfaceLodPlan.Tile> known
    ) {}

    private static UploadWitness uploadWitness;

    private static long uploadCursorPasses;

    private static long stableUploadCursorPasses;
    private static boolean uploadCursorReported;

    /**
     * Tiles drawn this frame, chosen from the tree by which have meshes, which have fine telescope
     * data and which lie in view.
     */
    private static List<SurfaceLodPlan.Tile> visibleTiles = List.of();
    /**
     * Last selected plan; a new tree is built only when a fresh plan differs from it.
     */
    private static List<SurfaceLodPlan.Tile> lastPlan = List.of();
    /**
     * Set when meshes appear or the plan or a terrain tile changes; prepare then recomputes
     * visibleTiles.
     */
    private static boolean visibilityDirty;
    private static UniverseCatalog.BodySpec recipe;
    private static CubeSurface surface;
    private static org.joml.Vector3d lastEye;
    private static org.joml.Vector3d lastLook;
    private static double lastFocal;
    /**
     * Kelvin value from the last prepare call, used for the preview colour of procedural samples.
     */
    private static double temperature;
    /**
     * nanoTime before which movement alone does not replan: 100 ms normally, 350 ms with the
     * telescope.
     */
    private static long nextPlan;
    /**
     * Marker for a 64-block surface cell whose observed samples changed.
     */
    private record Changed(long body, CubeSurface.Face face, long u, long v) {}
    /**
     * Cells changed since the last prepare; prepare queues re-meshes of detailed tiles touching
     * them in every view and then clears the set.
     */
    private static final Set<Changed> changed = new HashSet<>();
    private static ShaderInstance shader;
    private static ShaderInstance depthShader;

    /**
     * Stores an observed sample; when SAMPLES reports a change the 64-block cell is recorded: u
     * 130 is cell 2 and u -1 is cell -1, because floorDiv rounds down.
     */
    private static void observeSample(long body, CubeSurface.Face face, long u, long v,
                                      SurfaceLodMesh.Sample sample) {
        if (SAMPLES.put(body, face, u, v, sample)) {
            changed.add(new Changed(body, face, Math.floorDiv(u, 64), Math.floorDiv(v, 64)));
        }
    }
    /**
     * Planet whose surface the last draw rendered, -1 when none or when the camera was
     * underground; creatureDepth runs only for it.
     */
    private static int depthPlanet = -1;
    /**
     * Render tick of the last depth pass, so it runs at most once per tick; draw sets -1 to allow
     * it again.
     */
    private static int depthFrame = -1;
    /**
     * Frame snapshot for binding replay checks; cleared whenever meshes are released.
     */
    private static BindingView bindingView;
    /**
     * Eye and body-to-scene rotation recorded by the last draw, reused by creatureDepth and
     * blocksSun.
     */
    private static org.joml.Vector3d depthEye;
    private static org.joml.Quaterniond depthRotation;
    /**
     * Telescope progress: fine leaf tiles wanted and ready, when magnification started, and
     * whether readiness was logged.
     */
    private static int scopeWanted;
    private static int scopeReady;
    private static long scopeStarted;
    private static boolean scopeLogged;
    /**
     * Running index into the 324-probe sampling grid, advanced 16 per tick.
     */
    private static int cursor;
    private static int draws;
    private static int maxUploads;
    private static int maxScopeUploads;
    /**
     * Refined batches drawn through the atlas path, checked by validateTelescope.
     */
    private static long refinedScopeDraws;
    /**
     * Planets already reported in the validation log, so each is logged once.
     */
    private static final Set<Integer> validatedBodies = new HashSet<>();

    /**
     * Key of the view whose mesh state is loaded: a portal session, a wireless camera key, or null
     * for the player's own view.
     */
    private static Object selectedView;
    /**
     * Parked copy of every per-view mesh and planning field. close releases only the drawn batch
     * buffers, the GPU objects a view holds.
     */
    private record ViewMeshes(
            Map<BatchKey, Batch> batches, List<DrawMesh> drawMeshes, List<RayMesh> rayMeshes,
            long nextBatch, boolean batchDirty, Map<SurfaceLodPlan.Tile, SurfaceLodMesh.Mesh> meshes,
            ArrayDeque<SurfaceLodPlan.Tile> refresh, Set<SurfaceLodPlan.Tile> dirty,
            SurfaceLodTree tree, List<SurfaceLodPlan.Tile> uploadOrder,
            SurfaceUploadCursor<SurfaceLodPlan.Tile> uploadCursor,
            List<SurfaceLodPlan.Tile> visibleTiles,
            List<SurfaceLodPlan.Tile> lastPlan, boolean visibilityDirty,
            UniverseCatalog.BodySpec recipe, CubeSurface surface, org.joml.Vector3d lastEye,
            org.joml.Vector3d lastLook, double lastFocal, double temperature, long nextPlan,
            int depthPlanet, int depthFrame, org.joml.Vector3d depthEye,
            org.joml.Quaterniond depthRotation
    ) {
        void close() {
            for (DrawMesh mesh : drawMeshes) {
                mesh.gpu.buffer.close();
            }
        }
    }
    /**
     * Parked views in insertion order; the player's own view may be parked under the null key.
     */
    private static final Map<Object, ViewMeshes> views = new LinkedHashMap<>();

    /**
     * Public entry points call this first so the static fields belong to the view being rendered.
     * The current state is parked under the old key, the new key's state is restored or reset to
     * empty defaults with planning, visibility and batching pending, and while more than eight
     * views are parked the oldest one with a non-null key is closed and dropped, so the player's
     * own view is not evicted.
     */
    private static void selectView() {
        HugeFramePacket portal = PortalViewClient.packet();
        // A portal packet takes priority over the wireless camera; otherwise the key is null.
        Object key = portal != null ? portal.session()
                : WirelessCameraClient.renderContext() ? WirelessCameraClient.viewKey() : null;
        if (Objects.equals(key, selectedView)) {
            return;
        }
        views.put(selectedView, new ViewMeshes(batches, drawMeshes, rayMeshes, nextBatch, batchDirty,
                meshes, refresh, dirty, tree, uploadOrder, uploadCursor, visibleTiles,
                lastPlan, visibilityDirty, recipe, surface,
                lastEye, lastLook, lastFocal, temperature, nextPlan,
                depthPlanet, depthFrame, depthEye, depthRotation));
        ViewMeshes saved = views.remove(key);
        selectedView = key;
        batches = saved == null ? new HashMap<>() : saved.batches;
        drawMeshes = saved == null ? List.of() : saved.drawMeshes;
        rayMeshes = saved == null ? List.of() : saved.rayMeshes;
        nextBatch = saved == null ? 0L : saved.nextBatch;
        // A new view starts dirty so its first prepare recomputes visibility and batches.
        batchDirty = saved == null || saved.batchDirty;
        meshes = saved == null ? new HashMap<>() : saved.meshes;
        refresh = saved == null ? new ArrayDeque<>() : saved.refresh;
        dirty = saved == null ? new HashSet<>() : saved.dirty;
        tree = saved == null ? null : saved.tree;
        uploadOrder = saved == null ? List.of() : saved.uploadOrder;
        uploadCursor = saved == null ? new SurfaceUploadCursor<>() : saved.uploadCursor;
        visibleTiles = saved == null ? List.of() : saved.visibleTiles;
        lastPlan = saved == null ? List.of() : saved.lastPlan;
        visibilityDirty = saved == null || saved.visibilityDirty;
        recipe = saved == null ? null : saved.recipe;
        surface = saved == null ? null : saved.surface;
        lastEye = saved == null ? null : saved.lastEye;
        lastLook = saved == null ? null : saved.lastLook;
        lastFocal = saved == null ? 0.0 : saved.lastFocal;
        temperature = saved == null ? 0.0 : saved.temperature;
        nextPlan = saved == null ? 0L : saved.nextPlan;
        depthPlanet = saved == null ? -1 : saved.depthPlanet;
        depthFrame = saved == null ? -1 : saved.depthFrame;
        depthEye = saved == null ? null : saved.depthEye;
        depthRotation = saved == null ? null : saved.depthRotation;
        // More than eight entries implies at least eight non-null keys, so the inner search finds
        // one to remove.
        while (views.size() > 8) {
            var it = views.entrySet().iterator();
            while (it.hasNext()) {
                var old = it.next();
                if (old.getKey() != null) {
                    old.getValue().close();
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Releases every view's GPU buffers, active and parked, and forgets the parked views.
     */
    private static void clearAllMeshes() {
        clearMeshes();
        for (ViewMeshes old : views.values()) old.close();
        views.clear();
    }

    /**
     * A new crater invalidates cached samples within its radius and queues every meshed tile on
     * the same face whose rectangle overlaps the crater's bounding square, in parked views and the
     * active one. A tile at u 0 with width 256 overlaps a crater at u 300 with radius 50, since
     * 256 > 250 and 0 < 350.
     */
    public static void impactAdded(int planet, ImpactCrater crater) {
        SAMPLES.invalidate(planet, crater.face(), crater.u(), crater.v(), crater.radius());
        for (ViewMeshes saved : views.values()) {
            if (saved.surface == null || saved.surface.body() != planet) continue;
            for (SurfaceLodPlan.Tile tile : saved.meshes.keySet()) {
                if (tile.face() == crater.face()
                        && tile.u() + tile.width() > crater.u() - crater.radius()
                        && tile.u() < crater.u() + crater.radius()
                        && tile.v() + tile.depth() > crater.v() - crater.radius()
                        && tile.v() < crater.v() + crater.radius()
                        && saved.dirty.add(tile)) {
                    saved.refresh.add(tile);
                }
            }
        }
        // Same overlap test, written negated, for the active view.
        if (surface == null || surface.body() != planet) return;
        for (SurfaceLodPlan.Tile tile : meshes.keySet()) {
            if (tile.face() != crater.face()
                    || tile.u() + tile.width() <= crater.u() - crater.radius()
                    || tile.u() >= crater.u() + crater.radius()
                    || tile.v() + tile.depth() <= crater.v() - crater.radius()
                    || tile.v() >= crater.v() + crater.radius()) continue;
            if (dirty.add(tile)) {
                refresh.add(tile);
            }
        }
    }

    /**
     * Passes column summaries to ObservedTerrainHorizon and turns each 16-block column into 16
     * samples on a 4-block lattice at cell centres: column u 3 with x 1 gives 3 * 16 + 4 + 2 = 54.
     * Heights, colours and water-mask bits are read at index z * 4 + x, and each sample goes
     * through ImpactAftermathClient.surface before being stored.
     */
    public static void observe(List<SurfaceColumn> columns) {
        ObservedTerrainHorizon.observe(columns);
        for (SurfaceColumn summary : columns) {
            var c = summary.column();
            int[] h = summary.heights();
            int[] rgb = summary.colors();
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    observeSample(c.body(), c.face(), c.u() * 16L + x * 4 + 2L,
                            c.v() * 16L + z * 4 + 2L,
                            ImpactAftermathClient.surface((int) c.body(), c.face(),
                            c.u() * 16L + x * 4 + 2L, c.v() * 16L + z * 4 + 2L,
                            new SurfaceLodMesh.Sample(h[z * 4 + x], rgb[z * 4 + x],
                            (summary.waterMask() & (1 << z * 4 + x)) != 0)));
                }
            }
        }
    }

    /**
     * Samples after each client tick with the wireless camera's rendering flag raised; the finally
     * block lowers it even if sampling throws.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        WirelessCameraClient.rendering(true);
        try {
            sampleView();
        } finally {
            WirelessCameraClient.rendering(false);
        }
    }

    /**
     * Probes real chunk columns around the viewpoint and records the top surface block of each as
     * an observed sample, then refreshes the coverage mask. The viewpoint is the wireless camera
     * when it is ready, otherwise the player. Does nothing without a local huge world and body, or
     * while the inner sky is active.
     */
    private static void sampleView() {
        if (!ClientHugeWorld.local()
                || ClientHugeWorld.body() == null
                || InnerSky.active()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        var patch = ClientHugeWorld.active().patch();
        var nativeBody = ClientHugeWorld.body();
        ClientLevelPlot plot = nativeBody.getPlot();
        ChunkPos center = plot.getCenterChunk();
        var nativeFrame = ClientHugeWorld.frame(1.0F);
        var eye = nativeFrame.sceneToLocal(ClientHugeWorld.vector(WirelessCameraClient.ready()
                ? WirelessCameraClient.position(1.0F) : mc.player.position()));
        int baseX = Math.floorDiv((int) Math.floor(eye.x), 16) * 16;
        int baseZ = Math.floorDiv((int) Math.floor(eye.z), 16) * 16;
        // Walk an 18x18 grid of probe columns, 8 blocks apart, 16 probes per tick.
        for (int ray = 0; ray < 16; ray++) {
            // 324 cells form an 18 by 18 probe grid; at 16 probes per tick a full sweep takes just
            // over 20 ticks.
            int index = cursor++ % 324;
            // Probe offsets run from -68 (index 0) to +68 (index 17) in steps of 8, symmetric
            // around baseX.
            int x = baseX + (index % 18 - 9) * 8 + 4;
            int z = baseZ + (index / 18 - 9) * 8 + 4;
            long u = patch.originU() + x;
            long v = patch.originV() + z;
            // Columns outside the body's surface bounds are skipped.
            if (!patch.surface().containsColumn(u, v)) {
                continue;
            }
            int px = center.getMinBlockX() + x;
            int pz = center.getMinBlockZ() + z;
            // No loaded chunk at that plot position, so nothing to sample.
            LevelChunk chunk = plot.getChunk(plot.toLocal(new ChunkPos(px >> 4, pz >> 4)));
            if (chunk == null) {
                continue;
            }
            // h is a height relative to the patch, scanned downward from 255 to -128; localY is
            // the same height in chunk space.
            for (int h = 255; h >= -128; h--) {
                long localY = h - patch.originHeight();
                if (localY < chunk.getMinBuildHeight() || localY >= chunk.getMaxBuildHeight()) continue;
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex((int) localY));
                if (section.hasOnlyAir()) {
                    // Empty section: jumps to its bottom so the loop's decrement lands on the top
                    // of the section below. localY 37 drops by 5 to 32, then to 31; localY -5
                    // drops by 11 to -16, then to -17.
                    h -= Math.floorMod(localY, 16);
                    continue;
                }
                BlockState state = section.getBlockState(px & 15, (int) localY & 15, pz & 15);
                // Skips air, leaves, logs and passable non-fluid blocks, so the recorded height is
                // the first solid ground or fluid below the scan start.
                if (state.isAir()
                        || state.is(BlockTags.LEAVES)
                        || state.is(BlockTags.LOGS)
                        || (state.getFluidState().isEmpty()
                        && state.getCollisionShape(mc.level, new BlockPos(px, (int) localY, pz)).isEmpty())) {
                    continue;
                }
                BlockPos position = new BlockPos(px, (int) localY, pz);
                // A colour of zero counts as no result and the scan continues downward.
                int color = SurfaceColors.of(state, mc.level, position,
                        mc.level.getBiome(position).value());
                if (color == 0) {
                    continue;
                }
                // Height h + 1 is the top face of the block found; the water flag comes from its
                // fluid.
                observeSample(patch.surface().body(), patch.face(), u, v,
                        new SurfaceLodMesh.Sample(h + 1, color, state.getFluidState().is(FluidTags.WATER)));
                break;
            }
        }
        // The mask is refreshed each tick as well as at render time, with this tick's viewpoint.
        updateCoverage(patch, nativeBody, baseX, baseZ);
    }

    /**
     * Registers the mod's shaders on the mod bus; each callback hands the loaded program to its
     * renderer.
     */
    @EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "scope_blocks"),
                    DefaultVertexFormat.BLOCK), ScopeChunkRenderer::shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "asteroid_blocks"),
                    DefaultVertexFormat.NEW_ENTITY), AsteroidVoxelRenderer::shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "orbital_air"),
                    DefaultVertexFormat.POSITION), OrbitalAtmosphere::shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "planet_cloud"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), PlanetWeatherRenderer::cloudShader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "inner_core"),
                    DefaultVertexFormat.POSITION_COLOR), InnerSky::shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "star_glow"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), UniverseRenderer::glowProgram);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "solar_visibility"),
                    DefaultVertexFormat.POSITION), SolarGlareRenderer::visibilityShader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "solar_glare"),
                    DefaultVertexFormat.POSITION), SolarGlareRenderer::glareShader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "distant_light"),
                    DistantLightRenderer.FORMAT), DistantLightRenderer::shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "planet_atmosphere"),
                    DefaultVertexFormat.POSITION), PlanetAtmosphere::shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "nucleus_instances"),
                    DefaultVertexFormat.POSITION_COLOR), NucleusInstances::shader);
            // A reload of the surface shader resets TerrainMaterialDetail and drops every view's
            // meshes, so tiles are rebuilt and batched again with the new program.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_surface"),
                    TerrainLodVertex.FORMAT), s -> {
                shader = s;

                TerrainMaterialDetail.reset();

                clearAllMeshes();
            });
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_surface_depth"),
                    DefaultVertexFormat.POSITION_COLOR), s -> depthShader = s);
        }
    }

    /**
     * Reports whether coarse terrain of the body last drawn lies along a direction from its
     * recorded eye. direction is turned into the body frame with the inverse of the recorded
     * rotation and tested against each visible tile mesh; a hit on a column the coverage mask
     * marks ready is ignored because native terrain stands there. Returns false before any draw.
     */
    public static boolean blocksSun(Vec3 camera, Vec3 direction) {
        selectView();
        if (surface == null || depthEye == null || depthRotation == null) {
            return false;
        }
        org.joml.Vector3d ray = new org.joml.Quaterniond(depthRotation).conjugate()
                .transform(new org.joml.Vector3d(direction.x, direction.y, direction.z))
                .normalize();
        org.joml.Vector3d eye = depthEye;
        for (RayMesh draw : rayMeshes) {
            var tile = draw.bounds();
            var mesh = draw.mesh();
            org.joml.Vector3d center = new org.joml.Vector3d(mesh.origin()).sub(eye);
            // Bounding sphere for the cull: half the tile diagonal combined with 512; a 256 by 256
            // tile gives hypot(181, 512), about 543.
            double radius = Math.hypot(Math.hypot(tile.width(), tile.depth()) * 0.5,
                    512.0);
            double t = center.dot(ray);
            // Skips tiles whose sphere lies wholly behind the eye, or whose centre is farther than
            // the radius from the normalised ray's line.
            if (t + radius < 0.0 || center.lengthSquared() - t * t > radius * radius) continue;
            // Exact intersection; a non-finite result means the ray misses this mesh.
            double hit = TerrainRay.hit(mesh, eye, ray);
            if (!Double.isFinite(hit)) continue;
            CubeSurface.Point p = surface.fromBody(new org.joml.Vector3d(ray).mul(hit).add(eye));
            if (coverage != null && coverageBody == surface.body()
                    && coverageFace == p.face()) {
                // Column of the hit within the mask grid; floor maps a hit just before the grid
                // start to -1, outside the range.
                int x = (int) Math.floor((p.u() - coverageU) / 16.0);
                int z = (int) Math.floor((p.v() - coverageV) / 16.0);
                if (x >= 0 && x < COVERAGE_SIZE && z >= 0 && z < COVERAGE_SIZE
                        && coverage.getPixels().getPixelRGBA(x, z) != 0) {
                    continue;
                }
            }
            // The first hit on coarse terrain outside ready native columns decides the answer.
            return true;
        }
        return false;
    }

    /**
     * Overload without a look direction or field of view.
     */
    public static void prepare(UniverseRegistry.Entry entry, org.joml.Vector3d eye, double focal,
                               double kelvin) {
        prepare(entry, eye, focal, kelvin, null, 0.0);
    }

    /**
     * Per-frame planning and upload step for one body: picks the surface, replans when the view
     * moved enough and the plan timer allows, queues re-meshes for tiles touching changed samples,
     * drives telescope tile requests, builds missing and refreshed meshes within quota and time,
     * recomputes the visible set, and rebuilds batches no more often than every 250 ms.
     */
    public static void prepare(UniverseRegistry.Entry entry, org.joml.Vector3d eye, double focal,
                               double kelvin,
                               org.joml.Vector3d look, double tanHalfFov) {
        selectView();
        // Without the surface shader nothing can be drawn, and a non-finite eye or a non-positive
        // focal would reach the planner.
        if (shader == null || !eye.isFinite() || !Double.isFinite(focal) || focal <= 0.0) return;
        // Stars other than the one the local world stands on are rendered as a sphere whose
        // half-extent is their current stellar radius at simulation time, at least 16 blocks.
        CubeSurface next = HugeBody.terrain(entry.spec(), WorldScale.HUGE).surface(entry.planet());
        if (entry.spec().kind() == UniverseCatalog.Kind.STAR && (!ClientHugeWorld.local()
                || ClientHugeWorld.active().planet() != entry.planet())) {
            next = new CubeSurface(entry.planet(), Math.max(16L, (long) Math.ceil(
                    WorldScale.HUGE.fromCompactBlocks(StellarEvolution.view(
                            entry.spec(), ClientUniverse.simulationTime()).radiusBlocks()))));
        }
        // A different surface or body spec makes every cached mesh invalid; lastEye null forces a
        // plan below.
        if (!next.equals(surface) || !entry.spec().equals(recipe)) {
            clearMeshes();
            surface = next;
            recipe = entry.spec();
            lastEye = null;
        }
        temperature = kelvin;
        long now = System.nanoTime();
        TelescopeTerrain.pump();
        boolean scoped = StellarTelescope.magnifying();
        // Leaving the telescope resets the readiness timer and log flag.
        if (!scoped) {
            scopeStarted = 0L;
            scopeLogged = false;
        }

        if (entry.spec().kind() != UniverseCatalog.Kind.STAR) {
            TelescopeTerrain.warm(entry, kelvin);
        }
        // The aim counts as changed when a look appears or disappears, or when it moved by more
        // than a share of the field of view: tanHalfFov 0.7 outside the telescope gives 0.49 *
        // 0.01 = 0.0049, a move of 0.07; the 1e-18 floor keeps a zero field of view from reacting
        // to rounding.
        boolean aimChanged = (look == null) != (lastLook == null)
                || look != null && lastLook != null && look.distanceSquared(lastLook)
                > Math.max(1.0e-18, tanHalfFov * tanHalfFov * (scoped ? 0.18 : 0.01));
        // Squared distances: 64 blocks with the telescope, 16 without.
        double eyeThreshold = scoped ? 4096.0 : 256.0;
        // Replans at once when there is no previous eye, otherwise only after nextPlan and when
        // aim, position or focal length moved.
        if (lastEye == null || now >= nextPlan && (aimChanged
                || lastEye.distanceSquared(eye) > eyeThreshold
                || Math.abs(focal - lastFocal) > 1.0)) {
            visibilityDirty = true;
            // 3.0 and the tile limit go to SurfaceLodPlan.select along with the field of view.
            List<SurfaceLodPlan.Tile> plan = SurfaceLodPlan.select(surface, eye, focal,
                    3.0, TILE_LIMIT, look, tanHalfFov);
            // With the telescope, previously visible tiles that have telescope meshes and are
            // still in view are kept, and a tree built from the union supplies its visible leaves,
            // so fine terrain does not drop out on replanning.
            if (scoped && look != null && !visibleTiles.isEmpty()) {
                ArrayList<SurfaceLodPlan.Tile> retained = new ArrayList<>(plan);
                for (SurfaceLodPlan.Tile tile : visibleTiles) {
                    if (TelescopeTerrain.mesh(entry.planet(), tile) != null
                            && SurfaceLodPlan.inView(tile, surface, eye, look, tanHalfFov)) {
                        retained.add(tile);
                    }
                }
                SurfaceLodTree combined = new SurfaceLodTree(surface, retained);
                plan = combined.visible(tile -> true);
            }
            // Only a changed plan rebuilds the tree and upload order, resets the cursor, and
            // prunes meshes, queued refreshes and dirty marks for tiles no longer in the tree.
            if (!plan.equals(lastPlan)) {
                lastPlan = plan;
                tree = new SurfaceLodTree(surface, plan);
                uploadOrder = tree.uploadOrder();
                uploadCursor.reset(uploadOrder);
                visibilityDirty = true;
                for (var it = meshes.entrySet().iterator(); it.hasNext(); ) {
                    var item = it.next();
                    if (!tree.nodes().contains(item.getKey())) it.remove();
                }
                refresh.removeIf(tile -> !tree.nodes().contains(tile));
                dirty.retainAll(tree.nodes());
            }
            lastEye = new org.joml.Vector3d(eye);
            lastLook = look == null ? null : new org.joml.Vector3d(look);
            lastFocal = focal;
            // Next plan allowed after 350 ms with the telescope, 100 ms without.
            nextPlan = now + (scoped ? 350_000_000L : 100_000_000L);
        }
        // Changed sample cells re-mesh detailed tiles in every view; only tiles at most 256 blocks
        // on a side read observed samples, and only meshed tiles not already dirty need queuing.
        // Cells are checked over the tile rectangle grown by 4 blocks: a tile at u 128 with width
        // 64 spans cells floorDiv(124, 64) = 1 to floorDiv(196, 64) = 3.
        if (!changed.isEmpty()) {
            for (ViewMeshes saved : views.values()) {
                if (saved.surface == null) continue;
                for (SurfaceLodPlan.Tile tile : saved.uploadOrder) {
                    if (Math.max(tile.width(), tile.depth()) > 256L
                            || !saved.meshes.containsKey(tile) || saved.dirty.contains(tile)) {
                        continue;
                    }
                    boolean hit = false;
                    for (long u = Math.floorDiv(tile.u() - 4, 64);
                         u <= Math.floorDiv(tile.u() + tile.width() + 4, 64) && !hit; u++) {
                        for (long v = Math.floorDiv(tile.v() - 4, 64);
                             v <= Math.floorDiv(tile.v() + tile.depth() + 4, 64); v++) {
                            if (changed.contains(new Changed(saved.surface.body(), tile.face(), u, v))) {
                                hit = true;
                                break;
                            }
                        }
                    }
                    if (hit) {
                        saved.dirty.add(tile);
                        saved.refresh.addLast(tile);
                    }
                }
            }
            // Same scan for the active view.
            for (SurfaceLodPlan.Tile tile : uploadOrder) {
                if (Math.max(tile.width(), tile.depth()) > 256L
                        || !meshes.containsKey(tile) || dirty.contains(tile)) continue;
                boolean hit = false;
                for (long u = Math.floorDiv(tile.u() - 4, 64);
                        u <= Math.floorDiv(tile.u() + tile.width() + 4, 64) && !hit; u++) {
                    for (long v = Math.floorDiv(tile.v() - 4, 64);
                            v <= Math.floorDiv(tile.v() + tile.depth() + 4, 64); v++) {
                        if (changed.contains(new Changed(surface.body(), tile.face(), u, v))) {
                            hit = true;
                            break;
                        }
                    }
                }
                if (hit) {
                    dirty.add(tile);
                    refresh.addLast(tile);
                }
            }
            // Cleared only after every view was checked, so parked views do not miss a change.
            changed.clear();
        }
        // Telescope on a non-star: picks candidate tiles, ranks them by distance from the aim
        // line, and asks TelescopeTerrain for them.
        if (scoped && look != null && entry.spec().kind() != UniverseCatalog.Kind.STAR) {
            org.joml.Vector3d aim = look;
            org.joml.Vector3d camera = eye;
            // When standing on this planet, the local point is used to leave out tiles inside its
            // near band.
            CubeSurface.Point localAt = ClientHugeWorld.local()
                    && ClientHugeWorld.active().planet() == entry.planet()
                    ? surface.fromBody(eye) : null;
            // Candidates are the tree's replacements that have telescope meshes plus the current
            // plan, without duplicates; kept are tiles on faces where the camera's height along
            // the face normal exceeds halfExtent - 512, tiles in view, and tiles outside the local
            // near band.
            List<SurfaceLodPlan.Tile> requested = java.util.stream.Stream.concat(
                            tree.replacements(t -> TelescopeTerrain.mesh(entry.planet(), t) != null)
                                    .stream(), lastPlan.stream())
                    .distinct()
                    .filter(t -> t.face().fromBody(camera).y
                            > surface.halfExtent() - 512L)
                    .filter(t -> SurfaceLodPlan.inView(t, surface, camera, aim, tanHalfFov))
                    .filter(t -> localAt == null || t.face() != localAt.face()
                            || !SurfaceTerrainHorizon.tileInsideNearBand(localAt,
                            t.u(), t.v(), t.width(), t.depth()))
                    .sorted(java.util.Comparator.comparingDouble(t -> {
                        // Ranking key: the squared distance of the tile centre from the aim line,
                        // scaled by the aim's squared length, via the cross product.
                        org.joml.Vector3d point = t.face().toBody(t.u() + t.width() * 0.5,
                                surface.halfExtent(), t.v() + t.depth() * 0.5);
                        return point.sub(camera).cross(aim).lengthSquared();
                    })).toList();
            TelescopeTerrain.focus(entry.planet(), requested);
            // Leaves are requested tiles that belong to the plan itself; their readiness is the
            // progress figure.
            List<SurfaceLodPlan.Tile> leaves = requested.stream()
                    .filter(lastPlan::contains)
                    .toList();
            if (scopeStarted == 0L) scopeStarted = System.nanoTime();
            scopeWanted = leaves.size();
            scopeReady = (int) leaves.stream()
                    .filter(t -> TelescopeTerrain.fine(entry.planet(), t)).count();
            // Logs once per magnification when every wanted leaf has fine data, with the elapsed
            // seconds.
            if (!scopeLogged && scopeWanted > 0 && scopeReady == scopeWanted) {
                scopeLogged = true;
                StellarAscent.LOGGER.info(
                        "TELESCOPE FINE COVERAGE READY: {} viewed fine surface tiles in {} seconds",
                        scopeWanted, (System.nanoTime() - scopeStarted) * 1.0e-9);
            }
            // Plan leaves are requested with the flag set, then every candidate without it.
            for (SurfaceLodPlan.Tile tile : leaves) {
                TelescopeTerrain.request(entry, surface, tile, kelvin, true);
            }
            for (SurfaceLodPlan.Tile tile : requested) {
                TelescopeTerrain.request(entry, surface, tile, kelvin, false);
            }
        } else {
            // Without the telescope the focus is cleared with planet -1 and no tiles.
            TelescopeTerrain.focus(-1, List.of());
        }
        int uploads = 0;
        // Time budget from now: 6 ms with the telescope, 2 ms without, checked after each build,
        // so one build happens whenever a mesh is missing.
        long deadline = System.nanoTime() + (scoped ? 6_000_000L : 2_000_000L);
        int uploadLimit = scoped ? SCOPE_UPLOAD_LIMIT : UPLOAD_LIMIT;
        // Fills missing meshes in upload order; the cursor skips the already meshed prefix.
        for (SurfaceLodPlan.Tile tile = uploadCursor.firstMissing(meshes);
             tile != null; tile = uploadCursor.firstMissing(meshes)) {
            upload(tile);
            uploadCursor.completed(tile);
            if (++uploads >= uploadLimit || System.nanoTime() >= deadline) {
                break;
            }
        }
        // The first pass that finds the whole order meshed captures the witness used by
        // validateUploadCursor.
        if (UPLOAD_VALIDATION) {
            uploadCursorPasses++;
            if (!uploadOrder.isEmpty() && uploadCursor.exhausted()) {
                stableUploadCursorPasses++;
                if (uploadWitness == null) {
                    uploadWitness = new UploadWitness(uploadCursor.copy(), uploadOrder,
                            Set.copyOf(meshes.keySet()));
                }
            }
        }
        // Remaining quota and time go to queued refreshes, oldest first; tiles no longer in the
        // tree are dropped without counting.
        while (uploads < uploadLimit && System.nanoTime() < deadline
                && !refresh.isEmpty()) {
            SurfaceLodPlan.Tile tile = refresh.removeFirst();
            dirty.remove(tile);
            if (!tree.nodes().contains(tile)) continue;
            upload(tile);
            uploads++;
        }
        // Peaks per mode, compared with the two limits by validate.
        if (scoped) {
            maxScopeUploads = Math.max(maxScopeUploads, uploads);
        } else {
            maxUploads = Math.max(maxUploads, uploads);
        }
        VertexBuffer.unbind();
        // Visible tiles are recomputed only when marked dirty, and a different result marks the
        // batches dirty.
        if (visibilityDirty) {
            List<SurfaceLodPlan.Tile> nextVisible = tree.visibleDetailed(
                    meshes::containsKey,
                    tile -> TelescopeTerrain.fine(entry.planet(), tile),
                    tile -> look == null || SurfaceLodPlan.inView(
                            tile, surface, eye, look, tanHalfFov));
            if (!nextVisible.equals(visibleTiles)) {
                visibleTiles = nextVisible;
                batchDirty = true;
            }
            visibilityDirty = false;
        }
        // Batches are rebuilt when dirty or when nothing is drawn yet, but no more often than
        // every 250 ms.
        if ((batchDirty || drawMeshes.isEmpty()) && now >= nextBatch) {
            rebuildBatches();
            nextBatch = now + 250_000_000L;
        }
    }

    /**
     * A changed atlas face queues every meshed tile on that face of the planet, in the active and
     * parked views.
     */
    static void atlasChanged(int planet, CubeSurface.Face face) {
        if (surface != null && surface.body() == planet) {
            for (SurfaceLodPlan.Tile tile : meshes.keySet()) {
                if (tile.face() == face && dirty.add(tile)) {
                    refresh.addLast(tile);
                }
            }
        }
        for (ViewMeshes saved : views.values()) {
            if (saved.surface == null || saved.surface.body() != planet) continue;
            for (SurfaceLodPlan.Tile tile : saved.meshes.keySet()) {
                if (tile.face() == face && saved.dirty.add(tile)) {
                    saved.refresh.addLast(tile);
                }
            }
        }
    }

    /**
     * A changed tile makes the active view on that planet recompute visibility; tiles that already
     * have meshes are also queued for rebuilding in every view.
     */
    static void terrainTileChanged(int planet, SurfaceLodPlan.Tile tile) {
        if (surface != null && surface.body() == planet) visibilityDirty = true;
        if (surface != null && surface.body() == planet && meshes.containsKey(tile) && dirty.add(tile)) {
            refresh.addLast(tile);
        }
        for (ViewMeshes saved : views.values()) {
            if (saved.surface == null || saved.surface.body() != planet
                    || !saved.meshes.containsKey(tile) || !saved.dirty.add(tile)) continue;
            saved.refresh.addLast(tile);
        }
    }

    /**
     * Builds the CPU mesh for a tile, preferring TelescopeTerrain's mesh and otherwise sampling
     * the surface, with observed samples consulted only for tiles at most 256 blocks on a side. An
     * identical mesh is ignored so it does not trigger rebatching; a tile gaining its first mesh
     * also triggers a visibility recompute.
     */
    private static void upload(SurfaceLodPlan.Tile tile) {
        boolean detailed = Math.max(tile.width(), tile.depth()) <= 256L;
        SurfaceLodMesh.Mesh remote = TelescopeTerrain.mesh((int) surface.body(), tile);
        SurfaceLodMesh.Mesh data = remote != null ? remote : SurfaceLodMesh.build(surface, tile,
                (face, u, v) -> sample(face, u, v, detailed));
        SurfaceLodMesh.Mesh existing = meshes.get(tile);
        if (existing != null
                && java.util.Arrays.equals(existing.vertices(), data.vertices())
                && java.util.Arrays.equals(existing.colors(), data.colors())) {
            return;
        }
        if (meshes.put(tile, data) == null) visibilityDirty = true;
        batchDirty = true;
    }

    /**
     * Writes a mesh into a static quad vertex buffer with position and opaque colour; vertices
     * hold three floats each and colours are packed RGB, so 0x336699 becomes 51, 102, 153. The
     * buffer is returned still bound.
     */
    private static VertexBuffer uploadMesh(SurfaceLodMesh.Mesh data) {
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float[] v = data.vertices();
        int[] colors = data.colors();
        for (int i = 0; i < data.vertexCount(); i++) {
            int c = colors[i];
            builder.addVertex(v[i * 3], v[i * 3 + 1], v[i * 3 + 2])
                    .setColor((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 255);
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(builder.buildOrThrow());
        return buffer;
    }

    /**
     * Groups visible tiles into batches, keeps a batch whose parts are unchanged, rebuilds and
     * uploads the rest, and closes buffers of batches that disappeared. With the telescope,
     * visible meshes first go through SurfaceLodTransition.stitch, with a grey, zero-height sample
     * where the atlas has none.
     */
    private static void rebuildBatches() {
        Map<SurfaceLodPlan.Tile, SurfaceLodMesh.Mesh> renderMeshes = meshes;
        if (StellarTelescope.magnifying()) {
            var visible = new java.util.LinkedHashMap<SurfaceLodPlan.Tile, SurfaceLodMesh.Mesh>();
            for (SurfaceLodPlan.Tile tile : visibleTiles) visible.put(tile, meshes.get(tile));
            renderMeshes = SurfaceLodTransition.stitch(surface, visible,
                    tile -> TelescopeTerrain.mesh((int) surface.body(), tile) != null,
                    (face, u, v) -> {
                        SurfaceLodMesh.Sample value = PlanetTerrainAtlas.sample(
                                (int) surface.body(), face, u, v);
                        return value == null ? new SurfaceLodMesh.Sample(0.0, 0x777777) : value;
                    });
        }
        // Large tiles batch alone; smaller ones share a 4096-block cell per face.
        LinkedHashMap<BatchKey, List<SurfaceLodPlan.Tile>> groups = new LinkedHashMap<>();
        for (SurfaceLodPlan.Tile tile : visibleTiles) {
            // Small tiles share their 4096-aligned cell: u 5000 gives 4096 and u -100 gives -4096,
            // because floorDiv rounds down.
            BatchKey key = Math.max(tile.width(), tile.depth()) > 4096L
                    ? new BatchKey(tile.face(), tile.u(), tile.v(), -tile.level(),
                    StellarTelescope.magnifying() && TelescopeTerrain.fine(
                            (int) surface.body(), tile))
                    : new BatchKey(tile.face(),
                    Math.floorDiv(tile.u(), 4096) * 4096L,
                    Math.floorDiv(tile.v(), 4096) * 4096L,
                    4096L,
                    StellarTelescope.magnifying() && TelescopeTerrain.fine(
                            (int) surface.body(), tile));
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(tile);
        }
        ArrayList<DrawMesh> next = new ArrayList<>();
        HashMap<BatchKey, Batch> retained = new HashMap<>();
        // A group's bounds are the union of its tiles, recorded as a level-0 tile.
        for (Map.Entry<BatchKey, List<SurfaceLodPlan.Tile>> group : groups.entrySet()) {
            List<SurfaceLodPlan.Tile> tiles = group.getValue();
            SurfaceLodPlan.Tile first = tiles.getFirst();
            long u = Long.MAX_VALUE;
            long v = Long.MAX_VALUE;
            long maxU = Long.MIN_VALUE;
            long maxV = Long.MIN_VALUE;
            ArrayList<SurfaceLodMesh.Mesh> data = new ArrayList<>();
            for (SurfaceLodPlan.Tile tile : tiles) {
                u = Math.min(u, tile.u());
                v = Math.min(v, tile.v());
                maxU = Math.max(maxU, tile.u() + tile.width());
                maxV = Math.max(maxV, tile.v() + tile.depth());
                data.add(renderMeshes.get(tile));
            }
            Batch previous = batches.get(group.getKey());
            // Parts are compared with equals; any change closes the old buffer before the combined
            // mesh is uploaded.
            if (previous == null || !previous.parts.equals(data)) {
                if (previous != null) previous.draw.gpu.buffer.close();
                SurfaceLodMesh.Mesh joined = SurfaceMeshBatch.combine(data);
                // born is the earliest telescope arrival among the group's tiles for refined
                // batches, and now otherwise.
                previous = new Batch(List.copyOf(data), new DrawMesh(
                        new SurfaceLodPlan.Tile(first.face(), u, v,
                                maxU - u, maxV - v, 0),
                        new Gpu(joined, uploadMesh(joined)), group.getKey().refined,
                        group.getKey().refined
                                ? tiles.stream()
                                .mapToLong(t -> TelescopeTerrain.arrival((int) surface.body(), t))
                                .min().orElse(System.nanoTime())
                                : System.nanoTime()));
            }
            retained.put(group.getKey(), previous);
            next.add(previous.draw);
        }
        // Buffers of keys absent this time are closed; reused batches keep theirs open.
        for (Map.Entry<BatchKey, Batch> old : batches.entrySet()) {
            if (!retained.containsKey(old.getKey())) old.getValue().draw.gpu.buffer.close();
        }
        batches = retained;
        drawMeshes = List.copyOf(next);
        // Ray meshes use the unstitched mesh of every visible tile.
        rayMeshes = visibleTiles.stream()
                .map(tile -> new RayMesh(tile, meshes.get(tile))).toList();
        batchDirty = false;
        VertexBuffer.unbind();
    }

    /**
     * Queues every meshed tile of every view for rebuilding.
     */
    static void impactsChanged() {
        for (ViewMeshes saved : views.values()) {
            for (SurfaceLodPlan.Tile tile : saved.meshes.keySet()) {
                if (saved.dirty.add(tile)) saved.refresh.add(tile);
            }
        }
        for (SurfaceLodPlan.Tile tile : meshes.keySet()) {
            if (dirty.add(tile)) refresh.add(tile);
        }
    }

    /**
     * Observed samples win for detailed tiles; otherwise the raw sample is passed through
     * ImpactAftermathClient.surface.
     */
    private static SurfaceLodMesh.Sample sample(CubeSurface.Face face, double u, double v,
                                                boolean detailed) {
        SurfaceLodMesh.Sample known = detailed
                ? SAMPLES.interpolated(surface.body(), face, u, v) : null;
        if (known != null) return known;
        return ImpactAftermathClient.surface((int) surface.body(), face, u, v,
                rawSample(face, u, v, detailed));
    }

    /**
     * Fallback chain: observed samples for detailed tiles, then the surveyed atlas, then
     * procedural terrain from the body's recipe.
     */
    private static SurfaceLodMesh.Sample rawSample(CubeSurface.Face face, double u, double v,
                                                   boolean detailed) {
        SurfaceLodMesh.Sample known = detailed
                ? SAMPLES.interpolated(surface.body(), face, u, v) : null;
        if (known != null) return known;
        SurfaceLodMesh.Sample surveyed = PlanetTerrainAtlas.sample(
                (int) surface.body(), face, u, v);
        if (surveyed != null) return surveyed;
        // Airless non-star bodies take BarrenSurface heights; stars and bodies with air are flat
        // here.
        boolean star = recipe.kind() == UniverseCatalog.Kind.STAR;
        PlanetEnvironment environment = PlanetEnvironment.of(recipe);
        double height = !star && environment.airless()
                ? BarrenSurface.height(recipe.terrainSeed(), face, (long) Math.floor(u),
                (long) Math.floor(v)) : 0.0;
        // Seed mixed with the face and the 1024-block cell, so the preview colour is constant
        // within each cell of a face.
        long noise = ProceduralUniverse.mix(recipe.terrainSeed()
                ^ face.ordinal() * 897_921L
                ^ Math.floorDiv((long) Math.floor(u), 1024) * 73_856_093L
                ^ Math.floorDiv((long) Math.floor(v), 1024) * 19_349_663L);
        // Colour by kind: stellar base colour, barren albedo from the native surface block's map
        // colour, or the environment preview colour at the last kelvin; the flag is set for every
        // non-star body with air.
        return new SurfaceLodMesh.Sample(height,
                star ? StellarAppearance.base(recipe, ClientUniverse.simulationTime())
                : environment.airless() ? BarrenAlbedo.color(nativeMaterial(environment),
                recipe.terrainSeed(), face, u, v, surface.halfExtent())
                : environment.previewColor(noise, temperature),
                !star && !environment.airless());
    }

    /**
     * Sample for a planet that need not be the one loaded here: observed samples, then the atlas,
     * then procedural terrain from the registry entry. Without a catalog the temperature is 288 K;
     * with one it comes from the system's first body and the orbit, floored at 0.001 AU.
     */
    public static SurfaceLodMesh.Sample hologramSample(int planet, CubeSurface.Face face,
                                                       double u, double v) {
        SurfaceLodMesh.Sample known = SAMPLES.interpolated(planet, face, u, v);
        if (known != null) return known;
        SurfaceLodMesh.Sample surveyed = PlanetTerrainAtlas.sample(planet, face, u, v);
        if (surveyed != null) return surveyed;
        var entry = UniverseRegistry.entry(planet);
        UniverseCatalog.BodySpec body = entry.spec();
        PlanetEnvironment environment = PlanetEnvironment.of(body);
        UniverseCatalog catalog = ClientUniverse.catalog();
        double kelvin = 288.0;
        if (catalog != null) {
            kelvin = StellarClimate.temperature(environment, catalog.system(entry.system())
                    .bodies().getFirst(), Math.max(0.001, body.orbitAU()));
        }
        boolean star = body.kind() == UniverseCatalog.Kind.STAR;
        // Here only bodies with air are flat; airless bodies and stars both take BarrenSurface
        // heights.
        double height = !star && !environment.airless() ? 0.0
                : BarrenSurface.height(body.terrainSeed(), face,
                (long) Math.floor(u), (long) Math.floor(v));
        long noise = ProceduralUniverse.mix(body.terrainSeed()
                ^ face.ordinal() * 897_921L
                ^ Math.floorDiv((long) Math.floor(u), 1024) * 73_856_093L
                ^ Math.floorDiv((long) Math.floor(v), 1024) * 19_349_663L);
        return new SurfaceLodMesh.Sample(height,
                star ? photosphere(body, face, u, v,
                HugeBody.terrain(body, WorldScale.HUGE).halfExtent()) : environment.airless()
                ? BarrenAlbedo.color(nativeMaterial(environment), body.terrainSeed(), face,
                u, v, HugeBody.terrain(body, WorldScale.HUGE).halfExtent())
                : environment.previewColor(noise, kelvin));
    }

    /**
     * Maps surface coordinates onto the unit cube, u and v divided by the half-extent, for
     * StellarAppearance's colour lookup.
     */
    private static int photosphere(UniverseCatalog.BodySpec body, CubeSurface.Face face,
                                   double u, double v, double half) {
        org.joml.Vector3d p = face.toBody(u / half, 1.0, v / half);
        return StellarAppearance.color(body, ClientUniverse.simulationTime(), p.x, p.y, p.z);
    }

    /**
     * Map colour of the block HugeTerrainGenerator uses as the surface for this environment.
     */
    private static int nativeMaterial(PlanetEnvironment environment) {
        return HugeTerrainGenerator.surface(environment).defaultBlockState()
                .getMapColor(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                        net.minecraft.core.BlockPos.ZERO).col;
    }

    /**
     * True when the star's surface is ready; throws when its half-extent differs from the current
     * stellar radius by more than the larger of 2 and 1e-8 of it. An expected 1e9 allows 10
     * blocks; 1000 allows 2.
     */
    static boolean stellarSizeReady(int planet) {
        selectView();
        if (!available(planet) || recipe.kind() != UniverseCatalog.Kind.STAR) return false;
        long expected = Math.max(16L, (long) Math.ceil(
                WorldScale.HUGE.fromCompactBlocks(StellarEvolution.view(
                        recipe, ClientUniverse.simulationTime()).radiusBlocks())));
        if (Math.abs(surface.halfExtent() - expected)
                > Math.max(2.0, expected * 1.0e-8)) {
            throw new IllegalStateException("Star renderer retained progenitor radius: "
                    + surface.halfExtent() + " versus " + expected);
        }
        return true;
    }

    /**
     * Ready means the shader is loaded, this planet's surface and tree exist, every level-0 tile
     * in the upload order has a mesh, and the drawn batches cover all six cube faces.
     */
    public static boolean available(int planet) {
        selectView();
        return shader != null && surface != null && surface.body() == planet
                && tree != null
                && uploadOrder.stream().filter(t -> t.level() == 0).allMatch(meshes::containsKey)
                && drawMeshes.stream().map(m -> m.bounds.face()).distinct().count() == 6;
    }

    /**
     * Asks whether a surface rectangle lies wholly on ready native columns of the active body's
     * mask. The rectangle is grown by one column on each side: offset 100 and width 32 give
     * columns 5 to 9. Any part outside the 80-column grid gives false.
     */
    static boolean nativeCovered(long body, CubeSurface.Face face,
                                 long u, long v, int width, int depth) {
        if (!ClientHugeWorld.local()
                || !Objects.equals(coverageWindow, ClientHugeWorld.active().body())
                || coverage == null
                || coverageBody != body
                || coverageFace != face) {
            return false;
        }
        long minX = Math.floorDiv(u - coverageU, 16) - 1;
        long minZ = Math.floorDiv(v - coverageV, 16) - 1;
        long maxX = Math.floorDiv(u + width - coverageU, 16) + 1;
        long maxZ = Math.floorDiv(v + depth - coverageV, 16) + 1;
        if (minX < 0 || minZ < 0 || maxX >= COVERAGE_SIZE
                || maxZ >= COVERAGE_SIZE) {
            return false;
        }
        // rectangle reads the CPU rows, so no texture readback is needed.
        return NativeTerrainCoverage.rectangle(coverageRows,
                (int) minX, (int) minZ, (int) maxX, (int) maxZ);
    }

    static void maskObserved(ShaderInstance program, long body, CubeSurface.Face face,
                             long u, long v) {
        maskObserved(program, body, face, u, v, true);
    }

    /**
     * Binds scope masks, fast textures and the native coverage mask on another renderer's program
     * for a given surface point. The mask applies only for the active local body and face;
     * 0.00078125 is 1/1280, the grid's width in blocks.
     */
    static void maskObserved(ShaderInstance program, long body, CubeSurface.Face face,
                             long u, long v, boolean accurate) {
        ScopeChunkRenderer.mask(program, body, face, u, v);
        FastSurfaceTextures.bind(program, (int) body, face, u, v);
        boolean mask = ClientHugeWorld.local()
                && Objects.equals(coverageWindow, ClientHugeWorld.active().body())
                && coverage != null
                && coverageBody == body
                && coverageFace == face;
        program.safeGetUniform("CoverageInfo").set(
                (float) (u - coverageU), (float) (v - coverageV),
                0.00078125F, mask ? 1.0F : 0.0F);
        program.safeGetUniform("FaceU").set(1.0F, 0.0F, 0.0F);
        program.safeGetUniform("FaceV").set(0.0F, 0.0F, 1.0F);
        program.setSampler("Coverage", mask ? coverageTexture(accurate) : 0);
        NativeSectionCoverage.bind(program, coverageWindow, mask, 0.0);
    }

    /**
     * Returns the active mask texture's id for either value of accurate.
     */
    private static int coverageTexture(boolean accurate) {
        return coverage.getId();
    }

    /**
     * Sets each surface shader uniform and sampler listed here to the neutral value that turns off
     * masks, atlas, detail and star effects, with TileBounds at plus or minus 1e30 so no tile
     * clipping applies; while the surface shader is not loaded the vanilla position-colour shader
     * is returned.
     */
    public static ShaderInstance backgroundShader() {
        if (shader != null) {
            FastSurfaceTextures.disable(shader);
            shader.safeGetUniform("OpticalInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
            shader.setSampler("OpticalCoverage", 0);
            shader.safeGetUniform("CoverageInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
            NativeSectionCoverage.bind(shader, null, false, 0.0);
            shader.safeGetUniform("DepthBias").set(0.0F);
            shader.safeGetUniform("DetailRange").set(0.0F, 0.0F);
            shader.safeGetUniform("AtlasInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
            shader.setSampler("PlanetAtlas", 0);
            shader.safeGetUniform("NativeDetail").set(0.0F);
            shader.safeGetUniform("StarExposure").set(0.0F);
            shader.safeGetUniform("AtlasArrival").set(1.0F);
            shader.setSampler("PreviousAtlas", 0);
            shader.safeGetUniform("HorizonInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
            shader.safeGetUniform("NearTerrainRadius").set(0.0F);
            shader.safeGetUniform("TileBounds").set(
                    -1E30F, -1E30F,
                    1E30F, 1E30F);
            shader.safeGetUniform("SurfaceLight").set(1.0F);
            shader.safeGetUniform("StarSurface").set(0.0F, 0.0F, 1.0F, 0.0F);
            shader.setSampler("Coverage", 0);
            shader.setSampler("HorizonCoverage", 0);
        }
        return shader == null ? GameRenderer.getPositionColorShader() : shader;
    }

    /**
     * Draws the active view's batches for a planet. On the local planet it skips drawing, and
     * disables creatureDepth, when the camera is below -64 or under a roof, and takes the rotation
     * from the native frame. It records the eye and rotation for the depth pass and blocksSun,
     * captures a replay snapshot, draws inside a terrain backdrop, and resets the shader's
     * uniforms on every exit after the eligibility block.
     */
    public static void draw(RenderLevelStageEvent event, int planet, org.joml.Vector3d eye,
                            org.joml.Quaterniond rotation, Vec3 sun, double sunlight,
                            float opacity) {
        long inputsCost = RenderWorkMeter.start();
        try {
            // The finally still reports the eligibility span when this returns early.
            if (!available(planet)) return;

            if (ClientHugeWorld.local() && ClientHugeWorld.active().planet() == planet) {
                var nativeFrame = ClientHugeWorld.frame(event.getPartialTick().getGameTimeDeltaPartialTick(false));
                if (nativeFrame.patch().surface().fromBody(eye).height() < -64.0
                        || InteriorTerrainLod.underRoof(nativeFrame,
                                ClientHugeWorld.vector(event.getCamera().getPosition()))) {
                    // Keeps creatureDepth from writing terrain depth from this underground
                    // position.
                    if (depthPlanet == planet) {
                        depthPlanet = -1;
                    }
                    return;
                }
            }
            if (ClientHugeWorld.local() && ClientHugeWorld.active().planet() == planet) {
                rotation = ClientHugeWorld.frame(event.getPartialTick().getGameTimeDeltaPartialTick(false))
                        .bodyToSceneRotation();
            }
            backgroundShader();
        } finally {
            RenderWorkMeter.end("Huge surface draw eligibility/inputs", inputsCost);
        }
        // Captured after the eligibility checks, so a snapshot exists only for frames that go on
        // to draw.
        captureBindingView(event, planet, eye, rotation, sun, sunlight, opacity);
        long routeCost = 0L;
        long closeCost = 0L;
        // The backdrop is closed after the tile draw whatever happens inside.
        try (TerrainBackdrop backdrop = beginDrawBackdrop(event, planet)) {
            try {
                routeCost = RenderWorkMeter.start();
                RenderSystem.setShader(() -> shader);
                RenderSystem.enableCull();
                // Near terrain radius is 64 on the local planet and 0 elsewhere.
                shader.safeGetUniform("NearTerrainRadius").set(
                        ClientHugeWorld.local() && ClientHugeWorld.active().planet() == planet
                                ? 64.0F : 0.0F);
                shader.safeGetUniform("TerrainDepth").set(1.0F);
                shader.safeGetUniform("DepthBias").set(0.0F);
                // Recorded before drawing so creatureDepth and blocksSun follow this frame;
                // depthFrame -1 re-enables the depth pass.
                depthPlanet = planet;
                depthEye = new org.joml.Vector3d(eye);
                depthRotation = new org.joml.Quaterniond(rotation);
                depthFrame = -1;
                // Stars animate their surface by a convection offset from the seed and the
                // presentation clock.
                boolean star = recipe.kind() == UniverseCatalog.Kind.STAR;
                if (star) {
                    org.joml.Vector3d flow = AstralAnimation.convection(
                            recipe.terrainSeed(), StellarRenderClock.presentationTime());
                    shader.safeGetUniform("StarDrift").set(
                            (float) flow.x, (float) flow.y, (float) flow.z);
                }
                // Look direction brought into the body frame, where the tile tests work.
                Vec3 view = StellarTelescope.forward(event);
                org.joml.Vector3d look = new org.joml.Quaterniond(rotation).conjugate()
                        .transform(new org.joml.Vector3d(view.x, view.y, view.z));
                // Tangent of the half diagonal field of view from the projection's x and y scales:
                // m00 = m11 = 1 gives the square root of 2, about 1.414.
                double tanHalfFov = Math.hypot(
                        1.0F / event.getProjectionMatrix().m00(),
                        1.0F / event.getProjectionMatrix().m11());
                int count = 0;
                // Surface point under the eye, only on the local planet.
                CubeSurface.Point localPoint = ClientHugeWorld.local()
                        && ClientHugeWorld.active().planet() == planet
                        ? surface.fromBody(eye) : null;
                // When the local point owns the near band, tiles inside it are skipped in the
                // loop.
                boolean localNearOwner = localPoint != null
                        && SurfaceTerrainHorizon.ownsNearBand(localPoint);
                RenderWorkMeter.end("Huge surface tile route/parameters", routeCost);
                // Zeroed after reporting so the finally block does not report the same span again.
                routeCost = 0L;
                count = drawTileLoop(event, planet, eye, rotation, sun, sunlight, opacity,
                        star, look, tanHalfFov, localPoint, localNearOwner, drawMeshes,
                        HugeSurfaceShaderBinding.ENABLED, null);
                routeCost = RenderWorkMeter.start();
                VertexBuffer.unbind();
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                draws += count;
                // With validation on, logs the first drawn frame of each planet.
                if (Boolean.getBoolean("stellarascent.hugeClientValidation")
                        && count > 0 && validatedBodies.add(planet)) {
                    StellarAscent.LOGGER.info(
                            "HUGE CLIENT LOD: GPU background terrain active for {} at diameter {} unit blocks; {} drawn tiles, {} cached, {} observed samples",
                            recipe.name(), surface.halfExtent() * 2L, count,
                            meshes.size(), SAMPLES.size());
                }
            } finally {
                RenderWorkMeter.end("Huge surface tile route/parameters", routeCost);
                closeCost = RenderWorkMeter.start();
            }
        } finally {
            RenderWorkMeter.end("Huge surface backdrop close", closeCost);
            long cleanupCost = RenderWorkMeter.start();
            try {
                resetDrawShader();
            } finally {
                RenderWorkMeter.end("Huge surface tile route/parameters", cleanupCost);
            }
        }
    }

    /**
     * Draws each batch of source after culling, setting per-tile uniforms and light, and keeps the
     * shader bound across consecutive draws when HugeSurfaceShaderBinding allows it. A bound
     * shader is cleared as soon as a draw cannot keep it, and at the end even on failure, where a
     * cleanup error is suppressed into the thrown failure. probe is null in live frames; during
     * replays it counts draws, retained draws, clears and quad buffers, and can force an abort or
     * a fallback at a draw index. Returns the number of drawn batches.
     */
    private static int drawTileLoop(RenderLevelStageEvent event, int planet,
                                    org.joml.Vector3d eye, org.joml.Quaterniond rotation,
                                    Vec3 sun, double sunlight, float opacity, boolean star,
                                    org.joml.Vector3d look, double tanHalfFov,
                                    CubeSurface.Point localPoint, boolean localNearOwner,
                                    List<DrawMesh> source, boolean candidate,
                                    BindingProbe probe) {
        int count = 0;
        // Shader left applied by the previous retained draw, or null.
        ShaderInstance bound = null;
        // Failure in flight, used by the finally block to decide how to clear.
        Throwable failure = null;
        long routeCost = RenderWorkMeter.start();
        try {
        for (DrawMesh draw : source) {
            var tile = draw.bounds();
            var gpu = draw.gpu();
            // Culls tiles inside the near band owned by native terrain, tiles on faces where the
            // eye's height along the face normal is below halfExtent - 256, and tiles out of view.
            if ((localNearOwner
                    && SurfaceTerrainHorizon.tileInsideNearBand(localPoint, tile.u(), tile.v(),
                            tile.width(), tile.depth()))
                    || tile.face().fromBody(eye).y
                    < surface.halfExtent() - 256L
                    || !SurfaceLodPlan.inView(tile, surface, eye, look, tanHalfFov)) {
                continue;
            }
            // Candidate binding stays on until probe.fallbackAt draws; a negative fallbackAt, or
            // no probe, does not force the fallback.
            boolean useCandidate = candidate
                    && (probe == null || probe.fallbackAt < 0 || count < probe.fallbackAt);
            boolean eligible = HugeSurfaceShaderBinding.allowed(shader, gpu.buffer(), planet,
                    localPoint, recipe.kind() == UniverseCatalog.Kind.STAR, useCandidate);
            // Clears a retained binding before any uniform changes when it cannot continue.
            if (bound != null && (bound != shader || !eligible)) {
                ShaderInstance pending = bound;
                bound = null;
                pending.clear();
                if (probe != null) probe.clears++;
                else HugeSurfaceShaderBinding.cleared();
            }
            // Replay abort point, thrown before any uniform of that draw is set.
            if (probe != null && count == probe.failAfter) throw BindingProbe.ABORT;
            // Mesh origin relative to the eye, rotated into the scene.
            var translation = rotation.transform(
                    SurfaceLodMesh.cameraRelative(gpu.mesh(), eye));
            boolean mask = ClientHugeWorld.local()
                    && Objects.equals(coverageWindow, ClientHugeWorld.active().body())
                    && coverage != null
                    && coverageBody == planet
                    && coverageFace == tile.face()
                    && ClientHugeWorld.local();
            // Mesh origin in face coordinates, the point every per-tile mask and texture is bound
            // for.
            var origin = tile.face().fromBody(gpu.mesh().origin());
            // Broad horizon masking applies only when a local point exists; otherwise it is
            // switched off.
            if (localPoint != null) {
                SurfaceTerrainHorizon.maskBroad(shader, localPoint, tile.face(),
                        origin.x, origin.z);
            } else {
                shader.safeGetUniform("HorizonInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
                shader.setSampler("HorizonCoverage", 0);
            }
            ScopeChunkRenderer.mask(shader, planet, tile.face(), origin.x, origin.z);
            FastSurfaceTextures.bind(shader, planet, tile.face(), origin.x, origin.z);
            // Offset of the mesh origin from the mask grid's corner, scaled by 1/1280; the last
            // component enables masking only for the active body's face.
            shader.safeGetUniform("CoverageInfo").set(
                    (float) (origin.x - coverageU), (float) (origin.z - coverageV),
                    0.00078125F, mask ? 1.0F : 0.0F);
            // Face axes in body space, so the shader can map vertex positions back to surface u
            // and v.
            org.joml.Vector3d u = tile.face().toBody(1.0, 0.0, 0.0);
            org.joml.Vector3d v = tile.face().toBody(0.0, 0.0, 1.0);
            shader.safeGetUniform("FaceU").set((float) u.x, (float) u.y, (float) u.z);
            shader.safeGetUniform("FaceV").set((float) v.x, (float) v.y, (float) v.z);
            shader.setSampler("Coverage", mask ? coverageTexture(false) : 0);
            // Passes the origin's height relative to the face plane to the vertical section
            // coverage.
            NativeSectionCoverage.bind(shader, coverageWindow, mask,
                    tile.face().fromBody(gpu.mesh().origin()).y - surface.halfExtent());
            // The planet atlas and refined detail are used when not on this planet or when more
            // than 8192 blocks above it; otherwise the atlas is disabled.
            if (localPoint == null
                    || localPoint.height() > 8192.0) {
                var atlasOrigin = tile.face().fromBody(gpu.mesh().origin());
                boolean atlas = PlanetTerrainAtlas.bind(shader, planet, tile.face(),
                        atlasOrigin.x, atlasOrigin.z);
                // Refined batches fade their native detail in from their born time, only when an
                // atlas was bound.
                shader.safeGetUniform("NativeDetail").set(draw.refined() && atlas
                        ? OpticalDetail.arrival(System.nanoTime(), draw.born()) : 0.0F);
                if (draw.refined()) refinedScopeDraws++;
            } else {
                shader.safeGetUniform("AtlasInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
            }
            // Star surface frequency: 18 for red giants, 64 for other stars, 0 for planets.
            double frequency = star
                    ? StellarEvolution.view(recipe, ClientUniverse.simulationTime())
                    .stage() == StellarEvolution.Stage.RED_GIANT ? 18.0 : 64.0 : 0.0;
            shader.safeGetUniform("StarSurface").set(
                    (float) (origin.x / surface.halfExtent()),
                    (float) (origin.z / surface.halfExtent()),
                    (float) (1.0 / surface.halfExtent()), (float) frequency);
            // Phase from the low 16 bits of the mixed seed times 0.001, a value from 0 to 65.535.
            shader.safeGetUniform("StarPhase").set((float) ((double)
                    (ProceduralUniverse.mix(recipe.terrainSeed()) & 0xffffL) * 0.001));
            shader.safeGetUniform("StarExposure").set(star
                    ? OpticalDetail.exposure(StellarTelescope.magnification()) : 0.0F);
            var model = TelescopeFrame.tileView(StellarTelescope.view(event), translation, rotation);
            org.joml.Vector3d normal = rotation.transform(
                    tile.face().toBody(0.0, 1.0, 0.0));
            // Light: white for stars, the local lighting per face on this planet, otherwise the
            // moonlight face light from the dot product of the rotated face normal and the sun
            // direction.
            var light = star ? new org.joml.Vector3f(1.0F)
                    : ClientHugeWorld.local() && ClientHugeWorld.active().planet() == planet
                    ? LocalTerrainLight.color(planet, tile.face())
                    : new org.joml.Vector3f((float) MoonlightPresentation.faceLight(normal.x * sun.x
                    + normal.y * sun.y + normal.z * sun.z, sunlight));
            shader.safeGetUniform("SurfaceLight").set(1.0F);
            RenderSystem.setShaderColor(light.x, light.y, light.z, opacity);
            // Bound before the second eligibility check, which runs inside the draw timing span.
            gpu.buffer().bind();
            RenderWorkMeter.end("Huge surface tile route/parameters", routeCost);
            routeCost = 0L;
            long drawCost = RenderWorkMeter.start();
            try {
                // Rechecked after binding; a retained binding that became ineligible is cleared
                // first.
                eligible = HugeSurfaceShaderBinding.allowed(shader, gpu.buffer(), planet,
                        localPoint, recipe.kind() == UniverseCatalog.Kind.STAR, useCandidate);
                if (bound != null && (bound != shader || !eligible)) {
                    ShaderInstance pending = bound;
                    bound = null;
                    pending.clear();
                    if (probe != null) probe.clears++;
                    else HugeSurfaceShaderBinding.cleared();
                }
                // Eligible draws go through the binding path and leave the shader bound; the rest
                // use the ordinary drawWithShader, which a replay counts as a clear and a live
                // candidate frame counts as a fallback.
                if (eligible) {
                    bound = shader;
                    HugeSurfaceShaderBinding.draw(gpu.buffer(), model, event.getProjectionMatrix(), shader);
                    if (probe != null) probe.retained++;
                    else HugeSurfaceShaderBinding.retainedDraw();
                } else {
                    gpu.buffer().drawWithShader(model, event.getProjectionMatrix(), shader);
                    if (probe != null) probe.clears++;
                    else if (candidate) HugeSurfaceShaderBinding.fallback();
                }
                if (probe != null) {
                    probe.draws++;
                    if (gpu.buffer() instanceof NativeMeshBytes access
                            && access.stellarAscent$drawMode()
                            == com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS) {
                        probe.quads++;
                    }
                }
            } finally {
                RenderWorkMeter.end("Huge surface tile draw", drawCost);
            }
            routeCost = RenderWorkMeter.start();
            count++;
        }
        return count;
        } catch (RuntimeException | Error thrown) {
            failure = thrown;
            throw thrown;
        } finally {
            try {
                // A binding still held at the end is cleared; with a failure in flight the clear
                // runs through suppressCleanup.
                if (bound != null) {
                    ShaderInstance pending = bound;
                    bound = null;
                    if (failure == null) {
                        pending.clear();
                    } else {
                        HugeSurfaceShaderBinding.suppressCleanup(failure, pending::clear);
                    }
                    if (probe != null) probe.clears++;
                    else HugeSurfaceShaderBinding.cleared();
                }
            } finally {
                RenderWorkMeter.end("Huge surface tile route/parameters", routeCost);
            }
        }
    }

    /**
     * On this planet the backdrop follows the event; other bodies use an isolated backdrop.
     */
    private static TerrainBackdrop beginDrawBackdrop(RenderLevelStageEvent event, int planet) {
        long started = RenderWorkMeter.start();
        try {
            return ClientHugeWorld.local()
                    && ClientHugeWorld.active().planet() == planet
                    ? TerrainBackdrop.begin(event) : TerrainBackdrop.beginIsolated();
        } finally {
            RenderWorkMeter.end("Huge surface backdrop begin", started);
        }
    }

    /**
     * Returns the uniforms draw and replays change to neutral values for the shader's next user.
     */
    private static void resetDrawShader() {
        shader.safeGetUniform("NearTerrainRadius").set(0.0F);
        shader.safeGetUniform("StarSurface").set(0.0F, 0.0F, 1.0F, 0.0F);
        shader.safeGetUniform("NativeDetail").set(0.0F);
        shader.safeGetUniform("StarExposure").set(0.0F);
        shader.safeGetUniform("AtlasArrival").set(1.0F);
        shader.setSampler("PreviousAtlas", 0);
        shader.safeGetUniform("AtlasInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
        shader.setSampler("PlanetAtlas", 0);
        shader.safeGetUniform("HorizonInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
        shader.safeGetUniform("SurfaceLight").set(1.0F);
        shader.safeGetUniform("TerrainDepth").set(0.0F);
        shader.safeGetUniform("DepthBias").set(0.0F);
    }

    /**
     * Snapshot of a drawn frame: a copied event with frozen timing, pose and camera, plus the
     * surface, recipe, batch list, view key and shader that bindingSnapshot compares by identity.
     */
    record BindingView(
            RenderLevelStageEvent event, int planet, org.joml.Vector3d eye,
            org.joml.Quaterniond rotation, Vec3 sun, double sunlight, float opacity,
            CubeSurface surface, UniverseCatalog.BodySpec recipe, List<DrawMesh> meshes,
            Object selected, ShaderInstance shader, long frame,
            long retainedBefore, long clearsBefore) {}

    /**
     * Replay counters and controls: failAfter is the draw index that throws ABORT, fallbackAt the
     * index from which candidate binding is refused.
     */
    private static final class BindingProbe {
        /**
         * One preallocated sentinel; replayBinding tells it from real failures by identity.
         */
        static final RuntimeException ABORT = new IllegalStateException(
                "Private Huge binding replay abort");
        final int failAfter;
        final int fallbackAt;
        int draws;
        int retained;
        int clears;
        int quads;
        BindingProbe(int failAfter, int fallbackAt) {
            this.failAfter = failAfter;
            this.fallbackAt = fallbackAt;
        }
    }

    /**
     * Counts returned from a replay and whether it stopped at the abort point.
     */
    record BindingReplay(int draws, int retained, int clears,
                         int quads, boolean aborted) {}

    /**
     * Captures this frame for replay checks when binding is enabled, timings are not measured, and
     * the camera is on this non-star planet with no telescope, wireless camera or portal view.
     * Timing values, matrices, pose and camera are copied so later changes to the live event do
     * not reach the snapshot.
     */
    private static void captureBindingView(RenderLevelStageEvent event, int planet,
                                           org.joml.Vector3d eye, org.joml.Quaterniond rotation,
                                           Vec3 sun, double sunlight, float opacity) {
        if (!HugeSurfaceShaderBinding.ENABLED || GpuFrameTimings.measuring()
                || !ClientHugeWorld.local()
                || ClientHugeWorld.active().planet() != planet
                || recipe.kind() == UniverseCatalog.Kind.STAR
                || StellarTelescope.precise() || StellarTelescope.magnifying()
                || WirelessCameraClient.renderContext() || PortalViewClient.packet() != null) {
            return;
        }
        var timer = event.getPartialTick();
        float delta = timer.getGameTimeDeltaTicks();
        float normal = timer.getGameTimeDeltaPartialTick(false);
        float running = timer.getGameTimeDeltaPartialTick(true);
        float realtime = timer.getRealtimeDeltaTicks();
        // Returns the values read above, fixed for the snapshot.
        var frozen = new DeltaTracker() {
            @Override
            public float getGameTimeDeltaTicks() {
                return delta;
            }

            @Override
            public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) {
                return ignoreFreeze ? running : normal;
            }

            @Override
            public float getRealtimeDeltaTicks() {
                return realtime;
            }
        };
        PoseStack poses = new PoseStack();
        poses.last().pose().set(event.getPoseStack().last().pose());
        poses.last().normal().set(event.getPoseStack().last().normal());
        var copy = new RenderLevelStageEvent(event.getStage(), event.getLevelRenderer(),
                poses, new org.joml.Matrix4f(event.getModelViewMatrix()),
                new org.joml.Matrix4f(event.getProjectionMatrix()),
                event.getRenderTick(), frozen, new BindingCamera(event.getCamera()),
                event.getFrustum());
        // Eye and rotation are copied; the batch list and shader are kept by reference so a later
        // identity comparison detects replacement.
        bindingView = new BindingView(copy, planet, new org.joml.Vector3d(eye),
                new org.joml.Quaterniond(rotation), sun, sunlight, opacity, surface,
                recipe, drawMeshes, selectedView, shader, StellarRenderClock.frameId(),
                HugeSurfaceShaderBinding.retained(), HugeSurfaceShaderBinding.clears());
    }

    /**
     * Returns the captured view only if it belongs to this render frame, the live surface, recipe,
     * batch list, shader and view are the same objects, the camera is still on the same local
     * planet without portal or wireless view, and at least two batches exist; otherwise throws.
     */
    static BindingView bindingSnapshot() {
        BindingView captured = bindingView;
        if (!HugeSurfaceShaderBinding.ENABLED || GpuFrameTimings.measuring() || captured == null
                || captured.frame != StellarRenderClock.frameId()
                || captured.surface != surface
                || captured.recipe != recipe
                || captured.meshes != drawMeshes
                || captured.shader != shader
                || !Objects.equals(captured.selected, selectedView)
                || !ClientHugeWorld.local()
                || ClientHugeWorld.active().planet() != captured.planet
                || PortalViewClient.packet() != null
                || WirelessCameraClient.renderContext()) {
            throw new IllegalStateException("Huge binding oracle requires this unmeasured frame's coherent actual view and VBO list");
        }
        if (captured.meshes.size() < 2) {
            throw new IllegalStateException("Huge binding oracle needs repeated actual source VBO draws");
        }
        return captured;
    }

    /**
     * Redraws the captured batches, or none when empty is set, with the uniforms draw would set,
     * counting through a probe. Fails if the snapshot changed or any batch buffer is already
     * invalid; an ABORT from failAfter is reported as aborted rather than thrown, and the shader
     * is reset in every case.
     */
    static BindingReplay replayBinding(BindingView captured, RenderLevelStageEvent event,
                                       org.joml.Vector3d eye, float opacity,
                                       boolean candidate, boolean empty,
                                       int failAfter, int fallbackAt) {
        if (bindingSnapshot() != captured) {
            throw new IllegalStateException("Huge binding snapshot changed before replay");
        }
        for (DrawMesh item : captured.meshes) {
            if (item.gpu.buffer().isInvalid()) {
                throw new IllegalStateException("Huge binding source VBO retired before replay");
            }
        }
        var probe = new BindingProbe(failAfter, fallbackAt);
        boolean aborted = false;
        backgroundShader();
        RenderSystem.setShader(() -> shader);
        RenderSystem.enableCull();
        // Replays run only on the local planet, so the near radius matches draw's local value.
        shader.safeGetUniform("NearTerrainRadius").set(64.0F);
        shader.safeGetUniform("TerrainDepth").set(1.0F);
        shader.safeGetUniform("DepthBias").set(0.0F);
        Vec3 forward = StellarTelescope.forward(event);
        var look = new org.joml.Quaterniond(captured.rotation).conjugate()
                .transform(new org.joml.Vector3d(forward.x, forward.y, forward.z));
        double tanHalfFov = Math.hypot(1.0F / event.getProjectionMatrix().m00(),
                1.0F / event.getProjectionMatrix().m11());
        var point = surface.fromBody(eye);
        boolean owns = SurfaceTerrainHorizon.ownsNearBand(point);
        try {
            try {
                drawTileLoop(event, captured.planet, eye, captured.rotation, captured.sun,
                        captured.sunlight, opacity, false, look, tanHalfFov, point,
                        owns, empty ? List.of() : captured.meshes, candidate, probe);
            } catch (RuntimeException failure) {
                if (failure != BindingProbe.ABORT) throw failure;
                aborted = true;
            }
            // After an abort the tile loop's finally has already cleared its binding; unbinding
            // and colour reset follow only a completed pass.
            if (!aborted) {
                VertexBuffer.unbind();
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        } finally {
            resetDrawShader();
        }
        return new BindingReplay(probe.draws, probe.retained, probe.clears,
                probe.quads, aborted);
    }

    /**
     * Camera copy whose getters return values captured at construction, so a replay sees the
     * captured frame's camera.
     */
    private static final class BindingCamera extends net.minecraft.client.Camera {
        private final Vec3 position;
        private final Quaternionf rotation;
        private final Entity entity;
        private final float xRot;
        private final float yRot;
        private final float roll;
        private final float partial;
        private final boolean initialized;
        private final boolean detached;
        private final FogType fluid;

        BindingCamera(Camera source) {
            this.position = source.getPosition();
            this.rotation = new Quaternionf(source.rotation());
            this.entity = source.getEntity();
            this.xRot = source.getXRot();
            this.yRot = source.getYRot();
            this.roll = source.getRoll();
            this.partial = source.getPartialTickTime();
            this.initialized = source.isInitialized();
            this.detached = source.isDetached();
            this.fluid = source.getFluidInCamera();
            // The base class's look, up and left vectors are filled in place from the source.
            getLookVector().set(source.getLookVector());
            getUpVector().set(source.getUpVector());
            getLeftVector().set(source.getLeftVector());
        }

        public Vec3 getPosition() {
            return position;
        }

        /**
         * Derived from the stored position.
         */
        public BlockPos getBlockPosition() {
            return BlockPos.containing(position);
        }

        public Quaternionf rotation() {
            return rotation;
        }

        public Entity getEntity() {
            return entity;
        }

        public float getXRot() {
            return xRot;
        }

        public float getYRot() {
            return yRot;
        }

        public float getRoll() {
            return roll;
        }

        public float getPartialTickTime() {
            return partial;
        }

        public boolean isInitialized() {
            return initialized;
        }

        public boolean isDetached() {
            return detached;
        }

        public FogType getFluidInCamera() {
            return fluid;
        }
    }

    /**
     * Writes depth only, with colour writes off, for this planet's drawn batches from the eye and
     * rotation the last draw recorded, at most once per render tick. Skips when the depth shader
     * is missing, another planet was drawn or drawing was suppressed underground. Tiles are culled
     * by face height only, and the coverage mask is bound per face as in draw.
     */
    public static void creatureDepth(RenderLevelStageEvent event, int planet) {
        selectView();
        if (depthShader == null || depthPlanet != planet || depthEye == null
                || depthFrame == event.getRenderTick()) return;
        depthFrame = event.getRenderTick();
        // 1 on the local world, otherwise the inverse of the scene scale.
        depthShader.safeGetUniform("WorldUnits").set((float) (ClientHugeWorld.local() ? 1.0
                : 1.0 / ClientUniverse.sceneScale()));
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.colorMask(false, false, false, false);
        try {
            for (DrawMesh draw : drawMeshes) {
                var tile = draw.bounds();
                var gpu = draw.gpu();
                if (tile.face().fromBody(depthEye).y
                        < surface.halfExtent() - 256L) {
                    continue;
                }
                boolean mask = ClientHugeWorld.local()
                        && Objects.equals(coverageWindow, ClientHugeWorld.active().body())
                        && coverage != null
                        && coverageBody == planet
                        && coverageFace == tile.face()
                        && ClientHugeWorld.local();
                var origin = tile.face().fromBody(gpu.mesh().origin());
                depthShader.safeGetUniform("CoverageInfo").set(
                        (float) (origin.x - coverageU), (float) (origin.z - coverageV),
                        0.00078125F, mask ? 1.0F : 0.0F);
                org.joml.Vector3d u = tile.face().toBody(1.0, 0.0, 0.0);
                org.joml.Vector3d v = tile.face().toBody(0.0, 0.0, 1.0);
                depthShader.safeGetUniform("FaceU").set((float) u.x, (float) u.y, (float) u.z);
                depthShader.safeGetUniform("FaceV").set((float) v.x, (float) v.y, (float) v.z);
                depthShader.setSampler("Coverage", mask ? coverageTexture(false) : 0);
                var translation = depthRotation.transform(
                        SurfaceLodMesh.cameraRelative(gpu.mesh(), depthEye));
                var model = TelescopeFrame.tileView(StellarTelescope.view(event),
                        translation, depthRotation);
                gpu.buffer().bind();
                gpu.buffer().drawWithShader(model, event.getProjectionMatrix(), depthShader);
            }
        } finally {
            // Restores colour writes and unbinds even if a draw fails.
            VertexBuffer.unbind();
            RenderSystem.colorMask(true, true, true, true);
        }
    }

    /**
     * Tests the depth shader against a red square in an offscreen 128 by 128 target: a ridge quad
     * is drawn with the depth shader at z -2000, then the square behind it at z -3000, in front at
     * z -1500, and above the ridge at (600, 1000, -3000). The first must leave no red pixels and
     * the others at least 20 each; every image is saved to the game directory.
     */
    public static void validateCreatureOcclusion() throws IOException {
        if (depthShader == null) {
            throw new IllegalStateException("Creature terrain depth shader missing");
        }
        Minecraft mc = Minecraft.getInstance();
        com.mojang.blaze3d.pipeline.TextureTarget target =
                new com.mojang.blaze3d.pipeline.TextureTarget(
                        128, 128, true, Minecraft.ON_OSX);
        // 70-degree square projection with near plane 0.05 and far plane 8192.
        org.joml.Matrix4f projection = new org.joml.Matrix4f()
                .perspective((float) Math.toRadians(70.0), 1.0F, 0.05F, 8192.0F);
        int[] red = new int[3];
        try {
            for (int test = 0; test < 3; test++) {
                target.setClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                RenderSystem.disableCull();
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                depthShader.safeGetUniform("CoverageInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
                if (coverage != null) {
                    depthShader.setSampler("Coverage", coverage.getId());
                }
                depthShader.safeGetUniform("WorldUnits").set(1.0F);
                // Ridge: a quad whose last two vertices coincide, so it covers a triangle with its
                // apex at y 1000.
                float[][] mountain = {
                        {-1_200.0F, -800.0F, -2_000.0F}, {1_200.0F, -800.0F, -2_000.0F},
                        {0.0F, 1_000.0F, -2_000.0F}, {0.0F, 1_000.0F, -2_000.0F}
                };
                fixtureQuad(mountain, projection, depthShader, false);
                // Test 1 brings the square forward; test 2 lifts it to the right and above the
                // apex.
                float z = test == 1 ? -1_500.0F : -3_000.0F;
                float x = test == 2 ? 600.0F : 0.0F;
                float y = test == 2 ? 1_000.0F : 0.0F;
                float[][] creature = {
                        {x - 100.0F, y - 100.0F, z}, {x + 100.0F, y - 100.0F, z},
                        {x + 100.0F, y + 100.0F, z}, {x - 100.0F, y + 100.0F, z}
                };
                fixtureQuad(creature, projection, GameRenderer.getPositionColorShader(), true);
                try (NativeImage pic = net.minecraft.client.Screenshot
                        .takeScreenshot(target)) {
                    for (int px = 0; px < 128; px++) {
                        for (int py = 0; py < 128; py++) {
                            int c = pic.getPixelRGBA(px, py);
                            // In NativeImage's packed order the low byte is red and the next
                            // green; strong red with little green counts.
                            if ((c & 0xFF) > 180 && ((c >> 8) & 0xFF) < 40) {
                                red[test]++;
                            }
                        }
                    }
                    pic.writeToFile(mc.gameDirectory.toPath()
                            .resolve("creature-occlusion-control-" + test + ".png"));
                }
            }
        } finally {
            // Frees the target and restores the main target, culling and colour writes even on
            // failure.
            target.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableCull();
            RenderSystem.colorMask(true, true, true, true);
        }
        // Red must be fully hidden behind the ridge and visible in front of and above it.
        if (red[0] != 0 || red[1] < 20 || red[2] < 20) {
            throw new IllegalStateException(
                    "Distant ridge depth failed: " + Arrays.toString(red));
        }
        StellarAscent.LOGGER.info(
                "CREATURE GPU OCCLUSION PASSED: behind ridge={}, foreground={}, above ridge={} visible red pixels",
                red[0], red[1], red[2]);
    }

    /**
     * Uploads and draws one quad with an identity model matrix, white for the ridge and red for
     * the creature; creature vertices are scaled by WormSkin.compression of their distance from
     * the origin. The buffer is closed after the draw.
     */
    private static void fixtureQuad(float[][] vertices, org.joml.Matrix4f projection,
                                    ShaderInstance program, boolean creature) {
        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (float[] v : vertices) {
            double s = creature ? WormSkin.compression(
                    Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])) : 1.0;
            builder.addVertex((float) (v[0] * s), (float) (v[1] * s), (float) (v[2] * s))
                    .setColor(255, creature ? 0 : 255, creature ? 0 : 255, 255);
        }
        try (VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            buffer.drawWithShader(new org.joml.Matrix4f(), projection, program);
        }
        VertexBuffer.unbind();
    }

    /**
     * Progress as ready over wanted fine leaf tiles.
     */
    static String telescopeCoverage() {
        return scopeReady + "/" + scopeWanted;
    }

    /**
     * True once some fine leaf was ready and a refined batch exists.
     */
    static boolean viewedFineReady() {
        return scopeReady > 0 && drawMeshes.stream().anyMatch(DrawMesh::refined);
    }

    /**
     * Throws unless at least 8 refined batches were drawn and TelescopeTerrain holds at least 8
     * fine tiles.
     */
    static void validateTelescope() {
        if (refinedScopeDraws < 8 || TelescopeTerrain.fineCount() < 8) {
            throw new IllegalStateException("Native telescope colours were not drawn: "
                    + refinedScopeDraws);
        }
        StellarAscent.LOGGER.info(
                "NATIVE TELESCOPE MATERIAL PASSED: {} refined GPU draws use native sampled colours rather than the orbital atlas",
                refinedScopeDraws);
    }

    /**
     * Budget check: the shader is loaded, something was drawn, per-call uploads stayed within both
     * quotas, and at most 1400 meshes and 65,536 samples are held; then the cursor checks when
     * enabled and the coverage upload check for the native body.
     */
    public static void validate() {
        if (shader == null || draws == 0 || maxUploads > UPLOAD_LIMIT
                || maxScopeUploads > SCOPE_UPLOAD_LIMIT || meshes.size() > 1400
                || SAMPLES.size() > 65_536) {
            throw new IllegalStateException("Huge surface GPU pipeline budget: shader="
                    + (shader != null) + ", draws=" + draws + ", normal uploads=" + maxUploads
                    + ", telescope uploads=" + maxScopeUploads + ", meshes=" + meshes.size()
                    + ", samples=" + SAMPLES.size());
        }
        if (UPLOAD_VALIDATION) {
            validateUploadCursor();
        }
        var nativeBody = ClientHugeWorld.body();
        if (nativeBody == null) {
            throw new IllegalStateException("Coverage upload proof needs the actual native terrain body");
        }
        NativeSectionCoverage.validateUploads(nativeBody.getUniqueId());
    }

    /**
     * Compares every cursor, active and parked, with a linear first-missing scan, then shows on
     * the witness that an exhausted cursor answers 32 queries without any containsKey call, while
     * the linear scan needs one per planned tile.
     */
    private static void validateUploadCursor() {
        if (GpuFrameTimings.measuring() || uploadCursorPasses == 0
                || stableUploadCursorPasses == 0 || uploadWitness == null) {
            throw new IllegalStateException(
                    "Surface upload cursor proof needs an actual completed, unmeasured native surface render plan");
        }
        // Each non-empty view order adds one to the checked count.
        int viewsChecked = validateUploadCursor(uploadCursor, uploadOrder, meshes);
        for (ViewMeshes saved : views.values()) {
            viewsChecked += validateUploadCursor(saved.uploadCursor,
                    saved.uploadOrder, saved.meshes);
        }
        UploadWitness witness = uploadWitness;
        int originalLookups = 0;
        for (SurfaceLodPlan.Tile tile : witness.order) {
            originalLookups++;
            if (!witness.known.contains(tile)) {
                throw new IllegalStateException("Observed completed surface upload plan had a missing mesh");
            }
        }
        // Map whose containsKey counts calls and answers from the witness; its entry set is empty
        // because only containsKey is consulted.
        final int[] lookups = {0};
        java.util.Map<SurfaceLodPlan.Tile, Object> counted =
                new java.util.AbstractMap<>() {
                    @Override
                    public java.util.Set<java.util.Map.Entry<
                            SurfaceLodPlan.Tile, Object>> entrySet() {
                        return java.util.Set.of();
                    }

                    @Override
                    public boolean containsKey(Object tile) {
                        lookups[0]++;
                        return witness.known.contains(tile);
                    }
                };
        // A copy, so the witness cursor itself is not advanced.
        var stable = witness.cursor.copy();
        for (int frame = 0; frame < 32; frame++) {
            if (stable.firstMissing(counted) != null) {
                throw new IllegalStateException("Completed surface upload cursor returned another mesh");
            }
        }
        // Fails if the witness order was empty or the cursor looked anything up.
        if (originalLookups == 0 || lookups[0] != 0) {
            throw new IllegalStateException("Completed surface upload cursor still scanned the ready plan");
        }
        if (!uploadCursorReported) {
            uploadCursorReported = true;
            StellarAscent.LOGGER.info(
                    "SURFACE UPLOAD CURSOR LIVE PARITY PASSED: {} actual renderer passes, {} completed-plan passes; {} current/retained view cursors match the original first-missing scan; captured actual completed plan has {} original ready-mesh lookups versus zero across 32 unchanged cursor queries; original upload order, 8/32 quotas, post-upload deadlines, geometry and refresh path retained",
                    uploadCursorPasses, stableUploadCursorPasses, viewsChecked,
                    originalLookups);
        }
    }

    /**
     * Returns 0 for an empty order and 1 after a check; throws if the cursor belongs to another
     * order or its first missing tile differs, by identity, from the linear scan's.
     */
    private static int validateUploadCursor(SurfaceUploadCursor<SurfaceLodPlan.Tile> cursor,
                                            List<SurfaceLodPlan.Tile> order,
                                            Map<SurfaceLodPlan.Tile, SurfaceLodMesh.Mesh> known) {
        if (order.isEmpty()) {
            return 0;
        }
        if (!cursor.owns(order)) {
            throw new IllegalStateException("Surface view retained another plan's upload cursor");
        }
        SurfaceLodPlan.Tile expected = null;
        for (SurfaceLodPlan.Tile tile : order) {
            if (!known.containsKey(tile)) {
                expected = tile;
                break;
            }
        }
        if (cursor.copy().firstMissing(known) != expected) {
            throw new IllegalStateException("Actual surface upload cursor skipped an earlier missing mesh");
        }
        return 1;
    }

    /**
     * Drops the active view's meshes and GPU buffers and forces a new plan and batch; the binding
     * snapshot goes first because it refers to the buffers being closed. surface and recipe are
     * left to the caller.
     */
    private static void clearMeshes() {
        bindingView = null;
        for (DrawMesh draw : drawMeshes) draw.gpu.buffer().close();
        batches.clear();
        drawMeshes = List.of();
        rayMeshes = List.of();
        nextBatch = 0L;
        batchDirty = true;
        meshes.clear();
        dirty.clear();
        refresh.clear();
        tree = null;
        uploadOrder = List.of();
        // The cursor is reset against the new empty order.
        uploadCursor.reset(uploadOrder);
        lastPlan = List.of();
        visibleTiles = List.of();
        visibilityDirty = true;
        lastEye = null;
    }

    /**
     * Full client reset: clears helper renderers, ownership, every view's meshes and buffers,
     * samples, the active surface, counters and validation state, and closes every coverage
     * texture, active and parked.
     */
    public static void reset() {
        ScopeChunkRenderer.reset();
        NativeSectionCoverage.reset();
        TelescopeTerrain.reset();
        PlanetTerrainAtlas.reset();
        nativeOwners.clear();
        clearAllMeshes();
        selectedView = null;
        SAMPLES.clear();
        surface = null;
        recipe = null;
        depthPlanet = -1;
        depthEye = null;
        cursor = 0;
        draws = 0;
        maxScopeUploads = 0;
        maxUploads = 0;
        validatedBodies.clear();
        coverageBody = -1;
        coverageRows = null;
        coverageUpdates = null;
        nextCoverageNanos = 0L;
        if (coverage != null) {
            coverage.close();
            coverage = null;
        }
        for (CoverageView old : coverageViews.values()) {
            if (old.texture != null) old.texture.close();
        }
        coverageViews.clear();
        coverageWindow = null;
        maxPortalCoveredColumns = 0;
        portalCoverageFrames = 0;
        maxPendingBuried = 0;
        maxOptimisedColumns = 0;
        optimisedCoverageFrames = 0;
        uploadWitness = null;
        stableUploadCursorPasses = 0L;
        uploadCursorPasses = 0L;
        uploadCursorReported = false;
    }

    /**
     * Static-only holder; no instances.
     */
    private HugeSurfaceRenderer() {}
}
