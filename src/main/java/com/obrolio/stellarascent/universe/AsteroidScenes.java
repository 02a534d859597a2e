/*
 * Builds asteroid bodies in sub-levels and wakes or parks them by seed. acquire queues block
 * compilation on one background thread, allocates the body once compilation ends, and moves it to
 * a fixed far-out slot. tick publishes compiled pages to collision in small time-limited batches
 * and sleeps idle scenes. sleep parks a body in holding storage. The static maps ACTIVE (live
 * scenes) and PENDING (compilations with no body yet) are each capped at LIMIT. A new seed needs
 * at least two acquire calls: the first only queues compilation and returns null.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetCollisionSections;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AsteroidScenes {
    /**
     * Key in a body's user data tag that holds the seed; isAsteroid tests for its presence.
     */
    public static final String TAG = "StellarAscentAsteroid";
    /**
     * Caps live scenes, pending compilations and the number of placement slots.
     */
    public static final int LIMIT = 4;

    /**
     * One 16x16x16 section of compiled blocks; x and z are chunk offsets from the plot centre, y
     * is a section offset above BaseY.
     */
    private record CompiledPage(int x, int y, int z, PalettedContainer<BlockState> states) {}

    /**
     * Keyed by seed; insertion order fixes the order in which tick and shutdown visit scenes.
     */
    private static final Map<Long, Scene> ACTIVE = new LinkedHashMap<>();
    /**
     * Created lazily by executor() and created again after reset shuts it down.
     */
    private static ExecutorService worker;

    public static final class Scene {
        public final long seed;
        public final int slot;
        public final int radius;
        public final double scale;
        public double mass;
        public AsteroidCatalog.Target target;
        public final ServerSubLevel body;
        /**
         * Null once the scene is ready; otherwise the future that yields the pages.
         */
        CompletableFuture<List<CompiledPage>> work;
        List<CompiledPage> pages;
        /**
         * Next page index for publication; it also moves past pages that were already published.
         */
        int cursor;
        /**
         * Game time of the latest acquire; tick may sleep the scene once more than 200 ticks have
         * passed.
         */
        public long used;
        public boolean ready;
        public boolean failed;
        /**
         * True when the pages are already in the chunks, either because the body is complete or
         * because acquire installed the restored pages.
         */
        boolean installed;
        /**
         * While this holds any UUID, tick never sleeps the scene.
         */
        public final Set<UUID> occupants = new HashSet<>();

        Scene(long seed, int slot, AsteroidTerrain terrain, double realRadius, ServerSubLevel body, long time,
              List<CompiledPage> restored, List<Block> ores) {
            this.seed = seed;
            this.slot = slot;
            radius = terrain.radius();
            scale = terrain.scale(realRadius);
            this.body = body;
            used = time;
            // Scales by the cube of the real radius over the earth radius (192 outside huge
            // worlds); for example radius 19.2 in a normal world gives 0.1³ = 0.001, so mass ≈
            // 3.0035e-6 × 0.001 × 0.55 ≈ 1.65e-9.
            mass = 3.0034900554444265e-06 * Math.pow(realRadius
                    / (HugeWorldFormat.enabled(body.getLevel()) ? WorldScale.HUGE.earthRadius() : 192.0), 3.0) * 0.55;
            // tick sets Complete once every page is published, so a complete body skips
            // compilation.
            ready = body.getUserDataTag().getBoolean("Complete");
            installed = ready || restored != null;
            // Complete means no work; restored pages arrive as an already finished future; a
            // loaded but incomplete body compiles again on the worker.
            work = ready ? null : restored != null
                    ? CompletableFuture.completedFuture(restored)
                    : CompletableFuture.supplyAsync(() -> compile(terrain, ores), executor());
        }

        public Vec3 center() { return origin(body); }

        /**
         * Returns packed ids of the plot chunk columns that exist within the radius; for radius
         * 20, low = floorDiv(-20,16) = -2 and high = floorDiv(19,16) = 1, so 4×4 columns are
         * checked.
         */
        public int[] chunks() {
            ArrayList<Integer> result = new ArrayList<>();
            int low = Math.floorDiv(-radius, 16);
            int high = Math.floorDiv(radius - 1, 16);
            ChunkPos plot = body.getPlot().getCenterChunk();
            for (int x = low; x <= high; x++)
                for (int z = low; z <= high; z++) {
                    ChunkPos local = body.getPlot().toLocal(new ChunkPos(plot.x + x, plot.z + z));
                    if (body.getPlot().getChunk(local) != null) result.add(AsteroidTerrain.column(x, z));
                }
            return result.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    /**
     * One daemon thread runs compilations one at a time in submission order and does not keep the
     * JVM alive.
     */
    private static ExecutorService executor() {
        if (worker == null || worker.isShutdown()) {
            worker = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Stellar asteroid compiler");
                thread.setDaemon(true);
                return thread;
            });
        }
        return worker;
    }

    /**
     * Read-only view backed by ACTIVE, so it reflects scenes added or removed later.
     */
    public static Collection<Scene> active() { return Collections.unmodifiableCollection(ACTIVE.values()); }
    /**
     * A body with no user data tag counts as not an asteroid.
     */
    public static boolean isAsteroid(ServerSubLevel body) { return body.getUserDataTag() != null && body.getUserDataTag().contains(TAG); }
    public static Scene get(long seed) { return ACTIVE.get(seed); }

    /**
     * Compilations for seeds that have no body yet; tick drops entries left unrequested for over
     * 200 ticks, and acquire removes an entry once it allocates the body.
     */
    private static final Map<Long, Compilation> PENDING = new LinkedHashMap<>();

    private static final class Compilation {
        final CompletableFuture<List<CompiledPage>> work;
        long used;
        /**
         * Makes sure a failed compilation is logged only once.
         */
        boolean reported;

        Compilation(AsteroidTerrain terrain, long time, List<Block> ores) {
            work = CompletableFuture.supplyAsync(() -> compile(terrain, ores), executor());
            used = time;
        }
    }

    /**
     * Returns null whenever the scene cannot be produced yet, so callers must retry on later
     * ticks.
     */
    public static Scene acquire(ServerLevel level, long seed, double realRadius, ImpactMaterial material) {
        Scene existing = ACTIVE.get(seed);
        // A live scene only has its idle timer refreshed.
        if (existing != null) {
            existing.used = level.getGameTime();
            return existing;
        }
        if (ACTIVE.size() >= LIMIT) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        AsteroidArchive archive = AsteroidArchive.get(level);
        AsteroidArchive.Entry metadata = archive.entry(seed);
        // Ores are chosen once per seed and persisted; a seed that already has a body but no ores
        // gets an empty list.
        if (metadata.ores == null) {
            metadata.ores = metadata.body == null ? AsteroidOrePalette.select(seed, level.registryAccess()) : List.of();
            archive.setDirty();
        }
        List<Block> ores = AsteroidOrePalette.resolve(metadata.ores);
        // New bodies use ceil(realRadius) clamped to 2..128; for example 150.3 gives 128 and 1.2
        // gives 2.
        AsteroidTerrain template = new AsteroidTerrain(seed, realRadius, material,
                (int) Math.clamp(Math.ceil(realRadius), 2, 128), metadata.shape, ores.size());
        List<CompiledPage> restored = null;
        if (metadata.body == null) {
            Compilation compilation = PENDING.get(seed);
            if (compilation == null) {
                // The first request only queues compilation.
                if (PENDING.size() >= LIMIT) return null;
                PENDING.put(seed, new Compilation(template, level.getGameTime(), ores));
                return null;
            }
            compilation.used = level.getGameTime();
            if (!compilation.work.isDone()) return null;
            // A failed compilation never allocates a body; while acquire keeps refreshing used,
            // the entry stays and each call returns null.
            if (compilation.work.isCompletedExceptionally()) {
                if (!compilation.reported) {
                    compilation.reported = true;
                    StellarAscent.LOGGER.error("Asteroid {} compilation failed; no body was allocated", seed);
                }
                return null;
            }
            restored = compilation.work.join();
            if (restored.isEmpty()) throw new IllegalStateException("Empty asteroid geometry");
        }
        // A known body is taken from the container, or pulled out of holding storage at its
        // parking position when not loaded.
        ServerSubLevel loaded = metadata.body == null ? null :
                (ServerSubLevel) container.getSubLevel(metadata.body);
        if (loaded == null && metadata.body != null) {
            container.getHoldingChunkMap().snatchAndLoad(
                    new GlobalSavedSubLevelPointer(metadata.parking(), (short) 0, (short) 0), metadata.body);
            loaded = (ServerSubLevel) container.getSubLevel(metadata.body);
            if (loaded == null) return null;
        }
        // A loaded body keeps its stored LocalRadius; without one the radius is ceil(realRadius)
        // clamped to 2..32.
        AsteroidTerrain terrain = loaded != null ? new AsteroidTerrain(seed, realRadius, material,
                loaded.getUserDataTag().contains("LocalRadius") ? loaded.getUserDataTag().getInt("LocalRadius") :
                        (int) Math.clamp(Math.ceil(realRadius), 2, 32), metadata.shape, ores.size()) : template;
        if (metadata.radius != terrain.radius()) {
            metadata.radius = terrain.radius();
            archive.setDirty();
        }
        int slot;
        // Takes the lowest slot no live scene uses; the ACTIVE.size() check above guarantees a
        // free slot below LIMIT.
        for (slot = 0; slot < LIMIT; slot++) {
            int current = slot;
            if (ACTIVE.values().stream().noneMatch(scene -> scene.slot == current)) break;
        }
        // Slots are 2048 blocks apart along x; slot 2 is at (3,004,096, 256, 0).
        Vec3 target = new Vec3(3_000_000 + slot * 2_048, 256, 0);
        ServerSubLevel body = loaded;
        // A new body gets its tag, every page installed into chunks, and mass data, but only page
        // 0 published; progress bit 0 is saved so tick publishes the rest.
        if (body == null) {
            body = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(new Vector3d(target.x, target.y, target.z),
                    new Quaterniond(), new Vector3d(), new Vector3d(1)));
            CompoundTag data = new CompoundTag();
            data.putInt("BaseY", 128);
            data.putLong(TAG, seed);
            data.putInt("LocalRadius", terrain.radius());
            data.putInt("Shape", metadata.shape);
            AsteroidOrePalette.write(data, metadata.ores);
            body.setUserDataTag(data);
            body.setName("Stellar Ascent asteroid " + Long.toUnsignedString(seed, 16) + " [virtualized Simulated contraption]");
            metadata.body = body.getUniqueId();
            // An empty bit set means no page is marked published, so every page is installed.
            installTerrain(body, restored, new BitSet());
            initializeCollisionStorage(body);
            publish(body, restored.getFirst());
            BitSet published = new BitSet();
            published.set(0);
            AsteroidBuildProgress.write(data, published);
            body.setUserDataTag(data);
            PENDING.remove(seed);
            archive.setDirty();
        }
        // The offset moves the body's origin onto the slot target; the physics handle and the
        // logical pose are both updated so they agree.
        Vec3 offset = target.subtract(origin(body));
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        // The body and metadata.body are already recorded at this point, so a later call takes the
        // loaded-body path.
        if (handle == null || !handle.isValid()) return null;
        Vector3d updated = new Vector3d(body.logicalPose().position()).add(offset.x, offset.y, offset.z);
        handle.teleport(updated, body.logicalPose().orientation());
        body.logicalPose().position().set(updated);
        body.updateLastPose();
        body.forceUpdateGlobalBounds();
        metadata.sleeping = false;
        archive.setDirty();
        // The force-load ticket keeps the body loaded until sleep removes it.
        container.addForceLoadTicket(body, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        Scene scene = new Scene(seed, slot, terrain, realRadius, body, level.getGameTime(), restored, ores);
        ACTIVE.put(seed, scene);
        return scene;
    }

    public static void tick(ServerLevel level) {
        // Drops compilations not requested for more than 200 ticks; cancelling a CompletableFuture
        // does not interrupt a compile that is already running.
        PENDING.entrySet().removeIf(entry -> {
            Compilation compilation = entry.getValue();
            if (level.getGameTime() - compilation.used <= 200) return false;
            compilation.work.cancel(false);
            return true;
        });
        // One budget shared by all scenes in a tick: about 2 ms of wall time and 16 publications.
        long budget = System.nanoTime() + 2_000_000L;
        int pages = 16;
        for (Scene scene : List.copyOf(ACTIVE.values())) {
            if (!scene.ready && !scene.failed && scene.work.isDone()) {
                try {
                    // The pages are cached so the future is joined only once.
                    if (scene.pages == null) scene.pages = scene.work.join();
                    BitSet progress = AsteroidBuildProgress.read(scene.body.getUserDataTag());
                    // Only a loaded but incomplete body reaches this; pages already marked
                    // published are skipped because they are already in the chunks.
                    if (!scene.installed) {
                        installTerrain(scene.body, scene.pages, progress);
                        initializeCollisionStorage(scene.body);
                        scene.installed = true;
                    }
                    // Already published pages are skipped without using budget; progress is saved
                    // after each publication so an interrupted build resumes where it stopped.
                    while (scene.cursor < scene.pages.size() && pages > 0 && System.nanoTime() < budget) {
                        int page = scene.cursor++;
                        if (progress.get(page)) continue;
                        publish(scene.body, scene.pages.get(page));
                        pages--;
                        progress.set(page);
                        CompoundTag data = scene.body.getUserDataTag();
                        AsteroidBuildProgress.write(data, progress);
                        scene.body.setUserDataTag(data);
                    }
                    // Once the cursor reaches the end, the body is marked complete and the pages
                    // and future are released.
                    if (scene.cursor == scene.pages.size()) {
                        scene.body.forceUpdateGlobalBounds();
                        CompoundTag data = scene.body.getUserDataTag();
                        data.putBoolean("Complete", true);
                        scene.body.setUserDataTag(data);
                        scene.ready = true;
                        scene.pages = null;
                        scene.work = null;
                        StellarAscent.LOGGER.info("Asteroid {} ready: radius {}, {} real chunk columns", scene.seed, scene.radius, scene.chunks().length);
                    }
                } catch (RuntimeException exception) {
                    // A failed scene stays active and is never retried; it can still sleep because
                    // its work is done.
                    scene.failed = true;
                    StellarAscent.LOGGER.error("Asteroid compilation failed; retaining saved body and keeping player in space", exception);
                }
            }
            // Sleeps only with no occupants, no tracking players, more than 200 ticks idle and no
            // compilation still running; sleep removes the scene from ACTIVE, so the loop walks a
            // copy.
            if (scene.occupants.isEmpty() && level.getGameTime() - scene.used > 200
                    && (scene.ready || scene.work.isDone()) && scene.body.getTrackingPlayers().isEmpty()) sleep(level, scene);
        }
    }

    /**
     * Material codes 0 to 9 index this array; 10 and 11 map to fixed blocks below and 12 and up
     * index the ore list.
     */
    private static final Block[] MATERIALS = {Blocks.AIR, Blocks.STONE, Blocks.DEEPSLATE_IRON_ORE,
            Blocks.DEEPSLATE_COPPER_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_DIAMOND_ORE,
            Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DEEPSLATE_LAPIS_ORE, Blocks.DEEPSLATE_EMERALD_ORE, Blocks.PACKED_ICE};

    /**
     * Runs on the worker thread; the interrupt check between pages lets shutdownNow stop it with a
     * CancellationException.
     */
    private static List<CompiledPage> compile(AsteroidTerrain terrain, List<Block> ores) {
        ArrayList<CompiledPage> result = new ArrayList<>();
        for (AsteroidTerrain.Page page : terrain.generate()) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            PalettedContainer<BlockState> states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                    Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
            for (int i = 0; i < 4096; i++) {
                int material = page.cells()[i];
                if (material != 0) {
                    Block block = material >= 12 ? ores.get(material - 12) :
                            material == 10 ? ModBlocks.ANTIMATTER_ORE.get() :
                            material == 11 ? Blocks.ANCIENT_DEBRIS : MATERIALS[material];
                    // Cell index is y*256 + z*16 + x; for example i = 300 gives x = 12, y = 1, z =
                    // 2.
                    states.set(i & 15, i >> 8, i >> 4 & 15, block.defaultBlockState());
                }
            }
            result.add(new CompiledPage(page.x(), page.y(), page.z(), states));
        }
        return List.copyOf(result);
    }

    private static void installTerrain(ServerSubLevel body, List<CompiledPage> pages, BitSet published) {
        // Accepts 1 to 4096 pages; pages already marked published are left as saved.
        if (pages.isEmpty() || pages.size() > 4096) throw new IllegalArgumentException("Unbounded asteroid geometry");
        for (int page = 0; page < pages.size(); page++) if (!published.get(page)) installPage(body, pages.get(page));
    }

    /**
     * Must run after blocks are placed, since the mass tracker is built from them; it rejects mass
     * that is missing, non-finite or not positive.
     */
    private static void initializeCollisionStorage(ServerSubLevel body) {
        body.getPlot().updateBoundingBox();
        body.buildMassTracker();
        body.updateMergedMassData(1);
        MassData mass = body.getMassTracker();
        Vector3dc center = mass.getCenterOfMass();
        if (center == null || !center.isFinite() || !Double.isFinite(mass.getMass()) || mass.getMass() <= 0) {
            throw new IllegalStateException("Asteroid has no finite solid mass");
        }
        // Rotate the body around its center of mass.
        body.logicalPose().rotationPoint().set(center);
        // Tells the physics pipeline that the body's mass statistics changed.
        SubLevelPhysicsSystem.require(body.getLevel()).getPipeline().onStatsChanged(body);
        body.updateBoundingBox();
        body.forceUpdateGlobalBounds();
    }

    /**
     * World position of the local point (0, BaseY, 0), used as the scene centre and as the
     * reference for the slot teleport.
     */
    private static Vec3 origin(ServerSubLevel body) {
        return PlanetBodyFrame.toWorld(body, new Vec3(0, body.getUserDataTag().getInt("BaseY"), 0));
    }

    /**
     * Creates the chunk if it is missing and replaces the whole section, keeping the old biomes.
     */
    private static void installPage(ServerSubLevel body, CompiledPage page) {
        ChunkPos plot = body.getPlot().getCenterChunk();
        ChunkPos global = new ChunkPos(plot.x + page.x(), plot.z + page.z());
        ChunkPos local = body.getPlot().toLocal(global);
        LevelChunk chunk = body.getPlot().getChunk(local);
        if (chunk == null) {
            body.getPlot().newEmptyChunk(global);
            chunk = body.getPlot().getChunk(local);
        }
        if (chunk == null) throw new IllegalStateException("Missing asteroid chunk");
        // Block y is page.y*16 + BaseY; with BaseY 128 and page.y -2 that is y 96.
        int value = chunk.getSectionIndex(page.y() * 16 + body.getUserDataTag().getInt("BaseY"));
        LevelChunkSection old = chunk.getSections()[value];
        LevelChunkSection section = new LevelChunkSection(page.states(), old.getBiomes());
        chunk.getSections()[value] = section;
        chunk.setUnsaved(true);
        PlotChunkHolder holder = body.getPlot().getChunkHolder(local);
        // Reports a change at two opposite corners of the section so the holder treats the whole
        // section as changed.
        if (holder != null) {
            holder.handleBlockChange(0, page.y() * 16 + body.getUserDataTag().getInt("BaseY"), 0, Blocks.AIR.defaultBlockState(), Blocks.STONE.defaultBlockState());
            holder.handleBlockChange(15, page.y() * 16 + body.getUserDataTag().getInt("BaseY") + 15, 15, Blocks.AIR.defaultBlockState(), Blocks.STONE.defaultBlockState());
        }
    }

    /**
     * Requires installPage to have run first; the section coordinate page.y + BaseY/16 matches the
     * block y, for example 128/16 - 2 = 6 = 96/16.
     */
    private static void publish(ServerSubLevel body, CompiledPage page) {
        ChunkPos plot = body.getPlot().getCenterChunk();
        ChunkPos global = new ChunkPos(plot.x + page.x(), plot.z + page.z());
        LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(global));
        if (chunk == null) throw new IllegalStateException("Asteroid palette must exist before collision publication");
        LevelChunkSection section = chunk.getSections()[chunk.getSectionIndex(page.y() * 16 + body.getUserDataTag().getInt("BaseY"))];
        PlanetCollisionSections.replace(body, chunk, page.y() + body.getUserDataTag().getInt("BaseY") / 16, section);
        body.getPlot().getLightEngine().updateSectionStatus(SectionPos.of(global, page.y() + body.getUserDataTag().getInt("BaseY") / 16), section.hasOnlyAir());
    }

    /**
     * A removed body is only dropped from ACTIVE; otherwise the ticket is released, the body is
     * moved to its parking position and the entry is marked sleeping.
     */
    public static void sleep(ServerLevel level, Scene scene) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        if (scene.body.isRemoved()) { ACTIVE.remove(scene.seed); return; }
        AsteroidArchive archive = AsteroidArchive.get(level);
        AsteroidArchive.Entry metadata = archive.entry(scene.seed);
        container.removeForceLoadTicket(scene.body, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        container.getHoldingChunkMap().moveToUnloaded(scene.body, metadata.parking());
        container.getHoldingChunkMap().updateChunkStatus(metadata.parking(), false);
        metadata.sleeping = true;
        archive.setDirty();
        ACTIVE.remove(scene.seed);
    }

    /**
     * Parks every live scene, then stops the worker and clears both maps.
     */
    public static void shutdown(ServerLevel level) {
        for (Scene scene : List.copyOf(ACTIVE.values())) sleep(level, scene);
        reset();
    }

    public static void reset() {
        // shutdownNow interrupts a running compile, which compile's interrupt check turns into
        // cancellation.
        if (worker != null) worker.shutdownNow();
        worker = null;
        PENDING.clear();
        ACTIVE.clear();
    }

    private AsteroidScenes() {}
}
