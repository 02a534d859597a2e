/*
 * Draws a low-detail block-volume horizon of the planet's terrain when the camera is underground,
 * in the nether layer, or under a solid roof. When the level, seed, layer or cube face changes,
 * the render handler builds a new noise generator on a single worker thread. Each game tick it
 * plans a disk of coarse and fine tiles around the camera and submits a few sampling jobs to that
 * worker. Finished tiles come back through a concurrent queue, are uploaded as vertex buffers on
 * the render thread, and are drawn with a per-tile matrix that lays block-space meshes onto the
 * curved face. An epoch counter bumped by reset lets in-flight jobs throw away stale work.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CaveHorizonPlan;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;
import com.obrolio.stellarascent.world.huge.VolumeLodMesh;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class InteriorTerrainLod {
    /**
     * SIZE is the tile edge in blocks; REACH bounds how far, in blocks, a readiness query may lie
     * from the last camera position; LIMIT is the mesh count above which unplanned tiles are
     * evicted.
     */
    private static final int SIZE = 128, REACH = 1536, LIMIT = 640;
    /**
     * Tile coordinates in units of SIZE on the face, plus the sampling step in blocks: 8 for
     * coarse horizon tiles, 2 for the fine tiles close to the camera.
     */
    private record Key(long u, long v, int step) {}
    private record Source(NoiseBasedChunkGenerator generator, RandomState random, boolean nether) {}
    /**
     * The epoch is the one current when the job was submitted, so results from before a reset can
     * be recognized and dropped.
     */
    private record Tile(Key key, List<VolumeLodMesh.Quad> faces, long epoch) {}
    /**
     * The one thread first builds the generator source and then runs sampling jobs in submission
     * order, so jobs queued after a source change run only once it is built; as a daemon it does
     * not keep the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Stellar cave horizon"); t.setDaemon(true); return t; });
    /**
     * Insertion-ordered, so eviction removes the oldest tiles first; a null value marks a tile
     * that was sampled but produced no faces, which still counts as done and is not requested
     * again.
     */
    private static final Map<Key, VertexBuffer> meshes = new LinkedHashMap<>();
    /**
     * Keys already submitted, so a tile is sampled at most once until it is evicted or reset.
     */
    private static final Set<Key> requested = new HashSet<>();
    /**
     * Handoff from the worker to the render thread; besides epoch it is the only state both
     * threads touch.
     */
    private static final ConcurrentLinkedQueue<Tile> completed = new ConcurrentLinkedQueue<>();
    /**
     * Read by worker jobs while sampling, so a reset stops them between columns.
     */
    private static volatile long epoch;
    /**
     * nextPlan is the game tick at which planning may next run; reset sets it to 0 so planning
     * resumes at once.
     */
    private static long seed = Long.MIN_VALUE, nextPlan;
    private static Object world;
    private static boolean nether;
    private static CubeSurface.Face face;
    /**
     * Camera position on the face in blocks, with v negated in the nether layer; terrainReadyAt
     * measures distances from it.
     */
    private static double currentU, currentV;
    /**
     * Submitted jobs whose tiles have not yet been drained from completed; planning keeps it at
     * four or fewer.
     */
    private static int jobs;
    private static CompletableFuture<Source> source;
    private static HolderLookup.Provider vanilla;

    /**
     * Counts only tiles with an uploaded buffer, leaving out tiles that sampled empty.
     */
    public static int visibleTiles() { return (int) meshes.values().stream().filter(Objects::nonNull).count(); }

    /**
     * Reports whether fine (step 2) tiles cover the whole square of half-width radius around (u,
     * v) on the given face and layer; coarse tiles do not count. Example: u = 200 with radius = 50
     * spans 150..250, which floors to tile column 1 only.
     */
    static boolean terrainReadyAt(CubeSurface.Face requestedFace, boolean requestedNether,
                                  double u, double v, double radius) {
        // A different face or layer, a negative radius, or a point farther than REACH plus radius
        // from the last camera position gives false.
        if (face != requestedFace || nether != requestedNether || radius < 0
                || Math.abs(u - currentU) > REACH + radius
                || Math.abs((requestedNether ? -v : v) - currentV) > REACH + radius) return false;
        // The nether layer stores tiles with v mirrored, matching render.
        double vv = requestedNether ? -v : v;
        long minU = (long) Math.floor((u - radius) / SIZE);
        long maxU = (long) Math.floor((u + radius) / SIZE);
        long minV = (long) Math.floor((vv - radius) / SIZE);
        long maxV = (long) Math.floor((vv + radius) / SIZE);
        for (long tu = minU; tu <= maxU; tu++) for (long tv = minV; tv <= maxV; tv++) {
            boolean present = false;
            // Scans every stored mesh for each tile; a fine tile stored as null counts as absent.
            for (Map.Entry<Key, VertexBuffer> e : meshes.entrySet())
                if (e.getValue() != null && e.getKey().step() == 2
                        && e.getKey().u() == tu && e.getKey().v() == tv) { present = true; break; }
            if (!present) return false;
        }
        return true;
    }

    /**
     * Bumping epoch first makes running jobs abandon their work and makes tiles already queued be
     * ignored; clearing world forces the next render to rebuild the source.
     */
    public static void reset() {
        epoch++; meshes.values().forEach(b -> { if (b != null) b.close(); }); meshes.clear(); requested.clear();
        completed.clear(); jobs = 0; nextPlan = 0; world = null; source = null;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.getInstance(); HugeSurfaceFrame f = ClientHugeWorld.frame(e.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (mc.level == null || f == null || !ClientHugeWorld.local() || HugeSurfaceRenderer.backgroundShader() == null) return;
        Vector3d eye = ClientHugeWorld.vector(e.getCamera().getPosition());
        CubeSurface.Point at = f.patch().surface().fromBody(f.sceneToBody(eye));
        // Outside this band of heights relative to the surface nothing is drawn.
        if (at.height() < -272 || at.height() > 256) return;
        boolean inner = InteriorLayers.nether(at.height());
        UniverseRegistry.Entry entry = UniverseRegistry.entry(ClientHugeWorld.active().planet());
        // On airless planets the camera must be 64 blocks down, rather than 8, to count as
        // underground.
        boolean belowSurface = at.height() < (PlanetEnvironment.of(entry.spec()).airless() ? -64 : -8);
        // Above ground the horizon is drawn only when a solid block is overhead.
        if (!inner && !belowSurface && !underRoof(f, eye)) return;
        // The cave backdrop is drawn only when in the nether layer or truly underground, not
        // merely under a roof.
        if (inner || belowSurface) try (TerrainBackdrop background = TerrainBackdrop.begin(e)) { background.caveBackground(); }
        // Sampling seed depends on the planet, the layer and the cube face
        long terrain = entry.spec().terrainSeed();
        long next = ProceduralUniverse.mix((inner ? InteriorLayers.ecologySeed(terrain) : terrain)
                ^ at.face().ordinal() * -7046029254386353131L);
        // Remote views such as wireless cameras or portal packets draw existing tiles but never
        // trigger a rebuild or new sampling.
        boolean remote = WirelessCameraClient.renderContext() || PortalViewClient.packet() != null;
        // Any change of level, seed, layer or face discards all tiles and builds a new generator;
        // a remote view that sees such a change draws nothing this frame.
        if (world != mc.level || seed != next || nether != inner || face != at.face()) {
            if (remote) return;
            reset(); world = mc.level; seed = next; nether = inner; face = at.face();
            PlanetEnvironment recipe = PlanetEnvironment.of(entry.spec());
            RegistryAccess registry = mc.level.registryAccess();
            long noiseSeed = UniverseRegistry.catalog().seed();
     source = CompletableFuture.supplyAsync(() -> {
         // The vanilla registry lookup is created once, on the worker thread, and kept across
         // rebuilds.
         if (vanilla == null) vanilla = VanillaRegistries.createLookup();
         // The nether layer uses nether noise settings; the surface uses amplified or overworld
         // settings by planet shape.
         Holder.Reference<NoiseGeneratorSettings> settings = vanilla.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(inner ? NoiseGeneratorSettings.NETHER
                         : recipe.shape() == PlanetEnvironment.Shape.AMPLIFIED ? NoiseGeneratorSettings.AMPLIFIED : NoiseGeneratorSettings.OVERWORLD);
         BiomeSource biomes = PlanetBiomes.source(registry, recipe, inner ? PlanetBiomes.Layer.NETHER : PlanetBiomes.Layer.SURFACE);
         return new Source(new NoiseBasedChunkGenerator(biomes, settings), RandomState.create(settings.value(), vanilla.lookupOrThrow(Registries.NOISE), noiseSeed), inner); }, WORKER);
        }
        // Nothing is drawn until the source is ready, and a failed build leaves the horizon blank
        // until the next reset.
        if (!source.isDone() || source.isCompletedExceptionally()) return;
        // Uploads at most two tiles per frame; tiles from an earlier epoch are dropped without
        // touching jobs, which reset already zeroed.
        for (int i = 0; i < 2; i++) { Tile tile = completed.poll(); if (tile == null) break; if (tile.epoch == epoch) { jobs--; meshes.put(tile.key, upload(tile, inner)); } }
        // u and v here are the camera's tile indices; floorDiv rounds negative positions down, so
        // block -1 is in tile -1.
        currentU = at.u(); currentV = inner ? -at.v() : at.v(); long tick = mc.level.getGameTime(), u = Math.floorDiv((long) Math.floor(currentU), SIZE), v = Math.floorDiv((long) Math.floor(currentV), SIZE);
        // Planning runs at most once per game tick over a disk of radius 12 coarse tiles, plus
        // fine tiles where x*x + z*z <= 4, which is 13 tiles around the camera.
        if (!remote && tick >= nextPlan) { nextPlan = tick + 1; ArrayList<Key> plan = new ArrayList<>(); int r = 12;
            for (int z = -r; z <= r; z++) for (int x = -r; x <= r; x++) if (x * x + z * z <= r * r) { plan.add(new Key(u + x, v + z, 8)); if (x * x + z * z <= 4) plan.add(new Key(u + x, v + z, 2)); }
            // Submission order follows CaveHorizonPlan.priority of each tile's offset and step.
            plan.sort(Comparator.comparingDouble(key -> CaveHorizonPlan.priority(key.u - u, key.v - v, key.step)));
            // At most four jobs are outstanding, and requested.add skips tiles already submitted;
            // source.join does not block because the source is done. A failed job still posts an
            // empty tile, so jobs drops back and the key is not retried.
            for (Key k : plan) { if (jobs >= 4) break; if (!requested.add(k)) continue; jobs++; long id = epoch; Source s = source.join(); WORKER.execute(() -> {
                try { Tile built = sample(k, s, id); if (built != null && id == epoch) completed.add(built); } catch (RuntimeException ex) { if (id == epoch) completed.add(new Tile(k, List.of(), id)); StellarAscent.LOGGER.error("Cave horizon sampling failed", ex); } }); }
            // Above LIMIT, tiles outside the current plan are closed and forgotten oldest first
            // until the count is back to LIMIT; removing them from requested lets them be sampled
            // again later. If every stored tile is planned, the map stays above LIMIT.
            if (meshes.size() > LIMIT) { HashSet<Key> keep = new HashSet<>(plan); Iterator<Map.Entry<Key, VertexBuffer>> it = meshes.entrySet().iterator(); while (it.hasNext() && meshes.size() > LIMIT) { Map.Entry<Key, VertexBuffer> m = it.next(); if (!keep.contains(m.getKey())) { if (m.getValue() != null) m.getValue().close(); requested.remove(m.getKey()); it.remove(); } } }
        }
        ShaderInstance shader = HugeSurfaceRenderer.backgroundShader();
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        try (TerrainBackdrop backdrop = TerrainBackdrop.begin(e)) {
            // Fog start and end are pushed to Float.MAX_VALUE so distance fog does not apply; the
            // saved values are restored in finally. The tint is light in the nether layer and dark
            // blue-grey on the surface.
            RenderSystem.disableCull(); RenderSystem.setShaderColor(inner ? .65f : .08f, inner ? .65f : .08f, inner ? .65f : .10f, 1); RenderSystem.setShaderFogStart(Float.MAX_VALUE); RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
            shader.safeGetUniform("TerrainDepth").set(1f); shader.safeGetUniform("NearTerrainRadius").set(48f);
            for (Map.Entry<Key, VertexBuffer> mesh : meshes.entrySet()) { Key k = mesh.getKey();
                // A coarse tile is skipped once its fine counterpart exists
                if ((k.step == 8 && meshes.containsKey(new Key(k.u, k.v, 2))) || mesh.getValue() == null || Math.abs(k.u - u) > 12 || Math.abs(k.v - v) > 12) continue;
                // The tile origin is its corner on the face, 128 blocks below the surface (160 in
                // the nether layer); in the nether layer v and height run in mirrored directions.
                double pu = k.u * SIZE, pv = (inner ? -1 : 1) * k.v * SIZE, h = inner ? -160 : -128; Vector3d origin = f.bodyToScene(face.toBody(pu, f.patch().surface().halfExtent() + h, pv));
                // Midpoint of the tile's volume relative to the eye, passed to TerrainVisibility
                // with a bounding radius.
                Vector3d middle = f.bodyToScene(face.toBody(pu + 64, f.patch().surface().halfExtent() + h + (inner ? -48 : 192), pv + (inner ? -1 : 1) * SIZE * .5)).sub(eye);
                if (!TerrainVisibility.visible(e, middle, inner ? 105.0 : 215.0)) continue;
                // One-block steps along the face's u, height and v directions give a local linear
                // basis, so a mesh in block units follows the curved face near the tile origin.
                Vector3d x = f.bodyToScene(face.toBody(pu + 1, f.patch().surface().halfExtent() + h, pv)).sub(origin), y = f.bodyToScene(face.toBody(pu, f.patch().surface().halfExtent() + h + (inner ? -1 : 1), pv)).sub(origin), z = f.bodyToScene(face.toBody(pu, f.patch().surface().halfExtent() + h, pv + (inner ? -1 : 1))).sub(origin);
                // The model matrix is the view matrix translated to the eye-relative origin and
                // multiplied by the basis, whose columns are u, height and v.
                Vector3d delta = new Vector3d(origin).sub(eye); Matrix4f model = new Matrix4f(e.getModelViewMatrix()).translate((float) delta.x, (float) delta.y, (float) delta.z).mul(new Matrix4f().set3x3(new Matrix3f((float) x.x, (float) x.y, (float) x.z, (float) y.x, (float) y.y, (float) y.z, (float) z.x, (float) z.y, (float) z.z)));
                // TileBounds holds the face edge, inset by 128 blocks (272 in the nether layer),
                // expressed relative to this tile's origin in blocks.
                double edge = f.patch().surface().halfExtent() - (inner ? 272 : 128); shader.safeGetUniform("TileBounds").set((float) (-edge - k.u * SIZE), (float) (-edge - k.v * SIZE), (float) (edge - k.u * SIZE), (float) (edge - k.v * SIZE));
                HugeSurfaceRenderer.maskObserved(shader, entry.planet(), face, (long) pu, (long) pv); shader.safeGetUniform("FaceV").set(0f, 0f, inner ? -1f : 1f);
                mesh.getValue().bind(); mesh.getValue().drawWithShader(model, e.getProjectionMatrix(), shader);
            } shader.safeGetUniform("CoverageInfo").set(0f, 0f, 1f, 0f); shader.safeGetUniform("TileBounds").set(-1e30f, -1e30f, 1e30f, 1e30f); shader.safeGetUniform("NearTerrainRadius").set(0f); EndStructureLod.render(e, f, eye, shader);
        } finally { shader.safeGetUniform("NearTerrainRadius").set(0f); shader.safeGetUniform("TileBounds").set(-1e30f, -1e30f, 1e30f, 1e30f); shader.safeGetUniform("TerrainDepth").set(0f); VertexBuffer.unbind(); RenderSystem.enableCull(); RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.setShaderFogStart(fogStart); RenderSystem.setShaderFogEnd(fogEnd); }
    }

    /**
     * Scans the real chunk column above the eye in the sub-level plot, starting one block up;
     * air-only sections are skipped, so y = 37 jumps to 47 and the loop step moves to 48. Fluids,
     * leaves and logs do not count as roof, and a missing body or chunk gives false.
     */
    static boolean underRoof(HugeSurfaceFrame f, Vector3d eye) { ClientSubLevel body = ClientHugeWorld.body(); if (body == null) return false; ClientLevelPlot plot = body.getPlot(); Vector3d local = f.sceneToLocal(eye); ChunkPos center = plot.getCenterChunk(); int x = center.getMinBlockX() + (int) Math.floor(local.x), z = center.getMinBlockZ() + (int) Math.floor(local.z); LevelChunk chunk = plot.getChunk(plot.toLocal(new ChunkPos(x >> 4, z >> 4))); if (chunk == null) return false; for (int y = Math.max(chunk.getMinBuildHeight(), (int) Math.floor(local.y) + 1); y < chunk.getMaxBuildHeight(); y++) { LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y)); if (section.hasOnlyAir()) { y += 15 - Math.floorMod(y, 16); continue; } BlockState b = section.getBlockState(x & 15, y & 15, z & 15); if (!b.isAir() && b.getFluidState().isEmpty() && !b.is(BlockTags.LEAVES) && !b.is(BlockTags.LOGS)) return true; } return false; }

    /**
     * Samples the base noise column at the centre of each STEP-sized cell. GRID is 16 cells at
     * step 8 and 64 at step 2; height is 48 or 192 cells on the surface and 12 or 48 in the
     * nether. The extra cell on each side of x and z holds neighbouring terrain, so edge faces can
     * see past the tile.
     */
    private static Tile sample(Key key, Source source, long id) { final int STEP = key.step, GRID = SIZE / STEP, height = (source.nether ? 96 : 384) / STEP, minY = source.nether ? 0 : -64, stride = GRID + 2;
        // Cell index is (z * (height + 2) + y) * stride + x; zero marks an empty cell.
        int[] volume = new int[stride * stride * (height + 2)];
        LevelHeightAccessor heights = LevelHeightAccessor.create(source.nether ? 0 : -64, source.nether ? 256 : 384);
        // A reset between columns returns null, which the job drops. Example at step 8: x = 0
        // samples u * 128 - 4, the centre of the cell just before the tile.
        for (int z = 0; z < stride; z++) for (int x = 0; x < stride; x++) { if (epoch != id) return null; long px = key.u * SIZE + (x - 1) * STEP + STEP / 2, pz = key.v * SIZE + (z - 1) * STEP + STEP / 2;
            // Columns beyond 28 million blocks are left empty instead of sampled.
            if (Math.abs(px) > 28_000_000 || Math.abs(pz) > 28_000_000) continue; NoiseColumn column = source.generator.getBaseColumn((int) px, (int) pz, heights, source.random);
            // The bottom and top border rows fall outside the sampled range and stay empty, as
            // does air.
            for (int y = 0; y < height + 2; y++) { int sy = minY + (y - 1) * STEP + STEP / 2; if (sy < minY || sy >= minY + height * STEP) continue; BlockState state = column.getBlock(sy); if (state.isAir()) continue;
                // Lava is orange in every layer; the nether uses each block's map colour, while
                // the surface uses dark grey below y 0, blue for water and grey for anything else.
                int rgb = state.is(Blocks.LAVA) ? 0xff7425 : source.nether ? state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col : sy < 0 ? 0x42434a : state.is(Blocks.WATER) ? 0x294356 : 0x777a76; volume[(z * (height + 2) + y) * stride + x] = rgb; } }
        return new Tile(key, VolumeLodMesh.faces(volume, GRID, height), id); }

    /**
     * Builds a static position-colour buffer from the tile's quads, or returns null for a tile
     * with no faces, which render stores as an empty marker.
     */
    private static VertexBuffer upload(Tile tile, boolean inner) { int STEP = tile.key.step;
        if (tile.faces.isEmpty()) return null; BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Each quad gets a flat shade by side: 1 for side 3, 0.5 for side 2, 0.72 for sides 0 and
        // 1, 0.85 otherwise; cell corners are scaled by STEP into blocks.
        for (VolumeLodMesh.Quad q : tile.faces) { float shade = q.side() == 3 ? 1 : q.side() == 2 ? .5f : q.side() < 2 ? .72f : .85f; int rgb = q.color(); for (int[] c : VolumeLodMesh.corners(q.side())) b.addVertex((q.x() + c[0]) * STEP, (q.y() + c[1]) * STEP, (q.z() + c[2]) * STEP).setColor(((rgb >> 16) & 255) / 255f * shade, ((rgb >> 8) & 255) / 255f * shade, (rgb & 255) / 255f * shade, 1); }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC); buffer.bind(); buffer.upload(b.buildOrThrow()); VertexBuffer.unbind(); return buffer; }

    private InteriorTerrainLod() {}
}
