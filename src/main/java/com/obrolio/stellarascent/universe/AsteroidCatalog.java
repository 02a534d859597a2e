/*
 * Builds, caches and queries the collidable asteroid targets of each star system: seeded belt
 * rocks that have not been removed, plus impact fragments. targets() is the hub, and find,
 * contacts and the command code all read from it. Its cache entry is reused only while the owner
 * data, seed, world-size flag and simulation tick all match, and the belt itself is kept across
 * tick changes. find resolves an id by its sign; firstHit sweeps a motion segment against each
 * target's moving entry sphere; contacts promotes belt rocks that are headed into a body. reset
 * and invalidate clear the shared cache or mark an entry stale.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Targets for belt asteroids and impact fragments. */
public final class AsteroidCatalog {
    /**
     * A collidable body whose radius is in blocks; belt rocks carry id -1 minus their index. A
     * null motion means straight-line drift from state, and a ring motion overrides both position
     * and velocity.
     */
    public record Target(int system, long id, long seed, double radius, ImpactMaterial material,
            OrbitalGravity.State state, RingMotion motion) {
        /**
         * Leaves motion null, so position extrapolates linearly from state.
         */
        public Target(int system, long id, long seed, double radius, ImpactMaterial material, OrbitalGravity.State state) {
            this(system, id, seed, radius, material, state, null);
        }

        /**
         * Block radius rounded up and clamped to 2..128; a radius of 0.5 gives 2 and a radius of
         * 300 gives 128.
         */
        public int localRadius() { return (int) Math.clamp(Math.ceil(radius), 2, 128); }

        /**
         * True radius per local block, e.g. 300/128 ≈ 2.34 for a large rock and 0.5/2 = 0.25 for a
         * tiny one.
         */
        public double scale() { return radius / localRadius(); }

        /** Entry sphere radius in universe units: a proportional margin plus a fixed pocket
         * of local blocks. */
        public double entryRadius() {
            // For a radius of 10 (scale 1) this is 18 + 8 = 26 blocks, then divided by the same
            // factor used elsewhere to turn universe units into blocks.
            return (radius * 1.8 + scale() * 8.0) / 4.508364648312666E06;
        }

        /**
         * Without a ring motion, the position is the state position plus velocity times age.
         */
        public Vec3 position(double age) {
            return motion == null ? CollisionPhysics.position(state).add(CollisionPhysics.velocity(state).scale(age))
                    : motion.position(age);
        }

        public Vec3 velocity(double age) {
            return motion == null ? CollisionPhysics.velocity(state) : motion.velocity(age);
        }

        /**
         * Builds a straight-line state that, extrapolated linearly to this age, lands on the ring
         * position: position(age) − velocity(age)·age. The mass comes from the stored state.
         */
        public OrbitalGravity.State epochState(double age) {
            return motion == null ? state
                    : CollisionPhysics.state(state.mass(), position(age).subtract(velocity(age).scale(age)), velocity(age));
        }
    }

    /** Motion along a ring orbit around a moving anchor body. */
    public record RingMotion(PlanetaryRings.Orbit orbit, OrbitalGravity.State anchor, double seconds) {
        /**
         * The anchor drifts linearly, and the ring offset is sampled at seconds + age, so seconds
         * sets the orbit phase at age zero.
         */
        public Vec3 position(double age) {
            return CollisionPhysics.position(anchor).add(CollisionPhysics.velocity(anchor).scale(age))
                    .add(orbit.at(seconds + age).position());
        }

        public Vec3 velocity(double age) {
            return CollisionPhysics.velocity(anchor).add(orbit.at(seconds + age).velocity());
        }
    }

