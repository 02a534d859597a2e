/*
 * Caches per-column surface summaries passed to observe, keyed by body, cube face and column
 * index, and turns them into static GPU vertex buffers that each cover a 4x4 block of columns.
 * observe and impact put batches in a dirty set. Each render pass first rebuilds at most two dirty
 * batches within about two milliseconds, then draws the stored meshes that lie on the observer's
 * body and face, skipping those natively covered, too distant or failing the visibility test.
 * sample gives other code interpolated height, colour and water values from the same cache. A
 * level change resets everything, and the validation methods re-render into an offscreen target to
 * check that skipping covered batches changes no pixel.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.BarrenSurface;
import com.obrolio.stellarascent.world.huge.CanopySurfaceMesh;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.FaceScenePlane;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeTerrainGenerator;
import com.obrolio.stellarascent.world.huge.ImpactCrater;
import com.obrolio.stellarascent.world.huge.SurfaceColumn;
import com.obrolio.stellarascent.world.huge.SurfaceLodMesh;
import com.obrolio.stellarascent.world.huge.TerrainDetail;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Vector3d;

/**
 * Renders observed surface-column summaries as static 4x4-column canopy mesh batches.
 * Changed batches are rebuilt under a small per-frame time budget; batches already
 * covered by native terrain, too distant or outside the view are skipped.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ObservedTerrainHorizon {
    /**
     * Identifies one cached column. u and v are column indices, and each column spans STEP surface
     * units, so column u starts at surface coordinate u * 16.
     */
    private record Key(long body, CubeSurface.Face face, long u, long v) {
    }

    /**
     * Holds the metric names for one render pass, so native-depth and background passes are
     * counted under separate prefixes in RenderWorkMeter.
     */
    private static final class Probe {
        static final Probe NATIVE = new Probe("Observed native depth ");
        static final Probe BACKGROUND = new Probe("Observed background ");

        final String total;
        final String rebuild;
        final String routing;
        final String submit;
        final String calls;
        final String pending;
        final String built;
        final String produced;
        final String retired;
        final String considered;
        final String other;
        final String covered;
        final String distance;
        final String frustum;
        final String draws;
        final String retained;
        final String clears;

        Probe(String prefix) {
            total = prefix + "total";
            rebuild = prefix + "dirty build";
            routing = prefix + "routing";
            submit = prefix + "shader/submit";
            calls = prefix + "calls";
            pending = prefix + "dirty pending";
            built = prefix + "dirty builds";
            produced = prefix + "meshes produced";
            retired = prefix + "meshes retired";
            considered = prefix + "meshes considered";
            other = prefix + "other body/face skips";
            covered = prefix + "native covered skips";
            distance = prefix + "distance skips";
            frustum = prefix + "frustum skips";
            draws = prefix + "draws";
            retained = prefix + "retained shader draws";
            clears = prefix + "shader clears";
        }
    }

    /**
     * Per-column data. heights, colors, bases, trunks and layers use the fine 8x8 index (z/2)*8 +
     * x/2, ground and groundColors use the coarse 4x4 index (z/4)*4 + x/4, and water and snow are
     * 64-bit masks with one bit per fine cell.
     */
    private record Column(int[] ground, int[] groundColors, int[] heights, int[] colors, long water,
                          boolean naturalBarren, int[] bases, int[] trunks, long[] layers, long snow) {
    }

    /**
     * A column key aligned down to a multiple of 4 in u and v. Exactly one mesh is stored per
     * batch.
     */
    private record Batch(long body, CubeSurface.Face face, long u, long v) {
    }

    /**
     * Most columns kept in the cache; observe evicts beyond this in access order.
     */
    private static final int ROWS = 1024;
    /**
     * Surface units along one column edge. Four columns make a 64-unit batch edge.
     */
    private static final int STEP = 16;

    /**
     * The third constructor argument puts this map in access order, so its first key is the least
     * recently put or read column and eviction takes it first.
     */
    private static final Map<Key, Column> columns =
            new LinkedHashMap<>(ROWS, 0.75F, true);
    /**
     * Concurrent copy of the same entries for sample to read, so those lookups do not reorder the
     * access-ordered map.
     */
    private static final Map<Key, Column> samples = new ConcurrentHashMap<>();
    private static final Map<Batch, VertexBuffer> meshes = new HashMap<>();
    /**
     * Insertion-ordered, so rebuilds run oldest first and repeated marks of one batch collapse
     * into a single entry.
     */
    private static final LinkedHashSet<Batch> dirty = new LinkedHashSet<>();
    /**
     * The level the cache was filled for, compared by identity against the current client level.
     */
    private static Object world;
    /**
     * Last event seen while the performance property was set, together with its frame id. The
     * validation methods replay it.
     */
    private static RenderLevelStageEvent lastEvent;
    private static long lastEventFrame = Long.MIN_VALUE;
    /**
     * Only validateMask turns this off, to render the reference image without skips.
     */
    private static boolean skipCovered = true;
    /**
     * While true, renderMeasured builds nothing and counts draws and clears for the returned
     * BindingReplay.
     */
    private static boolean validating;
    /**
     * Running count of native-covered skips. validateMask requires it to be non-zero.
     */
    private static long skipped;
    /**
     * True only when both system properties are set to true at class load.
     */
    private static final boolean PERFORMANCE_PROBE = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance");

    /**
     * floorDiv keeps negative indices aligned downwards. For example, u = -1 gives floorDiv(-1, 4)
     * * 4 = -4, so the batch covers columns -4 to -1.
     */
    private static Batch batch(Key k) {
        return new Batch(k.body, k.face, Math.floorDiv(k.u, 4) * 4L, Math.floorDiv(k.v, 4) * 4L);
    }

    /**
     * Marks the column's batch and, for a column on a batch edge, the batch across that edge.
     * build samples one point past each column into the next one, so for example a change at u = 8
     * (8 mod 4 == 0) must also rebuild batch 4, whose column 7 reads column 8's first point.
     */
    private static void changed(Key key) {
        dirty.add(batch(key));
        if (Math.floorMod(key.u, 4) == 0) {
            dirty.add(batch(new Key(key.body, key.face, key.u - 1, key.v)));
        }
        if (Math.floorMod(key.u, 4) == 3) {
            dirty.add(batch(new Key(key.body, key.face, key.u + 1, key.v)));
        }
        if (Math.floorMod(key.v, 4) == 0) {
            dirty.add(batch(new Key(key.body, key.face, key.u, key.v - 1)));
        }
        if (Math.floorMod(key.v, 4) == 3) {
            dirty.add(batch(new Key(key.body, key.face, key.u, key.v + 1)));
        }
    }

    /**
     * Stores each summary and marks its batches dirty only when content differs from the cached
     * copy. It then evicts the least recently used columns down to ROWS and marks their batches
     * dirty, so the rebuilt mesh drops them.
     */
    public static void observe(List<SurfaceColumn> summaries) {
        if (world != Minecraft.getInstance().level) {
            reset();
            world = Minecraft.getInstance().level;
        }
        for (SurfaceColumn s : summaries) {
            var c = s.column();
            var key = new Key(c.body(), c.face(), c.u(), c.v());
            var value = new Column(s.heights(), s.colors(), s.canopyHeights(), s.canopyColors(),
                    s.canopyWater(), naturalBarren(s), s.canopyBases(), s.trunkColors(), s.crownLayers(),
                    s.canopySnow());
            // put also refreshes the entry's access order, so columns that keep being observed are
            // not evicted even when unchanged.
            var old = columns.put(key, value);
            if (old == null || old.snow != value.snow || old.water != value.water
                    || !java.util.Arrays.equals(old.ground, value.ground)
                    || !java.util.Arrays.equals(old.groundColors, value.groundColors)
                    || !java.util.Arrays.equals(old.heights, value.heights)
                    || !java.util.Arrays.equals(old.colors, value.colors)
                    || !java.util.Arrays.equals(old.bases, value.bases)
                    || !java.util.Arrays.equals(old.trunks, value.trunks)
                    || !java.util.Arrays.equals(old.layers, value.layers)) {
                changed(key);
            }
            samples.put(key, value);
        }
        // The first key of the access-ordered map is the stalest one. samples is cleared alongside
        // it so both maps hold the same keys.
        while (columns.size() > ROWS) {
            var key = columns.keySet().iterator().next();
            columns.remove(key);
            samples.remove(key);
            changed(key);
        }
    }

    /**
     * True only for a valid, airless body where every surface and canopy colour equals the map
     * colour of the expected surface block (lava for stars). BarrenSurface must also confirm the
     * heights against generated terrain at the column's origin, u * 16 and v * 16. Such columns
     * are not meshed, and sample regenerates their height.
     */
    private static boolean naturalBarren(SurfaceColumn summary) {
        var key = summary.column();
        int body = (int) key.body();
        if (!UniverseRegistry.valid(body)) {
            return false;
        }
        var spec = UniverseRegistry.entry(body).spec();
        if (!PlanetEnvironment.of(spec).airless()) {
            return false;
        }
        var block = spec.kind() == UniverseCatalog.Kind.STAR ? Blocks.LAVA
                : HugeTerrainGenerator.surface(PlanetEnvironment.of(spec));
        int color = block.defaultBlockState().getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
        for (int rgb : summary.colors()) {
            if (rgb != color) {
                return false;
            }
        }
        for (int rgb : summary.canopyColors()) {
            if (rgb != color) {
                return false;
            }
        }
        return BarrenSurface.matchesSummary(spec.terrainSeed(), key.face(), key.u() * 16L, key.v() * 16L,
                summary.heights(), summary.canopyHeights());
    }

    /**
     * u and v are surface coordinates, and canopy runs from ground (0) to full canopy height (1).
     * Example: u = 37, v = -3 selects column (2, -1) with x = 5 and z = 13, so fine = 6*8 + 2 = 50
     * and coarse = 3*4 + 1 = 13. With ground 60, canopy height 70 and canopy 0.5, the height is
     * 65. Returns null for uncached columns.
     */
    static SurfaceLodMesh.Sample sample(long body, CubeSurface.Face face, long u, long v, double canopy) {
        var c = samples.get(new Key(body, face, Math.floorDiv(u, 16), Math.floorDiv(v, 16)));
        if (c == null) {
            return null;
        }
        int x = Math.floorMod(u, 16);
        int z = Math.floorMod(v, 16);
        int fine = (z / 2) * 8 + x / 2;
        int coarse = (z / 4) * 4 + x / 4;
        // Barren columns use the exact generated height at this point instead of the cached cells,
        // and are never water.
        if (c.naturalBarren) {
            var spec = UniverseRegistry.entry((int) body).spec();
            return new SurfaceLodMesh.Sample(BarrenSurface.firstAir(spec.terrainSeed(), face, u, v),
                    c.groundColors[coarse], false);
        }
        return new SurfaceLodMesh.Sample(
                c.ground[coarse] + (c.heights[fine] - c.ground[coarse]) * canopy,
                TerrainDetail.blendColor(c.groundColors[coarse], c.colors[fine], canopy),
                (c.water & (1L << fine)) != 0L);
    }

    /**
     * Marks the batch of each cached column on that planet and face whose 16-unit span overlaps
     * the square from centre minus radius to centre plus radius on both axes. Only the column's
     * own batch is marked, not its neighbours.
     */
    static void impact(int planet, ImpactCrater scar) {
        for (var key : columns.keySet()) {
            if (key.body == planet
                    && key.face == scar.face()
                    && key.u * STEP < scar.u() + scar.radius()
                    && key.u * STEP + STEP > scar.u() - scar.radius()
                    && key.v * STEP < scar.v() + scar.radius()
                    && key.v * STEP + STEP > scar.v() - scar.radius()) {
                dirty.add(batch(key));
            }
        }
    }

    public static void reset() {
        // GPU buffers are closed before the map is cleared, since clearing alone would drop their
        // handles without releasing them.
        meshes.values().forEach(VertexBuffer::close);
        meshes.clear();
        columns.clear();
        samples.clear();
        dirty.clear();
        world = null;
        lastEvent = null;
        lastEventFrame = Long.MIN_VALUE;
    }

    /**
     * Builds one batch's triangles. For each cached, non-barren column it samples a 9x9 grid at
     * 2-unit spacing, in which row and column 8 fall on the next column's first point. Each sample
     * passes through ImpactAftermathClient.surface and CanopySurfaceMesh, and the vertices are
     * offset by the column's position inside the batch, so coordinates run 0 to 64 in batch-local
     * space.
     */
    private static VertexBuffer build(Batch batch) {
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
        for (int cz = 0; cz < 4; cz++) {
            for (int cx = 0; cx < 4; cx++) {
                var c = columns.get(new Key(batch.body, batch.face, batch.u + cx, batch.v + cz));
                // Missing and barren columns add no geometry, which leaves a hole that other
                // terrain has to fill.
                if (c == null || c.naturalBarren) {
                    continue;
                }
                float[] heights = new float[81];
                int[] colors = new int[81];
                float[] ground = new float[81];
                int[] soil = new int[81];
                float[] bases = new float[81];
                int[] trunks = new int[81];
                long[] layers = new long[81];
                boolean[] snowy = new boolean[81];
                for (int z = 0; z <= 8; z++) {
                    for (int x = 0; x <= 8; x++) {
                        long u = (batch.u + cx) * STEP + x * 2L;
                        long v = (batch.v + cz) * STEP + z * 2L;
                        // Clamps edge points 8 to 7 so the fallback below can read this column's
                        // own last cell when the neighbour is uncached.
                        int index = Math.min(z, 7) * 8 + Math.min(x, 7);
                        // A canopy factor of 1.0 asks for full canopy height. The result is null
                        // when the point's column is not in samples.
                        var sampled = sample(batch.body, batch.face, u, v, 1.0D);
                        if (sampled == null) {
                            sampled = new SurfaceLodMesh.Sample(c.heights[index], c.colors[index],
                                    (c.water & (1L << index)) != 0L);
                        }
                        var terrain = ImpactAftermathClient.surface((int) batch.body,
                                batch.face, u, v, sampled);
                        int i = z * 9 + x;
                        heights[i] = (float) terrain.height();
                        colors[i] = terrain.color();
                        // Ground, base, trunk, layer and snow data come from whichever column
                        // holds the point, which can be the neighbour for the ninth row or column.
                        var cell = columns.get(new Key(batch.body, batch.face,
                                Math.floorDiv(u, 16), Math.floorDiv(v, 16)));
                        int fine = (Math.floorMod(v, 16) / 2) * 8
                                + Math.floorMod(u, 16) / 2;
                        int coarse = (Math.floorMod(v, 16) / 4) * 4
                                + Math.floorMod(u, 16) / 4;
                        // Fallback to this column's edge cell. Example: x = 8, z = 8 gives fine
                        // index 63 and coarse (7/2)*4 + 7/2 = 15.
                        if (cell == null) {
                            cell = c;
                            fine = index;
                            coarse = (Math.min(z, 7) / 2) * 4 + Math.min(x, 7) / 2;
                        }
                        // Ground and canopy base are clamped to the sampled height so they never
                        // rise above the surface drawn at that point.
                        ground[i] = Math.min(heights[i], cell.ground[coarse]);
                        soil[i] = cell.groundColors[coarse];
                        bases[i] = Math.min(heights[i], cell.bases[fine]);
                        trunks[i] = cell.trunks[fine];
                        layers[i] = cell.layers[fine];
                        snowy[i] = (cell.snow & (1L << fine)) != 0L;
                    }
                }
                var retained = CanopySurfaceMesh.build(8, 2, ground, soil,
                        heights, colors, bases, trunks, layers, snowy);
                // Vertices are stored three floats per colour entry, so vertex i reads positions
                // 3i to 3i+2.
                for (int i = 0; i < retained.colors().length; i++) {
                    int rgb = retained.colors()[i];
                    int p = i * 3;
                    b.addVertex(cx * STEP + retained.vertices()[p],
                            retained.vertices()[p + 1],
                            cz * STEP + retained.vertices()[p + 2])
                            .setColor(rgb >> 16 & 255, rgb >> 8 & 255,
                                    rgb & 255, 255);
                }
            }
        }
        var data = b.build();
        // Null when no vertex was added, such as when all 16 columns are missing or barren. The
        // caller then keeps no mesh for the batch.
        if (data == null) {
            return null;
        }
        var gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
        gpu.bind();
        gpu.upload(data);
        VertexBuffer.unbind();
        return gpu;
    }

    /**
     * Writes each point with its colour channels scaled by shade and alpha 255. Example: red 200
     * with shade 0.5 becomes 100.
     */
    private static void quad(BufferBuilder b, int rgb, float shade, float[][] points) {
        for (float[] p : points) {
            b.addVertex(p[0], p[1], p[2]).setColor(
                    (int) ((rgb >> 16 & 255) * shade),
                    (int) ((rgb >> 8 & 255) * shade),
                    (int) ((rgb & 255) * shade), 255);
        }
    }

    /**
     * Draws the cached meshes right after solid blocks, writing depth with TerrainDepth 2. It runs
     * only in a local huge world with a frame, when the patch is neither inverted nor the end, the
     * eye is no more than 64 below the surface and not under a roof.
     */
    @SubscribeEvent
    public static void sealUnloadedColumns(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                || !ClientHugeWorld.local()) {
            return;
        }
        var frame = ClientHugeWorld.frame(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        var eye = ClientHugeWorld.vector(event.getCamera().getPosition());
        if (frame == null || frame.patch().inverted() || frame.patch().end()
                || frame.patch().surface().fromBody(frame.sceneToBody(eye)).height() < -64.0D
                || InteriorTerrainLod.underRoof(frame, eye)) {
            return;
        }
        var shader = HugeSurfaceRenderer.backgroundShader();
        if (shader == null) {
            return;
        }
        // The model-view stack is set to identity because each batch's full transform is passed as
        // its model matrix. The stack, shader colour, culling and TerrainDepth are restored in
        // finally even if rendering throws.
        var rs = RenderSystem.getModelViewStack();
        rs.pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        var light = LocalTerrainLight.color(ClientHugeWorld.active().planet(), frame.patch().face());
        RenderSystem.setShaderColor(light.x, light.y, light.z, 1.0F);
        shader.safeGetUniform("TerrainDepth").set(2.0F);
        shader.safeGetUniform("DepthBias").set(0.0F);
        try {
            render(event, frame, eye, shader, true);
        } finally {
            shader.safeGetUniform("TerrainDepth").set(0.0F);
            VertexBuffer.unbind();
            rs.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.enableCull();
        }
    }

    /**
     * Background pass, drawn without native depth.
     */
    static void render(RenderLevelStageEvent e, HugeSurfaceFrame f, Vector3d eye, ShaderInstance shader) {
        render(e, f, eye, shader, false);
    }

    private static void render(RenderLevelStageEvent e, HugeSurfaceFrame f, Vector3d eye,
                               ShaderInstance shader, boolean nativeDepth) {
        // Draws nothing until observe has filled the cache for the current level, because a stale
        // cache would belong to another world.
        if (world != Minecraft.getInstance().level) {
            return;
        }
        // Records the event only for ordinary views and not for portal or wireless camera renders,
        // so the validation methods replay the main camera.
        if (Boolean.getBoolean("stellarascent.hugeClientPerformance")
                && PortalViewClient.packet() == null
                && !WirelessCameraClient.renderContext()) {
            lastEvent = e;
            lastEventFrame = StellarRenderClock.frameId();
        }
        var probe = PERFORMANCE_PROBE ? nativeDepth ? Probe.NATIVE : Probe.BACKGROUND : null;
        long started = probe == null ? 0L : RenderWorkMeter.start();
        try {
            renderMeasured(e, f, eye, shader, nativeDepth, probe, ObservedShaderBinding.enabled());
        } finally {
            if (probe != null) {
                RenderWorkMeter.end(probe.total, started);
                RenderWorkMeter.count(probe.calls, 1L);
            }
        }
    }

    /**
     * Draw, retained-binding and clear counts. They are only filled while validating.
     */
    record BindingReplay(int draws, int retained, int clears) {
    }

    /**
     * Renders with a chosen binding path for comparison. Setting validating stops rebuilds, so
     * repeated replays draw the same meshes, and the previous flag is restored afterwards.
     */
    static BindingReplay replayBinding(RenderLevelStageEvent e, HugeSurfaceFrame f, Vector3d eye,
                                       ShaderInstance shader, boolean nativeDepth, boolean candidate) {
        if (!PERFORMANCE_PROBE || GpuFrameTimings.measuring()) {
            throw new IllegalStateException("Observed shader replay requires the post-timing fixture");
        }
        boolean old = validating;
        validating = true;
        try {
            return renderMeasured(e, f, eye, shader, nativeDepth, null, candidate);
        } finally {
            validating = old;
        }
    }

    /**
     * Two phases: a bounded rebuild of dirty batches, then drawing every stored mesh that passes
     * the filters. It returns counts only while validating, otherwise null.
     */
    private static BindingReplay renderMeasured(RenderLevelStageEvent e, HugeSurfaceFrame f, Vector3d eye,
                                                ShaderInstance shader, boolean nativeDepth, Probe probe,
                                                boolean candidate) {
        long rebuildStarted = probe == null ? 0L : RenderWorkMeter.start();
        if (probe != null) {
            RenderWorkMeter.count(probe.pending, dirty.size());
        }
        // Budget is 2,000,000 ns (2 ms) from System.nanoTime. It is checked before each build, so
        // one slow build can overrun it, and leftover batches wait for later frames.
        long deadline = System.nanoTime() + 2_000_000L;
        int uploads = 0;
        int produced = 0;
        int retired = 0;
        try {
            var it = dirty.iterator();
            while (!validating && it.hasNext() && uploads < 2 && System.nanoTime() < deadline) {
                var key = it.next();
                // The batch leaves the dirty set before building. A rebuild that yields null also
                // removes the old mesh, so an emptied batch stops drawing.
                it.remove();
                var fresh = build(key);
                var old = meshes.remove(key);
                if (old != null) {
                    old.close();
                    if (probe != null) {
                        retired++;
                    }
                }
                if (fresh != null) {
                    meshes.put(key, fresh);
                    if (probe != null) {
                        produced++;
                    }
                }
                // Counts build attempts, including empty results, toward the two-per-call limit.
                uploads++;
            }
        } finally {
            if (probe != null) {
                RenderWorkMeter.end(probe.rebuild, rebuildStarted);
                RenderWorkMeter.count(probe.built, uploads);
                RenderWorkMeter.count(probe.produced, produced);
                RenderWorkMeter.count(probe.retired, retired);
            }
        }

        long routingStarted = probe == null ? 0L : RenderWorkMeter.start();
        int considered = 0;
        int other = 0;
        int covered = 0;
        int distant = 0;
        int culled = 0;
        int drawn = 0;
        int retained = 0;
        int clears = 0;
        boolean keepBound = ObservedShaderBinding.allowed(shader, candidate);
        boolean bound = false;
        try {
            var surface = f.patch().surface();
            var observerPoint = surface.fromBody(f.sceneToBody(eye));
            var plane = new FaceScenePlane(f, observerPoint.face(), surface.halfExtent() + 64L, eye,
                    observerPoint.u(), observerPoint.v());
            try {
                for (var entry : meshes.entrySet()) {
                    if (probe != null) {
                        considered++;
                    }
                    Batch k = entry.getKey();
                    // Meshes for other bodies or faces stay cached but are not drawn.
                    if (k.body != surface.body() || k.face != observerPoint.face()) {
                        if (probe != null) {
                            other++;
                        }
                        continue;
                    }
                    // A 64x64-unit area is exactly one batch (4 columns of STEP units).
                    if (skipCovered && HugeSurfaceRenderer.nativeCovered(
                            k.body, k.face, k.u * STEP, k.v * STEP, 64, 64)) {
                        skipped++;
                        if (probe != null) {
                            covered++;
                        }
                        continue;
                    }
                    double u = k.u * STEP;
                    double v = k.v * STEP;
                    double r = surface.halfExtent();
                    // Distance is measured in face u/v units from the batch centre (u + 32, v +
                    // 32) to the observer.
                    if (Math.hypot(u + 32.0D - observerPoint.u(), v + 32.0D - observerPoint.v())
                            > 1536.0D) {
                        if (probe != null) {
                            distant++;
                        }
                        continue;
                    }

                    // r, the face half-extent, is passed as the height coordinate, so batch
                    // heights are measured from the face at that radius.
                    var origin = f.bodyToScene(k.face.toBody(u, r, v));
                    var middle = plane.relative(u + 32.0D, v + 32.0D);
                    if (!TerrainVisibility.visible(e, middle, 256.0D)) {
                        if (probe != null) {
                            culled++;
                        }
                        continue;
                    }
                    // Unit steps along u, height and v give the scene-space basis that maps
                    // batch-local vertices into the scene. The origin is made relative to the eye
                    // to match the camera-relative model matrix.
                    var x = f.bodyToScene(k.face.toBody(u + 1.0D, r, v)).sub(origin);
                    var y = f.bodyToScene(k.face.toBody(u, r + 1.0D, v)).sub(origin);
                    var z = f.bodyToScene(k.face.toBody(u, r, v + 1.0D)).sub(origin);
                    origin.sub(eye);
                    if (probe != null) {
                        // Routing time is closed before each submit and restarted after it, so the
                        // routing and submit totals do not overlap.
                        RenderWorkMeter.end(probe.routing, routingStarted);
                        routingStarted = 0L;
                    }
                    long submitStarted = probe == null ? 0L : RenderWorkMeter.start();
                    try {
                        HugeSurfaceRenderer.maskObserved(shader, k.body, k.face,
                                (long) u, (long) v, !nativeDepth);
                        // Face bounds in batch-local coordinates. Example: r = 1000 and u = 64
                        // give a u range of -1064 to 936.
                        shader.safeGetUniform("TileBounds").set(
                                (float) (-r - u), (float) (-r - v), (float) (r - u), (float) (r - v));
                        var model = OpticalView.model(e, origin, new Matrix3f(
                                (float) x.x, (float) x.y, (float) x.z,
                                (float) y.x, (float) y.y, (float) y.z,
                                (float) z.x, (float) z.y, (float) z.z));
                        var gpu = entry.getValue();
                        gpu.bind();
                        // Uses the retained binding when allowed and the buffer supports it.
                        // Otherwise it clears any retained binding before the plain draw, whose
                        // internal apply and clear is counted as one more clear.
                        if (keepBound && ObservedShaderBinding.buffer(gpu)) {
                            bound = true;
                            ObservedShaderBinding.draw(gpu, model, e.getProjectionMatrix(), shader);
                            if (probe != null || validating) {
                                retained++;
                            }
                        } else {
                            if (bound) {
                                shader.clear();
                                bound = false;
                                if (probe != null || validating) {
                                    clears++;
                                }
                            }
                            gpu.drawWithShader(model, e.getProjectionMatrix(), shader);
                            if (probe != null || validating) {
                                clears++;
                            }
                        }
                        if (probe != null || validating) {
                            drawn++;
                        }
                    } finally {
                        if (probe != null) {
                            RenderWorkMeter.end(probe.submit, submitStarted);
                            routingStarted = RenderWorkMeter.start();
                        }
                    }
                }
            } finally {
                // A binding still retained after the loop is cleared once, so the shader is not
                // left applied for later draws.
                if (bound) {
                    if (probe != null) {
                        RenderWorkMeter.end(probe.routing, routingStarted);
                        routingStarted = 0L;
                    }
                    long clearStarted = probe == null ? 0L : RenderWorkMeter.start();
                    try {
                        shader.clear();
                    } finally {
                        if (probe != null) {
                            RenderWorkMeter.end(probe.submit, clearStarted);
                        }
                        if (probe != null || validating) {
                            clears++;
                        }
                    }
                }
            }
            if (probe != null) {
                RenderWorkMeter.end(probe.routing, routingStarted);
                routingStarted = 0L;
            }
            long cleanupStarted = probe == null ? 0L : RenderWorkMeter.start();
            try {
                // Resets the coverage and tile bounds so later users of this shader are not
                // clipped to the last batch.
                shader.safeGetUniform("CoverageInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
                shader.safeGetUniform("TileBounds").set(-1.0e30F, -1.0e30F, 1.0e30F, 1.0e30F);
            } finally {
                if (probe != null) {
                    RenderWorkMeter.end(probe.submit, cleanupStarted);
                }
            }
        } finally {
            if (probe != null) {
                // Closes a routing interval left open when the loop ended without a final submit
                // or threw.
                if (routingStarted != 0L) {
                    RenderWorkMeter.end(probe.routing, routingStarted);
                }
                RenderWorkMeter.count(probe.considered, considered);
                RenderWorkMeter.count(probe.other, other);
                RenderWorkMeter.count(probe.covered, covered);
                RenderWorkMeter.count(probe.distance, distant);
                RenderWorkMeter.count(probe.frustum, culled);
                RenderWorkMeter.count(probe.draws, drawn);
                RenderWorkMeter.count(probe.retained, retained);
                RenderWorkMeter.count(probe.clears, clears);
            }
        }
        return validating ? new BindingReplay(drawn, retained, clears) : null;
    }

    record MaskReadiness(long renderedFrame, boolean covered) {
    }

    /**
     * Reports whether a replay would skip something: the recorded event must be from the current
     * or previous frame of the same level, outside universe entry and portal or camera renders. At
     * least one stored mesh on the observer's body and face must also be native-covered.
     */
    static MaskReadiness validationMaskReadiness() {
        if (!PERFORMANCE_PROBE || GpuFrameTimings.measuring()) {
            throw new IllegalStateException("Observed-mask readiness requires the post-timing fixture");
        }
        var mc = Minecraft.getInstance();
        var e = lastEvent;
        long age = StellarRenderClock.frameId() - lastEventFrame;
        if (world != mc.level || e == null || age < 0L || age > 1L
                || ClientUniverse.entering() || PortalViewClient.packet() != null
                || WirelessCameraClient.renderContext()) {
            return new MaskReadiness(lastEventFrame, false);
        }
        var f = ClientHugeWorld.frame(e.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (f == null) {
            return new MaskReadiness(lastEventFrame, false);
        }
        var surface = f.patch().surface();
        var p = surface.fromBody(f.sceneToBody(ClientHugeWorld.vector(e.getCamera().getPosition())));
        for (var k : meshes.keySet()) {
            if (k.body == surface.body() && k.face == p.face()
                    && HugeSurfaceRenderer.nativeCovered(k.body, k.face, k.u * STEP, k.v * STEP, 64, 64)) {
                return new MaskReadiness(lastEventFrame, true);
            }
        }
        return new MaskReadiness(lastEventFrame, false);
    }

    /**
     * Renders the replayed frame twice into a 256x144 offscreen target, first skipping covered
     * batches and then without skips, and throws unless every pixel matches and skipped is
     * non-zero. skipped accumulates across earlier frames too. validating stops rebuilds between
     * the two renders so both draw the same meshes.
     */
    static void validateMask() {
        var e = lastEvent;
        if (e == null) {
            throw new IllegalStateException("No observed horizon frame");
        }
        var mc = Minecraft.getInstance();
        var f = ClientHugeWorld.frame(e.getPartialTick().getGameTimeDeltaPartialTick(false));
        var eye = ClientHugeWorld.vector(e.getCamera().getPosition());
        var shader = HugeSurfaceRenderer.backgroundShader();
        var target = new TextureTarget(256, 144, true, Minecraft.ON_OSX);
        validating = true;
        try {
            var rs = RenderSystem.getModelViewStack();
            rs.pushMatrix().identity();
            RenderSystem.applyModelViewMatrix();
            try {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.disableBlend();
                RenderSystem.disableCull();
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                shader.safeGetUniform("TerrainDepth").set(2.0F);
                shader.safeGetUniform("SurfaceLight").set(1.0F);
                shader.safeGetUniform("DepthBias").set(0.0F);
                shader.safeGetUniform("HorizonInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
                // Render once with covered batches skipped and once without; the images must match.
                skipCovered = true;
                target.setClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                render(e, f, eye, shader, true);
                // The first image is captured before the second render overwrites the target.
                // try-with-resources frees both images.
                try (NativeImage actual = Screenshot.takeScreenshot(target)) {
                    skipCovered = false;
                    target.clear(Minecraft.ON_OSX);
                    target.bindWrite(true);
                    render(e, f, eye, shader, true);
                    try (NativeImage expected = Screenshot.takeScreenshot(target)) {
                        int bad = 0;
                        for (int y = 0; y < 144; y++) {
                            for (int x = 0; x < 256; x++) {
                                if (actual.getPixelRGBA(x, y) != expected.getPixelRGBA(x, y)) {
                                    bad++;
                                }
                            }
                        }
                        if (bad != 0 || skipped == 0L) {
                            throw new IllegalStateException(
                                    "Observed native-mask skip failed: differences=" + bad + " skipped=" + skipped);
                        }
                        StellarAscent.LOGGER.info("OBSERVED MASK GPU PARITY PASSED: {} fully hidden batches skipped; zero pixel differences", skipped);
                    }
                }
            } finally {
                rs.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
        } finally {
            // Restores the flags, frees the offscreen target and rebinds the main target before
            // the binding validation runs on normal state.
            validating = false;
            skipCovered = true;
            target.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            shader.safeGetUniform("TerrainDepth").set(0.0F);
            shader.safeGetUniform("TileBounds").set(-1.0e30F, -1.0e30F, 1.0e30F, 1.0e30F);
            VertexBuffer.unbind();
            RenderSystem.enableCull();
        }
        // Runs only after the mask check has passed and state has been restored.
        ObservedShaderBindingValidation.run(e, f, eye, shader);
    }

    private ObservedTerrainHorizon() {
    }
}
