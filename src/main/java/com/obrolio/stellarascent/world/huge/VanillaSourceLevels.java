/*
 * Runs the game's own noise generation in hidden server levels, one per planet body, cube face and
 * layer, and turns generated chunks into encoded terrain pages for columns. Requests queue in
 * `waiting` and are admitted by `pump` under a 2 ms budget per game tick. Admitted requests go to
 * `schedule`, which adds a region ticket and records a `Starting` job; `pump` asks for the chunk
 * two or more ticks later. The finished chunk's capture is queued in `completions` and run under
 * the source level's snapshot lock, normally one per tick. Source levels are opened lazily,
 * registered in the server's level map and evicted when idle. Every entry point that checks
 * `checkThread` must run on the server thread.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.mixin.HugeSourceServerAccessor;
import com.obrolio.stellarascent.mixin.ServerChunkCacheAsyncAccessor;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.UniverseRegistry;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Owns isolated vanilla world-generation levels. */
public final class VanillaSourceLevels implements ColumnPageSource.Backend {
    /** Path prefix of the source levels' dimension keys. */
    public static final String PREFIX = "huge_source/v1/";

    /**
     * Read once from a JVM system property. It enables `validationStatus` and the counting of
     * full-lane rescues.
     */
    private static final boolean VALIDATING = Boolean.getBoolean("stellarascent.hugeClientValidation");

    /**
     * Ticket that keeps full-generation columns loaded. Tickets are ordered by packed chunk
     * position.
     */
    private static final TicketType<ChunkPos> GENERATION =
            TicketType.create("stellar_huge_source", Comparator.comparingLong(ChunkPos::toLong));
    /**
     * Separate ticket type for collision generation, which stops at CARVERS. It is added and
     * removed per request without going through column retention.
     */
    private static final TicketType<ChunkPos> COLLISION_GENERATION =
            TicketType.create("stellar_huge_collision", Comparator.comparingLong(ChunkPos::toLong));

    /**
     * Key of one source level. Each body and face pair gets its own level, with the layer fixed by
     * this instance's flags.
     */
    private record Address(long body, CubeSurface.Face face) {}

    /**
     * Per-level bookkeeping. `users` counts requests in flight, and any nonzero count blocks
     * eviction. `lastUsed` is the game time of the last scheduling. `recent` keeps GENERATION
     * tickets of finished full columns until it expires, releases or cancels them through the
     * callbacks it is given.
     */
    private static final class Source {
        final ServerLevel level;
        int users;
        long lastUsed;
        final SourceColumnRetention<ChunkPos> recent = new SourceColumnRetention<>(32, 100L);

        Source(ServerLevel level, long tick) {
            this.level = level;
            this.lastUsed = tick;
        }
    }

    /**
     * A queued request. `collision` selects CARVERS generation, the collision ticket and the
     * collision admission lane.
     */
    private record Waiting(
            ColumnPageSource.Column column,
            CompletableFuture<Map<Long, byte[]>> result,
            boolean collision) {}

    /**
     * A ticketed column still waiting for its chunk request. `tick` is the game time when the
     * ticket was added, so `pump` can wait two ticks; `result` feeds the capture set up in
     * `schedule`.
     */
    private record Starting(
            Source source,
            ChunkPos pos,
            ChunkStatus status,
            long tick,
            CompletableFuture<ChunkResult<ChunkAccess>> result) {}

    /**
     * Returns the surface summary captured for a full surface column, or null if none was captured
     * or it has aged out. The map is access-ordered, so a hit also marks the entry as recently
     * used.
     */
    public SurfaceColumn surface(ColumnPageSource.Column column) { return surfaces.get(column); }

