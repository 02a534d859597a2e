/*
 * Keeps a client-side sample of ring rocks for up to three ringed bodies, putting the telescope's
 * target first and then the largest apparent size, and rebuilds it from ring orbits only when the
 * chosen bodies or their mass or radius change. shards is the entry point: it resets on a catalog,
 * system or huge-mode change, reuses the cached list for a quarter second of render time, and
 * otherwise resamples the population. While rebuilding it fills the paths and seeds maps, which
 * position, velocity and ringRock later read. groupsFor hands out the contiguous per-body ranges
 * only to the list they were captured with. ValidationState and validateCache are fixture checks
 * that snapshot, verify and roll back this static state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.PlanetaryRings;
import com.obrolio.stellarascent.universe.RingAsteroids;
import com.obrolio.stellarascent.universe.SkyBodyLighting;
import com.obrolio.stellarascent.universe.UniverseCatalog;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Client cache for ring rocks, their orbits, and their immutable group ranges. */
final class ClientRingAsteroids {
    /**
     * Positions are the body's current center plus this orbit's offset, so a rock follows its
     * moving planet rather than its spawn position.
     */
    private record Path(int body, PlanetaryRings.Orbit orbit) {}

    /**
     * Keyed by rock id and rebuilt together with rocks, so shards from any other source miss here
     * and fall back to their stored position and velocity.
     */
    private static final Long2ObjectMap<Path> paths = new Long2ObjectOpenHashMap<>();
    /**
     * Holds the seed of every slot of each sampled belt, including slots skipped as removed, so
     * ringRock still recognizes a removed rock's seed.
     */
    private static final LongOpenHashSet seeds = new LongOpenHashSet();
    /**
     * Immutable list returned by shards; its identity stays the same while the population is
     * unchanged, which groupsFor relies on.
     */
    private static List<ImpactPacket.Shard> rocks = List.of();
    private static RingPopulationGroups<ImpactPacket.Shard> groups;
    /**
     * Catalog object, system and huge flag the cache was built for; a mismatch with ClientUniverse
     * clears everything, and system -1 means nothing is built yet.
     */
    private static Object catalog;
    private static int system = -1;
    private static boolean huge;
    /**
     * Render time of the last sample; negative infinity forces the next shards call to resample
     * because the elapsed time is then infinite.
     */
    private static double sampled = Double.NEGATIVE_INFINITY;
    /**
     * Bodies with the mass and radius last used to build rocks; record equality lets an identical
     * list skip the rebuild.
     */
    private static List<Population> population;

    /**
     * The map and set are copied into new collections and every other field is held by reference,
     * so restore brings back the identical objects.
     */
    static final class ValidationState {
        private final Long2ObjectMap<Path> savedPaths;
        private final LongOpenHashSet savedSeeds;
        private final List<ImpactPacket.Shard> savedRocks;
        private final RingPopulationGroups<ImpactPacket.Shard> savedGroups;
        private final Object savedCatalog;
        private final int savedSystem;
        private final boolean savedHuge;
        private final double savedSampled;
        private final List<Population> savedPopulation;

        ValidationState() {
            savedPaths = new Long2ObjectOpenHashMap<>(paths);
            savedSeeds = new LongOpenHashSet(seeds);
            savedRocks = rocks;
            savedGroups = groups;
            savedCatalog = catalog;
            savedSystem = system;
            savedHuge = huge;
            savedSampled = sampled;
            savedPopulation = population;
        }

        void restore() {
            paths.clear();
            paths.putAll(savedPaths);
            seeds.clear();
            seeds.addAll(savedSeeds);
            rocks = savedRocks;
            groups = savedGroups;
            catalog = savedCatalog;
            system = savedSystem;
            huge = savedHuge;
            sampled = savedSampled;
            population = savedPopulation;
        }

        /**
         * Compares by identity rather than equality, compares sampled by raw bits so negative
         * infinity matches exactly, and requires each path value to be the same object as saved.
         */
        void assertRestored() {
            if (rocks != savedRocks
                || groups != savedGroups
                || catalog != savedCatalog
                || system != savedSystem
                || huge != savedHuge
                || Double.doubleToRawLongBits(sampled)
                    != Double.doubleToRawLongBits(savedSampled)
                || population != savedPopulation
                || paths.size() != savedPaths.size()
                || !seeds.equals(savedSeeds)) {
                throw new IllegalStateException("Positive ring camera did not restore the exact ring population/cache");
            }
            for (var entry : paths.long2ObjectEntrySet()) {
                if (entry.getValue() != savedPaths.get(entry.getLongKey())) {
                    throw new IllegalStateException("Positive ring camera changed a restored orbit path");
                }
            }
        }
    }

