/*
 * Computes sky light for terrain inside sub-levels from a sun direction expressed in each
 * sub-level's own coordinates, instead of from stored skylight. Each frame, capture turns frame
 * packets into Snapshots of plot bounds, the local sun direction and flags, and queues sections
 * for a rebuild when the sun has moved. On the render thread, prepare binds a snapshot to a
 * RenderChunkRegion, or defers a relight when no frame is known yet. Compiler threads then call
 * begin, read light through the thread-local Context, and call end; begin and end must be paired.
 * blockLight and entityLight reuse per-tick live Contexts on the render thread, and the remaining
 * static methods are fixture checks gated by a system property.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.RenderChunkRegionAccessor;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Physical local sunlight captured on the client render thread, but evaluated during compilation. */
public final class NativeTerrainLighting {
    /**
     * Per-job light state. values caches the sky level per block key, with -1 meaning not
     * computed. roofs caches column roofs keyed by ChunkPos.asLong(x, z) on block coordinates.
     * snapshotRoofs is set only for exact RenderChunkRegion regions. faceKeys is null for live and
     * validation contexts.
     */
    private record Context(BlockAndTintGetter region, Vec3 sun, boolean underground, boolean end,
            Long2IntOpenHashMap values, Long2IntOpenHashMap roofs, NativeRoofMemo snapshotRoofs,
            IdentityTripleCache<Block.BlockStatePairKey> faceKeys) {
    }
    /**
     * Set by begin and cleared by end on compiler threads, and swapped in briefly by withContext;
     * light only acts when the Context's region is the very getter it is given.
     */
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();
    /**
     * Read once when the class loads, so toggling the property later has no effect on counters or
     * the witness hooks.
     */
    private static final boolean VALIDATING = Boolean.getBoolean("stellarascent.hugeClientValidation");

    /** Validation-only counters, added to by compile jobs as they end. */
    private static final class ContextCounters {
        final LongAdder jobs = new LongAdder();
        final LongAdder calls = new LongAdder();
        final LongAdder reads = new LongAdder();
        final LongAdder hits = new LongAdder();
    }
    /**
     * Null unless validating; end and validateContextReuse touch it only on validating paths.
     */
    private static final ContextCounters CONTEXT_COUNTS = VALIDATING ? new ContextCounters() : null;

    /**
     * Bounds are inclusive block x/z limits of the plot. underground is true for inverted or end
     * patches. end is true only for end patches whose origin height is at least
     * InteriorLayers.END_BASE - 256.
     */
    private record Snapshot(int minX, int maxX, int minZ, int maxZ,
            Vec3 sun, boolean underground, boolean end) {
    }
    /**
     * Replaced wholesale by capture on the render thread and iterated by begin on compiler
     * threads, hence volatile and always an immutable copy.
     */
    private static volatile List<Snapshot> snapshots = List.of();
    /**
     * Compared by identity; liveContext also refuses any getter that is not this exact level.
     */
    private static Object lastLevel;
    private static SectionRenderDispatcher.RenderSection validationSection;
    private static boolean validationDelay;
    private record RegionLight(Snapshot snapshot, boolean arrivalWitness) {
    }
    private static final AtomicInteger validationUnlit = new AtomicInteger();
    private static final AtomicInteger validationLit = new AtomicInteger();
    private static final AtomicInteger validationRepairs = new AtomicInteger();
    private static final AtomicInteger validationSky = new AtomicInteger(-1);
    /**
     * Weak keys let regions be collected after compilation without removal. Synchronized because
     * prepare writes on the render thread while begin reads on compiler threads.
     */
    private static final Map<RenderChunkRegion, RegionLight> regionLights =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final DeferredSectionLighting<SectionRenderDispatcher.RenderSection, UUID>
            deferredLighting = new DeferredSectionLighting<>();
    /**
     * Keyed by the snapshot's minimum block x/z packed with ChunkPos.asLong, and emptied whenever
     * the game tick changes.
     */
    private static final Map<Long, Context> liveContexts = new HashMap<>();
    private static long liveTick = Long.MIN_VALUE;

    /** Sun-change relight state for one sub-level. */
    private static final class Refresh {
        final SunSectionRefresh sections = new SunSectionRefresh();
        Vec3 sun;
        long next;
        int initial = 2;
    }
    /**
     * Insertion order decides which sub-level spends the frame budget first.
     */
    private static final Map<UUID, Refresh> refreshes = new LinkedHashMap<>();