    /** Vanilla spawn list at the position, or the fallback while any referenced structure start is unloaded. */
    public net.minecraft.util.random.WeightedRandomList<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> spawnPool(
            int planet, CubeSurface.Face face, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.MobCategory category,
            net.minecraft.util.random.WeightedRandomList<net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData> fallback) {
        // Uses only the source level for this planet and face; with no open source the fallback
        // applies.
        Source source = sources.get(new Address(planet, face));
        // getChunkNow returns only chunks already loaded and never triggers generation. Block
        // coordinates shift by 4 to chunk coordinates, for example x = -1 gives chunk -1 and x =
        // 31 gives chunk 1.
        if (source == null || source.level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return fallback;
        var chunk = source.level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        // Each long in the structure references packs a chunk position holding a structure start.
        // If any of those chunks is not loaded, the structure manager could not see the start, so
        // the fallback is returned instead.
        for (var statuses : chunk.getAllReferences().values())
            for (var references = statuses.iterator(); references.hasNext(); ) {
                long reference = references.nextLong();
                ChunkPos start = new ChunkPos(reference);
                if (source.level.getChunkSource().getChunkNow(start.x, start.z) == null) return fallback;
            }
        // Every referenced start is loaded, so the generator's own spawn lookup can run with biome
        // and structure context.
        return source.level.getChunkSource().getGenerator()
                .getMobsAt(source.level.getBiome(pos), source.level.structureManager(), category, pos);
    }
    /**
     * Columns whose tickets were added and whose chunk request `pump` has not yet made, in
     * scheduling order.
     */
    private final ArrayDeque<Starting> starting = new ArrayDeque<>();
    /**
     * Number of scheduled collision requests not yet finished. `pump` subtracts it from the summed
     * `users` to get the full-lane count.
     */
    private int collisionUsers;
    /**
     * Only counted when VALIDATING is set, and only reported by `validationStatus`.
     */
    private long collisionHeadFullLaneRescues;
    private final MinecraftServer server;
    private final boolean nether;
    private final boolean end;
    /**
     * Open source levels by address, kept in insertion order.
     */
    private final Map<Address, Source> sources = new LinkedHashMap<>();
    /**
     * Pending requests, capped at 32 by `request`.
     */
    private final ArrayDeque<Waiting> waiting = new ArrayDeque<>();
    /**
     * Access-ordered LRU of surface summaries; `schedule` trims it to 8192 entries by removing the
     * least recently accessed key.
     */
    private final LinkedHashMap<ColumnPageSource.Column, SurfaceColumn> surfaces =
            new LinkedHashMap<>(128, 0.75F, true);
    /**
     * Set once by `stopAccepting` and never cleared. After that, new requests and pending captures
     * are cancelled.
     */
    private boolean closed;

    public VanillaSourceLevels(MinecraftServer server) { this(server, false, false); }

    public VanillaSourceLevels(MinecraftServer server, boolean nether) { this(server, nether, false); }

    /**
     * If both flags are true, `nether` wins everywhere, because each branch tests it before `end`.
     */
    public VanillaSourceLevels(MinecraftServer server, boolean nether, boolean end) {
        this.server = Objects.requireNonNull(server);
        this.nether = nether;
        this.end = end;
    }

    /**
     * Identifies levels created by `open`: the namespace must match and the dimension path must
     * start with PREFIX.
     */
    public static boolean isSource(Level level) {
        return level.dimension().location().getNamespace().equals("stellarascent")
                && level.dimension().location().getPath().startsWith(PREFIX);
    }

    @Override
    public CompletionStage<Map<Long, byte[]>> request(ColumnPageSource.Column column) {
        // Full generation, used by the column page source.
        return request(column, false);
    }

    public CompletionStage<Map<Long, byte[]>> requestCollision(ColumnPageSource.Column column) {
        // Queued collision variant: generation stops at CARVERS and only the raw per-section pages
        // are returned.
        return request(column, true);
    }

    /** Generates the imminent column to CARVERS and captures its collision pages synchronously. */
    public Map<Long, byte[]> collisionNow(ColumnPageSource.Column column) {
        // The blocking chunk load below needs the server thread.
        checkThread();
        // Only the surface layer supports synchronous collision.
        if (closed || nether || end) throw new IllegalStateException("Surface collision source unavailable");
        // Bounds both chunk axes so `Math.toIntExact` below cannot overflow and the column stays
        // within the generation range.
        if (Math.abs(column.u()) > 1_800_000L || Math.abs(column.v()) > 1_800_000L)
            throw new IllegalArgumentException("Vanilla collision address outside generation range");
        Address address = new Address(column.body(), column.face());
        // Opens the source on demand. Unlike `pump`, this path does not go through the queue or
        // the four-source limit.
        Source source = sources.computeIfAbsent(address, this::open);
        // A nonzero `users` keeps `evictOne` away from this level during the blocking load; the
        // `finally` block undoes it.
        source.users++;
        source.lastUsed = server.overworld().getGameTime();
        // Column u and v are used directly as chunk x and z, with no nether mirroring because this
        // path is surface only.
        ChunkPos pos = new ChunkPos(Math.toIntExact(column.u()), Math.toIntExact(column.v()));
        ServerChunkCache cache = source.level.getChunkSource();
        // The region ticket level is the FULL level minus `distance`, which equals the level for
        // CARVERS. The chunk is therefore held exactly at that status. For FULL the same formula
        // gives distance 0.
        int distance = ChunkLevel.byStatus(FullChunkStatus.FULL) - ChunkLevel.byStatus(ChunkStatus.CARVERS);
        cache.addRegionTicket(COLLISION_GENERATION, pos, distance, pos);
        try {
            // Blocks until the chunk reaches CARVERS, creating it if needed.
            ChunkAccess chunk = cache.getChunk(pos.x, pos.z, ChunkStatus.CARVERS, true);
            if (chunk == null) throw new IllegalStateException("Missing imminent collision terrain");
            // Batch every 16-block part of this source column into one snapshot/encode.
            HashMap<Long, byte[]> pages = new HashMap<>();
            // `managedBlock` keeps running server tasks and retries the snapshot until the lock
            // reports it was taken, so the capture never overlaps a queued completion for this
            // level.
            server.managedBlock(() -> SourceTerrainSnapshots.lock(source.level).snapshot(() -> {
                CompoundTag snapshot = net.minecraft.world.level.chunk.storage.ChunkSerializer
                        .write(source.level, chunk);
                try {
                    // Keys are section index minus 4. With the surface range of Y -64 to 320,
                    // sections -4 to 19 map to keys 0 to 23.
                    for (int y = chunk.getMinSection(); y < chunk.getMaxSection(); y++)
                        pages.put(y - 4L, NativeTerrainPage.encode(NativeTerrainPage.capture(snapshot, y)));
                } catch (IOException e) {
                    throw new IllegalStateException("Imminent collision snapshot", e);
                }
            }));
            // The map is copied so callers get an unmodifiable result.
            return Map.copyOf(pages);
        } finally {
            // Runs on success and failure alike, so the ticket and the user count never leak.
            cache.removeRegionTicket(COLLISION_GENERATION, pos, distance, pos);
            source.users--;
        }
    }

    /**
     * Reports every rejection through the returned future, so callers never see an exception
     * thrown here.
     */
    private CompletionStage<Map<Long, byte[]>> request(ColumnPageSource.Column column, boolean collision) {
        checkThread();
        CompletableFuture<Map<Long, byte[]>> result = new CompletableFuture<>();
        if (closed) {
            result.completeExceptionally(new CancellationException("World closed"));
            return result;
        }
        if (Math.abs(column.u()) > 1_800_000L || Math.abs(column.v()) > 1_800_000L) {
            result.completeExceptionally(new IllegalArgumentException("Vanilla source coordinate exceeds world-generation range"));
            return result;
        }
        // Backpressure: once 32 requests wait, new ones fail at once instead of growing the queue.
        if (waiting.size() >= 32) {
            result.completeExceptionally(new RejectedExecutionException("Vanilla source backlog"));
            return result;
        }
        waiting.add(new Waiting(column, result, collision));
        // Tries to admit the new request right away, within this tick's remaining budget.
        pump();
        return result;
    }

    /**
     * Advances the pipeline in four stages: trim sources, expire retained tickets, request chunks
     * for settled starts, publish at most one capture, then admit up to two waiting columns. All
     * stages share a 2 ms budget per game tick.
     */
    public void pump() {
        checkThread();
        if (closed) return;
        // Trim open source levels down to four where an idle one can be evicted.
        while (sources.size() > 4 && evictOne()) {
        }
        long tick = server.overworld().getGameTime();
        // Budget counters reset on the first call of each game tick, so several calls in one tick
        // share a single 2 ms, one-publish and two-start allowance.
        if (budgetTick != tick) {
            budgetTick = tick;
            spentNanos = 0;
            published = 0;
            startedColumns = 0;
        }
        long started = System.nanoTime();
        // Lets each source drop retained GENERATION tickets whose retention has run out.
        for (Source source : sources.values())
            source.recent.expire(tick, pos -> source.level.getChunkSource()
                    .removeRegionTicket(GENERATION, pos, 0, pos));
        try {
        // Request chunks for started columns once their tickets have settled.
        for (var it = starting.iterator(); it.hasNext() && spentNanos + System.nanoTime() - started < 2_000_000L;) {
            Starting next = it.next();
            if (tick - next.tick() < 2) continue;
            var access = (ServerChunkCacheAsyncAccessor) next.source.level.getChunkSource();
            if (((ChunkTicketWork.PendingGraph) access.stellarAscent$distanceManager())
                    .stellarAscent$pendingGraph()) continue;
            var future = access.stellarAscent$requestChunk(next.pos.x, next.pos.z, next.status, false);
            // A request that completes at once with an empty result means the chunk is not yet
            // reachable at that status. The job stays queued and is retried on a later pump.
            if (future.isDone() && !future.isCompletedExceptionally()
                    && future.getNow(null).orElse(null) == null) continue;
            it.remove();
            // Relays the chunk result to the future from `schedule`. Its completion pushes the
            // capture into `completions` instead of running it here.
            future.whenComplete((value, error) -> {
                if (error != null) next.result.completeExceptionally(error);
                else next.result.complete(value);
            });
        }
        // At most one capture is published per tick. A capture that fails to take its lock still
        // uses up the slot.
        while (published < 1 && spentNanos + System.nanoTime() - started < 2_000_000L) {
            Runnable ready = completions.poll();
            if (ready == null) break;
            published++;
            ready.run();
        }
        // Looks at no more than the original queue length, so requests put back at the tail are
        // not revisited in the same call.
        for (int count = waiting.size(); count > 0 && startedColumns < 2 && spentNanos + System.nanoTime() - started < 2_000_000L; count--) {
            int users = sources.values().stream().mapToInt(s -> s.users).sum();
            // Lane admission picks the next request from the current collision and full user
            // counts. A null result means nothing can be admitted now.
            Waiting request = SourceLaneAdmission.next(waiting, Waiting::collision,
                    collisionUsers, users - collisionUsers);
            if (request == null) return;
            // Validation bookkeeping only: a full request admitted while a collision request heads
            // the queue and the collision lane already has two users.
            boolean rescued = VALIDATING && !request.collision && collisionUsers >= 2 && waiting.peek().collision;
            waiting.remove(request);
            ColumnPageSource.Column c = request.column;
            Address address = new Address(c.body(), c.face());
            Source source = sources.get(address);
            if (source == null) {
                // With four sources open and none evictable, the request goes back to the tail and
                // the loop moves on to the next one.
                if (sources.size() >= 4 && !evictOne()) {
                    waiting.add(request);
                    continue;
                }
                try {
                    // A failure to open affects only this request; the loop continues.
                    source = open(address);
                    sources.put(address, source);
                } catch (Exception e) {
                    request.result.completeExceptionally(e);
                    continue;
                }
            }
            startedColumns++;
            if (rescued) collisionHeadFullLaneRescues++;
            schedule(source, request);
        }
        } finally {
            // Charges this call's time to the tick budget even when the loop ends early through
            // `return`.
            spentNanos += System.nanoTime() - started;
        }
    }

    /**
     * Filled from whichever thread completes a chunk future, hence a concurrent queue. It is
     * drained on the server thread by `pump` and `stopAccepting`.
     */
    private final ConcurrentLinkedQueue<Runnable> completions = new ConcurrentLinkedQueue<>();
    private long budgetTick = Long.MIN_VALUE;
    private long spentNanos;
    private int published;
    private int startedColumns;

    /**
     * Diagnostic snapshot of the queues and lane counters for one column. It is only allowed when
     * VALIDATING is set.
     */
    String validationStatus(ColumnPageSource.Column column) {
        if (!VALIDATING) throw new IllegalStateException("Fixture only");
        checkThread();
        int users = sources.values().stream().mapToInt(source -> source.users).sum();
        int fullWaiting = 0;
        int collisionWaiting = 0;
        int index = 0;
        var first = new ArrayList<String>(Math.min(12, waiting.size()));
        var selected = new ArrayList<String>();
        for (Waiting request : waiting) {
            index++;
            if (request.collision) collisionWaiting++;
            else fullWaiting++;
            ColumnPageSource.Column c = request.column;
            String address = c.body() + "/" + c.face() + ":" + c.u() + "," + c.v()
                    + (request.collision ? ":COLLISION" : ":FULL");
            if (first.size() < 12) first.add(address);
            // Records the 1-based queue positions and lanes of every waiting entry for the given
            // column.
            if (c.equals(column)) selected.add(index + ":" + (request.collision ? "COLLISION" : "FULL"));
        }
        // Previews which request the same admission rule used by `pump` would pick next.
        Waiting next = SourceLaneAdmission.next(waiting, Waiting::collision, collisionUsers, users - collisionUsers);
        var starts = new ArrayList<String>(Math.min(8, starting.size()));
        long tick = server.overworld().getGameTime();
        for (Starting job : starting) {
            if (starts.size() == 8) break;
            starts.add(job.pos.x + "," + job.pos.z + ":" + job.status
                    + ":age=" + (tick - job.tick) + ":done=" + job.result.isDone());
        }
        return "users[FULL,COLLISION]=" + (users - collisionUsers) + "," + collisionUsers
                + ",waiting[FULL,COLLISION]=" + fullWaiting + "," + collisionWaiting
                + ",columnWaiting=" + selected
                + ",next=" + (next == null ? "none" : next.column + ":" + (next.collision ? "COLLISION" : "FULL"))
                + ",collisionHeadFullLaneRescues=" + collisionHeadFullLaneRescues
                + ",startsThisTick=" + startedColumns
                + ",publishedThisTick=" + published
                + ",starting=" + starts
                + ",readyCallbacks=" + completions.size()
                + ",first12=" + first;
    }

    /**
     * Builds or reuses the level for an address. The dimension path is PREFIX, then the body as
     * unsigned hex, then the lowercase face name and an optional layer suffix; for example body
     * 255 on the surface gives `huge_source/v1/ff/` followed by the face.
     */
    private Source open(Address address) {
        // Source levels are registered directly in the server's level map.
        var accessor = (HugeSourceServerAccessor) server;
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("stellarascent",
                PREFIX + Long.toUnsignedString(address.body, 16) + "/" + address.face.name().toLowerCase(Locale.ROOT)
                        + (nether ? "/nether" : end ? "/end" : "")));
        var existing = accessor.stellarAscent$levels().get(key);
        // A level already registered under the key is wrapped again, with no new load event.
        if (existing != null) return new Source(existing, server.overworld().getGameTime());
        // Fails with ArithmeticException if the body id does not fit in an int.
        var entry = UniverseRegistry.entry(Math.toIntExact(address.body));
        PlanetEnvironment recipe = PlanetEnvironment.of(entry.spec());
        var lookup = server.registryAccess();
        BiomeSource biomes = PlanetBiomes.source(lookup, recipe,
                nether ? PlanetBiomes.Layer.NETHER : end ? PlanetBiomes.Layer.END : PlanetBiomes.Layer.SURFACE);
        // Nether and End use their vanilla noise settings. The surface uses AMPLIFIED or OVERWORLD
        // depending on the planet's shape.
        var settings = lookup.registryOrThrow(Registries.NOISE_SETTINGS).getHolderOrThrow(
                nether ? NoiseGeneratorSettings.NETHER
                : end ? NoiseGeneratorSettings.END
                : recipe.shape() == PlanetEnvironment.Shape.AMPLIFIED
                ? NoiseGeneratorSettings.AMPLIFIED : NoiseGeneratorSettings.OVERWORLD);
        // Overrides structure state creation so placement only uses the structure sets
        // PlanetStructures selects. The layer index is 0 for surface, 1 for nether and 2 for end,
        // with a flag for body 0.
        var generator = new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(biomes, settings) {
            @Override
            public net.minecraft.world.level.chunk.ChunkGeneratorStructureState createState(
                    HolderLookup<StructureSet> sets, net.minecraft.world.level.levelgen.RandomState random,
                    long placementSeed) {
                return super.createState(PlanetStructures.select(sets, biomes, entry.spec().terrainSeed(),
                        nether ? 1 : end ? 2 : 0, address.body == 0), random, placementSeed);
            }
        };
        var base = lookup.registryOrThrow(Registries.DIMENSION_TYPE).getHolderOrThrow(
                nether ? BuiltinDimensionTypes.NETHER
                : end ? BuiltinDimensionTypes.END : BuiltinDimensionTypes.OVERWORLD).value();
        // Copies the vanilla type but sets the vertical range. The surface gets minY -64, height
        // 384 and logical height 384; nether and end get 0, 256 and 128.
        var type = new net.minecraft.world.level.dimension.DimensionType(base.fixedTime(), base.hasSkyLight(),
                base.hasCeiling(), base.ultraWarm(), base.natural(), base.coordinateScale(), base.bedWorks(),
                base.respawnAnchorWorks(), !nether && !end ? -64 : 0, !nether && !end ? 384 : 256,
                !nether && !end ? 384 : 128, base.infiniburn(), base.effectsLocation(),
                base.ambientLight(), base.monsterSettings());
        var stem = new net.minecraft.world.level.dimension.LevelStem(Holder.direct(type), generator);
        // The layer seed is XORed with the face ordinal times a fixed odd constant before mixing,
        // so each face of one body gets its own seed. Face ordinal 0 leaves the layer seed
        // unchanged before the mix.
        long seed = ProceduralUniverse.mix(
                (nether ? InteriorLayers.ecologySeed(entry.spec().terrainSeed())
                : end ? InteriorLayers.endSeed(entry.spec().terrainSeed())
                : entry.spec().terrainSeed())
                ^ (long) address.face.ordinal() * 0x9E3779B97F4A7C15L);
        // Level data is derived from the overworld's, so time and weather come from the main world
        // data.
        var data = new DerivedLevelData(server.getWorldData(), server.getWorldData().overworldData());
        // Built with the server's shared executor and storage and a progress listener that does
        // nothing. The computed seed is passed as the biome zoom seed, with no custom spawners.
        ServerLevel level = new ServerLevel(server, accessor.stellarAscent$executor(), accessor.stellarAscent$storage(),
                data, key, stem, new ChunkProgressListener() {
                    @Override public void updateSpawnPos(ChunkPos pos) {}
                    @Override public void onStatusChange(ChunkPos pos, ChunkStatus status) {}
                    @Override public void start() {}
                    @Override public void stop() {}
                }, false, seed, List.of(), false, null);
        // Ore generation is bound before the level is registered and announced.
        PlanetOreGeneration.bind(level, entry.spec().terrainSeed(), address.body == 0);
        accessor.stellarAscent$levels().put(key, level);
        server.markWorldsDirty();
        // Fires the platform's level load event so listeners treat the source like any other
        // loaded level.
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return new Source(level, server.overworld().getGameTime());
    }

