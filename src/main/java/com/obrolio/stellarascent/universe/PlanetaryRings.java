/*
 * Decides which planets have ring belts, describes each belt's plane, density and colour, and
 * derives individual particle orbits from a belt and a particle index. of caches the possibly
 * absent Belt per body, and orbit caches each Orbit per belt, index, mass and scale. Both caches
 * are size-capped access-ordered maps guarded by the class lock. grain turns a cached orbit into a
 * position and velocity at a given time, and intersects tests a motion segment against the belt's
 * thin slab.
 */
package com.obrolio.stellarascent.universe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/** Deterministic rare ring belts and ring-only particle orbits. */
public final class PlanetaryRings {
    /**
     * An access-ordered LinkedHashMap used as a least-recently-used cache that evicts once more
     * than 512 bodies are held. Optional.empty records bodies already found to have no belt,
     * because computeIfAbsent does not store a null result.
     */
    private static final Map<UniverseCatalog.BodySpec, Optional<Belt>> CACHE = new LinkedHashMap<>(512, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<UniverseCatalog.BodySpec, Optional<Belt>> eldest) {
            return size() > 512; }
    };

    public record Belt(long seed, double inner, double outer, double tilt, double node,
                       double ice) {
        public Quaterniond plane() { return new Quaterniond().rotateY(node).rotateZ(tilt); }
        /**
         * Fractions outside 0..1 have no density. A gap within 0.026 of fraction 0.58 is cut to
         * 4%, and elsewhere a sine banding varies density between 0.36 and 1.
         */
        public double density(double fraction) {
            if (fraction < 0 || fraction > 1) return 0;
            double cassini = Math.abs(fraction - .58) < .026 ? .04 : 1;
            return cassini * (.36 + .64 * Math.pow(Math.sin(fraction * 83 + seed % 13), 2));
        }
        public int color(double fraction) {
            // Brightness is ice plus a ±0.15 ripple, clamped to 0..1, and is packed as 0xRRGGBB.
            // Brightness 0 gives (113, 98, 82) and brightness 1 gives (224, 235, 241).
            double brightness = Math.clamp(ice + Math.sin(fraction * 25) * .15, 0, 1);
            return ((int)(113 + 111 * brightness) << 16)
                | ((int)(98 + 137 * brightness) << 8)
                | (int)(82 + 159 * brightness);
        }
        /**
         * A point at the given radius and angle in the ring plane, where angle 0 lies along the
         * rotated x axis.
         */
        public Vec3 at(double radius, double angle) {
            return UniverseTravel.rotate(plane(),
                new Vec3(radius * Math.cos(angle), 0, radius * Math.sin(angle)));
        }
    }

    /**
     * Synchronized because get on an access-ordered map reorders entries. Returns null for bodies
     * without rings.
     */
    public static synchronized Belt of(UniverseCatalog.BodySpec body) {
        return CACHE.computeIfAbsent(body, b -> Optional.ofNullable(create(b))).orElse(null);
    }

    private static Belt create(UniverseCatalog.BodySpec body) {
        // Non-planets and the body named Aster never have rings.
        if (body.kind() != UniverseCatalog.Kind.PLANET || body.name().equals("Aster")) return null;
        var r = new java.util.SplittableRandom(ProceduralUniverse.mix(body.terrainSeed()
            ^ 0x52494E4753L));
        boolean saturn = body.name().equals("Planet 0-6");
        // Planet 0-6 always gets a belt, with a fixed 26.7° tilt and ice 0.96. Other planets keep
        // one only when the first draw is at most 0.38.
        if (!saturn && r.nextDouble() > .38) return null;
        // Inner edge 4.5..5 and outer edge 1..3 beyond it, both in multiples of the radiusAU later
        // passed to orbit.
        double inner = 4.5 + r.nextDouble() * .5, outer = inner + 1 + r.nextDouble() * 2;
        return new Belt(body.terrainSeed(), inner, outer, saturn ? Math.toRadians(26.7)
            : r.nextDouble(.1, 1.3), r.nextDouble(Math.PI * 2), saturn ? .96 : r.nextDouble(.1, 1));
    }

    /**
     * Angular speed is the circular orbital speed divided by the orbit radius.
     */
    public static double angularSpeed(double mass, double radiusAU) {
        return OrbitalField.circularSpeed(mass, radiusAU) / radiusAU;
    }

    /**
     * Valid particle ids are 0 through 262,143.
     */
    public static final int PARTICLES = 262_144;
    public record Grain(Vec3 position, Vec3 velocity, double radius, int color) {}
    public record Orbit(double radius, double speed, double phase, double rockRadius,
                        int color, Vec3 axisX, Vec3 axisZ) {
        public Vec3 position(double time) {
            // Only time·speed is reduced modulo 2π, because % binds tighter than +. This keeps the
            // angle small even at large times.
            double angle = phase + time * speed % (Math.PI * 2);
            return position(Math.cos(angle), Math.sin(angle));
        }
        /**
         * Maps the planar coordinates (x, z) onto the belt's in-plane basis vectors axisX and
         * axisZ.
         */
        private Vec3 position(double cos, double sin) {
            double x = radius * cos, z = radius * sin;
            return new Vec3(axisX.x * x + axisZ.x * z, axisX.y * x + axisZ.y * z,
                axisX.z * x + axisZ.z * z);
        }
        public Grain at(double time) {
            double angle = phase + time * speed % (Math.PI * 2);
            double cos = Math.cos(angle), sin = Math.sin(angle);
            // The time derivative of the circle: a tangential speed of radius·speed, perpendicular
            // to the position.
            double vx = -radius * speed * sin, vz = radius * speed * cos;
            return new Grain(position(cos, sin),
                new Vec3(axisX.x * vx + axisZ.x * vz, axisX.y * vx + axisZ.y * vz,
                    axisX.z * vx + axisZ.z * vz), rockRadius, color);
        }
    }

    /**
     * Record equality covers the belt and both doubles, so a different mass or scale gets its own
     * cached orbit.
     */
    private record OrbitKey(Belt belt, int id, double mass, double radiusAU) {}
    /**
     * Least-recently-used cache holding at most 16,384 orbits, far fewer than the 262,144 ids per
     * belt.
     */
    private static final Map<OrbitKey, Orbit> ORBITS = new LinkedHashMap<>(8_192, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<OrbitKey, Orbit> eldest) {
            return size() > 16_384; }
    };

    /** Deterministically synthesizes and caches one ring fragment's orbit. */
    public static synchronized Orbit orbit(Belt belt, int id, double mass, double radiusAU) {
        if (id < 0 || id >= PARTICLES) throw new IllegalArgumentException("Grain index");
        return ORBITS.computeIfAbsent(new OrbitKey(belt, id, mass, radiusAU), key -> {
            // Seeded from the belt seed and the id only, so an id always yields the same fraction,
            // phase and size.
            var r = new java.util.SplittableRandom(ProceduralUniverse.mix(belt.seed
                ^ id * -7046029254386353131L));
            double fraction = r.nextDouble();
            double radius = radiusAU * (belt.inner + (belt.outer - belt.inner) * fraction);
            double phase = r.nextDouble(Math.PI * 2);
            return new Orbit(radius, angularSpeed(mass, radius), phase,
                radiusAU * (.0001 + .003 * Math.pow(r.nextDouble(), 4)), belt.color(fraction),
                belt.at(1, 0), belt.at(1, Math.PI / 2));
        });
    }

    public static Grain grain(Belt belt, int id, double mass, double radiusAU, double time) {
        return orbit(belt, id, mass, radiusAU).at(time);
    }

    /** Tests whether a travel segment reaches the thin ring slab, so fast travel cannot tunnel through it. */
    public static boolean intersects(Belt belt, double radiusAU, Vec3 local, Vec3 nextLocal) {
        // A segment whose two endpoints both lie just inside the inner edge cannot touch the ring.
        double insideRadius = radiusAU * (belt.inner - .01);
        if (local.lengthSqr() < insideRadius * insideRadius
            && nextLocal.lengthSqr() < insideRadius * insideRadius) return false;
        Vec3 normal = UniverseTravel.rotate(belt.plane(), new Vec3(0, 1, 0));
        // Signed distances of the two endpoints from the ring plane along its normal.
        double before = local.dot(normal), after = nextLocal.dot(normal);
        // The slab's half-thickness is 1% of radiusAU.
        double limit = radiusAU * .01;
        // It is false when both endpoints are strictly on the same side beyond the slab, or when
        // the part of the segment inside the slab stays beyond the outer edge; a segment that
        // jumps across it is still caught.
        if ((before > limit && after > limit) || (before < -limit && after < -limit)) return false;
        double outsideRadius = radiusAU * (belt.outer + .01);
        double t0 = 0, t1 = 1;
        // Clips the segment parameter to the part inside the slab. A segment parallel to the plane
        // keeps the full range 0..1, since it already passed the same-side test above.
        if (before != after) {
            double ta = (limit - before) / (after - before), tb = (-limit - before) / (after - before);
            t0 = Math.max(0, Math.min(ta, tb));
            t1 = Math.min(1, Math.max(ta, tb));
        }
        Vec3 delta = nextLocal.subtract(local);
        double lengthSqr = delta.lengthSqr();
        // Takes the point of the clipped segment nearest the planet centre, using t0 for a
        // zero-length move. A hit means that point lies within the outer edge plus 0.01.
        double t = lengthSqr == 0 ? t0 : Math.clamp(-local.dot(delta) / lengthSqr, t0, t1);
        return local.add(delta.scale(t)).lengthSqr() <= outsideRadius * outsideRadius;
    }

    private PlanetaryRings() {}
}
