/*
 * Builds deterministic star systems from a world seed and a system id, and places them in
 * light-year space. Ids start at 16 and are packed 64 per galaxy, so galaxy(id) is (id-16)/64 and
 * the index inside the galaxy is (id-16)%64. system() checks its arguments, builds a base system
 * with create(), then applies later passes by revision, and memoizes the result in a 128-entry LRU
 * cache guarded by the class lock. centerLY puts each system on a slowly turning shell around its
 * galaxy center, and nearestGalaxy maps a position to a bit-interleaved grid address.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.world.phys.Vec3;

/** Seeded procedural catalogue of star systems, grouped into galaxies of 64 systems. */
public final class ProceduralUniverse {
    /**
     * Pitch of the galaxy grid; nearestGalaxy divides by it and rounds to get the cell on each
     * axis.
     */
    public static final double GALAXY_SPACING_LY = 2_500_000d;

    /**
     * Revision is part of the key, so one system cached at two revisions takes two entries.
     */
    private record Key(long seed, long contentSeed, int system, int revision) { }

    /**
     * The third constructor argument true makes iteration follow access order, so computeIfAbsent
     * refreshes an entry and removeEldestEntry drops the least recently used one. Every access
     * goes through a method that holds the class lock.
     */
    private static final Map<Key, UniverseCatalog.SystemSpec> CACHE =
            new LinkedHashMap<>(64, .75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Key, UniverseCatalog.SystemSpec> e) {
                    return size() > 128;
                }
            };

    /** Returns a cached deterministic system. */
    public static UniverseCatalog.SystemSpec system(long seed, int id) { return system(seed, id, 5); }
    /** Returns a deterministic system inside an explicit catalogue revision. */
    public static synchronized UniverseCatalog.SystemSpec system(long seed, int id, int revision) {
        // Ids below 16 would break the galaxy arithmetic: id 15 gives (15-16)/64 = 0 under Java's
        // truncating division but an in-galaxy index of -1.
        if (id < 16 || id > UniverseCatalog.MAX_SYSTEM)
            throw new IllegalArgumentException("Invalid procedural address");
        if (revision < 1 || revision > 5)
            throw new IllegalArgumentException("Invalid catalogue revision");
        // The return value is ignored, so only the call's own effect matters, and it runs before
        // the content seed is read.
        GalaxyCoordinates.cell(seed, galaxy(id));
        // The key holds the raw world seed, because the center and the later passes depend on it,
        // and the galaxy content seed, which changes when the galaxy's mapping does.
        return CACHE.computeIfAbsent(new Key(seed, GalaxyCoordinates.contentSeed(seed, galaxy(id)),
                id, revision), k -> {
            // The passes stack in a fixed order, each taking the previous result. Revision 1 is
            // the raw create() output, 2 and 3 add CelestialDiversity.vary, 4 adds
            // SeededArchitecture, and 5 adds ProceduralOrbits.
            UniverseCatalog.SystemSpec system = revision == 1 ? create(seed, id)
                    : CelestialDiversity.vary(create(seed, id));
            if (revision >= 4) system = SeededArchitecture.generate(seed, system);
            return revision >= 5 ? ProceduralOrbits.generate(seed, system) : system;
        });
    }

    /**
     * Each step is an xor with a right shift or a multiply by an odd constant, and each is
     * invertible over 64 bits, so distinct inputs give distinct outputs. Nearby seeds still yield
     * unrelated random streams.
     */
    public static long mix(long n) {
        n = (n ^ (n >>> 30)) * -4658895280553007687L;
        n = (n ^ (n >>> 27)) * -7723592293110705685L;
        return n ^ (n >>> 31);
    }

    /** Regenerates the central star of a system for the given catalogue revision. */
    public static UniverseCatalog.BodySpec star(long seed, int id, int revision) {
        if (id < 16 || id > UniverseCatalog.MAX_SYSTEM
                || revision < 1 || revision > 5)
            throw new IllegalArgumentException("Invalid stellar address");
        // This is the same seed as in create(), and the first draws (mass, then the body seed)
        // come in the same order, so this rebuilds create()'s star without building planets.
        // Mapped galaxies use the in-galaxy index and others the whole id: id 80 uses 0 when
        // mapped, 80 otherwise.
        long contentSeed = GalaxyCoordinates.contentSeed(seed, galaxy(id)) ^
                (GalaxyCoordinates.mapped(seed, galaxy(id)) ? (id - 16) % 64 : id) *
                -7046029254386353131L;
        SplittableRandom r = new SplittableRandom(mix(contentSeed));
        double mass = r.nextDouble(.4,1.8);
        var base = body(id, 0, "Star " + id, UniverseCatalog.Kind.STAR, -1, mass,
                20966.00219745723 * Math.pow(mass, .8), 0,0,0, r.nextLong());
        return revision == 1 ? base : CelestialDiversity.star(base);
    }

    /**
     * The order of draws fixes every body: star mass, star seed, planet count, then for each
     * planet its radius, mass factor, inclination, phase, seed and moon count, then each moon's
     * draws. Reordering them changes every later body for a seed.
     */
    private static UniverseCatalog.SystemSpec create(long seed, int id) {
        long contentSeed = GalaxyCoordinates.contentSeed(seed, galaxy(id)) ^
                (GalaxyCoordinates.mapped(seed, galaxy(id)) ? (id - 16) % 64 : id) *
                -7046029254386353131L;
        SplittableRandom r = new SplittableRandom(mix(contentSeed));
        ArrayList<UniverseCatalog.BodySpec> bodies = new ArrayList<>();
        double starMass = r.nextDouble(.4, 1.8);
        bodies.add(body(id,0,"Star " + id, UniverseCatalog.Kind.STAR,-1,starMass,
                20966.00219745723 * Math.pow(starMass,.8),0,0,0,r.nextLong()));
        // The upper bound is exclusive, so there are 6 to 10 planets.
        int planets = r.nextInt(6,11);
        for (int p=0;p<planets;p++) {
            // Orbits grow geometrically: p=0 gives .22, p=1 about .407, p=2 about .753.
            double orbit = .22*Math.pow(1.85,p);
            double radius = r.nextDouble(30,600);
            // Mass scales with the cube of radius/192. A radius of 192 with factor 1 gives exactly
            // the constant.
            double mass = 3.0034900554444265e-06*Math.pow(radius/192d,3)*r.nextDouble(.45,1.3);
            // parent is the index this planet is about to take, read before add, so its moons can
            // point back to it. Planets point to index 0, the star.
            int parent = bodies.size(); String name="World "+id+"-"+(p+1);
            bodies.add(body(id,parent,name,UniverseCatalog.Kind.PLANET,0,mass,radius,orbit,
                    r.nextDouble(-.08,.08),r.nextDouble(Math.PI*2),r.nextLong()));
            // Only planets wider than 80 get moons, 1 or 2, and only they spend a random draw on
            // it.
            int moons = radius > 80 ? r.nextInt(1,3) : 0;
            for (int m=0;m<moons;m++) {
                // Scales the planet's orbit by its Hill-radius factor cbrt(m/3M), then by .09 for
                // the first moon and .21 for the second.
                double distance = orbit*Math.cbrt(mass/(3*starMass))*(.09+m*.12);
                bodies.add(body(id,bodies.size(),name+" moon "+(m+1),UniverseCatalog.Kind.MOON,
                        parent,mass*.001,radius*.1,distance,r.nextDouble(-.12,.12),
                        r.nextDouble(Math.PI*2),r.nextLong()));
            }
        }
        var center = centerLY(seed, id, 0d);
        return new UniverseCatalog.SystemSpec(id, galaxy(id),"System " + id,
                center[0],center[1],center[2],bodies);
    }

    /**
     * At most 1 + 10 planets × 3 bodies = 31 bodies, so local is at most 30 and fits the 5 low
     * bits below the shifted system id.
     */
    private static UniverseCatalog.BodySpec body(int system,int local,String n,
            UniverseCatalog.Kind k,int parent,double mass,double radius,double orbit,double inc,
            double phase,long seed) {
        return new UniverseCatalog.BodySpec(0x2000000000000000L | ((long) system << 5) | local, n, k,
                parent, mass, radius, orbit, inc, phase, seed);
    }

    /**
     * Ids 16 to 79 give galaxy 0, and id 80 gives 1.
     */
    public static int galaxy(int system) { return (system-16)/64; }
    /**
     * Inverse of galaxy(). The sum is done in long so galaxy*64 cannot overflow before the range
     * check; galaxy 1, star 3 gives 83.
     */
    public static int address(int galaxy,int star) {
        long id = 16L + galaxy*64L + star;
        if (galaxy < 0 || star < 0 || star >= 64 || id > UniverseCatalog.MAX_SYSTEM)
            throw new IllegalArgumentException("Galaxy address out of range");
        return (int) id;
    }

    /** Deterministic position in light-years for a system at a simulation time. */
    public static double[] centerLY(long seed, int system, double seconds) {
        int g=galaxy(system), s=(system-16)%64;
        var center = GalaxyCoordinates.centerLY(seed,g);
        // Unmapped galaxies also fold in the galaxy number.
        SplittableRandom r=new SplittableRandom(mix(GalaxyCoordinates.contentSeed(seed,g) ^
                (GalaxyCoordinates.mapped(seed,g)?0:g*-7046029254386353131L) ^ s*71431L));
        // A uniform z and a uniform phase give a uniform direction on the sphere, with ring the
        // circle radius at that height. The cube root pushes radii toward the 32000 outer edge.
        double radius=5000+27000*Math.cbrt(r.nextDouble()),phase=r.nextDouble(Math.PI*2),
            z=r.nextDouble(-1,1),ring=Math.sqrt(1-z*z);
        double angular=6.237031275739117e-14;
        // IEEEremainder keeps the added angle within [-π, π] for large times. Systems circle the y
        // axis, since y stays fixed.
        var angle=phase+Math.IEEEremainder(seconds*angular,Math.PI*2);
        return new double[]{center.x+radius*ring*Math.cos(angle),
            center.y+radius*z,center.z+radius*ring*Math.sin(angle)};
    }

    /** Returns the implicit 1024^3 galaxy-cell address, or -1 outside the spatial grid. */
    public static int nearestGalaxy(double xLY, double yLY, double zLY) {
        double[] position = {xLY,yLY,zLY};
        long address = 0;
        for (int axis=0;axis<3;axis++) {
            long cell = Math.round(position[axis]/GALAXY_SPACING_LY);
            // Zigzag maps signed cells to unsigned ones: 0→0, -1→1, 1→2, -2→3.
            long zigzag = (cell << 1) ^ (cell >> 63);
            // Ten bits per axis, so only cells -512 to 511 fit.
            if (zigzag < 0 || zigzag >= 1024) return -1;
            // Bit b of the axis goes to bit 3b+axis; x cell 1 becomes zigzag 2 and sets address
            // bit 3.
            for (int bit=0; bit<10; bit++)
                address |= ((zigzag >>> bit) & 1L) << (bit*3 + axis);
        }
        // Interleaving can reach 2^30-1, but addresses above 1048574 are also reported as -1.
        return address <= 1048574L ? (int) address : -1;
    }

    public static int cachedSystems() {
        // Takes the same lock as the synchronized system(), because the cache map is not
        // thread-safe on its own.
        synchronized (ProceduralUniverse.class) {
            return CACHE.size();
        }
    }

    private ProceduralUniverse() {}
}