    /** Surface biome source for a planet recipe. */
    public static BiomeSource biomeSource(RegistryAccess lookup, PlanetEnvironment recipe) {
        return PlanetBiomes.source(lookup, recipe, PlanetBiomes.Layer.SURFACE);
    }

    private void schedule(Source source, Waiting request) {
        // Each increment here is undone exactly once, either in the completion's `finally` block
        // or in the catch at the end of this method.
        source.users++;
        source.lastUsed = server.overworld().getGameTime();
        if (request.collision) collisionUsers++;
        long sourceU = request.column().u();
        // Nether terrain is mirrored on world Z.
        long sourceV = nether ? -request.column().v() - 1 : request.column().v();
        ChunkPos pos = new ChunkPos(Math.toIntExact(sourceU), Math.toIntExact(sourceV));
        ChunkStatus status = request.collision ? ChunkStatus.CARVERS : ChunkStatus.FULL;
        TicketType<ChunkPos> ticket = request.collision ? COLLISION_GENERATION : GENERATION;
        int distance = ChunkLevel.byStatus(FullChunkStatus.FULL) - ChunkLevel.byStatus(status);
        ServerChunkCache cache = source.level.getChunkSource();
        // Full columns enter retention before the ticket exists. Retention later decides when
        // their GENERATION ticket is removed.
        if (!request.collision) source.recent.acquire(pos);
        try {
            cache.addRegionTicket(ticket, pos, distance, pos);
            CompletableFuture<ChunkResult<ChunkAccess>> generated = new CompletableFuture<>();
            // Recording the current tick makes `pump` wait two ticks before requesting the chunk.
            starting.add(new Starting(source, pos, status, server.overworld().getGameTime(), generated));
            generated
                    // Completion runs from the publish queue under the source's snapshot lock.
                    .whenCompleteAsync((result, error) -> {
                        try {
                            // After `stopAccepting` every pending capture ends in cancellation,
                            // and the `finally` block still runs its cleanup.
                            if (closed) throw new CancellationException("World closed");
                            if (error != null) throw new CompletionException(error);
                            ChunkAccess chunk = result.orElse(null);
                            if (chunk == null) throw new IllegalStateException("Vanilla source returned no FULL chunk");
                            // Collision pages use the same section-minus-4 keys as `collisionNow`,
                            // without structure data.
                            if (request.collision) {
                                var snapshot = net.minecraft.world.level.chunk.storage.ChunkSerializer.write(
                                        source.level, chunk);
                                var pages = new HashMap<Long, byte[]>();
                                for (int y = chunk.getMinSection(); y < chunk.getMaxSection(); y++)
                                    pages.put(y - 4L, NativeTerrainPage.encode(
                                            NativeTerrainPage.capture(snapshot, y)));
                                request.result.complete(pages);
                                return;
                            }
                            var structureSites = NativeStructureSites.capture(source.level, chunk);
                            // For the nether only sections 0 to 5 are captured. Each page gets the
                            // structure sites and an ancient debris pass, is flipped, and is keyed
                            // by `InteriorLayers.page`.
                            if (nether) {
                                var snapshot = net.minecraft.world.level.chunk.storage.ChunkSerializer.write(
                                        source.level, chunk);
                                var pages = new HashMap<Long, byte[]>();
                                var palettes = new NativePagePalettes(source.level.registryAccess());
                                for (int sy = 0; sy < 6; sy++) {
                                    CompoundTag page = NativeTerrainPage.capture(snapshot, sy);
                                    page.put("StructureSites", structureSites.copy());
                                    page = InteriorPages.ensureAncientDebris(page, palettes,
                                            source.level.getSeed(), sy, Math.toIntExact(sourceU), Math.toIntExact(sourceV));
                                    pages.put(InteriorLayers.page(sy),
                                            NativeTerrainPage.encode(InteriorPages.flip(page, palettes, true)));
                                }
                                request.result.complete(pages);
                                return;
                            }
                            // For the end, residents of every End City start are recorded first.
                            // Then every section becomes a page keyed by `InteriorLayers.endPage`.
                            if (end) {
                                for (var city : NativeStructureSites.residentStarts(source.level, chunk))
                                    if (city.getStructure() instanceof net.minecraft.world.level.levelgen.structure.structures.EndCityStructure)
                                        EndCityResidents.capture(server.overworld(),
                                                (int) request.column().body(), request.column().face(), city);
                                var pages = new HashMap<Long, byte[]>();
                                var snapshot = net.minecraft.world.level.chunk.storage.ChunkSerializer.write(
                                        source.level, chunk);
                                for (int sy = chunk.getMinSection(); sy < chunk.getMaxSection(); sy++) {
                                    var page = NativeTerrainPage.capture(snapshot, sy);
                                    page.put("StructureSites", structureSites.copy());
                                    pages.put(InteriorLayers.endPage(request.column(), sy),
                                            NativeTerrainPage.encode(page));
                                }
                                request.result.complete(pages);
                                return;
                            }
                            // Builds the surface summary. Heights are block Y minus 64, so a top
                            // block at Y 70 gives 6. `impactWater` uses -4096 to mean no water at
                            // the top of that block column.
                            BiomeManager biomes = SourceSnapshotBiomes.of(source.level, chunk);
                            int[] heights = new int[16];
                            int[] colors = new int[16];
                            int[] canopy = new int[64];
                            int[] canopyColors = new int[64];
                            int[] canopyBases = new int[64];
                            int[] trunkColors = new int[64];
                            long[] crownLayers = new long[64];
                            int low = 255, high = -128;
                            int[] impactGround = new int[256];
                            int[] impactWater = new int[256];
                            java.util.Arrays.fill(impactWater, -4096);
                            int waterMask = 0;
                            long canopyWater = 0;
                            long canopySnow = 0;
                            for (int z = 0; z < 16; z++)
                                for (int x = 0; x < 16; x++) {
                                    int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 64;
                                    impactGround[z * 16 + x] = chunk.getHeight(
                                            Heightmap.Types.OCEAN_FLOOR, x, z) + 1 - 64;
                                    low = Math.min(low, impactGround[z * 16 + x] - 1);
                                    var wetPos = new net.minecraft.core.BlockPos(
                                            pos.getMinBlockX() + x, top + 64, pos.getMinBlockZ() + z);
                                    if (chunk.getBlockState(wetPos).getFluidState().is(
                                            net.minecraft.tags.FluidTags.WATER))
                                        impactWater[z * 16 + x] = top + 1;
                                    low = Math.min(low, top);
                                    high = Math.max(high, top);
                                    // Canopy cells use odd x and z, an 8 by 8 grid with index
                                    // (z>>1)*8+(x>>1); for example x = 3, z = 5 gives cell 17. The
                                    // scan descends through air and through dry collision-free
                                    // blocks that are not leaves or snow.
                                    if ((x & 1) == 1 && (z & 1) == 1) {
                                        var cp = new net.minecraft.core.BlockPos.MutableBlockPos(
                                                pos.getMinBlockX() + x, top + 64, pos.getMinBlockZ() + z);
                                        BlockState cs = chunk.getBlockState(cp);
                                        while (cp.getY() > chunk.getMinBuildHeight() && (cs.isAir()
                                                || (cs.getFluidState().isEmpty() && !cs.is(net.minecraft.tags.BlockTags.LEAVES)
                                                && !cs.is(net.minecraft.world.level.block.Blocks.SNOW)
                                                && cs.getCollisionShape(source.level, cp).isEmpty()))) {
                                            cp.move(net.minecraft.core.Direction.DOWN);
                                            cs = chunk.getBlockState(cp);
                                        }
                                        // Snow lying on foliage sets the cell's snow bit, and
                                        // sampling moves one block down to the foliage itself.
                                        if (TreeSurfaceSampling.foliageSnow(source.level, cp, cs)) {
                                            canopySnow |= 1L << ((z >> 1) * 8 + (x >> 1));
                                            cp.move(net.minecraft.core.Direction.DOWN);
                                            cs = chunk.getBlockState(cp);
                                        }
                                        canopy[(z >> 1) * 8 + (x >> 1)] = Math.clamp(cp.getY() + 1 - 64, -128, 256);
                                        canopyColors[(z >> 1) * 8 + (x >> 1)] =
                                                SurfaceColors.of(cs, source.level, cp, biomes.getBiome(cp).value());
                                        if (cs.getFluidState().is(net.minecraft.tags.FluidTags.WATER))
                                            canopyWater |= 1L << ((z >> 1) * 8 + (x >> 1));
                                        int ci = (z >> 1) * 8 + (x >> 1);
                                        canopyBases[ci] = canopy[ci];
                                        // For leaves, the base is where the leaf run ends below
                                        // the top. Then up to 128 blocks are walked down: leaves
                                        // set crown bit down/2, so leaves at depths 0 to 3 set
                                        // bits 0 and 1. The first log sets the trunk colour, and
                                        // the walk stops at any other solid block.
                                        if (cs.is(net.minecraft.tags.BlockTags.LEAVES)) {
                                            var leaf = cp.mutable();
                                            while (leaf.getY() > chunk.getMinBuildHeight()
                                                    && chunk.getBlockState(leaf).is(net.minecraft.tags.BlockTags.LEAVES))
                                                leaf.move(net.minecraft.core.Direction.DOWN);
                                            canopyBases[ci] = Math.clamp(leaf.getY() + 1 - 64, -128, canopy[ci]);
                                            leaf.set(pos.getMinBlockX() + x, canopy[ci] + 64 - 1, pos.getMinBlockZ() + z);
                                            for (int down = 0; down < 128 && leaf.getY() > chunk.getMinBuildHeight(); down++) {
                                                BlockState below = chunk.getBlockState(leaf);
                                                if (below.is(net.minecraft.tags.BlockTags.LEAVES))
                                                    crownLayers[ci] |= 1L << (down / 2);
                                                else if (below.is(net.minecraft.tags.BlockTags.LOGS)) {
                                                    if (trunkColors[ci] == 0)
                                                        trunkColors[ci] = SurfaceColors.of(below,
                                                                source.level, leaf, biomes.getBiome(leaf).value());
                                                } else if (!below.isAir()
                                                        && !below.getCollisionShape(source.level, leaf).isEmpty())
                                                    break;
                                                leaf.move(net.minecraft.core.Direction.DOWN);
                                            }
                                        }
                                    }
                                    // Ground samples use x and z equal to 2, 6, 10 or 14, a 4 by 4
                                    // grid with index (z>>2)*4+(x>>2); for example x = 6, z = 10
                                    // gives 9. Unlike the canopy scan, this one also passes
                                    // leaves, logs and snowy foliage to reach the ground under
                                    // trees.
                                    if ((x & 3) != 2 || (z & 3) != 2) continue;
                                    var point = new net.minecraft.core.BlockPos.MutableBlockPos(
                                            pos.getMinBlockX() + x, top + 64, pos.getMinBlockZ() + z);
                                    BlockState state = chunk.getBlockState(point);
                                    while (point.getY() > chunk.getMinBuildHeight() && (
                                            state.isAir() || state.is(net.minecraft.tags.BlockTags.LEAVES)
                                                    || state.is(net.minecraft.tags.BlockTags.LOGS)
                                                    || TreeSurfaceSampling.foliageSnow(source.level, point, state)
                                                    || (state.getFluidState().isEmpty()
                                                        && !state.is(net.minecraft.world.level.block.Blocks.SNOW)
                                                        && state.getCollisionShape(source.level, point).isEmpty()))) {
                                        point.move(net.minecraft.core.Direction.DOWN);
                                        state = chunk.getBlockState(point);
                                    }
                                    int i = (z >> 2) * 4 + (x >> 2);
                                    heights[i] = Math.clamp(point.getY() + 1 - 64, -128, 256);
                                    low = Math.min(low, heights[i]);
                                    colors[i] = SurfaceColors.of(state, source.level, point, biomes.getBiome(point).value());
                                    if (state.getFluidState().is(net.minecraft.tags.FluidTags.WATER))
                                        waterMask |= 1 << i;
                                }
                            // Section bounds are padded by one and clamped to -8..15. For example
                            // low -3 gives floorDiv -1, so -2, and high 70 gives 4 + 1, so 5.
                            surfaces.put(request.column(), new SurfaceColumn(request.column(),
                                    Math.clamp(Math.floorDiv(low, 16) - 1, -8, 15),
                                    Math.clamp(Math.floorDiv(high, 16) + 1, -8, 15), heights, colors,
                                    canopy, canopyColors, waterMask, canopyWater, canopyBases,
                                    trunkColors, crownLayers, canopySnow));
                            if (surfaces.size() > 8192) surfaces.remove(surfaces.keySet().iterator().next());
                            var snapshot = net.minecraft.world.level.chunk.storage.ChunkSerializer
                                    .write(source.level, chunk);
                            // Every page carries structure sites and impact heights; bedrock in the lowest section becomes obsidian.
                            var pages = new HashMap<Long, byte[]>();
                            for (int y = chunk.getMinSection(); y < chunk.getMaxSection(); y++) {
                                CompoundTag page = NativeTerrainPage.capture(snapshot, y);
                                page.put("StructureSites", structureSites.copy());
                                page.putIntArray("ImpactGround", impactGround);
                                page.putIntArray("ImpactWater", impactWater);
                                // Only the lowest section is decoded. Any bedrock in it is swapped
                                // for obsidian, and the page is re-encoded only if something
                                // changed.
                                if (y == chunk.getMinSection()) {
                                    var palettes = new NativePagePalettes(source.level.registryAccess());
                                    var section = palettes.decode(page);
                                    boolean changed = false;
                                    for (int by = 0; by < 16; by++)
                                        for (int bz = 0; bz < 16; bz++)
                                            for (int bx = 0; bx < 16; bx++)
                                                if (section.getBlockState(bx, by, bz).is(Blocks.BEDROCK)) {
                                                    section.setBlockState(bx, by, bz, Blocks.OBSIDIAN.defaultBlockState());
                                                    changed = true;
                                                }
                                    if (changed) page = palettes.encode(section, page);
                                }
                                pages.put(y - 4L, NativeTerrainPage.encode(page));
                            }
                            request.result.complete(pages);
                        } catch (Exception e) {
                            request.result.completeExceptionally(e);
                        } finally {
                            // A collision ticket is dropped at once. A successful full column
                            // hands its ticket to retention with the current time. A failed,
                            // cancelled or post-close full column cancels its retention entry.
                            if (request.collision) {
                                cache.removeRegionTicket(ticket, pos, distance, pos);
                            } else if (!closed && request.result.isDone()
                                    && !request.result.isCompletedExceptionally()
                                    && !request.result.isCancelled()) {
                                source.recent.release(pos, server.overworld().getGameTime(),
                                        old -> cache.removeRegionTicket(GENERATION, old, 0, old));
                            } else {
                                source.recent.cancel(pos, old -> cache.removeRegionTicket(GENERATION, old, 0, old));
                            }
                            source.users--;
                            if (request.collision) collisionUsers--;
                        }
                    }, task -> {
                        // Wraps the capture so it runs only while holding the source's snapshot
                        // lock. A failed attempt re-queues itself for a later pump, after the
                        // tick's publish slot is already spent.
                        Runnable guarded = new Runnable() {
                            @Override public void run() {
                                // Once closed, the capture runs without the lock, only to cancel
                                // its result and run its cleanup.
                                if (closed) { task.run(); return; }
                                // Run only inside the source's snapshot lock; otherwise retry on a later pump.
                                boolean locked = SourceTerrainSnapshots.lock(source.level).snapshot(task);
                                if (!locked) completions.add(this);
                            }
                        };
                        // Shares a lock with the `closed` flag in `stopAccepting`. A capture lands
                        // either in the queue before `stopAccepting` drains it, or on the server
                        // executor after closure; it is never stranded in the queue.
                        synchronized (completions) {
                            if (closed) server.execute(guarded);
                            else completions.add(guarded);
                        }
                    });
        } catch (Exception e) {
            // Undoes everything done above before the failure: the retention entry or collision
            // ticket, the user counts, and the result.
            if (!request.collision) source.recent.cancel(pos, old -> cache.removeRegionTicket(GENERATION, old, 0, old));
            else cache.removeRegionTicket(ticket, pos, distance, pos);
            source.users--;
            if (request.collision) collisionUsers--;
            request.result.completeExceptionally(e);
        }
    }

