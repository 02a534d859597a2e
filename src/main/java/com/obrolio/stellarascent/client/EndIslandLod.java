/*
 * Draws a far-distance view of vanilla End terrain under a cube-planet surface, in 512-block tiles
 * around the camera. render runs each frame on the render thread. It rebuilds the End noise
 * generator on a single worker thread when the level, seed or face changes, uploads at most two
 * finished tiles per frame, and queues new sampling jobs every five game ticks. It then draws each
 * uploaded mesh through a matrix that maps tile-local block coordinates into the scene. The mesh
 * map, request set and job counter are used on the render thread; only the completed queue and the
 * volatile generation counter are shared with workers, and reset bumps that counter so in-flight
 * work is dropped.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.EndIslandMesh;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;

// Vanilla's End terrain rebuilt as coarse square columns for a much larger
// radius. Each tile samples the vanilla End noise every 32 blocks, keeping the
// top and bottom of every column. A one-cell ring around the tile supplies the
// neighbouring columns needed for the edge walls.
public final class EndIslandLod {
    /**
     * A tile spans SIZE blocks split into GRID cells of 32 blocks (16 × 32 = 512); REACH / SIZE
     * gives a planning radius of 16 tiles, and CACHE_LIMIT is the mesh count above which eviction
     * starts.
     */
    private static final int SIZE = 512, GRID = 16, REACH = 8192, CACHE_LIMIT = 512;

    /**
     * Tile coordinates: tile (u, v) covers face coordinates u * 512 up to u * 512 + 511.
     */
    private record Key(long u, long v) {
    }

    /**
     * top and bottom hold one entry per column of the 19 × 19 sample grid, and generation is the
     * reset count when the job was queued; empty arrays mark a failed job.
     */
    private record Tile(Key key, short[] top, short[] bottom, long generation) {
    }

    /**
     * buffer is null when the tile produced no vertices or failed, but the entry still marks the
     * key as done.
     */
    private record Gpu(Key key, VertexBuffer buffer) {}

    /**
     * One daemon thread, so generator construction and every tile sample run one at a time off the
     * render thread.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Stellar vanilla End horizon");
        t.setDaemon(true);
        return t;
    });
    /**
     * Insertion order is kept, so eviction walks the oldest entries first.
     */
    private static final Map<Key, Gpu> meshes = new LinkedHashMap<>();
    /**
     * Keys already queued since the last reset or their eviction; stops a tile from being
     * submitted twice.
     */
    private static final Set<Key> requested = new HashSet<>();
    private static final ConcurrentLinkedQueue<Tile> completed = new ConcurrentLinkedQueue<>();
    private static final LevelHeightAccessor HEIGHT = LevelHeightAccessor.create(0, 256);
    /**
     * Volatile because worker jobs read it to notice a reset.
     */
    private static volatile long generation;
    private static long seed = Long.MIN_VALUE;
    private static CubeSurface.Face face;
    private static NoiseBasedChunkGenerator generator;
    private static RandomState random;
    private static CompletableFuture<Source> initializing;
    private static HolderLookup.Provider vanilla;
    /**
     * Jobs queued but not yet uploaded; planning keeps at most three in flight.
     */
    private static int jobs;
    private static long nextPlan;
    private static Object world;
    private static double currentU, currentV;

    private record Source(NoiseBasedChunkGenerator generator, RandomState random) {}

    /**
     * Empty and failed tiles have no buffer and are not counted.
     */
    static int visibleTiles() {
        return (int) meshes.values().stream().filter(g -> g.buffer != null).count();
    }

    /**
     * Blocks until the generator is built, so render must have started initialization first. Scans
     * down from 255 and returns one above the highest non-air block, or 0 for an all-air column.
     */
    static int noiseHeight(int u, int v) {
        Source source = initializing.join();
        NoiseColumn column = source.generator.getBaseColumn(u, v, HEIGHT, source.random);
        for (int y = 255; y >= 0; y--) if (!column.getBlock(y).isAir()) return y + 1;
        return 0;
    }

    /**
     * Whether every tile covering the given area on the requested face, near
     * the current position, already has an uploaded mesh.
     */
    static boolean terrainReadyAt(CubeSurface.Face requestedFace, double u, double v, double radius) {
        if (face != requestedFace || radius < 0.0
            || Math.abs(u - currentU) > REACH + radius || Math.abs(v - currentV) > REACH + radius) return false;
        // Example: u = 1000, v = -10, radius = 100 gives tile u range 1..2 and v range -1..0, so
        // four tiles must be present.
        long minU = (long) Math.floor((u - radius) / SIZE), maxU = (long) Math.floor((u + radius) / SIZE);
        long minV = (long) Math.floor((v - radius) / SIZE), maxV = (long) Math.floor((v + radius) / SIZE);
        for (long tu = minU; tu <= maxU; tu++) for (long tv = minV; tv <= maxV; tv++) {
            boolean present = false;
            // Linear scan of the mesh map; entries with a null buffer count as missing, so an area
            // of all-air tiles reports false.
            for (Map.Entry<Key, Gpu> e : meshes.entrySet()) if (e.getValue().buffer != null && e.getKey().u == tu && e.getKey().v == tv) {
                present = true;
                break;
            }
            if (!present) return false;
        }
        return true;
    }

    /**
     * Incrementing generation first makes running jobs stop at their next column and their results
     * be ignored. jobs goes to zero because stale tiles are later skipped without decrementing it,
     * and nextPlan = 0 makes the next frame plan at once.
     */
    private static void reset() {
        generation++;
        meshes.values().forEach(g -> { if (g.buffer != null) g.buffer.close(); });
        meshes.clear();
        requested.clear();
        completed.clear();
        jobs = 0;
        nextPlan = 0;
        EndTerrainCoverage.reset();
    }

    public static void render(RenderLevelStageEvent event, HugeSurfaceFrame frame) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !ClientHugeWorld.local()) return;
        if (ClientSpaceState.inCore()) return;
        Vector3d eye = ClientHugeWorld.vector(event.getCamera().getPosition());
        CubeSurface.Point at = frame.patch().surface().fromBody(frame.sceneToBody(eye));
        // Only drawn once the camera is well below the surface.
        if (at.height() >= -272.0) return;
        var terrain = UniverseRegistry.entry(ClientHugeWorld.active().planet()).spec().terrainSeed();
        // The mixed value only serves here as a change key; the RandomState below is seeded from
        // the catalog seed.
        long nextSeed = ProceduralUniverse.mix(InteriorLayers.endSeed(terrain) ^ ((long) at.face().ordinal() * -7046029254386353131L));
        if (world != mc.level || seed != nextSeed || face != at.face()) {
            // Don't rebuild the generator while a portal view or wireless camera is being rendered.
            if (generator != null && (PortalViewClient.packet() != null || WirelessCameraClient.renderContext())) return;
            // Old buffers are closed before the fields point at the new level, seed and face.
            reset();
            world = mc.level;
            seed = nextSeed;
            face = at.face();
            RegistryAccess registry = mc.level.registryAccess();
            PlanetEnvironment recipe = PlanetEnvironment.of(UniverseRegistry.entry(ClientHugeWorld.active().planet()).spec());
            long noiseSeed = UniverseRegistry.catalog().seed();
            // The vanilla End generator is built on the worker thread.
            initializing = CompletableFuture.supplyAsync(() -> {
                if (vanilla == null) vanilla = VanillaRegistries.createLookup();
                Holder.Reference<NoiseGeneratorSettings> settings = vanilla.lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(NoiseGeneratorSettings.END);
                return new Source(new NoiseBasedChunkGenerator(PlanetBiomes.source(registry, recipe, PlanetBiomes.Layer.END), settings),
                    RandomState.create(settings.value(), vanilla.lookupOrThrow(Registries.NOISE), noiseSeed));
            }, WORKER);
        }
        // Until the generator exists nothing is drawn, including structures.
        if (!initializing.isDone()) return;
        Source source = initializing.join();
        // Stored so the jobs queued below capture the current generator and noise state.
        generator = source.generator;
        random = source.random;
        currentU = at.u();
        currentV = at.v();
        // Two uploads per frame bound the GPU upload work; a stale tile still uses one of the two
        // slots.
        for (int uploads = 0; uploads < 2; uploads++) {
            Tile tile = completed.poll();
            if (tile == null) break;
            if (tile.generation != generation) continue;
            jobs--;
            VertexBuffer buffer = mesh(tile);
            meshes.put(tile.key, new Gpu(tile.key, buffer));
        }
        long now = mc.level.getGameTime();
        if (now >= nextPlan) {
            nextPlan = now + 5;
            // Tile index containing the camera: u = 1300.5 gives floor 1300, then floorDiv by 512
            // gives 2; u = -1 gives -1.
            long u = Math.floorDiv((long) Math.floor(at.u()), SIZE), v = Math.floorDiv((long) Math.floor(at.v()), SIZE);
            ArrayList<Key> plan = new ArrayList<>();
            int radius = REACH / SIZE;
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++)
                if (x * x + z * z <= radius * radius) plan.add(new Key(u + x, v + z));
            // Nearest tiles first, so the three free job slots go to them.
            plan.sort(Comparator.comparingDouble(k -> Math.pow(k.u - u, 2) + Math.pow(k.v - v, 2)));
            for (Key key : plan) {
                if (jobs >= 3) break;
                // add returns false for keys already queued or finished, which are skipped without
                // using a slot.
                if (!requested.add(key)) continue;
                jobs++;
                // The epoch and generator are captured so a job sees the state at queue time even
                // if a reset follows.
                long epoch = generation;
                NoiseBasedChunkGenerator tileGenerator = generator;
                RandomState noise = random;
                WORKER.execute(() -> {
                    try {
                        Tile tile = sample(key, tileGenerator, noise, epoch);
                        if (tile != null && generation == epoch) completed.add(tile);
                    } catch (RuntimeException ex) {
                        if (generation == epoch) {
                            // An empty tile is still queued so jobs is decremented and the key
                            // stored with a null buffer; it is not retried until evicted or reset.
                            completed.add(new Tile(key, new short[0], new short[0], epoch));
                            StellarAscent.LOGGER.error("End horizon tile generation failed", ex);
                        }
                    }
                });
            }
            // The mesh map is a GPU-resource cache: evict tiles outside the
            // current plan only while over the limit. VertexBuffers are GPU
            // objects, so they must be closed explicitly.
            if (meshes.size() > CACHE_LIMIT) {
                // Keys still in the plan are never evicted, and the plan holds about 805 keys, so
                // the map can stay above the limit. Removing an evicted key from requested lets it
                // be queued again when it re-enters range.
                Set<Key> keep = new HashSet<>(plan);
                Iterator<Map.Entry<Key, Gpu>> iter = meshes.entrySet().iterator();
                while (iter.hasNext() && meshes.size() > CACHE_LIMIT) {
                    Map.Entry<Key, Gpu> e = iter.next();
                    if (keep.contains(e.getKey())) continue;
                    if (e.getValue().buffer != null) e.getValue().buffer.close();
                    requested.remove(e.getKey());
                    iter.remove();
                }
            }
        }
        ShaderInstance shader = HugeSurfaceRenderer.backgroundShader();
        RenderSystem.setShader(() -> shader);
        EndTerrainCoverage.update(frame, at.u(), at.v());
        try (TerrainBackdrop backdrop = TerrainBackdrop.begin(event)) {
        // Top and bottom caps share one corner order, so one of them faces away from the camera;
        // culling is off so both show.
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(0.55f, 0.55f, 0.55f, 1);
        shader.safeGetUniform("TerrainDepth").set(1f);
        // Bounds of ±1e30 span any position.
        shader.safeGetUniform("TileBounds").set(-1.0e30f, -1.0e30f, 1.0e30f, 1.0e30f);
        for (Gpu gpu : meshes.values()) {
            if (gpu.buffer == null) continue;
            // u and v are the tile's corner; the range test allows REACH plus half a tile.
            double u = gpu.key.u * SIZE, v = gpu.key.v * SIZE;
            if (Math.abs(u - at.u()) > REACH + SIZE / 2.0 || Math.abs(v - at.v()) > REACH + SIZE / 2.0) continue;
            // Tile center, 128 blocks above the End base, the middle of the 256-block column.
            Vector3d middle = frame.bodyToScene(face.toBody(u + SIZE / 2.0, frame.patch().surface().halfExtent() + InteriorLayers.END_BASE + 128L, v + SIZE / 2.0)).sub(eye);
            // The bounding sphere radius works out to about 384 blocks.
            if (!TerrainVisibility.visible(event, middle, Math.hypot(362.0864, 128.0))) continue;
            // Basis vectors are the scene-space steps for one block along u, height and v, so mesh
            // coordinates need no conversion.
            Vector3d origin = frame.bodyToScene(face.toBody(u, frame.patch().surface().halfExtent() + InteriorLayers.END_BASE, v));
            Vector3d x = frame.bodyToScene(face.toBody(u + 1, frame.patch().surface().halfExtent() + InteriorLayers.END_BASE, v)).sub(origin);
            Vector3d y = frame.bodyToScene(face.toBody(u, frame.patch().surface().halfExtent() + InteriorLayers.END_BASE + 1, v)).sub(origin);
            Vector3d z = frame.bodyToScene(face.toBody(u, frame.patch().surface().halfExtent() + InteriorLayers.END_BASE, v + 1)).sub(origin);
            // Translation is taken relative to the eye so the float matrix holds small values.
            Vector3d translation = new Vector3d(origin).sub(eye);
            Matrix4f model = new Matrix4f(event.getModelViewMatrix())
                .translate((float) translation.x, (float) translation.y, (float) translation.z)
                .mul(new Matrix4f().set3x3(new Matrix3f(
                    (float) x.x, (float) x.y, (float) x.z,
                    (float) y.x, (float) y.y, (float) y.z,
                    (float) z.x, (float) z.y, (float) z.z)));
            EndTerrainCoverage.apply(shader, u, v);
            gpu.buffer.bind();
            gpu.buffer.drawWithShader(model, event.getProjectionMatrix(), shader);
        }
        // Cleared so structures are not masked by the last tile's coverage values.
        shader.safeGetUniform("CoverageInfo").set(0f, 0f, 1f, 0f);
        EndStructureLod.render(event, frame, eye, shader);
        } finally {
        // The finally block restores these states even when drawing throws.
        shader.safeGetUniform("CoverageInfo").set(0f, 0f, 1f, 0f);
        shader.safeGetUniform("TerrainDepth").set(0f);
        VertexBuffer.unbind();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        }
    }

    /**
     * Returns null as soon as a reset is seen, so abandoned jobs stop early.
     */
    private static Tile sample(Key key, NoiseBasedChunkGenerator source, RandomState noise, long epoch) {
        short[] top = new short[(GRID + 3) * (GRID + 3)], bottom = new short[top.length];
        // -1 marks a column with no solid block; its bottom stays 0.
        Arrays.fill(top, (short) -1);
        for (int z = -1; z <= GRID + 1; z++) for (int x = -1; x <= GRID + 1; x++) {
            if (generation != epoch) return null;
            // Example: tile u = 2 with x = -1 samples block 992, and x = 17 samples 1568, one cell
            // beyond the tile's far edge.
            long u = key.u * SIZE + (long) x * 32, v = key.v * SIZE + (long) z * 32;
            int i = EndIslandMesh.index(GRID, x, z);
            // Columns beyond ±28,000,000 are skipped and stay empty.
            if (Math.abs(u) > 28_000_000 || Math.abs(v) > 28_000_000) continue;
            NoiseColumn column = source.getBaseColumn((int) u, (int) v, HEIGHT, noise);
            // bottom becomes the lowest solid block and top one above the highest; air gaps
            // between them are ignored.
            for (int y = 0; y < 256; y++) if (!column.getBlock(y).isAir()) {
                if (top[i] < 0) bottom[i] = (short) y;
                top[i] = (short) (y + 1);
            }
        }
        return new Tile(key, top, bottom, epoch);
    }

    private static VertexBuffer mesh(Tile tile) {
        // Failed tiles have empty arrays and get no buffer.
        if (tile.top.length == 0) return null;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int vertices = 0;
        for (int z = 0; z < GRID; z++) for (int x = 0; x < GRID; x++) {
            if (!EndIslandMesh.filled(tile.top, GRID, x, z)) continue;
            int first = EndIslandMesh.index(GRID, x, z), stride = GRID + 3;
            // Corner samples are taken at +1 along x and +stride along z from the cell's index.
            int[] indices = {first, first + 1, first + stride + 1, first + stride};
            int[][] corners = {{x, z}, {x + 1, z}, {x + 1, z + 1}, {x, z + 1}};
            for (int side = 0; side < 2; side++) for (int i = 0; i < 4; i++) {
                // Top caps use shade .88, giving colour (.88, .8712, .6072); bottom caps use .55.
                float shade = side == 0 ? .88f : .55f;
                b.addVertex(corners[i][0] * 32, side == 0 ? tile.top[indices[i]] : tile.bottom[indices[i]], corners[i][1] * 32)
                    .setColor(shade, shade * .99f, shade * .69f, 1);
                vertices++;
            }
            // Bit n marks the edge running from corner n to corner n + 1.
            int edges = EndIslandMesh.exposedEdges(tile.top, GRID, x, z);
            for (int edge = 0; edge < 4; edge++) if ((edges & (1 << edge)) != 0) {
                int next = (edge + 1) % 4;
                // Each wall quad goes top of edge, top of next, bottom of next, bottom of edge.
                int[] wall = {edge, next, next, edge};
                for (int corner = 0; corner < 4; corner++) {
                    int i = wall[corner];
                    boolean top = corner < 2;
                    b.addVertex(corners[i][0] * 32, top ? tile.top[indices[i]] : tile.bottom[indices[i]], corners[i][1] * 32)
                        .setColor(.7f, .69f, .47f, 1);
                    vertices++;
                }
            }
        }
        // With no vertices the builder is still built and any mesh data closed before returning
        // null.
        if (vertices == 0) {
            MeshData empty = b.build();
            if (empty != null) empty.close();
            return null;
        }
        // STATIC usage because each tile is uploaded once and then only drawn.
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(b.buildOrThrow());
        VertexBuffer.unbind();
        return buffer;
    }

    private EndIslandLod() {}
}
