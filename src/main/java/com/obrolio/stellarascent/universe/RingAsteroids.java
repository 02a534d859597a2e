/*
 * Derives up to 2048 asteroids per ringed body from its belt, each with a stable negative id,
 * seed, material, mass and state at the current time. Ids encode body and index through slot.
 * field builds a whole belt and caches it per saved-data object and tick. find resolves one id
 * alone, nearby collects belts a segment crosses, and invalidate and reset drop cache entries.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Deterministic, independently-addressable embedded asteroids derived from an analytic ring belt. */
public final class RingAsteroids {
    public static final int COUNT = 2048;
    /**
     * 641 blocks of COUNT slots; ring slots use blocks 513 to 640, so bodies 0 to 127.
     */
    public static final int SLOTS = 641 * 2048;
    /**
     * Number of 64-bit words spanning SLOTS bits: 20512.
     */
    public static final int WORDS = SLOTS / Long.SIZE;

    /**
     * Body 1, index 5 gives 1050624 + 2048 + 5 = 1052677.
     */
    public static int slot(int body, int index) { return 513 * COUNT + body * COUNT + index; }

    /**
     * Ids are -1 - slot, so ring slots map to -1050625 down to -1312768.
     */
    public static boolean contains(long id) { return id < -513L*COUNT && id >= -641L*COUNT; }
    /**
     * Inverts the id. -1052678 gives 1052677 − 1050624 = 2053, so body 1; index gives 5. The cast
     * comes first, and the value fits an int within contains' range.
     */
    public static int body(long id) { return (int) (-id - 1 - 513L*COUNT) / COUNT; }
    public static int index(long id) { return (int) (-id - 1 - 513L*COUNT) % COUNT; }

    /**
     * find compares this value with the seed a caller kept.
     */
    public static long seed(PlanetaryRings.Belt b, int index) {
        return ProceduralUniverse.mix(b.seed() ^ 0x52494e47524f434bL ^
                index * -7046029254386353131L);
    }

    public static PlanetaryRings.Grain grain(PlanetaryRings.Belt b, int index, double planetGm,
            double planetRadius, double time) {
        return orbit(b, index, planetGm, planetRadius).at(time);
    }

    public static PlanetaryRings.Orbit orbit(PlanetaryRings.Belt b, int index, double planetGm,
            double planetRadius) {
        // Grain index maps to ring index index*128, so grain 3 uses 384.
        return PlanetaryRings.orbit(b, index * 128, planetGm, planetRadius);
    }

    public static ImpactMaterial material(PlanetaryRings.Belt b, int index) {
        // The top 53 bits scaled by 2^-53 give a uniform double in [0,1).
        double accent = (ProceduralUniverse.mix(seed(b, index) ^ 0x2e5L) >>> 11) * 0x1p-53;
        // The belt's ice share shifts by up to ±.175 and is clamped to [0,.95]: ice .5 with accent
        // .5 gives .4. Iron ranges from .018 to .053.
        double ice = Math.clamp(b.ice() * .8 + (accent - .5) * .35, 0, .95);
        double rock = 1 - ice, iron = .018 + .035 * accent, magnesium = .006,
            titanium = .001, cobalt = .0001, silicon = .002, carbon = .001,
            water = .0001;
        return new ImpactMaterial(rock, iron, magnesium, titanium, cobalt, silicon, carbon,
                water, ice);
    }

    public static AsteroidCatalog.Target target(int system, int body, int index,
            PlanetaryRings.Belt b, OrbitalGravity.State planet, double planetRadius, double time) {
        var g = grain(b, index, planet.mass(), planetRadius, time);
        double blocks = g.radius() * 4.508364648312666E06;
        ImpactMaterial material = material(b, index);
        // Same cube rule as planets in ProceduralUniverse.create, without the random factor.
        double mass = 3.0034900554444265e-06 * Math.pow(blocks / 192d, 3);
        // Absolute state is the planet's state plus the grain's motion relative to it.
        var state = CollisionPhysics.state(mass,
                CollisionPhysics.position(planet).add(g.position()),
                CollisionPhysics.velocity(planet).add(g.velocity()));
        return new AsteroidCatalog.Target(system, -1L - slot(body, index), seed(b, index),
                blocks, material, state,
                new AsteroidCatalog.RingMotion(orbit(b, index, planet.mass(), planetRadius),
                        planet, time));
    }

