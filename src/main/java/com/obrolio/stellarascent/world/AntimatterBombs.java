/*
 * Turns ignition requests for antimatter charges into detonations that are spread over server
 * ticks. Block-entity load and unload hooks keep a live set of charges. Weapon impacts, direct or
 * fire ignition and collision reports become per-charge requests, which tick drains into queue.
 * Queue gathers the linked charges on the same body into one job and marks them armed. Each tick
 * removes at most 512 blocks across all jobs and pending hull blasts, and a job detonates once, in
 * the tick its last block is handled. Only COLLISIONS and the published payloads set are built for
 * access from other threads; all other collections are plain, unsynchronized ones.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.HandPush;
import com.obrolio.stellarascent.universe.CelestialDeflection;
import com.obrolio.stellarascent.universe.DeflectionRuntime;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class AntimatterBombs {
    /** One bounded removal/explosion chain. */
    private static final class Detonation {
        final ServerLevel level;
        final List<BlockPos> blocks;
        final Vec3 point;
        final Target target;
        /**
         * Fixed at construction from the immutable block list; cursor runs from 0 up to count, and
         * the job is finished when the two are equal.
         */
        final int count;
        /**
         * Set only when the charges sit on an unprotected ship; while null, there is no hull blast
         * and the effects use point.
         */
        ServerSubLevel carrier;
        /**
         * Centroid of the charges' block centres in the ship's own plot coordinates; it is
         * converted with HandPush.world when the job detonates.
         */
        Vec3 payload;
        /**
         * Position counted as consumed even when its block is no longer a charge; set only for
         * fire ignition.
         */
        BlockPos primed;
        int cursor;
        /**
         * Charges actually removed, plus the primed one; this is the yield that drives reach, mass
         * and particles.
         */
        int consumed;
        Detonation(ServerLevel level, List<BlockPos> blocks, Vec3 point, Target target) {
            this.level = level; this.blocks = blocks;
            this.point = point; this.target = target; count = blocks.size();
        }
    }

    /**
     * Planet index, push direction and a scale passed on to applyBody; a null Target means no
     * planet is pushed.
     */
    private record Target(int planet, Vec3 direction, double units) {}
    /**
     * A null point is resolved in queue from the centre of the igniting block.
     */
    private record Ignition(ServerLevel level, BlockPos pos, Vec3 point, Target target) {}
    /**
     * Identity-based, so each block entity instance counts once whatever its equals does.
     */
    private static final Set<AntimatterBombBlockEntity> LOADED =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Positions are stored immutable so that a mutable BlockPos changed by a caller cannot corrupt
     * the set.
     */
    private static final Set<BlockPos> COLLISIONS = ConcurrentHashMap.newKeySet();
    /**
     * Holds at most one request per charge; every producer uses putIfAbsent, so the first request
     * wins until tick drains it.
     */
    private static final Map<AntimatterBombBlockEntity, Ignition> PENDING = new IdentityHashMap<>();
    /**
     * Charges already taken into a job; every entry point checks this set, so a charge joins at
     * most one detonation.
     */
    private static final Set<AntimatterBombBlockEntity> ARMED =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static final List<Detonation> JOBS = new ArrayList<>();
    /** Carrier blocks queued for removal after a detonation. */
    private record HullBlast(ServerLevel level, ServerSubLevel ship, ArrayDeque<BlockPos> blocks) {}
    private static final ArrayDeque<HullBlast> HULL_BLASTS = new ArrayDeque<>();
    private static boolean exploding;
    /**
     * Set by the load hooks so the next tick rebuilds the payloads snapshot.
     */
    private static boolean payloadDirty;
    /** Written by the server thread; may be read off-thread. */
    private static volatile Set<UUID> payloads = Set.of();
    /** Most recent detonation. */
    private static long lastYield;
    private static int lastPlanet = -1;

    private AntimatterBombs() {}

    /**
     * Marks the payload snapshot stale; it is republished on the next tick.
     */
    public static void loaded(AntimatterBombBlockEntity bomb) {
        LOADED.add(bomb); payloadDirty = true;
    }

    /**
     * Dropping the pending and armed entries keeps unloaded entities out of later jobs; a job that
     * already holds the position still checks the block state before removing it.
     */
    public static void unloaded(AntimatterBombBlockEntity bomb) {
        LOADED.remove(bomb); PENDING.remove(bomb);
        ARMED.remove(bomb); payloadDirty = true;
    }

    /** Safe to call off-thread; reads only the published payload set. */
    public static boolean hasPayload(ServerSubLevel ship) {
        // A lookup in the immutable snapshot held by the volatile field, so no lock is needed.
        return payloads.contains(ship.getUniqueId());
    }

    /** Thread-safe; drained on the next server tick. */
    public static void collision(BlockPos pos) { COLLISIONS.add(pos.immutable()); }

    public static boolean exploding() { return exploding; }

    /** Last detonation: charges consumed, and the planet struck (-1 when none). */
    public static long lastYield() { return lastYield; }
    public static int lastPlanet() { return lastPlanet; }

    /**
     * A weapon hit: every unarmed charge carried by the ship is requested to ignite at the
     * given point. A negative planet means no body is pushed.
     */
    public static void impact(ServerLevel level, ServerSubLevel ship, Vec3 point, int planet, Vec3 direction,
            double units) {
        // A negative planet leaves target null, so detonate pushes no body and passes -1 to blast.
        Target target = planet < 0 ? null : new Target(planet, direction, units);
        for (AntimatterBombBlockEntity bomb : List.copyOf(LOADED)) {
            // Only charges whose containing body is exactly this ship and that are not already
            // armed get a request; an earlier pending request is kept.
            if (bomb.getLevel() == level && HandPush.body(level, bomb.getBlockPos()) == ship
                    && !ARMED.contains(bomb))
                PENDING.putIfAbsent(bomb, new Ignition(level, bomb.getBlockPos(), point, target));
        }
    }

    /** Request ignition of the charge at this position. */
    public static void ignite(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof AntimatterBombBlockEntity bomb)) return;
        if (ARMED.contains(bomb)) return;
        // The point stays null here and is resolved from the block's cell when queued.
        Target target = null;
        SubLevel owner = HandPush.body(level, pos);
        // Looks for a retained habitat whose scene body is the body holding this charge; if none
        // matches, target stays null and no planet is pushed.
        for (HugeWorldRuntime.Habitat habitat : HugeWorldRuntime.retainedHabitats(level)) {
            if (habitat.scene().body() == owner) {
                // The face's local down vector, rotated by the planet's orientation at the current
                // game time, gives the push direction.
                Vector3d down = habitat.frame().patch().face().toBody(0, -1, 0);
                HugePlanetDynamics.orientation(level, habitat.planet(), level.getGameTime())
                        .transform(down);
                // The units are the HUGE scale's blocks per AU.
                target = new Target(habitat.planet(), new Vec3(down.x, down.y, down.z),
                        WorldScale.HUGE.blocksPerAU());
                break;
            }
        }
        PENDING.putIfAbsent(bomb, new Ignition(level, pos.immutable(), null, target));
    }

    /** Fire ignition: queue at once, counting this charge even if its block is already gone. */
    public static void igniteOnFire(ServerLevel level, BlockPos pos) {
        // Ignite registers the request. Taking it straight back out and queuing it with
        // alreadyPlaced=true makes the job count this position even if the block is gone before
        // the tick removes it. An already armed charge leaves nothing in PENDING, so nothing is
        // queued.
        ignite(level, pos);
        if (level.getBlockEntity(pos) instanceof AntimatterBombBlockEntity bomb) {
            Ignition request = PENDING.remove(bomb);
            if (request != null) queue(bomb, request, true);
        }
    }

    /**
     * Collects the charge and its linked charges into one Detonation. Every charge it takes is
     * marked armed and loses any pending request, so later requests for it are ignored.
     */
    private static void queue(AntimatterBombBlockEntity first, Ignition request, boolean alreadyPlaced) {
        if (first.isRemoved() || ARMED.contains(first)) return;
        ServerLevel level = request.level;
        SubLevel owner = HandPush.body(level, request.pos);
        // Candidates are the loaded, unremoved, unarmed charges on the same body as the request.
        HashMap<BlockPos, AntimatterBombBlockEntity> loaded = new HashMap<>();
        for (AntimatterBombBlockEntity candidate : LOADED) {
            if (candidate.getLevel() == level && !candidate.isRemoved()
                    && !ARMED.contains(candidate)
                    && HandPush.body(level, candidate.getBlockPos()) == owner)
                loaded.put(candidate.getBlockPos(), candidate);
        }
        // The first charge is included even when it is missing from LOADED.
        loaded.putIfAbsent(first.getBlockPos(), first);
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        // On an unprotected ship, every candidate seeds the search, so one hit takes every charge
        // aboard however far apart. Otherwise only charges joined face to face with the first one
        // are taken.
        if (owner instanceof ServerSubLevel ship && !CelestialProtection.protectedBody(ship)) {
            frontier.addAll(loaded.keySet());
        } else frontier.add(first.getBlockPos());
        ArrayList<BlockPos> blocks = new ArrayList<>();
        while (!frontier.isEmpty()) {
            BlockPos pos = frontier.removeFirst();
            // Removing from the map means each candidate is taken once. The fallback lookup picks
            // up charges missing from LOADED, but only in chunks that are already loaded.
            AntimatterBombBlockEntity bomb = loaded.remove(pos);
            if (bomb == null && level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof AntimatterBombBlockEntity inflight
                    && !inflight.isRemoved() && !ARMED.contains(inflight)
                    && HandPush.body(level, pos) == owner)
                bomb = inflight;
            if (bomb == null) continue;
            // A charge is armed before its six neighbours are enqueued; when its position comes up
            // again it fails both the map and ARMED checks, so the search ends. Cells without a
            // charge are simply dropped.
            ARMED.add(bomb); PENDING.remove(bomb); blocks.add(pos);
            for (Direction side : Direction.values()) frontier.add(pos.relative(side));
        }
        // Nothing eligible was found, so no job is created.
        if (blocks.isEmpty()) return;
        // Fix the detonation point now: the impact point, or else the igniting block in world space.
        Vec3 point = request.point == null ? HandPush.world(owner, Vec3.atCenterOf(request.pos))
                : request.point;
        Detonation detonation = new Detonation(level, List.copyOf(blocks), point, request.target);
        if (owner instanceof ServerSubLevel ship && !CelestialProtection.protectedBody(ship)) {
            detonation.carrier = ship;
            Vec3 sum = Vec3.ZERO;
            for (BlockPos pos : blocks) sum = sum.add(Vec3.atCenterOf(pos));
            // Example: charges at (0,0,0) and (1,0,0) have centres (0.5,0.5,0.5) and
            // (1.5,0.5,0.5), giving a payload of (1.0,0.5,0.5).
            detonation.payload = sum.scale(1.0 / blocks.size());
        }
        if (alreadyPlaced) detonation.primed = first.getBlockPos();
        JOBS.add(detonation);
    }

    /** Finish queued removals in fixed budgets, then deposit the aggregate response once. */
    public static void tick(MinecraftServer server) {
        // Rebuilds the ids of the bodies that carry a loaded charge, only after a load or unload;
        // the fresh immutable set is swapped in for off-thread readers.
        if (payloadDirty) {
            // Publish the ids of the bodies carrying a loaded charge.
            HashSet<UUID> next = new HashSet<>();
            for (AntimatterBombBlockEntity bomb : LOADED) {
                SubLevel owner = HandPush.body(bomb.getLevel(), bomb.getBlockPos());
                if (owner != null) next.add(owner.getUniqueId());
            }
            payloads = Set.copyOf(next);
            payloadDirty = false;
        }
        for (BlockPos pos : List.copyOf(COLLISIONS)) {
            // The remove result makes each position processed once; positions added during this
            // loop wait for the next tick. A position carries no level, so ignition is tried in
            // every level.
            if (COLLISIONS.remove(pos))
                for (ServerLevel level : server.getAllLevels()) ignite(level, pos);
        }
        // Iterates a snapshot because queue itself removes entries from PENDING.
        for (Map.Entry<AntimatterBombBlockEntity, Ignition> request : List.copyOf(PENDING.entrySet())) {
            if (PENDING.remove(request.getKey()) != null) queue(request.getKey(), request.getValue(), false);
        }
        // Shared budget: a 700-charge job removes 512 blocks this tick and 188 the next, then
        // detonates; hull blasts get whatever budget is left.
        int budget = 512;
        Iterator<Detonation> jobs = JOBS.iterator();
        while (jobs.hasNext() && budget > 0) {
            Detonation job = jobs.next();
            while (job.cursor < job.count && budget-- > 0) {
                BlockPos pos = job.blocks.get(job.cursor++);
                // Only blocks that are still charges are removed and counted, so charges destroyed
                // by other means add no yield.
                boolean charge = job.level.getBlockState(pos).is(ModBlocks.ANTIMATTER_BOMB.get());
                if (charge) job.level.removeBlock(pos, false);
                if (charge || pos.equals(job.primed)) job.consumed++;
            }
            if (job.cursor == job.count) {
                jobs.remove(); detonate(job);
            }
        }
        while (budget > 0 && !HULL_BLASTS.isEmpty()) {
            HullBlast hull = HULL_BLASTS.peek();
            // A blast whose ship is gone is dropped as a whole.
            if (hull.ship.isRemoved()) {
                HULL_BLASTS.remove();
                continue;
            }
            while (budget > 0 && !hull.blocks.isEmpty()) {
                budget--; BlockPos pos = hull.blocks.removeFirst();
                BlockState state = hull.level.getBlockState(pos);
                // Rechecked because the cell may have changed owner or contents since it was
                // queued.
                if (HandPush.body(hull.level, pos) == hull.ship && !state.isAir()
                        && state.getDestroySpeed(hull.level, pos) >= 0)
                    hull.level.removeBlock(pos, false);
            }
            if (hull.blocks.isEmpty()) HULL_BLASTS.remove();
        }
    }

    /** Queue removal of the breakable carrier blocks within reach of the payload centre; protected bodies are skipped. */
    private static void hullBlast(Detonation job, double reach) {
        if (job.carrier == null || job.carrier.isRemoved()
                || CelestialProtection.protectedBody(job.carrier)) return;
        ArrayDeque<BlockPos> blocks = new ArrayDeque<>();
        // The squared reach lets the test skip square roots.
        double reach2 = reach * reach;
        for (PlotChunkHolder holder : job.carrier.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            ChunkPos pos = chunk.getPos();
            // The sphere's bounding box is clipped to this chunk's columns; for example, a payload
            // x of 10 with reach 4 scans x 6 to 14, limited to the chunk.
            int minX = Math.max(pos.getMinBlockX(), (int) Math.floor(job.payload.x - reach));
            int maxX = Math.min(pos.getMaxBlockX(), (int) Math.ceil(job.payload.x + reach));
            int minZ = Math.max(pos.getMinBlockZ(), (int) Math.floor(job.payload.z - reach));
            int maxZ = Math.min(pos.getMaxBlockZ(), (int) Math.ceil(job.payload.z + reach));
            // Y is clamped to the level's build height.
            for (int y = Math.max(job.level.getMinBuildHeight(), (int) Math.floor(job.payload.y - reach));
                    y <= Math.min(job.level.getMaxBuildHeight() - 1, (int) Math.ceil(job.payload.y + reach)); y++)
                for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                    BlockPos cell = new BlockPos(x, y, z);
                    // A cell counts only if its centre lies inside the sphere.
                    if (Vec3.atCenterOf(cell).distanceToSqr(job.payload) > reach2) continue;
                    BlockState state = chunk.getBlockState(cell);
                    // Air and blocks with a negative destroy speed, which are unbreakable, are
                    // never queued.
                    if (!state.isAir() && state.getDestroySpeed(job.level, cell) >= 0) blocks.add(cell);
                }
        }
        if (!blocks.isEmpty()) HULL_BLASTS.add(new HullBlast(job.level, job.carrier, blocks));
    }

    private static void detonate(Detonation job) {
        // With no charges consumed, nothing happens and the last-detonation stats stay unchanged.
        if (job.consumed == 0) return;
        lastYield = job.consumed;
        lastPlanet = job.target == null ? -1 : job.target.planet;
        double reach = CelestialDeflection.blastRadius(job.consumed);
        // Mass grows linearly with yield: 3 charges give 3E10.
        double mass = 1E10 * job.consumed;
        if (job.target != null) {
            UniverseRegistry.Entry entry = UniverseRegistry.entry(job.target.planet);
            DeflectionRuntime.applyBody(UniverseSavedData.get(job.level), entry.system(),
                    entry.body(), job.target.direction.scale(mass), job.target.units,
                    job.level.getGameTime());
        }
        DeflectionRuntime.blast(job.level, job.point, reach, mass, job.target == null ? -1 : job.target.planet);
        hullBlast(job, Math.min(16, reach));
        // The payload centre, mapped to world space, is used while the carrier still exists;
        // otherwise the fixed detonation point is used.
        Vec3 position = job.carrier == null || job.carrier.isRemoved()
                ? job.point : HandPush.world(job.carrier, job.payload);
        AstralImpactEffects.emit(job.level, position, Vec3.ZERO, 0, true, job.consumed, job.carrier);
        // Flag the explosion as this mod's own while vanilla resolves it.
        exploding = true;
        // The finally block clears the flag even if explode throws.
        try {
            job.level.explode(null, position.x, position.y, position.z,
                    (float) Math.min(16, reach), Level.ExplosionInteraction.TNT);
        } finally { exploding = false; }
        // Example: 27 charges give cbrt 3, so 24 particles; 1000 charges give 80, capped at 64.
        int particles = (int) Math.min(64, 8 * Math.ceil(Math.cbrt(job.consumed)));
        job.level.sendParticles(ParticleTypes.EXPLOSION,
                position.x, position.y, position.z, particles, reach * 0.3, reach * 0.3, reach * 0.3, 0);
        StellarAscent.LOGGER.info("ANTIMATTER DETONATION: charges={} reach={} point={}",
                job.consumed, reach, job.point);
    }

    /**
     * Clears all shared state, including queued jobs and hull blasts, which are discarded without
     * detonating.
     */
    public static void reset() {
        LOADED.clear(); COLLISIONS.clear(); PENDING.clear(); ARMED.clear(); JOBS.clear();
        HULL_BLASTS.clear(); payloads = Set.of(); payloadDirty = false;
        exploding = false; lastYield = 0; lastPlanet = -1;
    }

}