    /**
     * Runs on the render thread once per frame with the known frame packets. It rebuilds the
     * snapshot list, queues sun-change refreshes, then spends a small per-frame budget on deferred
     * relights and queued section rebuilds.
     */
    public static void capture(Collection<HugeFramePacket> frames) {
        ClientLevel level = Minecraft.getInstance().level;
        ClientSubLevelContainer container = level == null ? null
                : SubLevelContainer.getContainer(level);
        // Done before the early returns, so a level change clears old caches even when no
        // container exists.
        observeLevel(level);
        if (container == null) {
            snapshots = List.of();
            return;
        }
        if (!ClientUniverse.active()) {
            snapshots = List.of(); return;
        }
        // next becomes the new snapshot list; live collects the bodies present in this frame, for
        // pruning and for the deferred-lighting filter.
        ArrayList<Snapshot> next = new ArrayList<>(); HashSet<UUID> live = new HashSet<>();
        for (HugeFramePacket frame : frames) {
            SubLevel body = container.getSubLevel(frame.body());
            if (body == null || body.isRemoved()) continue;
            Snapshot snapshot = snapshot(frame, body); Vec3 sunlight = snapshot.sun;
            next.add(snapshot);
            live.add(frame.body());
            Refresh refresh = refreshes.computeIfAbsent(frame.body(), ignored -> new Refresh());
            long tick = level.getGameTime();
            // Each sub-level is checked at most once every 20 game ticks.
            if (tick < refresh.next) continue;
            refresh.next = tick + 20;
            // Replace the queue only when the captured sun actually changed.
            if (refresh.initial > 0 || refresh.sun == null
                    || refresh.sun.dot(sunlight) < 0.9995) {
                // Example: on the first two checks initial is 2 and then 1, so both queue; after
                // that, only a dot product below 0.9995 with the stored sun queues. The counter
                // may go negative, and only values above zero matter.
                refresh.initial--;
                refresh.sun = sunlight;
                if (body instanceof ClientSubLevel client && client.getRenderData()
                        instanceof VanillaChunkedSubLevelRenderData data) {
                    // The eye is the player position in plot-local coordinates, so nearest-first
                    // ordering matches the section origins.
                    Vec3 eye = body.logicalPose().transformPositionInverse(
                            Minecraft.getInstance().player.position());
                    enqueueSections(refresh.sections, data.allRenderSections(), eye);
                }
            }
        }
        // Published only after every frame is processed, so compiler threads never see a
        // half-built list.
        snapshots = List.copyOf(next);
        // Refresh state of sub-levels absent from this frame is dropped, so a returning body
        // starts again with two forced refreshes.
        refreshes.keySet().retainAll(live);
        // Fewer section updates per frame while the frame rate is low.
        int budget = Minecraft.getInstance().getFps() < 60 ? 2 : 6;
        // Deferred lighting of live sub-levels spends from the same budget first.
        budget -= deferredLighting.drain(budget, NativeTerrainLighting::mesh,
                live::contains, section -> {
                    if (VALIDATING && section == validationSection) {
                        validationRepairs.incrementAndGet();
                    }
                    // false passes vanilla's player-changed flag as false, so the rebuild is not
                    // flagged as a player-caused change.
                    section.setDirty(false);
                });
        // Example: a budget of 4, a first queue of 3 and a second of 5 drains 3 from the first and
        // 1 from the second, then stops.
        for (Map.Entry<UUID, Refresh> entry : refreshes.entrySet()) {
            SubLevel body = container.getSubLevel(entry.getKey());
            int count = Math.min(budget, entry.getValue().sections.size());
            if (body instanceof ClientSubLevel client) entry.getValue().sections.drain(count,
                    key -> client.getRenderData().setDirty(SectionPos.x(key), SectionPos.y(key),
                            SectionPos.z(key), false));
            if ((budget -= count) <= 0) break;
        }
    }

    /**
     * Compared by identity; any change wipes every cache and queue tied to the previous level.
     */
    private static void observeLevel(Object level) {
        if (lastLevel == level) return;
        liveContexts.clear(); liveTick = Long.MIN_VALUE; refreshes.clear(); snapshots = List.of();
        regionLights.clear(); deferredLighting.clear(); lastLevel = level;
    }

    /**
     * The sun vector points from the planet body toward body 0. It is rotated by the inverse of
     * the planet's orientation at the render tick, then by the inverse of the patch orientation,
     * giving a direction in the plot's local axes.
     */
    private static Snapshot snapshot(HugeFramePacket frame, SubLevel body) {
        UniverseRegistry.Entry spec = UniverseRegistry.entry(frame.planet());
        Vec3 sun = ClientUniverse.body(0).subtract(
                ClientUniverse.body(spec.body())).normalize();
        Vector3d local = frame.patch().orientation().conjugate().mul(
                HugeBodyRotations.orientation(frame.planet(), ClientUniverse.renderTick()).conjugate())
                .transform(new Vector3d(sun.x, sun.y, sun.z));
        // x/z bounds come from the plot's bounding box; y is not stored because begin and
        // liveContext match only on x and z.
        BoundingBox3ic bounds = body.getPlot().getBoundingBox();
        return new Snapshot(bounds.minX(), bounds.maxX(), bounds.minZ(), bounds.maxZ(),
                new Vec3(local.x, local.y, local.z),
                frame.patch().inverted() || frame.patch().end(),
                frame.patch().end() && frame.patch().originHeight()
                        >= InteriorLayers.END_BASE - 256);
    }

    /**
     * Identifies a section's current mesh to the deferred queue by packed origin, its completion
     * counter and whether it has renderable layers.
     */
    private static DeferredSectionLighting.Mesh mesh(
            SectionRenderDispatcher.RenderSection section) {
        return new DeferredSectionLighting.Mesh(SectionPos.asLong(section.getOrigin()),
                ((NativeSectionReadiness) section).stellarAscent$meshCompletions(),
                !section.getCompiled().hasNoRenderableLayers());
    }

    /** Binds the sub-level's sun snapshot to a region, deferring a relight while no frame is known. */
    public static void prepare(SectionRenderDispatcher.RenderSection section, RenderChunkRegion region) {
        Minecraft mc = Minecraft.getInstance();
        // Calls from compiler threads, or with no level loaded, do nothing.
        if (!mc.isSameThread() || mc.level == null) return;
        observeLevel(mc.level);
        ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        BlockPos origin = section.getOrigin();
        // Origins outside the container's plot area are ordinary world terrain and get no binding.
        if (container == null || !container.inBounds(origin)) return;
        LevelPlot plot = container.getPlot(new ChunkPos(origin));
        SubLevel body = plot == null ? null : plot.getSubLevel();
        if (body == null || body.isRemoved()) return;
        HugeFramePacket frame = ClientHugeWorld.knownFrame(body.getUniqueId());
        boolean witness = VALIDATING && section == validationSection;
        // delivered is null when no frame is known, when the universe is inactive, or when the
        // validation witness is being held back. Example: a section compiled before its body's
        // first frame arrives binds a null snapshot.
        Snapshot delivered = frame == null || !ClientUniverse.active()
                || witness && validationDelay ? null : snapshot(frame, body);
        // begin reads this binding; a null snapshot makes the compile use vanilla light unchanged.
        if (region != null) regionLights.put(region, new RegionLight(delivered, witness));
        // Defer a relight while the frame is absent; otherwise drop any pending one.
        if (region != null && delivered == null) {
            // The section is relit later by the drain in capture, which calls setDirty on it.
            deferredLighting.defer(section, body.getUniqueId(), mesh(section));
        } else {
            deferredLighting.discard(section);
        }
    }