    /**
     * Evicts the idle source with the oldest `lastUsed`. A source qualifies only with no users,
     * empty retention, more than 200 ticks since last use and no pending chunk tasks.
     */
    private boolean evictOne() {
        Optional<Map.Entry<Address, Source>> candidate = sources.entrySet().stream()
                .filter(e -> e.getValue().users == 0 && e.getValue().recent.empty()
                        && server.overworld().getGameTime() - e.getValue().lastUsed > 200
                        && e.getValue().level.getChunkSource().getPendingTasksCount() == 0)
                .min(Comparator.comparingLong(e -> e.getValue().lastUsed));
        if (candidate.isEmpty()) return false;
        Map.Entry<Address, Source> selected = candidate.get();
        ServerLevel level = selected.getValue().level;
        try {
            // The level is saved and closed before it is unregistered. A save or close IOException
            // becomes an IllegalStateException and leaves the source registered.
            level.save(null, true, false);
            level.close();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to close vanilla source", e);
        }
        ((HugeSourceServerAccessor) server).stellarAscent$levels().remove(level.dimension());
        server.markWorldsDirty();
        sources.remove(selected.getKey());
        // The unload event is posted after the level is closed and removed from the server map.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        return true;
    }

    /**
     * Shuts the pipeline down. It sets `closed`, drops retained tickets, runs queued captures so
     * they cancel, and fails every waiting and starting request. Failing a start completes its
     * future, whose capture then reaches the server executor and cancels there.
     */
    public void stopAccepting() {
        checkThread();
        synchronized (completions) {
            // Set under the `completions` lock so the executor in `schedule` sees a consistent
            // value when choosing between the queue and `server.execute`.
            closed = true;
        }
        for (Source source : sources.values())
            source.recent.clear(pos -> source.level.getChunkSource().removeRegionTicket(GENERATION, pos, 0, pos));
        // Run outstanding captures now; once closed they cancel their results.
        Runnable task;
        while ((task = completions.poll()) != null) task.run();
        while (!waiting.isEmpty()) {
            waiting.remove().result.completeExceptionally(new CancellationException("World closed"));
        }
        while (!starting.isEmpty()) starting.remove().result.completeExceptionally(new CancellationException("World closed"));
    }

    /**
     * Chunk caches and source bookkeeping are only touched from the server thread; any other
     * caller gets an IllegalStateException.
     */
    private void checkThread() {
        if (!server.isSameThread()) throw new IllegalStateException("Live vanilla chunks require server thread");
    }

}
