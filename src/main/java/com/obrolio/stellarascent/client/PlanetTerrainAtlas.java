/*
 * Builds and keeps whole-planet terrain previews: for each planet, six cube faces are surveyed at
 * 32, then 128, then 256 texels per side and packed into a 774 by 516 atlas texture. request and
 * hologram register a planet and its importance, and begin clears importance so that only planets
 * requested again keep refining. pump uploads at most one finished face per 200 ms and queues the
 * best next face on a single background thread, which reads or writes a gzipped disk cache keyed
 * by the body identity. A global epoch, raised by reset, makes stale bodies and worker results
 * drop out. sample, snapshot, bind and draw only read the faces and textures that are already
 * resident.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.MoonlightPresentation;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.PlanetAtlasLayout;
import com.obrolio.stellarascent.world.huge.SurfaceColors;
import com.obrolio.stellarascent.world.huge.SurfaceLodMesh;
import com.obrolio.stellarascent.world.huge.TerrainDetail;
import com.obrolio.stellarascent.world.huge.TerrainSurveyGrid;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

final class PlanetTerrainAtlas {
    /**
     * At most this many bodies stay resident; request evicts the least recently accessed body
     * beyond it.
     */
    private static final int RESIDENT = 4;
    /**
     * Header written first in every cache file; read treats any other value as a foreign file.
     */
    private static final int MAGIC = 0x5341543B;
    /**
     * One daemon thread, together with the running flag, means at most one survey or cache job is
     * in flight at a time.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Stellar orbital survey");
        thread.setDaemon(true);
        // Background survey work runs at the lowest priority.
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Per-face samples stored row-major at index y * resolution + x; heights are clamped to
     * -512..512 by survey so they fit a short.
     */
    private record Face(int resolution, int[] colors, short[] heights, BitSet water) {
    }

    /**
     * Worker output handed to pump; data is null when the job failed, was skipped for a stale
     * epoch, or the survey stopped early.
     */
    private record Result(Body body, int face, Face data) {
    }

    /**
     * 774 by 516 is three columns and two rows of 258-texel cells: each 256-texel face plus a
     * one-texel border that upload fills on every side.
     */
    private static final class FilteredAtlas extends DynamicTexture {
        FilteredAtlas() {
            super(774, 516, false);
        }

        /**
         * Whatever flags a caller passes, linear mipmapped filtering is reapplied, which validate
         * and validateHologramFiltering check for.
         */
        @Override
        public void setFilter(boolean blur, boolean mipmap) {
            // Always keep blurred, mipmapped filtering whatever the caller asks.
            super.setFilter(true, true);
        }
    }

    /**
     * Mutable state for one planet; the main thread and the worker both touch it, and retired is
     * volatile so a running survey sees eviction.
     */
    private static final class Body {
        final UniverseRegistry.Entry entry;
        /**
         * Half the edge length of a cube face in world units; face coordinates run from -half to
         * +half.
         */
        final long half;
        /**
         * Cache key mixing the universe seed, terrain seed, extent, biome palette, rounded
         * temperature and spec text, so a change in any of them misses the cache.
         */
        final long identity;
        /**
         * The global epoch at creation; once reset raises the global value, everything for this
         * body is ignored.
         */
        final long epoch;
        final double kelvin;
        final RegistryAccess registry;
        final long seed;
        final long requestedAt = System.nanoTime();
        /**
         * Zero until all six faces reach 256 texels; pump then records the time once.
         */
        long completeAt;
        final Face[] faces = new Face[6];
        /**
         * Failure counts per face; pump stops scheduling a face after two failures.
         */
        final int[] failed = new int[6];
        /**
         * Coarse height and wetness grids per face, built once by survey and reused for every
         * resolution of that face.
         */
        final TerrainSurveyGrid[] anchors = new TerrainSurveyGrid[6];
        final Map<Integer, Face> generated = new HashMap<>();
        DynamicTexture texture;
        /**
         * Copy of the atlas as it looked at the last upload, which the shader blends from while
         * the new face fades in.
         */
        DynamicTexture previous;
        ResourceLocation hologram;
        /**
         * nanoTime deadline until which begin keeps this body important.
         */
        long hologramUntil;
        /**
         * nanoTime of the last upload, the start of the cross-fade.
         */
        long arrival;
        /**
         * Built lazily on the worker, or by validate, the first time a face must be surveyed.
         */
        PlanetTerrainSource source;
        int revision;
        /**
         * Apparent diameter the body was last requested at; zero means pump ignores it.
         */
        double importance;
        /**
         * Ordinal of the cube face facing the viewer; its score is multiplied by four.
         */
        int front;
        volatile boolean retired;

        /**
         * kelvin stays fixed for the body's life; later requests with a different temperature
         * reuse the same body.
         */
        Body(UniverseRegistry.Entry entry, double kelvin, RegistryAccess registry, long seed, long epoch, long palette) {
            this.entry = entry;
            this.kelvin = kelvin;
            this.registry = registry;
            this.seed = seed;
            this.epoch = epoch;
            half = HugeBody.terrain(entry.spec(), WorldScale.HUGE).surface(entry.planet()).halfExtent();
            identity = PlanetAtlasLayout.identity(
                    seed,
                    entry.spec().terrainSeed(),
                    half,
                    palette,
                    Math.round(kelvin),
                    entry.spec().toString()
            );
        }

        /**
         * retired is set first so an in-flight survey returns at its next texel; once a hologram
         * id is registered, the main texture goes back through the texture manager instead of
         * being closed here.
         */
        void close() {
            retired = true;
            if (hologram != null) {
                Minecraft.getInstance().getTextureManager().release(hologram);
            } else if (texture != null) {
                texture.close();
            }
            if (previous != null) previous.close();
        }
    }

    /**
     * Access-ordered map, so every get or put moves a body to the end and the first entry is the
     * least recently used one.
     */
    private static final LinkedHashMap<Integer, Body> bodies = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * Handoff from the worker to pump; concurrent because the two sides run on different threads.
     */
    private static final ConcurrentLinkedQueue<Result> completed = new ConcurrentLinkedQueue<>();
    /**
     * Volatile because the worker compares body epochs against it while surveying and writing.
     */
    private static volatile long epoch;
    /**
     * True while a job is queued or running; pump clears it only for a result of the current
     * epoch, and reset clears it as well.
     */
    private static boolean running;
    /**
     * The catalog object seen last; a different reference means a new world.
     */
    private static Object world;
    private static long palette;
    /**
     * Earliest nanoTime of the next upload, spacing uploads 200 ms apart.
     */
    private static long nextUpload;
    private static int uploads;

    /**
     * Compares the catalog by reference, so a new catalog object resets everything even when its
     * content matches. Then every body's importance is cleared except during its two-second
     * hologram window, so bodies not requested again this pass stop refining.
     */
    static void begin() {
        Minecraft minecraft = Minecraft.getInstance();
        if (world != ClientUniverse.catalog()) {
            reset();
            world = ClientUniverse.catalog();
            // A fingerprint of the biome registry feeds the cache identity.
            if (minecraft.level != null) {
                // Biome keys are sorted before folding, giving the same value in any registry
                // order: the fold starts at 1 and applies 31 * acc + hash per key. With no level
                // loaded the previous palette is kept.
                palette = minecraft.level.registryAccess().registryOrThrow(Registries.BIOME).keySet().stream()
                        .sorted()
                        .mapToLong(Object::hashCode)
                        .reduce(1L, (left, right) -> 31L * left + right);
            }
        }
        for (Body body : bodies.values()) {
            body.importance = System.nanoTime() < body.hologramUntil ? 384.0 : 0.0;
        }
    }

    /**
     * Estimates surface temperature from the distance to body 0, floored at 0.01, then requests
     * the planet at diameter 384 with the viewer above +Y. Returns null until pump has uploaded
     * the body's first face, because the texture is only created there.
     */
    static ResourceLocation hologram(int planet) {
        if (!UniverseRegistry.valid(planet)) return null;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        UniverseCatalog.SystemSpec system = ClientUniverse.catalog().system(entry.system());
        double kelvin = StellarClimate.temperature(
                PlanetEnvironment.of(entry.spec()),
                system.bodies().getFirst(),
                Math.max(0.01, ClientStellarLight.skyFrame(system).position(entry.body())
                        .distanceTo(ClientStellarLight.skyFrame(system).position(0)))
        );
        // request may add nothing, for a star or with no level loaded, so the lookup below can
        // still miss.
        request(entry, kelvin, 384.0, new Vector3d(0.0, 1.0, 0.0));
        Body body = bodies.get(planet);
        if (body == null) return null;
        // Two seconds, during which begin keeps importance at 384 and the hologram atlas keeps
        // refining.
        body.hologramUntil = System.nanoTime() + 2_000_000_000L;
        if (body.texture == null) return null;
        if (body.hologram == null) {
            body.hologram = ResourceLocation.fromNamespaceAndPath(
                    "stellarascent",
                    "generated/hologram_" + Long.toUnsignedString(body.identity, 16)
            );
            // The id comes from the identity in hex, so one body registers at most once and close
            // releases the same id.
            Minecraft.getInstance().getTextureManager().register(body.hologram, body.texture);
        }
        return body.hologram;
    }

    /**
     * Reads the minimum filter of the registered atlas, restoring the previous 2D binding before
     * throwing on any value other than linear mipmap linear.
     */
    static void validateHologramFiltering(int planet) {
        Body body = bodies.get(planet);
        if (body == null || body.hologram == null) throw new IllegalStateException("No actual hologram atlas");
        int old = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        RenderSystem.bindTexture(body.texture.getId());
        int filter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
        RenderSystem.bindTexture(old);
        if (filter != GL11.GL_LINEAR_MIPMAP_LINEAR) {
            throw new IllegalStateException("Hologram reset its terrain atlas to grainy nearest filtering: " + filter);
        }
    }

    /**
     * Ignores bodies smaller than 12 units across, stars, and calls made with no level loaded. The
     * diameter is stored as importance, and the front face is taken from the eye direction.
     */
    static void request(UniverseRegistry.Entry entry, double kelvin, double diameter, Vector3d eye) {
        if (diameter < 12.0 || entry.spec().kind() == UniverseCatalog.Kind.STAR || Minecraft.getInstance().level == null) return;
        if (ClientHugeWorld.local() && ClientHugeWorld.active().planet() == entry.planet()) {
            // While the player is on this planet, at least 512 is used, which passes the 204.8
            // gate that 256-texel faces need.
            diameter = Math.max(512.0, diameter);
        }
        Body body = bodies.get(entry.planet());
        if (body == null) {
            body = new Body(
                    entry,
                    kelvin,
                    Minecraft.getInstance().level.registryAccess(),
                    ClientUniverse.catalog().seed(),
                    epoch,
                    palette
            );
            bodies.put(entry.planet(), body);
        }
        body.importance = diameter;
        body.front = CubeSurface.Face.dominant(eye).ordinal();
        // A newly added body is the most recent entry, so with five resident the oldest entry is
        // closed and removed, leaving four.
        while (bodies.size() > RESIDENT) {
            Iterator<Map.Entry<Integer, Body>> iterator = bodies.entrySet().iterator();
            Map.Entry<Integer, Body> old = iterator.next();
            old.getValue().close();
            iterator.remove();
        }
    }

    /**
     * Two stages: first, at most one finished result is applied; then, if no job is outstanding,
     * the highest-scoring face is handed to the worker.
     */
    static void pump() {
        long now = System.nanoTime();
        if (now >= nextUpload) {
            Result result = completed.poll();
            if (result != null) {
                // A result from an earlier epoch leaves running as it is, since reset has already
                // cleared it.
                if (result.body.epoch == epoch) running = false;
                Body body = result.body;
                if (body.epoch != epoch || !bodies.containsValue(body)) {
                    // Results for a retired body or an earlier world are dropped.
                } else if (result.data == null) {
                    body.failed[result.face]++;
                } else {
                    body.faces[result.face] = result.data;
                    upload(body, result.face);
                    body.revision++;
                    uploads++;
                    // Listeners are told per face, and revision lets callers see that something
                    // changed.
                    HugeSurfaceRenderer.atlasChanged(body.entry.planet(), CubeSurface.Face.values()[result.face]);
                    if (body.completeAt == 0L && Arrays.stream(body.faces).allMatch(face ->
                            face != null && face.resolution == 256)) {
                        body.completeAt = System.nanoTime();
                        StellarAscent.LOGGER.info(
                                "WHOLE PLANET PREVIEW READY: {} six 256x256 faces in {} seconds",
                                body.entry.spec().name(),
                                (body.completeAt - body.requestedAt) / 1_000_000_000.0
                        );
                    }
                }
                // The throttle only advances when a result was actually taken.
                nextUpload = now + 200_000_000L;
            }
        }
        // Scheduling waits for the outstanding job so the single worker never queues more than
        // one.
        if (running) return;
        Body chosen = null;
        int face = -1;
        int resolution = 0;
        double priority = -1.0;
        for (Body body : bodies.values()) {
            // Written as a negated test so NaN importance is skipped too.
            if (!(body.importance > 0.0)) continue;
            for (int index = 0; index < 6; index++) {
                Face current = body.faces[index];
                // Resolution ladder: a missing face asks for 32, a face under 128 asks for 128,
                // and anything else asks for 256.
                int target = current == null ? 32 : current.resolution < 128
                        ? 128
                        : 256;
                if (current != null && current.resolution >= 256) continue;
                if (body.failed[index] >= 2) continue;
                // Finer tiles wait until the body appears large enough to need them.
                if (target > 32 && body.importance < target * 0.8) {
                    continue;
                }
                // Missing faces divide by 1, while refinement to 128 divides by 256 and to 256 by
                // 1024. So at importance 300, a missing front face scores 1200, but raising that
                // face from 128 to 256 scores only about 1.17, and coarse coverage of all bodies
                // comes first.
                double score = body.importance * (index == body.front ? 4 : 1)
                        / (current == null ? 1.0 : target * target / 64.0);
                if (score > priority) {
                    priority = score;
                    chosen = body;
                    face = index;
                    resolution = target;
                }
            }
        }
        if (chosen == null) return;
        running = true;
        Body selected = chosen;
        int selectedFace = face;
        int target = resolution;
        Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("stellarascent-lod-cache/v5");
        // The worker tries the cache first, where a stored face at or above the target counts; it
        // surveys only on a miss and writes back what it makes. Every path ends by queuing a
        // Result, so running is always cleared later.
        WORKER.execute(() -> {
            Face data = null;
            try {
                // A body from an earlier epoch gets no work, and its null result is dropped by
                // pump.
                if (selected.epoch == epoch) {
                    data = read(directory, selected, selectedFace, target);
                    if (data == null) {
                        if (selected.source == null) {
                            selected.source = new PlanetTerrainSource(
                                    selected.entry.spec(),
                                    selected.entry.planet(),
                                    selected.kelvin,
                                    selected.registry,
                                    selected.seed
                            );
                        }
                        data = selected.source.barren ? null : selected.generated.get(target);
                        if (data == null) data = survey(selected, selectedFace, target);
                        if (data != null) {
                            if (!selected.source.barren) selected.generated.put(target, data);
                            write(directory, selected, selectedFace, data);
                        }
                    }
                }
            } catch (Exception exception) {
                // An exception leaves data null, which pump counts as one failure for this face.
                StellarAscent.LOGGER.warn("Could not refine planetary terrain preview", exception);
            }
            completed.add(new Result(selected, selectedFace, data));
        });
    }

    /**
     * First pass samples colour, height and water for every texel; the second shades land by
     * slope. Returns null as soon as the body goes stale or retired.
     */
    private static Face survey(Body body, int faceIndex, int resolution) {
        int[] colors = new int[resolution * resolution];
        short[] heights = new short[colors.length];
        BitSet water = new BitSet(colors.length);
        CubeSurface.Face face = CubeSurface.Face.values()[faceIndex];
        // Anchors span the whole face, from -half over 2 * half, in 16 steps, and are skipped for
        // barren sources.
        if (!body.source.barren && body.anchors[faceIndex] == null) {
            body.anchors[faceIndex] = body.source.survey(
                    face,
                    -body.half,
                    -body.half,
                    body.half * 2L,
                    16
            );
        }
        TerrainSurveyGrid anchors = body.anchors[faceIndex];
        for (int y = 0; y < resolution; y++) {
            for (int x = 0; x < resolution; x++) {
                // Checked per texel so a reset or eviction ends long surveys quickly.
                if (body.epoch != epoch || body.retired) return null;
                long u = PlanetAtlasLayout.world(x, resolution, body.half);
                long v = PlanetAtlasLayout.world(y, resolution, body.half);
                int index = y * resolution + x;
                // Without anchors the source is sampled directly; otherwise
                // the anchor grid is refined at this texel.
                PlanetTerrainSource.Sample sample = anchors == null
                        ? body.source.at(face, u, v, null)
                        : body.source.mapped(
                        face,
                        u,
                        v,
                        anchors.height((double) x / (resolution - 1), (double) y / (resolution - 1)),
                        anchors.wet((double) x / (resolution - 1), (double) y / (resolution - 1))
                );
                // Clamping keeps the value inside a short and bounds the slope terms below.
                heights[index] = (short) Math.clamp(sample.height(), -512, 512);
                water.set(index, sample.water());
                // Any canopy pulls the ground colour 80% toward the foliage colour.
                int color = sample.canopy() > 0
                        ? TerrainDetail.blendColor(sample.color(), sample.foliage(), 0.8)
                        : sample.color();
                colors[index] = color;
            }
        }
        // Water texels are skipped below, so the copy keeps their unshaded colour.
        int[] shaded = colors.clone();
        // World distance between adjacent texels; for example half 4096 at 32 texels gives 8192 /
        // 31, about 264.3.
        double step = 2.0 * body.half / (resolution - 1);
        for (int y = 0; y < resolution; y++) {
            for (int x = 0; x < resolution; x++) {
                int index = y * resolution + x;
                if (water.get(index)) continue;
                if (body.source.barren && step > 16.0) {
                    // Coarse barren surveys get flat shading instead of slope shading.
                    shaded[index] = SurfaceColors.albedo(colors[index], 0.94);
                    continue;
                }
                // Central differences over two texels; at the edges the index clamps, so one side
                // reuses the centre while the divisor stays 2 * step, and the divisor is at least
                // 1.
                double dx = (heights[y * resolution + Math.min(resolution - 1, x + 1)]
                        - heights[y * resolution + Math.max(0, x - 1)]) / Math.max(1.0, step * 2.0);
                double dz = (heights[Math.min(resolution - 1, y + 1) * resolution + x]
                        - heights[Math.max(0, y - 1) * resolution + x]) / Math.max(1.0, step * 2.0);
                // A flat texel gets 0.91; dx 0.5 with dz 0 gives 0.91 - 0.15 = 0.76; the result
                // always stays within 0.6..1.0.
                shaded[index] = SurfaceColors.albedo(
                        colors[index],
                        Math.clamp(0.91 - 0.3 * dx - 0.2 * dz, 0.6, 1.0)
                );
            }
        }
        return new Face(resolution, shaded, heights, water);
    }

    /**
     * Sixteen hex digits of identity plus the face ordinal, the same form that the pruning pattern
     * in write matches.
     */
    private static Path file(Path directory, Body body, int face) {
        return directory.resolve(String.format(
                Locale.ROOT,
                "%016x-%d.lod",
                body.identity,
                face
        ));
    }

    /**
     * Layout is int header, long identity, int resolution, then per texel an int colour, a short
     * height and a boolean water flag. Returns null for a missing file, a foreign header or
     * identity, an unsupported resolution, or one below minimum.
     */
    private static Face read(Path directory, Body body, int face, int minimum) throws IOException {
        Path source = file(directory, body, face);
        if (!Files.isRegularFile(source)) return null;
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(Files.newInputStream(source)))) {
            if (input.readInt() != MAGIC || input.readLong() != body.identity) return null;
            int resolution = input.readInt();
            if (resolution != 32 && resolution != 128 && resolution != 256)
                return null;
            if (resolution < minimum) return null;
            int[] colors = new int[resolution * resolution];
            short[] heights = new short[colors.length];
            BitSet water = new BitSet(colors.length);
            for (int index = 0; index < colors.length; index++) {
                colors[index] = input.readInt();
                heights[index] = input.readShort();
                water.set(index, input.readBoolean());
            }
            return new Face(resolution, colors, heights, water);
        } catch (IOException malformed) {
            Files.deleteIfExists(source);
            return null;
        }
    }

    /**
     * Data goes to a .tmp sibling first and is moved into place only afterwards, so readers never
     * open a half-written .lod file.
     */
    private static void write(Path directory, Body body, int face, Face data) throws IOException {
        Files.createDirectories(directory);
        Path destination = file(directory, body, face);
        Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
        try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(temporary)))) {
            output.writeInt(MAGIC);
            output.writeLong(body.identity);
            output.writeInt(data.resolution);
            for (int index = 0; index < data.colors.length; index++) {
                output.writeInt(data.colors[index]);
                output.writeShort(data.heights[index]);
                output.writeBoolean(data.water.get(index));
            }
        }
        // A reset during writing discards the temp file instead of publishing a stale face.
        if (body.epoch != epoch) {
            Files.deleteIfExists(temporary);
            return;
        }
        Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        try (Stream<Path> cached = Files.list(directory)) {
            // Only names matching the cache pattern are pruned, leaving temp and other files
            // alone; a file whose time can't be read sorts as 0 and goes first.
            List<Path> files = cached
                    .filter(path -> path.getFileName().toString().matches("[0-9a-f]{16}-[0-5]\\.lod"))
                    .sorted(Comparator.comparingLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (IOException exception) {
                            return 0L;
                        }
                    }))
                    .toList();
            // Keeps the 96 newest files: with 100 present, the 4 oldest are deleted.
            int retained = 96;
            for (int index = 0; index < files.size() - retained; index++) Files.deleteIfExists(files.get(index));
        }
    }

    private static void upload(Body body, int faceIndex) {
        // The first upload creates both atlases and floods them with the planet's preview colour,
        // so faces not yet surveyed show a plausible tint.
        if (body.texture == null) {
            body.texture = new FilteredAtlas();
            body.texture.setFilter(true, true);
            body.previous = new FilteredAtlas();
            PlanetEnvironment environment = PlanetEnvironment.of(body.entry.spec());
            int replacement = environment.previewColor(body.entry.spec().terrainSeed(), body.kelvin);
            for (int y = 0; y < 516; y++) {
                for (int x = 0; x < 774; x++) {
                    body.texture.getPixels().setPixelRGBA(x, y, rgba(replacement));
                    body.previous.getPixels().setPixelRGBA(x, y, rgba(replacement));
                }
            }
        }
        // Before the new face is written, previous is blended toward the current atlas by the
        // present fade amount. This captures what the shader shows at this moment, so the next
        // fade starts from the visible image instead of jumping.
        long now = System.nanoTime();
        float blend = OpticalDetail.arrival(now, body.arrival);
        NativeImage prior = body.previous.getPixels();
        NativeImage current = body.texture.getPixels();
        for (int y = 0; y < 516; y++) {
            for (int x = 0; x < 774; x++) {
                int before = prior.getPixelRGBA(x, y);
                int after = current.getPixelRGBA(x, y);
                if (before == after) continue;
                // Only the three low bytes are blended; alpha is forced opaque.
                int color = 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int source = (before >> shift) & 255;
                    int destination = (after >> shift) & 255;
                    color |= Math.round(source * (1.0f - blend) + destination * blend) << shift;
                }
                prior.setPixelRGBA(x, y, color);
            }
        }
        body.previous.upload();
        filter(body.previous);
        body.arrival = now;
        Face face = body.faces[faceIndex];
        NativeImage image = body.texture.getPixels();
        // Writes 258 by 258 texels from -1 to 256; clamping repeats the edge texels into the
        // border so linear and mipmapped sampling don't bleed into neighbouring faces.
        for (int y = -1; y <= 256; y++) {
            for (int x = -1; x <= 256; x++) {
                // Nearest-neighbour upscale: at 32 texels, x 128 maps to round(128 * 31 / 255) =
                // round(15.56) = 16.
                int sourceX = (int) Math.round(
                        Math.clamp(x, 0, 255)
                                * (face.resolution - 1.0) / 255.0
                );
                int sourceY = (int) Math.round(
                        Math.clamp(y, 0, 255)
                                * (face.resolution - 1.0) / 255.0
                );
                image.setPixelRGBA(
                        PlanetAtlasLayout.x(faceIndex) + x,
                        PlanetAtlasLayout.y(faceIndex) + y,
                        rgba(face.colors[sourceY * face.resolution + sourceX])
                );
            }
        }
        body.texture.upload();
        // Regenerate the mipmaps so distant levels reflect the new face.
        filter(body.texture);
    }

    /**
     * Caps the mip chain at level 4 before generating it, then reapplies linear mipmapped
     * filtering.
     */
    private static void filter(DynamicTexture texture) {
        RenderSystem.bindTexture(texture.getId());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 4);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        texture.setFilter(true, true);
    }

    /**
     * Swaps the lowest and third bytes and forces alpha to 255; for example 0x123456 becomes
     * 0xFF563412.
     */
    private static int rgba(int color) {
        return 0xFF000000 | (color & 255) << 16 | (color & 0xFF00) | (color >>> 16 & 255);
    }

    /**
     * Expects the body resident with its source built. Walks rings from radius 0 to 4096 in steps
     * of 128, eight directions 45 degrees apart on the front face, and returns the first dry
     * sample above height 2 lifted to half + height.
     */
    static Vector3d validationLand(int planet) {
        Body body = bodies.get(planet);
        CubeSurface.Face face = CubeSurface.Face.values()[body.front];
        for (int radius = 0; radius <= 4096; radius += 128) {
            for (int step = 0; step < 8; step++) {
                double u = Math.round(radius * Math.cos(step * Math.PI / 4.0));
                double v = Math.round(radius * Math.sin(step * Math.PI / 4.0));
                PlanetTerrainSource.Sample sample = body.source.at(face, (long) u, (long) v, null);
                if (!sample.water() && sample.height() > 2) {
                    // First dry sample above height 2, searching rings outward.
                    return face.toBody(u, body.half + sample.height(), v);
                }
            }
        }
        throw new IllegalStateException("No dry telescope fixture target");
    }

    /**
     * Zero for a planet that isn't resident; otherwise rises by one per uploaded face.
     */
    static int revision(int planet) {
        Body body = bodies.get(planet);
        return body == null ? 0 : body.revision;
    }

    /**
     * Resolution of the front face, or 0 when the body or that face is absent.
     */
    static int detail(int planet) {
        Body body = bodies.get(planet);
        return body == null || body.faces[body.front] == null ? 0 : body.faces[body.front].resolution;
    }

    static boolean complete(int planet) {
        Body body = bodies.get(planet);
        return body != null && body.completeAt != 0L;
    }

    /**
     * Self-test of the front face: GL filtering, colour variety, anchor heights against the native
     * generator, refinement against the anchors, a cache round trip, corrupt-file recovery and GPU
     * sampling parity. Throws on the first mismatch and logs a summary otherwise.
     */
    static void validate(int planet) throws IOException {
        Body body = bodies.get(planet);
        if (body == null || detail(planet) < 128) throw new IllegalStateException("Orbital survey not refined");
        RenderSystem.bindTexture(body.texture.getId());
        if (GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER) != GL11.GL_LINEAR
                || GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER) != GL11.GL_LINEAR_MIPMAP_LINEAR) {
            throw new IllegalStateException("Orbital texture upload reset distance filtering");
        }
        int face = body.front;
        Face data = body.faces[face];
        long distinct = Arrays.stream(data.colors).distinct().count();
        if (distinct < 32L) {
            throw new IllegalStateException("Orbital terrain has insufficient biome/material detail: " + distinct);
        }
        if (body.source == null) {
            body.source = new PlanetTerrainSource(
                    body.entry.spec(),
                    body.entry.planet(),
                    body.kelvin,
                    body.registry,
                    body.seed
            );
        }
        CubeSurface.Face side = CubeSurface.Face.values()[face];
        TerrainSurveyGrid anchors = body.source.survey(side, -body.half, -body.half, body.half * 2L, 16);
        int checks = 0;
        // x and y take 0, 4, 8, 12 and 16, so 25 columns are checked against the 17 by 17 anchor
        // heights, offset by the -64 floor.
        for (int y = 0; y <= 16; y += 4) {
            for (int x = 0; x <= 16; x += 4) {
                int u = (int) PlanetAtlasLayout.world(x, 17, body.half);
                int v = (int) PlanetAtlasLayout.world(y, 17, body.half);
                int nativeHeight = body.source.generator.getBaseHeight(
                        u, v, Heightmap.Types.WORLD_SURFACE_WG,
                        LevelHeightAccessor.create(-64, 384), body.source.random
                ) - 64;
                if (nativeHeight != anchors.heights()[y * 17 + x]) {
                    throw new IllegalStateException("Orbital height anchor differs from native world generation");
                }
                checks++;
            }
        }
        // Every 17th texel along each axis is re-derived from the anchors and must match the
        // stored height and water exactly.
        for (int y = 0; y < data.resolution; y += 17) {
            for (int x = 0; x < data.resolution; x += 17) {
                PlanetTerrainSource.Sample expected = body.source.mapped(
                        side,
                        PlanetAtlasLayout.world(x, data.resolution, body.half),
                        PlanetAtlasLayout.world(y, data.resolution, body.half),
                        anchors.height((double) x / (data.resolution - 1), (double) y / (data.resolution - 1)),
                        anchors.wet((double) x / (data.resolution - 1), (double) y / (data.resolution - 1))
                );
                if (data.heights[y * data.resolution + x] != expected.height()
                        || data.water.get(y * data.resolution + x) != expected.water()) {
                    throw new IllegalStateException("Orbital material/shoreline refinement drifted from its survey");
                }
            }
        }
        // A separate directory keeps test files out of the live cache and its pruning.
        Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("lod-cache-validation");
        write(directory, body, face, data);
        Face restored = read(directory, body, face, data.resolution);
        if (restored == null || !Arrays.equals(data.colors, restored.colors)
                || !Arrays.equals(data.heights, restored.heights)
                || !data.water.equals(restored.water)) {
            throw new IllegalStateException("Orbital disk cache changed terrain");
        }
        int broken = (face + 1) % 6;
        // Three bytes can't form a gzip stream, so read must return null and delete the file.
        Files.write(file(directory, body, broken), new byte[]{1, 2, 3});
        if (read(directory, body, broken, 32) != null || Files.exists(file(directory, body, broken))) {
            throw new IllegalStateException("Corrupt terrain cache was not discarded");
        }
        body.texture.getPixels().writeToFile(Minecraft.getInstance().gameDirectory.toPath().resolve("lod025-orbital-atlas.png"));
        Minecraft minecraft = Minecraft.getInstance();
        TextureTarget target = new TextureTarget(32, 32, true, Minecraft.ON_OSX);
        ShaderInstance shader = HugeSurfaceRenderer.backgroundShader();
        try {
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            shader.safeGetUniform("AtlasInfo").set(0f, 0f, 1f, -1f);
            shader.setSampler("PlanetAtlas", body.texture.getId());
            // Checks the first, middle and last texel; at 128 texels the middle index 8192 is x 0,
            // y 64, which maps to atlas row offset round(64 * 255 / 127) = 129.
            for (int index : new int[]{0, data.resolution * data.resolution / 2, data.colors.length - 1}) {
                int x = index % data.resolution;
                int y = index / data.resolution;
                int px = PlanetAtlasLayout.x(face)
                        + (int) Math.round(x * 255.0 / (data.resolution - 1));
                int py = PlanetAtlasLayout.y(face)
                        + (int) Math.round(y * 255.0 / (data.resolution - 1));
                target.setClearColor(0f, 0f, 0f, 1f);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, TerrainLodVertex.FORMAT);
                // A full-screen quad with every corner sampling the same texel centre, so the
                // whole 32 by 32 target shows that one texel.
                for (float[] corner : new float[][]{{-1f, -1f}, {1f, -1f}, {1f, 1f}, {-1f, 1f}}) {
                    builder.addVertex(corner[0], corner[1], 0f)
                            .setColor(255, 255, 255, 255)
                            .setUv(
                                    (px + 0.5f) / 774.0f,
                                    (py + 0.5f) / 516.0f
                            );
                }
                try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
                    gpu.bind();
                    gpu.upload(builder.buildOrThrow());
                    gpu.drawWithShader(new Matrix4f(), new Matrix4f(), shader);
                }
                try (NativeImage picture = Screenshot.takeScreenshot(target)) {
                    int actual = picture.getPixelRGBA(16, 16);
                    int expected = body.texture.getPixels().getPixelRGBA(px, py);
                    for (int shift : new int[]{0, 8, 16}) {
                        // Each channel may differ by at most 2 from the CPU copy.
                        if (Math.abs(((actual >> shift) & 255) - ((expected >> shift) & 255)) > 2) {
                            throw new IllegalStateException("Orbital GPU texture mismatch");
                        }
                    }
                }
            }
        } finally {
            VertexBuffer.unbind();
            target.destroyBuffers();
            minecraft.getMainRenderTarget().bindWrite(true);
            HugeSurfaceRenderer.backgroundShader();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
        }
        StellarAscent.LOGGER.info(
                "DETAILED ORBITAL TERRAIN PASSED: {}x{} visible face, {} distinct material colours, {} native column checks, lossless disk restore, corrupt cache recovery and GPU texture parity; {} resident bodies, {} uploads",
                data.resolution,
                data.resolution,
                distinct,
                checks,
                bodies.size(),
                uploads
        );
    }

    /**
     * Null when the planet isn't resident or the face hasn't arrived yet.
     */
    static SurfaceLodMesh.Sample sample(int planet, CubeSurface.Face face, double u, double v) {
        Body body = bodies.get(planet);
        if (body == null) return null;
        Face data = body.faces[face.ordinal()];
        if (data == null) return null;
        return sample(data, body.half, u, v);
    }

    /**
     * The lambda keeps the Face present now; later uploads replace the array slot, so the snapshot
     * keeps returning the old data.
     */
    static BiFunction<Double, Double, SurfaceLodMesh.Sample> snapshot(int planet, CubeSurface.Face face) {
        Body body = bodies.get(planet);
        if (body == null) return null;
        Face data = body.faces[face.ordinal()];
        if (data == null) return null;
        long half = body.half;
        return (u, v) -> sample(data, half, u, v);
    }

    /**
     * Bilinear height and colour between the four surrounding texels, while water comes from the
     * nearest texel. For example x 2.25, y 5.5 weights columns 2 and 3 by 0.75 and 0.25, and water
     * is read at column 2, row 6. On the last row or column the second index clamps to the same
     * texel.
     */
    private static SurfaceLodMesh.Sample sample(Face data, long half, double u, double v) {
        double x = PlanetAtlasLayout.coordinate(u, half) * (data.resolution - 1);
        double y = PlanetAtlasLayout.coordinate(v, half) * (data.resolution - 1);
        int x0 = (int) x;
        int y0 = (int) y;
        int x1 = Math.min(data.resolution - 1, x0 + 1);
        int y1 = Math.min(data.resolution - 1, y0 + 1);
        int i = (int) Math.round(y) * data.resolution + (int) Math.round(x);
        double a = data.heights[y0 * data.resolution + x0] * (1.0 - (x - x0))
                + data.heights[y0 * data.resolution + x1] * (x - x0);
        double b = data.heights[y1 * data.resolution + x0] * (1.0 - (x - x0))
                + data.heights[y1 * data.resolution + x1] * (x - x0);
        int rgb = TerrainDetail.blendColor(
                TerrainDetail.blendColor(data.colors[y0 * data.resolution + x0],
                        data.colors[y0 * data.resolution + x1], x - x0),
                TerrainDetail.blendColor(data.colors[y1 * data.resolution + x0],
                        data.colors[y1 * data.resolution + x1], x - x0),
                y - y0
        );
        return new SurfaceLodMesh.Sample(a * (1.0 - (y - y0)) + b * (y - y0), rgb, data.water.get(i));
    }

    /**
     * Points the surface shader at this planet's atlas and returns whether it can be used. When
     * inactive, the samplers are 0, the arrival is 1 and the last AtlasInfo component is 0.
     */
    static boolean bind(ShaderInstance shader, int planet, CubeSurface.Face face, double u, double v) {
        Body body = bodies.get(planet);
        boolean active = body != null && body.texture != null && body.faces[face.ordinal()] != null;
        shader.safeGetUniform("AtlasInfo").set(
                active ? (float) (u + body.half) : 0f,
                active ? (float) (v + body.half) : 0f,
                active ? (float) (1.0 / (body.half * 2.0)) : 1f,
                active ? 1f : 0f
        );
        // The size of one face cell in atlas UV: 255 / 774 wide and 255 / 516 tall.
        shader.safeGetUniform("AtlasFace").set(
                PlanetAtlasLayout.u(face.ordinal(), 0.0),
                PlanetAtlasLayout.v(face.ordinal(), 0.0),
                0.32945737f,
                0.49418604f
        );
        shader.safeGetUniform("NativeDetail").set(0f);
        shader.safeGetUniform("AtlasArrival").set(active ? OpticalDetail.arrival(System.nanoTime(), body.arrival) : 1f);
        shader.setSampler("PreviousAtlas", active ? body.previous.getId() : 0);
        shader.setSampler("PlanetAtlas", active ? body.texture.getId() : 0);
        return active;
    }

    /**
     * Draws the planet from far away as a six-quad cube of the given radius, textured from the
     * atlas. Returns false before the first upload so the caller can draw something else.
     */
    static boolean draw(
            RenderLevelStageEvent event,
            UniverseRegistry.Entry entry,
            Vec3 center,
            double radius,
            Quaterniond rotation,
            Vec3 sun,
            double sunlight,
            float opacity
    ) {
        Body body = bodies.get(entry.planet());
        if (body == null || body.texture == null) return false;
        ShaderInstance shader = HugeSurfaceRenderer.backgroundShader();
        RenderSystem.setShader(() -> shader);
        shader.safeGetUniform("AtlasInfo").set(0f, 0f, 1f, -1f);
        shader.setSampler("PlanetAtlas", body.texture.getId());
        shader.setSampler("PreviousAtlas", body.previous.getId());
        shader.safeGetUniform("AtlasArrival").set(OpticalDetail.arrival(System.nanoTime(), body.arrival));
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, TerrainLodVertex.FORMAT);
        for (CubeSurface.Face face : CubeSurface.Face.values()) {
            // Each face is lit uniformly from the dot product of its rotated centre normal with
            // sun, passed through faceLight.
            Vector3d normal = rotation.transform(face.toBody(0.0, 1.0, 0.0));
            int shade = (int) (255.0 * MoonlightPresentation.faceLight(
                    normal.x * sun.x + normal.y * sun.y + normal.z * sun.z,
                    sunlight
            ));
            for (int[] uv : new int[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                // uv 0 or 1 becomes a face coordinate of -1 or +1, giving the four corners of the
                // unit cube face before scaling and translation.
                Vector3d point = rotation.transform(face.toBody(uv[0] * 2.0 - 1.0, 1.0, uv[1] * 2.0 - 1.0))
                        .mul(radius)
                        .add(center.x, center.y, center.z);
                UniverseRenderer.vertex(builder, event.getModelViewMatrix(), new Vec3(point.x, point.y, point.z))
                        .setUv(
                                PlanetAtlasLayout.u(face.ordinal(), uv[0]),
                                PlanetAtlasLayout.v(face.ordinal(), uv[1])
                        )
                        .setColor(shade, shade, shade, (int) (255f * opacity));
            }
        }
        try {
            BufferUploader.drawWithShader(builder.buildOrThrow());
        } finally {
            HugeSurfaceRenderer.backgroundShader();
        }
        return true;
    }

    /**
     * Raising the epoch makes every queued or running job and every pending result stale. world is
     * cleared so the next begin reloads the catalog and palette.
     */
    static void reset() {
        epoch++;
        running = false;
        for (Body body : bodies.values()) body.close();
        bodies.clear();
        completed.clear();
        world = null;
        nextUpload = 0L;
    }

    private PlanetTerrainAtlas() {
    }
}