    /** Disposable-fixture-only control for one section's packet/upload arrival. */
    static void delayLightingForValidation(SectionRenderDispatcher.RenderSection section) {
        // Resets all witness counters; a sky value of -1 marks it as not yet measured.
        if (!VALIDATING || !Minecraft.getInstance().isSameThread())
            throw new IllegalStateException("Disposable client fixture only");
        validationSection = section; validationDelay = true; validationUnlit.set(0);
        validationLit.set(0); validationRepairs.set(0); validationSky.set(-1);
    }

    /**
     * After release, the witness's next prepare can receive a real snapshot.
     */
    static void releaseLightingForValidation() {
        if (!VALIDATING) throw new IllegalStateException("Disposable client fixture only");
        validationDelay = false;
    }

    /** Disposable-fixture-only: unlit constructions, lit repaints, corrections, final sky level. */
    static int[] arrivalValidation() {
        return new int[] {validationUnlit.get(), validationLit.get(),
                validationRepairs.get(), validationSky.get()};
    }

    static void endArrivalValidation() {
        // Clears the witness so prepare and begin stop treating any section specially.
        validationSection = null; validationDelay = false;
    }

    /** Queues renderable sections nearest the eye first. */
    private static int enqueueSections(SunSectionRefresh queue,
            List<SectionRenderDispatcher.RenderSection> sections, Vec3 eye) {
        // Keys are section coordinates, candidates are only renderable sections, and ordering is
        // by squared distance from the eye to the section centre; the returned count is passed
        // through unchanged.
        return queue.enqueueNearest(sections,
                section -> {
                    BlockPos p = section.getOrigin();
                    // Shifting by 4 turns block origins into section coordinates, matching
                    // SectionPos.x/y/z in capture's drain.
                    return SectionPos.asLong(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4);
                },
                section -> !section.getCompiled().hasNoRenderableLayers(),
                section -> section.getOrigin().distToCenterSqr(eye));
    }