    private record Population(int body, double mass, double radius) {}

    /** Forces the next call to shards to resample the population. */
    static void invalidate() {
        // Clearing population as well makes the equality check in shards fail, so a full rebuild
        // follows rather than only a timestamp refresh.
        sampled = Double.NEGATIVE_INFINITY;
        population = null;
    }

    /**
     * huge is left unchanged; shards assigns it right after calling this.
     */
    static void reset() {
        paths.clear();
        seeds.clear();
        rocks = List.of();
        groups = null;
        catalog = null;
        system = -1;
        invalidate();
    }

    /**
     * validateCache expects an equal ArrayList copy to get null, so callers must pass the exact
     * list that shards returned.
     */
    static RingPopulationGroups<ImpactPacket.Shard> groupsFor(List<ImpactPacket.Shard> snapshot) {
        return groups != null && groups.owns(snapshot) ? groups : null;
    }

    /** Fixture-only capture of the ring cache for the positive camera. */
    static ValidationState validationState() {
        // Needs the stellarascent.hugeClientValidation system property set to true and no GPU
        // timing measurement in progress.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
            || GpuFrameTimings.measuring()) {
            throw new IllegalStateException("Ring population rollback is post-timing fixture-only");
        }
        return new ValidationState();
    }

    static List<ImpactPacket.Shard> shards(Vec3 observer) {
        if (!ClientUniverse.active()) return List.of();
        var spec = ClientUniverse.catalog();
        int id = ClientUniverse.system();
        // The catalog is compared by identity, so a new catalog object resets the cache even when
        // its contents are equal.
        if (catalog != spec || system != id || huge != ClientHugeWorld.enabled()) {
            reset();
            catalog = spec;
            system = id;
            huge = ClientHugeWorld.enabled();
        }
        double time = StellarRenderClock.seconds();
        // Example: sampled at 10.00 s, a call at 10.20 s returns the cached list, while a call at
        // 10.25 s or at a time before 10.00 s resamples.
        if (time >= sampled && time - sampled < 0.25) return rocks;
        var bodies = spec.system(id).bodies();
        var chosenBodies = new ArrayList<Integer>();
        // Body 0 is never considered; only alive bodies that have rings count.
        for (int body = 1; body < bodies.size(); body++) {
            if (ImpactRuntime.alive(id, body) && PlanetaryRings.of(bodies.get(body)) != null) {
                double r = ImpactRuntime.radius(id, body, bodies.get(body).radiusBlocks())
                    / AU_IN_BLOCKS;
                // With the telescope active every ringed body qualifies; otherwise radius over
                // distance, with the distance floored at the radius, must reach 8.0e-5.
                if (StellarTelescope.active() || r / Math.max(r, ClientUniverse.body(body)
                    .distanceTo(observer)) >= 8.0e-5) chosenBodies.add(body);
            }
        }
        long tracked = StellarTelescope.rockId();
        // The key is minus radius over distance, so larger apparent size sorts first; the
        // telescope target and the tracked ring rock's body get -1.0, which puts them ahead of any
        // body whose ratio is below 1.
        chosenBodies.sort(Comparator.comparingDouble(body ->
            body == StellarTelescope.target()
                || RingAsteroids.contains(tracked)
                && RingAsteroids.body(tracked) == body ? -1.0 :
            -ImpactRuntime.radius(id, body, bodies.get(body).radiusBlocks())
                / Math.max(1.0e-30, ClientUniverse.body(body).distanceTo(observer))
                / AU_IN_BLOCKS));
        // Only the first three bodies get rocks; mass and radius come from ImpactRuntime, so a
        // body changed by an impact yields a different Population and forces a rebuild.
        var nextPopulation = chosenBodies.stream().limit(3).map(body -> new Population(body,
            ImpactRuntime.mass(id, body, bodies.get(body).mass()),
            ImpactRuntime.radius(id, body, bodies.get(body).radiusBlocks()) / AU_IN_BLOCKS)).toList();
        // Same bodies with the same mass and radius: rocks, groups and paths are kept, and only
        // the quarter-second window restarts.
        if (nextPopulation.equals(population)) {
            sampled = time;
            return rocks;
        }
        population = nextPopulation;
        var next = new ArrayList<ImpactPacket.Shard>();
        var nextRanges = new ArrayList<RingPopulationGroups.Group>();
        paths.clear();
        seeds.clear();
        // Orbits are evaluated at the impact clock, not at the render time used for resampling.
        double abs = ClientImpacts.time();
        for (var m : nextPopulation) {
            int groupStart = next.size();
            int body = m.body;
            var belt = PlanetaryRings.of(bodies.get(body));
            double r = m.radius;
            double planetMass = m.mass;
            Vec3 anchor = ClientUniverse.body(body);
            Vec3 anchorVelocity = ClientUniverse.bodyVelocity(body);
            // Each belt has 2048 slots, and a slot's seed is recorded before the removed check.
            for (int index = 0; index < 2048; index++) {
                seeds.add(RingAsteroids.seed(belt, index));
                if (ClientAsteroidBelt.removed(id, RingAsteroids.slot(body, index))) continue;
                var orbit = RingAsteroids.orbit(belt, index, planetMass, r);
                var g = orbit.at(abs);
                // Rock ids are -1 minus the slot, so slot 0 gives -1 and slot 5 gives -6; resolve
                // recovers the slot as -id - 1.
                long rockId = -1L - RingAsteroids.slot(body, index);
                next.add(new ImpactPacket.Shard(rockId, g.radius(), anchor.add(g.position()),
                    anchorVelocity.add(g.velocity()),
                    RingAsteroids.material(belt, index).color(), false, -1.0e12,
                    RingAsteroids.seed(belt, index)));
                paths.put(rockId, new Path(body, orbit));
            }
            // A body whose slots are all removed gets no group, so every group is non-empty.
            if (next.size() > groupStart) {
                nextRanges.add(new RingPopulationGroups.Group(body, groupStart, next.size()));
            }
        }
        sampled = time;
        rocks = List.copyOf(next);
        // Groups are captured over the immutable copy so that groupsFor matches the list callers
        // receive; each shard's body is derived again from its id.
        groups = RingPopulationGroups.capture(
            rocks, nextRanges, shard -> RingAsteroids.body(shard.id()));
        return rocks;
    }

    static boolean ringRock(ImpactPacket.Shard shard) {
        // Matches by id or by terrain seed, so a shard carrying a sampled ring seed counts even
        // when its id is different.
        return RingAsteroids.contains(shard.id()) || seeds.contains(shard.terrainSeed());
    }

    static Vec3 position(ImpactPacket.Shard shard, double time) {
        // Shards without a path keep their packet position; otherwise the orbit is evaluated at
        // the given time around the body's current center.
        Path path = paths.get(shard.id());
        return path == null ? shard.position()
            : ClientUniverse.body(path.body).add(path.orbit.position(time));
    }

    static Vec3 position(ImpactPacket.Shard shard, double time, SkyBodyLighting lighting) {
        // Takes the body center from the given lighting frame, so rock positions agree with that
        // frame.
        Path path = paths.get(shard.id());
        return path == null ? shard.position()
            : lighting.position(path.body).add(path.orbit.position(time));
    }

    static Vec3 velocity(ImpactPacket.Shard shard, double time) {
        Path path = paths.get(shard.id());
        return path == null ? shard.velocity()
            : ClientUniverse.bodyVelocity(path.body).add(path.orbit.at(time).velocity());
    }

    static TelescopeRocks.Target resolve(long id, long seed) {
        // Returns null for ids outside the ring range, removed slots, out-of-range or dead bodies,
        // bodies without rings, or a seed that no longer matches the slot.
        if (!RingAsteroids.contains(id) || ClientAsteroidBelt.removed(
            ClientUniverse.system(), (int) (-id - 1L))) return null;
        int body = RingAsteroids.body(id);
        int index = RingAsteroids.index(id);
        var bodies = ClientUniverse.catalog().system(ClientUniverse.system()).bodies();
        if (body >= bodies.size()
            || !ImpactRuntime.alive(ClientUniverse.system(), body)) return null;
        var planet = bodies.get(body);
        var belt = PlanetaryRings.of(planet);
        if (belt == null || seed != RingAsteroids.seed(belt, index)) return null;
        double r = ImpactRuntime.radius(ClientUniverse.system(), body, planet.radiusBlocks())
            / AU_IN_BLOCKS;
        // Computes the grain directly rather than reading paths, so it also works for rocks
        // outside the current population.
        var g = RingAsteroids.grain(belt, index,
            ImpactRuntime.mass(ClientUniverse.system(), body, planet.mass()), r,
            ClientImpacts.time());
        return new TelescopeRocks.Target(id, seed, g.radius(),
            ClientUniverse.body(body).add(g.position()),
            RingAsteroids.material(belt, index).color());
    }

    /**
        Checks the per-frame cache: an unchanged population is reused with its exact group
        owner, cached positions and velocities match the precise orbit, targets resolve by
        identity, and invalidation rebuilds the list and groups without reseeding.
     */
    static void validateCache(Vec3 observer) {
        // Forces two resamples in a row; the second must find an equal population and return the
        // identical list and group owner.
        sampled = Double.NEGATIVE_INFINITY;
        var first = shards(observer);
        var firstGroups = groupsFor(first);
        sampled = Double.NEGATIVE_INFINITY;
        var second = shards(observer);
        if (first.isEmpty() || first != second) {
            throw new IllegalStateException("Unchanged ring population was rebuilt");
        }
        if (firstGroups == null || firstGroups != groupsFor(second)) {
            throw new IllegalStateException("Unchanged ring population lost its exact group owner");
        }
        int expected = 0;
        var seen = new BitSet();
        for (var group : firstGroups.groups()) {
            // Groups must tile the list from index 0 in order, each one non-empty and each body
            // appearing only once.
            if (group.fromInclusive() != expected || group.toExclusive() <= expected
                || seen.get(group.body())) {
                throw new IllegalStateException("Ring groups changed compressed population order");
            }
            seen.set(group.body());
            for (int i = expected; i < group.toExclusive(); i++) {
                if (RingAsteroids.body(first.get(i).id()) != group.body()) {
                    throw new IllegalStateException("Ring group changed shard body");
                }
            }
            expected = group.toExclusive();
        }
        if (expected != first.size()
            || groupsFor(new ArrayList<>(first)) != null) {
            throw new IllegalStateException("Ring metadata must cover and own only the exact immutable population");
        }
        double abs = ClientImpacts.time();
        int checked = 0;
        // The stride gives roughly 64 checks: with 4000 shards the step is 62, and indices 0 to
        // 3968 make 65 checks; with fewer than 64 shards every shard is checked.
        for (int i = 0; i < first.size(); i += Math.max(1, first.size() / 64)) {
            var shard = first.get(i);
            int body = RingAsteroids.body(shard.id());
            int slot = RingAsteroids.index(shard.id());
            var planet = (UniverseCatalog.BodySpec) ClientUniverse.catalog()
                .system(system).bodies().get(body);
            var belt = PlanetaryRings.of(planet);
            var expectedGrain = RingAsteroids.grain(belt, slot,
                ImpactRuntime.mass(system, body, planet.mass()),
                ImpactRuntime.radius(system, body, planet.radiusBlocks()) / AU_IN_BLOCKS, abs);
            double positionError = position(shard, abs).distanceTo(
                ClientUniverse.body(body).add(expectedGrain.position()));
            double velocityError = velocity(shard, abs).distanceTo(
                ClientUniverse.bodyVelocity(body).add(expectedGrain.velocity()));
            // The 1.0e-14 tolerance requires the cached path to reproduce the direct grain almost
            // exactly.
            if (positionError > 1.0e-14 || velocityError > 1.0e-14
                || resolve(shard.id(), shard.terrainSeed()) == null) {
                throw new IllegalStateException("Cached ring lost its precise orbit/optical identity");
            }
            checked++;
        }

        var beforeSeeds = first.stream().map(ImpactPacket.Shard::terrainSeed).toList();
        // After invalidate the list must be a new object with its seeds in the same order, and the
        // old list must no longer get groups.
        invalidate();
        var regenerated = shards(observer);
        if (regenerated == first
            || !beforeSeeds.equals(regenerated.stream()
            .map(ImpactPacket.Shard::terrainSeed).toList())
            || groupsFor(first) != null
            || groupsFor(regenerated) == null) {
            throw new IllegalStateException("Ring invalidation changed identities or retained stale groups");
        }
        StellarAscent.LOGGER.info("RING POPULATION CACHE PASSED: {} stable identities; {} precise orbit/velocity/optical checks; invalidation rebuilds without reseeding", first.size(), checked);
    }

    /**
     * Divisor applied to every block radius before it is compared with distances or passed to ring
     * orbits; ClientStellarLight uses the same value.
     */
    private static final double AU_IN_BLOCKS = 4_508_364.648312666;

    private ClientRingAsteroids() {
    }
}