    /**
     * Inputs that a cached target list was built from. Freshness is checked against tick; the belt
     * is reused across ticks.
     */
    private record Cached(UniverseSavedData owner, long seed, long tick, boolean huge, AsteroidBelt belt, List<Target> targets) {}
    /**
     * The access-ordered map (third argument true) evicts the least recently used system once more
     * than 8 are cached.
     */
    private static final Map<Integer, Cached> CACHE = new LinkedHashMap<>(8, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Integer, Cached> e) { return size() > 8; }
    };

    public static List<Target> targets(UniverseSavedData data, int system) {
        Cached old = CACHE.get(system);
        // A full cache hit needs the same data object, seed, world-size flag and simulation tick.
        if (old != null && old.owner == data && old.seed == data.seed() && old.huge == data.hugeWorld() && old.tick == data.simTick())
            return old.targets;
        // Reusing the belt needs only a matching seed and world-size flag, so a tick or owner
        // change skips the belt rebuild.
        AsteroidBelt belt = old != null && old.seed == data.seed() && old.huge == data.hugeWorld()
                ? old.belt : AsteroidBelt.create(data.catalog(), system, data.hugeWorld());
        ArrayList<Target> result = new ArrayList<>(2048);
        OrbitalGravity.State star = data.body(system, 0);
        // A star with no positive mass contributes no belt rocks; only fragments are listed then.
        if (star.mass() > 0) for (AsteroidBelt.Rock rock : belt.rocks()) {
            if (data.beltRemoved(system, rock.index())) continue;
            // Index 0 becomes id -1 and index 5 becomes -6. Belt ids stay negative and apart from
            // the positive fragment ids, and removed rocks leave gaps.
            result.add(new Target(system, -1L - rock.index(), rock.seed(), rock.radius(), rock.material(),
                    rock.state(star, data.seconds())));
        }
        for (CelestialImpacts.Fragment f : data.impacts(system).fragments()) {
            // Fragment radii are in universe units; convert to blocks.
            result.add(new Target(system, f.id(), f.terrainSeed(), f.radius() * 4.508364648312666E06,
                    f.material(), f.state()));
        }
        // One immutable list is both cached and returned to every caller.
        List<Target> frozen = List.copyOf(result);
        CACHE.put(system, new Cached(data, data.seed(), data.simTick(), data.hugeWorld(), belt, frozen));
        return frozen;
    }

    public static Target find(UniverseSavedData data, int system, long id, long seed) {
        if (id > 0) {
            CelestialImpacts.Fragment f = data.impacts(system).fragment(id);
            // The seed must match as well as the id; otherwise the fragment counts as a different
            // one.
            if (f != null && f.terrainSeed() == seed)
                return new Target(system, id, seed, f.radius() * 4.508364648312666E06, f.material(), f.state());
            // Fall back to a fragment with the same seed in any system with impacts.
            for (int other : data.impactSystems())
                for (CelestialImpacts.Fragment shard : data.impacts(other).fragments())
                    if (shard.terrainSeed() == seed)
                        return new Target(other, shard.id(), seed, shard.radius() * 4.508364648312666E06,
                                shard.material(), shard.state());
            // An unresolved positive id returns null without trying the ring, meteor or belt
            // lookups.
            return null;
        }
        // Zero and negative ids are tried against ring asteroids, then meteors, before belt rocks.
        Target ringTarget = RingAsteroids.find(data, system, id, seed);
        if (ringTarget != null) return ringTarget;
        Target meteor = MeteorCatalog.find(data, system, id, seed);
        if (meteor != null) return meteor;
        // Belt rock IDs run from -1 down to -2048.
        if (id >= -2048L)
            for (Target t : targets(data, system)) if (t.id == id && t.seed == seed) return t;
        // The final fallback matches on seed alone and returns that fragment's own system and id.
        for (int otherSystem : data.impactSystems())
            for (CelestialImpacts.Fragment f : data.impacts(otherSystem).fragments())
                if (f.terrainSeed() == seed)
                    return new Target(otherSystem, f.id(), seed, f.radius() * 4.508364648312666E06,
                            f.material(), f.state());
        return null;
    }

    public record Hit(Target target, double fraction, Vec3 point) {}
    /**
     * Returns the target whose entry sphere the from→to segment enters earliest, at a fraction
     * below max. Each target's motion over 0.05 of age is subtracted from the end point, so the
     * sphere stays still in the relative frame.
     */
    public static Hit firstHit(List<Target> targets, Vec3 from, Vec3 to, double age, double max) {
        Target best = null; double tMax = max;
        for (Target target : targets) {
            OrbitalGravity.State s = target.state;
            Vec3 center = target.position(age);
            Vec3 velocity = target.position(age + 0.05).subtract(center);
            // Relative to the moving center, the segment runs from 'from' to 'to' minus the target's step.
            double hit = TravelIntersection.firstSphereEntry(from.x - center.x, from.y - center.y,
                    from.z - center.z, to.x - center.x - velocity.x, to.y - center.y - velocity.y,
                    to.z - center.z - velocity.z, 0, 0, 0, target.entryRadius());
            // Already overlapping but moving apart: not a new entry.
            if (hit == 0.0 && leaving(target, from, to, center, velocity)) continue;
            // The strict comparison keeps the earlier target in list order when two fractions tie.
            if (hit >= 0 && hit < tMax) { tMax = hit; best = target; }
        }
        if (best == null) return null;
        // The entry point is recomputed only for the winner, with the same relative segment, and
        // then offset back by the center.
        Vec3 center = best.position(age);
        Vec3 start = from.subtract(center), relative = to.subtract(center)
                .subtract(best.position(age + 0.05).subtract(center));
        TravelIntersection.Entry entry = TravelIntersection.sphereEntry(start, relative,
                Vec3.ZERO, best.entryRadius());
        return new Hit(best, tMax, center.add(entry.point()));
    }

    /** True when the start lies outside the solid core and the relative motion increases separation. */
    private static boolean leaving(Target target, Vec3 from, Vec3 to, Vec3 center, Vec3 velocity) {
        Vec3 start = from.subtract(center), relative = to.subtract(from).subtract(velocity);
        double solidRadius = (target.radius * 1.25 + target.scale() * 2.0) / 4.508364648312666E06;
        return start.lengthSqr() > solidRadius * solidRadius && start.dot(relative) > 0;
    }

    /**
     * Also clears the meteor catalog, so both caches rebuild together.
     */
    public static void reset() {
        CACHE.clear();
        MeteorCatalog.reset();
    }

    /** Forces this system's targets to be rebuilt on the next lookup, keeping the cached belt. */
    public static void invalidate(int system) {
        MeteorCatalog.invalidate(system);
        Cached old = CACHE.get(system);
        // A tick of Long.MIN_VALUE fails the next freshness check unless simTick equals it. Seed
        // and world-size flag are kept so the belt is reused.
        if (old != null) CACHE.put(system, new Cached(old.owner, old.seed, Long.MIN_VALUE, old.huge, old.belt, List.of()));
    }

    /** Promotes belt rocks that are about to enter a body of the system, at most two per call. */
    public static void contacts(UniverseSavedData data, int system) {
        if (!data.impacts(system).canReceive()) return;
        List<Target> rocks = targets(data, system);
        if (rocks.isEmpty()) return;
        OrbitalGravity.State star = data.body(system, 0);
        double minDistance = Double.POSITIVE_INFINITY, maxDistance = 0;
        // The radial band of belt rocks around the star; fragments (positive ids) are excluded.
        for (Target rock : rocks) if (rock.id < 0) {
            double distance = CollisionPhysics.position(rock.state).distanceTo(CollisionPhysics.position(star));
            minDistance = Math.min(minDistance, distance);
            maxDistance = Math.max(maxDistance, distance);
        }
        record Body(OrbitalGravity.State state, double radius) {}
        ArrayList<Body> planets = new ArrayList<>();
        for (int i = 0; i < data.catalog().system(system).bodies().size(); i++) {
            OrbitalGravity.State body = data.body(system, i);
            if (body.mass() <= 0) continue;
            double radius = data.impacts(system).radius(i);
            double distance = CollisionPhysics.position(body).distanceTo(CollisionPhysics.position(star));
            double closure = CollisionPhysics.velocity(body).subtract(CollisionPhysics.velocity(star)).length();
            // A body is kept when its distance from the star, widened by its radius and its speed
            // relative to the star, overlaps the band.
            if (distance + radius + closure >= minDistance && distance - radius - closure <= maxDistance)
                planets.add(new Body(body, radius));
        }
        // Promotion budget: the method returns after the second success.
        int local = 2;
        for (Target rock : rocks) if (rock.id < 0)
            for (Body planet : planets) {
                OrbitalGravity.State r = rock.state, p = planet.state;
                double dx = r.x() - p.x(), dy = r.y() - p.y(), dz = r.z() - p.z();
                double rvx = r.vx() - p.vx(), rvy = r.vy() - p.vy(), rvz = r.vz() - p.vz();
                double combined = planet.radius + rock.radius / 4.508364648312666E06;
                // A cheap per-axis reject: the rock is skipped when the gap on any axis exceeds
                // the combined radius plus that axis's relative step.
                if (Math.abs(dx) > combined + Math.abs(rvx)
                        || Math.abs(dy) > combined + Math.abs(rvy)
                        || Math.abs(dz) > combined + Math.abs(rvz)) continue;
                // Sweeps one relative velocity step. The negated >= 0 test also skips a NaN
                // result.
                if (!(TravelIntersection.firstSphereEntry(dx, dy, dz, dx + rvx, dy + rvy, dz + rvz,
                        0, 0, 0, combined) >= 0)) continue;
                // A failed promotion (null) moves on to the next planet.
                if (data.promoteAsteroid(rock) == null) continue;
                if (--local == 0) return;
                // After a success the planet loop stops, so a rock is promoted at most once.
                break;
            }
    }

    private AsteroidCatalog() {}
}