    /**
     * Fixture check that rebuilding and draining a refresh queue keeps its expected order and
     * leaves the live queues and sampled light unchanged. It throws on any mismatch, then runs
     * validateContextReuse.
     */
    public static void validateRefreshQueues() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Fixture only");
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) throw new IllegalStateException(
                "Sun refresh proof needs a loaded client");
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        int checked = 0; int allCandidates = 0; int materialized = 0;
        int lightProbes = 0; long dirtyCalls = 0;
        for (Map.Entry<UUID, Refresh> entry : refreshes.entrySet()) {
            SubLevel body = container.getSubLevel(entry.getKey());
            if (!(body instanceof ClientSubLevel client)
                    || !(client.getRenderData() instanceof VanillaChunkedSubLevelRenderData data))
                continue;
            Vec3 eye = body.logicalPose().transformPositionInverse(mc.player.position());
            // Kept so the final comparison can show that the live queue was not touched.
            long[] before = entry.getValue().sections.snapshot();
            // Work on a copy of the live queue so pending work stays untouched.
            SunSectionRefresh optimized = new SunSectionRefresh();
            // expected lists pending keys first, then fresh nearest-first keys; the LinkedHashSet
            // keeps only the first occurrence of a duplicate.
            LinkedHashSet<Long> expected = new LinkedHashSet<>();
            ArrayList<Long> prior = new ArrayList<>();
            for (long key : before) { prior.add(key); expected.add(key); }
            optimized.enqueue(prior);
            ArrayList<BlockPos> origins = new ArrayList<>();
            LinkedHashMap<BlockPos, Integer> lights = new LinkedHashMap<>();
            for (SectionRenderDispatcher.RenderSection section : data.allRenderSections()) {
                if (section.getCompiled().hasNoRenderableLayers()) continue;
                origins.add(section.getOrigin().immutable());
                BlockPos p = section.getOrigin().offset(8, 8, 8);
                // Sample the centres of up to 16 renderable loaded sections.
                if (lights.size() < 16 && level.hasChunkAt(p)) lights.put(p,
                        blockLight(14682496, level, p));
            }
            // Independent nearest-first order to compare the queue against.
            origins.sort(Comparator.comparingDouble(
                    (BlockPos p) -> p.distToCenterSqr(eye)));
            for (BlockPos p : origins)
                expected.add(SectionPos.asLong(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4));
            allCandidates += origins.size();
            // materialized totals what enqueueSections reports for the fresh sections.
            materialized += enqueueSections(optimized, data.allRenderSections(), eye);
            if (!Arrays.equals(optimized.snapshot(),
                    expected.stream().mapToLong(Long::longValue).toArray()))
                throw new IllegalStateException(
                        "Native sunlight FIFO changed after pending filtering");
            // Each budgeted drain must take exactly the expected FIFO prefix.
            for (int budget : new int[] {0, 2, 6, 1, 257, Integer.MAX_VALUE}) {
                ArrayList<Long> actualCalls = new ArrayList<>();
                ArrayList<Long> expectedCalls = new ArrayList<>();
                Iterator<Long> iterator = expected.iterator();
                // Takes up to budget keys from the front of expected, removing them so the next
                // budget starts after them; a budget of 0 takes none.
                for (int remaining = budget; remaining-- > 0 && iterator.hasNext();) {
                    expectedCalls.add(iterator.next()); iterator.remove();
                }
                optimized.drain(budget, actualCalls::add);
                dirtyCalls += actualCalls.size();
                // The drained keys must equal that prefix, and the queue must hold exactly as many
                // keys as remain in expected.
                if (!actualCalls.equals(expectedCalls) || optimized.size() != expected.size())
                    throw new IllegalStateException(
                            "Native sunlight dirty calls changed under budget " + budget);
            }
            // The queue work above must not have changed the sampled packed light.
            for (Map.Entry<BlockPos, Integer> light : lights.entrySet()) {
                if (blockLight(14682496, level, light.getKey()) != light.getValue())
                    throw new IllegalStateException(
                            "Sun refresh filtering changed packed skylight");
                lightProbes++;
            }
            if (!Arrays.equals(before, entry.getValue().sections.snapshot()))
                throw new IllegalStateException("Sun refresh proof altered live work");
            checked++;
        }
        // Throwing here stops the proof passing when no plot, candidate or light probe was
        // exercised.
        if (checked == 0 || allCandidates == 0 || lightProbes == 0)
            throw new IllegalStateException("No live sunlight refresh terrain exercised");
        StellarAscent.LOGGER.info(
                "NATIVE SUN REFRESH FIFO PARITY PASSED: {} live plots, {} complete candidates versus {} fresh candidates, {} identical budgeted dirty calls, {} packed skylight probes unchanged; production pending work untouched",
                checked, allCandidates, materialized, dirtyCalls, lightProbes);
        validateContextReuse();
    }

    /**
     * Sky brightness multiplier from the sun's height above the local horizon; 1 when the
     * camera is not on an open native surface.
     */
    public static float skyIntensity() {
        // Returns full brightness when the camera is not on local native terrain or the universe
        // is inactive.
        if (!ClientHugeWorld.local() || !ClientUniverse.active()) return 1;
        HugeFramePacket frame = ClientHugeWorld.active();
        // Inverted and end patches have no open sky to dim.
        if (frame.patch().inverted() || frame.patch().end()) return 1;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(frame.planet());
        Vec3 sun = OrbitalField.unit(ClientUniverse.body(0).subtract(
                ClientUniverse.body(entry.body())));
        Vector3d local = frame.patch().orientation().conjugate().mul(
                HugeBodyRotations.orientation(frame.planet(), ClientUniverse.renderTick()).conjugate())
                .transform(new Vector3d(sun.x, sun.y, sun.z));
        // Example: a local sun height of 0.1 gives 0.5; at 0.2 or higher it gives 1, and at or
        // below the horizon it gives 0.
        return (float) Math.clamp(local.y / 0.2, 0, 1);
    }

    /** Roof memo over the region's captured chunks; only exact RenderChunkRegion instances qualify. */
    private static NativeRoofMemo snapshotRoofs(RenderChunkRegion region) {
        // Subclasses get null, so roof and available fall back to direct chunk or block reads.
        if (region.getClass() != RenderChunkRegion.class) return null;
        RenderChunkRegionAccessor access = (RenderChunkRegionAccessor) region;
        NativeLightBounds bounds = NativeLightBounds.fromMinimum(
                access.stellarAscent$minChunkX(), access.stellarAscent$minChunkZ());
        // Column reader for the memo: it finds the chunk from x >> 4 and z >> 4. A missing chunk
        // is passed as 0; a present one has its snapshot roof wrapped by NativeRoofMemo.present.
        return new NativeRoofMemo(bounds, (x, z) -> {
            RenderChunk chunk = access.stellarAscent$chunk(x >> 4, z >> 4);
            return chunk == null ? 0
                    : NativeRoofMemo.present(((RenderRoofSnapshot) chunk)
                            .stellarAscent$roof(region, x, z));
        });
    }

    /** Fixture check that memoised region roofs and light match direct reads. */
    private static void validateContextReuse() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        ClientSubLevel body = ClientHugeWorld.body();
        // Needs the property, the render thread, no GPU timing in progress, and a live native body
        // with vanilla chunked render data.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
                || !mc.isSameThread() || GpuFrameTimings.measuring() || level == null
                || body == null
                || !(body.getRenderData() instanceof VanillaChunkedSubLevelRenderData data))
            throw new IllegalStateException("Native light Context proof needs unmeasured live native terrain");
        // Totals gathered by real compile jobs so far.
        long actualJobs = CONTEXT_COUNTS.jobs.sum();
        long actualCalls = CONTEXT_COUNTS.calls.sum();
        long actualReads = CONTEXT_COUNTS.reads.sum();
        long actualHits = CONTEXT_COUNTS.hits.sum();
        int checked = 0; int columns = 0; int packed = 0; int nullWitnesses = 0;
        long calls = 0; long hits = 0; long reads = 0;
        for (SectionRenderDispatcher.RenderSection section : data.allRenderSections()) {
            // At most three sections are checked, which keeps the proof short.
            if (checked == 3) break;
            if (section.getCompiled().hasNoRenderableLayers()
                    || NativeCompileSource.current(section) == null) continue;
            SectionPos at = SectionPos.of(section.getOrigin());
            boolean loaded = true;
            // Skip sections whose 3x3 chunk neighbourhood is not fully loaded.
            for (int z = at.z() - 1; z <= at.z() + 1 && loaded; z++) {
                for (int x = at.x() - 1; x <= at.x() + 1; x++) {
                    LevelChunk chunk = level.getChunkSource().getChunk(x, z,
                            ChunkStatus.FULL, false);
                    if (chunk == null || chunk instanceof EmptyLevelChunk) {
                        loaded = false; break;
                    }
                }
            }
            if (!loaded) continue;
            // A fresh region built only for this check, so tampering with it cannot affect real
            // compiles.
            RenderChunkRegion region = new RenderRegionCache().createRegion(level, at, false);
            if (region == null) throw new IllegalStateException(
                    "Private nonempty native render region missing");
            RenderChunkRegionAccessor access = (RenderChunkRegionAccessor) region;
            // Block coordinates of the region's minimum corner; the region spans three chunks, or
            // 48 blocks, on each axis.
            int minX = access.stellarAscent$minChunkX() << 4;
            int minZ = access.stellarAscent$minChunkZ() << 4;
            // A fixed upward sun, independent of world state, so both variants see the same input.
            Vec3 upward = new Vec3(0.31, 0.87, -0.37).normalize();
            // Memoised and direct variants over the same region.
            Context optimized = validationContext(region, upward, true);
            // The reference reuses optimized.sun, so only the memo differs between the two
            // contexts.
            Context reference = validationContext(region, optimized.sun, false);
            // Both variants must agree just inside and just outside the region edges.
            for (int x : new int[] {minX - 1, minX, minX + 47, minX + 48})
                for (int z : new int[] {minZ - 1, minZ, minZ + 47, minZ + 48}) {
                    if (available(optimized, x, z) != available(reference, x, z))
                        throw new IllegalStateException(
                                "Captured native light bounds changed edge visibility");
                }
            // A missing chunk reads as open sky and must not be cached.
            try {
                // The private chunks array is read by reflection so one snapshot chunk can be
                // hidden temporarily.
                Field field = RenderChunkRegion.class
                        .getDeclaredField("chunks");
                field.setAccessible(true);
                RenderChunk[] chunks = (RenderChunk[]) field.get(region);
                RenderChunk saved = chunks[0];
                try {
                    chunks[0] = null;
                    if (roof(optimized, minX, minZ) != Integer.MIN_VALUE)
                        throw new IllegalStateException(
                                "Missing snapshot was not open sky");
                } finally {
                    // Restored in finally, so the region is intact even when the check throws.
                    chunks[0] = saved;
                }
                // After restore, the roof must match the reference. The memo must report one
                // missing read and two reads, showing the failed read was retried rather than
                // cached.
                if (roof(optimized, minX, minZ) != roof(reference, minX, minZ)
                        || optimized.snapshotRoofs.missing() != 1
                        || optimized.snapshotRoofs.reads() != 2)
                    throw new IllegalStateException(
                            "Missing snapshot roof was cached instead of retrying its later arrival");
                nullWitnesses++;
                // Every column of the 48 by 48 area is read three times, so both first reads and
                // memo hits must match the direct roof.
                for (int z = minZ; z < minZ + 48; z++)
                    for (int x = minX; x < minX + 48; x++) {
                        int actual = roof(optimized, x, z);
                        int expected = roof(reference, x, z);
                        if (actual != expected || roof(optimized, x, z) != expected
                                || roof(optimized, x, z) != expected)
                            throw new IllegalStateException(
                                    "Per-Context roof differs from original RenderChunk first value");
                        columns++;
                    }
                calls += optimized.snapshotRoofs.calls(); hits += optimized.snapshotRoofs.hits();
                reads += optimized.snapshotRoofs.reads();
                // Cover upward and downward sun, with two packed light inputs.
                for (Vec3 sun : new Vec3[] {optimized.sun, new Vec3(-0.2, -0.9, 0.38).normalize()}) {
                    Context fast = validationContext(region, sun, true);
                    Context old = validationContext(region, sun, false);
                    BlockPos origin = section.getOrigin();
                    // Steps of 5 give offsets 0, 5, 10 and 15 on each axis: 64 points times 2
                    // inputs, which is 128 probes per sun direction.
                    for (int y = 0; y < 16; y += 5)
                        for (int z = 0; z < 16; z += 5)
                            for (int x = 0; x < 16; x += 5)
                                for (int vanilla : new int[] {14682528, 240}) {
                                    BlockPos p = origin.offset(x, y, z);
                                    if (withContext(vanilla, fast, p)
                                            != withContext(vanilla, old, p))
                                        throw new IllegalStateException(
                                                "Native Context memo changed packed block/skylight");
                                    packed++;
                                }
                }
                checked++;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot isolate private missing-roof witness", e);
            }
        }
        // Requires both the fixture's own probes and counters from real compile jobs, so the check
        // fails if no real compile has used a memo.
        if (checked == 0 || hits == 0 || packed == 0 || nullWitnesses == 0
                || actualJobs == 0 || actualCalls == 0 || actualHits == 0)
            throw new IllegalStateException(
                    "No actual received native region/compilation exercised Context reuse");
        StellarAscent.LOGGER.info(
                "NATIVE LIGHT CONTEXT PARITY PASSED: {} private actual received regions, {} original roof columns, {} identical packed light probes through upward/downward sun, {} null-then-arrival witnesses; oracle requests={} original snapshot reads={} reused fixed values={}; actual pre-oracle compiler jobs={} roof requests={} original snapshot reads={} reused fixed values={}; first roof light callbacks unchanged, no native/light/dirty notifications skipped",
                checked, columns, packed, nullWitnesses, calls, reads, hits,
                actualJobs, actualCalls, actualReads, actualHits);
    }

    /**
     * Builds a Context with both flags false and no face-key workspace; memo chooses between the
     * roof memo and direct reads.
     */
    private static Context validationContext(RenderChunkRegion region, Vec3 sun, boolean memo) {
        Long2IntOpenHashMap values = new Long2IntOpenHashMap();
        values.defaultReturnValue(-1);
        Long2IntOpenHashMap roofs = new Long2IntOpenHashMap();
        roofs.defaultReturnValue(Integer.MIN_VALUE);
        return new Context(region, sun, false, false, values, roofs,
                memo ? snapshotRoofs(region) : null, null);
    }

    /**
     * Called on a compiler thread before a section compiles. It removes any stale Context, then
     * uses the region's binding from prepare; otherwise it uses the first snapshot whose bounds
     * overlap the section.
     */
    public static void begin(SectionPos section, RenderChunkRegion region) {
        CURRENT.remove();
        BlockPos p = section.origin();
        RegionLight bound = regionLights.get(region);
        if (bound != null) {
            // A binding with a null snapshot leaves no Context, so light returns vanilla values
            // for the whole compile.
            if (bound.snapshot != null) begin(region, bound.snapshot);
            if (bound.arrivalWitness) {
                if (bound.snapshot == null) {
                    // Without a snapshot the witness must stay unlit.
                    if (light(0, region, p) != 0)
                        throw new IllegalStateException(
                                "Delayed metadata witness unexpectedly has sunlight");
                    // Counts a compile in which the held-back witness stayed unlit, as required.
                    validationUnlit.incrementAndGet();
                } else {
                    // Sample just above the roof of the section's centre column.
                    Context context = CURRENT.get();
                    int x = p.getX() + 8;
                    int z = p.getZ() + 8;
                    // When the column has no roof, the section origin's own height is sampled
                    // instead.
                    int roof = roof(context, x, z);
                    BlockPos outside = new BlockPos(x,
                            roof == Integer.MIN_VALUE ? p.getY() : roof + 1, z);
                    // The sky level is read from bits 20 and up of the packed value.
                    int sky = light(0, region, outside) >>> 20;
                    // The witness must be lit between 7 and 15; a lower level means the delivered
                    // sunlight did not apply.
                    if (sky < 7 || sky > 15)
                        throw new IllegalStateException(
                                "Received native outdoor lighting stayed black: sky=" + sky);
                    validationSky.set(sky); validationLit.incrementAndGet();
                }
            }
            // A bound region never falls through to the bounds search, even when its snapshot is
            // null.
            return;
        }
        for (Snapshot s : snapshots) {
            // Overlap test on the section's 16-block x/z span. Example: a section at x = 32 covers
            // 32 to 47, so a snapshot with minX = 40 matches.
            if (p.getX() + 15 >= s.minX && p.getX() <= s.maxX
                    && p.getZ() + 15 >= s.minZ && p.getZ() <= s.maxZ) {
                begin(region, s);
                return;
            }
        }
    }

    /**
     * Each compile job gets empty caches, so values from an earlier sun or job never leak into it.
     */
    private static void begin(RenderChunkRegion region, Snapshot s) {
        Long2IntOpenHashMap cache = new Long2IntOpenHashMap(); cache.defaultReturnValue(-1);
        Long2IntOpenHashMap roofs = new Long2IntOpenHashMap(); roofs.defaultReturnValue(Integer.MIN_VALUE);
        CURRENT.set(new Context(region, s.sun, s.underground, s.end, cache, roofs,
                snapshotRoofs(region), NativeFacePairKeys.compilerWorkspace()));
    }

    /**
     * Must follow every begin on the same thread; otherwise a later compile would keep the stale
     * Context.
     */
    public static void end() {
        if (VALIDATING) {
            Context context = CURRENT.get();
            // Add this job's memo counters to the validation totals.
            if (context != null && context.snapshotRoofs != null) {
                NativeRoofMemo memo = context.snapshotRoofs;
                CONTEXT_COUNTS.jobs.increment();
                CONTEXT_COUNTS.calls.add(memo.calls());
                CONTEXT_COUNTS.reads.add(memo.reads());
                CONTEXT_COUNTS.hits.add(memo.hits());
            }
        }
        CURRENT.remove();
    }

    public static boolean compiling(BlockAndTintGetter region) {
        Context c = CURRENT.get();
        // True only for the exact region this thread's Context was built for.
        return c != null && c.region == region;
    }

    /** True while this compiler thread has a selected light Context, valid or invalid. */
    public static boolean compiling() {
        return CURRENT.get() != null;
    }

    /** Mixin seam: reuse (null: compute) or populate this compiler's local face-key workspace. */
    public static Block.BlockStatePairKey faceKeyCombined(BlockState first,
            BlockState second, Direction face,
            Operation<Block.BlockStatePairKey> original) {
        // Outside any Context the original computation runs unchanged.
        Context context = CURRENT.get();
        if (context == null) {
            return original.call(first, second, face);
        }
        if (context.faceKeys != null) {
            // Compiler-local face-key workspace.
            return NativeFacePairKeys.combined(
                    context.faceKeys, first, second, face, original);
        }
        // Contexts without a workspace, such as live and validation ones, use NativeFacePairKeys'
        // find and remember; a miss computes the key once through original.
        Block.BlockStatePairKey key = NativeFacePairKeys.find(first, second, face);
        return key != null ? key : NativeFacePairKeys.remember(first, second, face,
                original.call(first, second, face));
    }

    /** Dynamic render-thread sunlight for the current arena around an arbitrary local point. */
    public static int blockLight(int vanilla, BlockAndTintGetter level, BlockPos p) {
        // With no live Context the vanilla packed value is returned unchanged.
        Context context = liveContext(level, p);
        return context == null ? vanilla : withContext(vanilla, context, p);
    }

    /** Current snapshot's memo Context, retained until the game tick or the sun changes. */
    private static Context liveContext(BlockAndTintGetter level, BlockPos p) {
        // Only ClientLevel instances equal to lastLevel qualify, and only on the render thread.
        if (!(level instanceof ClientLevel client) || level != lastLevel
                || !Minecraft.getInstance().isSameThread()) return null;
        // The first snapshot whose plot bounds contain the point.
        for (Snapshot s : snapshots) {
            if (p.getX() < s.minX || p.getX() > s.maxX || p.getZ() < s.minZ
                    || p.getZ() > s.maxZ) continue;
            // A new game tick discards every live Context, so cached values last at most one tick.
            if (liveTick != client.getGameTime()) {
                liveContexts.clear(); liveTick = client.getGameTime();
            }
            // A changed sun drops the sampled values but keeps the roof cache.
            long key = ChunkPos.asLong(s.minX, s.minZ); Context old = liveContexts.get(key);
            // Reused only when the sun vector is exactly equal and both flags match; any change
            // builds a new Context.
            if (old != null && old.sun.equals(s.sun)
                    && old.underground == s.underground && old.end == s.end) return old;
            Long2IntOpenHashMap values = new Long2IntOpenHashMap();
            values.defaultReturnValue(-1);
            // The sun-dependent values start empty, while roofs carry over because they do not
            // depend on the sun. roof checks containsKey, so the new map's default value never
            // matters.
            Context context = new Context(level, s.sun, s.underground, s.end, values,
                    old == null ? new Long2IntOpenHashMap() : old.roofs, null, null);
            liveContexts.put(key, context);
            return context;
        }
        return null;
    }

    /**
     * The previous Context is restored afterwards, so a call during a compile does not replace the
     * compiler's own Context.
     */
    private static int withContext(int vanilla, Context context, BlockPos p) {
        Context previous = CURRENT.get(); CURRENT.set(context);
        try { return light(vanilla, context.region, p); }
        finally { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); }
    }

    /** Open-sky test with local occluders; without a matching context returns vanilla exactly. */
    public static int light(int vanilla, BlockAndTintGetter level, BlockPos p) {
        Context c = CURRENT.get();
        // Other getters, or no Context at all, get the vanilla value unchanged.
        if (c == null || c.region != level) return vanilla;
        // Cached levels run from 0 to 15, and -1 means not yet computed.
        int cached = c.values.get(p.asLong());
        if (cached >= 0) return SunLighting.pack(vanilla, cached);
        // Underground and end contexts always use full sky level 15.
        int sky = 15;
        if (!c.underground && !c.end) {
            // Skylight enters only where the block is outdoors or near an opening.
            sky = openingLight(c, p, 15);
            // The shadow ray runs only when the block gets some sky and the sun is above the
            // horizon. It steps one block at a time along the sun for up to 32 steps from the
            // block centre, and stops without shadowing at a column the context may not read.
            if (sky > 0 && c.sun.y > 0) {
                BlockPos.MutableBlockPos m = p.mutable();
                for (int i = 1; i <= 32; i++) {
                    // Example: with the sun straight up, steps 1 to 32 test the blocks directly
                    // above p.
                    int x = (int) Math.floor(p.getX() + 0.5 + c.sun.x * i);
                    int y = (int) Math.floor(p.getY() + 0.5 + c.sun.y * i);
                    int z = (int) Math.floor(p.getZ() + 0.5 + c.sun.z * i);
                    if (!available(c, x, z)) break;
                    m.set(x, y, z);
                    if (level.getBlockState(m).getLightBlock(level, m) >= 15) {
                        // Shadowed from direct sun: cap the sky level.
                        sky = Math.min(sky, 7);
                        break;
                    }
                }
            }
        }
        // Stored before packing, so later calls for the same block reuse the sky level with their
        // own vanilla input.
        c.values.put(p.asLong(), sky);
        return SunLighting.pack(vanilla, sky);
    }

    /** Whether column x/z lies within the blocks this context may read. */
    private static boolean available(Context c, int x, int z) {
        // When a memo exists, its captured bounds decide availability.
        if (c.snapshotRoofs != null) return c.snapshotRoofs.contains(x, z);
        BlockAndTintGetter level = c.region;
        if (level instanceof RenderChunkRegion region) {
            RenderChunkRegionAccessor bounds = (RenderChunkRegionAccessor) region;
            // Three chunks from the region minimum on each axis.
            return x >> 4 >= bounds.stellarAscent$minChunkX()
                    && x >> 4 <= bounds.stellarAscent$minChunkX() + 2
                    && z >> 4 >= bounds.stellarAscent$minChunkZ()
                    && z >> 4 <= bounds.stellarAscent$minChunkZ() + 2;
        }
        // Getters that are not a Level always count as available; a Level needs the chunk loaded.
        return !(level instanceof Level realLevel)
                || realLevel.hasChunk(x >> 4, z >> 4);
    }

    /**
     * Highest fully opaque block in the column, or {@code Integer.MIN_VALUE} for open sky.
     * A missing region chunk reads as open sky and is not cached.
     */
    private static int roof(Context c, int x, int z) {
        // When a memo exists, it handles caching and missing chunks.
        if (c.snapshotRoofs != null) return c.snapshotRoofs.roof(x, z);
        if (c.region instanceof RenderChunkRegion region) {
            RenderChunk chunk = ((RenderChunkRegionAccessor) region)
                    .stellarAscent$chunk(x >> 4, z >> 4);
            if (chunk == null) {
                return Integer.MIN_VALUE;
            }
            return ((RenderRoofSnapshot) chunk).stellarAscent$roof(region, x, z);
        }
        // Packs block x and z into a key; ChunkPos.asLong is used only for packing.
        long key = ChunkPos.asLong(x, z);
        if (c.roofs.containsKey(key)) return c.roofs.get(key);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, 0, z);
        int roof = Integer.MIN_VALUE;
        // Generic getters scan block states; a live level reads its chunk sections directly.
        if (!(c.region instanceof ClientLevel live)) {
            // Scans from the top of the build height down to the first block with a light-block
            // value of at least 15.
            for (int y = c.region.getMaxBuildHeight() - 1; y >= c.region.getMinBuildHeight(); y--) {
                m.setY(y);
                if (c.region.getBlockState(m).getLightBlock(c.region, m) >= 15) {
                    roof = y; break;
                }
            }
        } else {
            LevelChunk chunk = live.getChunk(x >> 4, z >> 4);
            // Scans sections top-down, skipping air-only ones; base is the section's lowest block
            // y, section y times 16.
            for (int i = chunk.getSectionsCount() - 1; i >= 0 && roof == Integer.MIN_VALUE; i--) {
                LevelChunkSection blocks = chunk.getSection(i);
                if (blocks.hasOnlyAir()) continue;
                int base = chunk.getSectionYFromSectionIndex(i) << 4;
                for (int y = 15; y >= 0; y--) {
                    m.setY(base + y);
                    if (blocks.getBlockState(x & 15, y, z & 15).getLightBlock(c.region, m)
                            >= 15) {
                        roof = base + y; break;
                    }
                }
            }
        }
        // Open-sky results are cached too, as Integer.MIN_VALUE.
        c.roofs.put(key, roof);
        return roof;
    }

    /** Sky light reaching a roofed block sideways from a nearby open column, one level per step. */
    private static int openingLight(Context c, BlockPos p, int outside) {
        // A column whose roof is at or below p counts as open, so p gets the full outside level.
        if (roof(c, p.getX(), p.getZ()) <= p.getY()) return outside;
        int best = 0;
        BlockPos.MutableBlockPos m = p.mutable();
        // Searches the eight surrounding directions; a diagonal step costs 2 levels and a straight
        // step 1.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                // Example: with outside 15, an open column 3 blocks east gives 12, and an open
                // diagonal 2 steps away costs 4 and gives 11; the best result is kept.
                for (int i = 1; i < outside - best; i++) {
                    int cost = i * (Math.abs(dx) + Math.abs(dz));
                    // Once the cost reaches the remaining margin, no farther column can beat best.
                    if (cost >= outside - best) break;
                    m.set(p.getX() + dx * i, p.getY(), p.getZ() + dz * i);
                    // The search in a direction ends at an unreadable column or an opaque block at
                    // p's height.
                    if (!available(c, m.getX(), m.getZ())
                            || c.region.getBlockState(m).getLightBlock(c.region, m) >= 15) break;
                    // Open sky above this column.
                    if (roof(c, m.getX(), m.getZ()) <= m.getY()) {
                        best = Math.max(best, outside - cost); break;
                    }
                }
            }
        }
        return best;
    }

    /** Packed light for entities standing inside a native sub-level. */
    public static int entityLight(int vanilla, Entity entity, float partial) {
        // Outside native worlds, or with the universe inactive, only dynamic lights apply.
        if (!ClientHugeWorld.enabled() || !ClientUniverse.active())
            return DynamicLights.entityLight(vanilla, entity, partial);
        // Entities belonging to the dragon view get sky level 15 before dynamic lights.
        if (ClientArenaDragons.belongsToView(entity))
            return DynamicLights.entityLight(SunLighting.pack(vanilla,
                    15), entity, partial);
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return vanilla;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return vanilla;
        // The probe point is in world space and is mapped into each body's local space below.
        Vec3 eye = DynamicLights.probe(entity, partial);
        // A player in a cabin is lit from the cabin eye.
        if (entity instanceof Player player
                && ClientSpacewalk.cabin(player)) {
            Vec3 cabinEye = ClientSpacewalk.cabinEye(partial, 0);
            if (cabinEye != null) eye = cabinEye;
        }
        // The first known frame whose body contains the point supplies the light.
        for (HugeFramePacket frame : ClientHugeWorld.knownFrames()) {
            SubLevel body = container.getSubLevel(frame.body());
            if (body == null || body.isRemoved()) continue;
            // Client sub-levels use the pose interpolated for the partial tick, so the lookup
            // matches what is drawn.
            Pose3dc pose = body instanceof ClientSubLevel client
                    ? client.renderPose(partial) : body.logicalPose();
            Vec3 local = pose.transformPositionInverse(eye);
            BlockPos p = BlockPos.containing(local);
            BoundingBox3ic bounds = body.getPlot().getBoundingBox();
            // Margins are 2 blocks horizontally, 16 below the plot and 64 above it.
            if (p.getX() < bounds.minX() - 2 || p.getX() > bounds.maxX() + 2
                    || p.getZ() < bounds.minZ() - 2 || p.getZ() > bounds.maxZ() + 2
                    || p.getY() < bounds.minY() - 16 || p.getY() > bounds.maxY() + 64) continue;
            Context context = liveContext(level, p);
            if (context == null) continue;
            // Keep the brighter of vanilla and local block light, then apply the terrain
            // Context's sky level at the entity's position.
            int entityLight = vanilla & 0xff0000
                    | Math.max(vanilla & 0xffff, level.getBrightness(LightLayer.BLOCK, p) << 4);
            // Block brightness is shifted left by 4 and compared with the low 16 bits of vanilla,
            // while bits 16 to 23 of vanilla are kept; for example, block light 12 becomes 192.
            return DynamicLights.light(withContext(entityLight, context, p), level, p);
        }
        // No body matched, so the light stays vanilla apart from dynamic lights.
        return DynamicLights.entityLight(vanilla, entity, partial);
    }

    /**
     * Only static members are used, so the class has no instances.
     */
    private NativeTerrainLighting() {
    }
}