    private record Sample(UniverseSavedData owner, long tick, List<AsteroidCatalog.Target> rocks) {}
    /**
     * LRU of the 16 most recently used belts, in access order.
     */
    private static final Map<Long, Sample> CACHE = new LinkedHashMap<>(16, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Sample> e) { return size() > 16; }
    };

    public static List<AsteroidCatalog.Target> field(UniverseSavedData data, int system, int body) {
        // Body takes the low 7 bits, matching nearby's limit of 128; invalidate recovers the
        // system with >>> 7.
        long key = ((long) system << 7) | body;
        Sample cached = CACHE.get(key);
        // Reuse needs the same saved-data object by identity and the same tick.
        if (cached != null && cached.owner == data && cached.tick == data.simTick()) return cached.rocks;
        var b = PlanetaryRings.of(data.catalog().system(system).bodies().get(body));
        OrbitalGravity.State planet = data.body(system, body);
        // Empty results are not cached.
        if (b == null || planet.mass() <= 0) return List.of();
        ArrayList<AsteroidCatalog.Target> rocks = new ArrayList<>(COUNT);
        double bodyRadius = data.impacts(system).radius(body);
        // Removed grains are skipped, so list position differs from grain index; each target
        // carries its own id.
        for (int i = 0; i < COUNT; i++) if (!data.beltRemoved(system, slot(body, i)))
            rocks.add(target(system, body, i, b, planet, bodyRadius, data.seconds()));
        List<AsteroidCatalog.Target> result = List.copyOf(rocks);
        CACHE.put(key, new Sample(data, data.simTick(), result));
        return result;
    }

    /** Resolves a stable ring-grain ID without materializing its belt's other grains. */
    public static AsteroidCatalog.Target find(UniverseSavedData data, int system, long id,
            long expectedSeed) {
        // Returns null for a non-ring id, an out-of-range body, a removed grain, no belt, a seed
        // mismatch, or a massless body.
        if (!contains(id)) return null;
        int body = body(id), index = index(id);
        if (body >= data.catalog().system(system).bodies().size() ||
                data.beltRemoved(system, slot(body, index))) return null;
        var b = PlanetaryRings.of(data.catalog().system(system).bodies().get(body));
        // The seed check rejects an id whose belt now yields a different grain.
        if (b == null || seed(b, index) != expectedSeed || data.body(system, body).mass() <= 0)
            return null;
        return target(system, body, index, b, data.body(system, body),
                data.impacts(system).radius(body), data.seconds());
    }

    /** Adds only grains inside bands crossed by a finite ray segment. */
    public static void nearby(UniverseSavedData data, int system, Vec3 from, Vec3 to,
            List<AsteroidCatalog.Target> out) {
        List<UniverseCatalog.BodySpec> bodies = data.catalog().system(system).bodies();
        // Body 0 is the star in create's ordering. The 128 cap matches the 7-bit cache key.
        for (int body = 1; body < Math.min(bodies.size(), 128); body++) {
            var belt = PlanetaryRings.of(bodies.get(body));
            if (belt == null) continue;
            Vec3 center = CollisionPhysics.position(data.body(system, body));
            double bodyRadius = data.impacts(system).radius(body);
            // Both must pass: a band test in planet-relative coordinates, then a sphere test whose
            // radius is the belt's outer edge plus .02, scaled by bodyRadius.
            if (PlanetaryRings.intersects(belt, bodyRadius, from.subtract(center), to.subtract(center)) &&
                    MeteorField.intersects(from, to, center, bodyRadius * (belt.outer() + .02)))
                out.addAll(field(data, system, body));
        }
    }

    public static void invalidate(int system) {
        CACHE.keySet().removeIf(k -> (k >>> 7) == system);
    }

    public static void reset() { CACHE.clear(); }
    private RingAsteroids() {}
}
