package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * Galactic motion of star systems and central black holes, in absolute AU and simulation seconds.
 * Galaxies and undisturbed systems follow the analytic paths of GalacticModel from the epoch on;
 * a system that received an impulse is integrated from then on, and a hole that was moved keeps
 * the moved position plus the galaxy's later displacement.
 */
public final class GalacticState {
    /** Longest single integration step for a disturbed system, in seconds. */
    private static final double MAX_STEP = 1.0E9;
    /**
     * Caps the substeps per advance call. Longer spans use longer steps rather than more of them.
     */
    private static final int MAX_STEPS = 64;

    /**
     * A black hole as a field source: galaxy id (stellar holes use ids below -1), absolute position
     * and velocity, black-hole mass, and the halo mass and scale that surround it.
     */
    public record Hole(int galaxy, Vec3 position, Vec3 velocity, double mass, double halo, double scale) {
        /** Schwarzschild radius in AU. */
        public double horizon() { return GalacticModel.horizon(mass); }
    }

    /** A hole moved at time, with the position and velocity it was given then. */
    private record Relocation(Vec3 position, Vec3 velocity, double time) {}

    /** Integrated state of a disturbed system at time. */
    private record Motion(Vec3 position, Vec3 velocity, double time) {}

    private final UniverseCatalog catalog;
    private final double epoch;
    private final OrbitalGravity.State[] centers;
    /**
     * Extra black-hole mass, keyed by surviving galaxy id.
     */
    private final Map<Integer, Double> accreted = new HashMap<>();
    /**
     * Keyed by surviving galaxy id.
     */
    private final Map<Integer, Relocation> relocated = new HashMap<>();
    /**
     * Insertion-ordered, so save writes systems in the order they were first kicked. A later kick
     * replaces the value but keeps the position.
     */
    private final Map<Integer, Motion> disturbed = new LinkedHashMap<>();
    /**
     * Access-ordered LRU: each lookup moves an orbit to the back, and past 4096 entries the least
     * recently used one is dropped.
     */
    private final Map<Integer, GalacticModel.Orbit> orbits = new LinkedHashMap<>(256, .75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, GalacticModel.Orbit> e) { return size() > 4096; }
    };
    /**
     * The cache is empty at this start value, so adopting the first revision loses nothing.
     */
    private long orbitRevision = Long.MIN_VALUE;

    /**
     * centers holds the starting states of the first catalog systems in AU; systems past them start
     * from their procedural position at the epoch.
     */
    public GalacticState(UniverseCatalog catalog, double epoch, OrbitalGravity.State[] centers) {
        // Rejects NaN, infinite and negative epochs. The array is copied, so the caller's later
        // writes to it move nothing.
        if (!Double.isFinite(epoch) || epoch < 0D) throw new IllegalArgumentException("Galactic epoch");
        this.catalog = catalog; this.epoch = epoch; this.centers = centers.clone();
    }

    public double epoch() { return epoch; }

    /** Galactic time for a simulation time; the paths hold still before the epoch. */
    public double elapsed(double seconds) { return Math.max(0D, seconds - epoch); }

    public GalacticModel.Galaxy galaxy(int id) { return GalacticModel.galaxy(catalog.seed(), id); }

    public synchronized GalacticModel.Orbit orbit(int system) {
        long revision = GalaxyCoordinates.revision(catalog.seed());
        // A new galaxy mapping can move galaxy origins, so cached orbits are dropped with it.
        if (revision != orbitRevision) { orbits.clear(); orbitRevision = revision; }
        return orbits.computeIfAbsent(system, id -> {
            GalacticModel.Galaxy galaxy = galaxy(GalacticModel.galaxy(catalog, id));
            Vec3 initial;
            // Catalogued systems start from their stored state in AU. Others start from their
            // procedural centre, converted from light-years.
            if (id < centers.length) initial = CollisionPhysics.position(centers[id]);
            else { double[] p = ProceduralUniverse.centerLY(catalog.seed(), id, epoch); initial = new Vec3(p[0], p[1], p[2]).scale(GalacticModel.LY); }
            return GalacticModel.orbit(catalog.seed(), id, galaxy, initial);
        });
    }

    /** The system's barycentre at the given time, carrying the given mass. */
    public synchronized OrbitalGravity.State center(int system, double mass, double seconds) {
        Motion motion = disturbed.get(system);
        // A disturbed system coasts in a straight line from its last integrated state until
        // advance moves that state on.
        if (motion != null)
            return CollisionPhysics.state(mass, motion.position().add(motion.velocity().scale(seconds - motion.time())), motion.velocity());
        GalacticModel.Orbit orbit = orbit(system); double t = elapsed(seconds);
        // Undisturbed velocity is the galaxy's motion plus the orbit's own velocity, both at
        // elapsed time.
        return CollisionPhysics.state(mass, orbit.position(t), orbit.galaxy().velocity(t).add(orbit.velocity(t)));
    }

    /** A system's place on its galactic orbit: position and velocity relative to the galaxy centre. */
    public record Trajectory(Vec3 position, Vec3 velocity) {}

    public synchronized Trajectory trajectory(int system, double seconds) {
        // Mass 0, since only position and velocity are used.
        OrbitalGravity.State c = center(system, 0D, seconds);
        // Measured from the background hole, not a relocated one, because the halo stays at the
        // analytic centre.
        Hole galaxy = backgroundHole(GalacticModel.galaxy(catalog, system), seconds);
        return new Trajectory(CollisionPhysics.position(c).subtract(galaxy.position()),
                CollisionPhysics.velocity(c).subtract(galaxy.velocity()));
    }

    /**
     * Adds a velocity change to the system at seconds + age without moving it then; the system is
     * integrated from that moment on.
     */
    public synchronized void kickAt(int system, Vec3 delta, double seconds, double age) {
        double time = seconds + age;
        // Taken from the current path, so a second kick adds to the first.
        OrbitalGravity.State now = center(system, 0D, time);
        // The kick time becomes the new integration start, replacing any earlier state.
        disturbed.put(system, new Motion(CollisionPhysics.position(now), CollisionPhysics.velocity(now).add(delta), time));
    }

    /**
     * A copy, so callers may kick or advance while iterating.
     */
    public synchronized Set<Integer> disturbed() { return Set.copyOf(disturbed.keySet()); }

    /** Integrates a disturbed system to seconds under its galaxy's hole and halo (leapfrog). */
    public synchronized void advance(int system, double seconds) {
        Motion motion = disturbed.get(system);
        // No backward integration: a target at or before the stored time leaves the state as it
        // is.
        if (motion == null || seconds <= motion.time()) return;
        int galaxy = GalacticModel.galaxy(catalog, system);
        double span = seconds - motion.time();
        // Example: a span of 5.5e9 s gives 6 steps of about 9.2e8 s. A span of 1e11 s would need
        // 100 steps but is capped at 64 steps of about 1.56e9 s.
        int steps = (int) Math.min(MAX_STEPS, Math.max(1D, Math.ceil(span / MAX_STEP)));
        double dt = span / steps, time = motion.time();
        Vec3 position = motion.position(), velocity = motion.velocity();
        for (int i = 0; i < steps; i++) {
            // Kick-drift-kick: a half velocity step, a full position step, then a half velocity
            // step at the new time. The hole's position is taken at each time.
            velocity = velocity.add(acceleration(galaxy, position, time).scale(dt * 0.5));
            position = position.add(velocity.scale(dt)); time += dt;
            velocity = velocity.add(acceleration(galaxy, position, time).scale(dt * 0.5));
        }
        // Stored at seconds exactly rather than the summed time, so rounding in the loop does not
        // shift it.
        disturbed.put(system, new Motion(position, velocity, seconds));
    }

    private Vec3 acceleration(int galaxy, Vec3 at, double seconds) {
        Hole h = hole(galaxy, seconds);
        return GalacticModel.acceleration(at, h.position(), h.mass(), h.halo(), h.scale());
    }

    /** Mass swallowed by a galactic hole is added to it for good. */
    public synchronized void accrete(int galaxy, double mass, double seconds) {
        // Ignores NaN, infinite, zero and negative amounts.
        if (!Double.isFinite(mass) || mass <= 0D) return;
        // Keyed by the survivor at that time, so mass fed to a merged-away galaxy goes to the one
        // that absorbed it.
        accreted.merge(survivor(galaxy, seconds), mass, Double::sum);
    }

    /** Places the hole at position with velocity at time; its galaxy's later motion still carries it. */
    public synchronized void relocateHole(int galaxy, Vec3 position, Vec3 velocity, double time) {
        // Keyed by the survivor at the move time, as in accrete.
        int id = survivor(galaxy, time);
        relocated.put(id, new Relocation(position, velocity, time));
    }

    /** The galaxy's central hole, with any accreted mass and relocation. */
    public synchronized Hole hole(int galaxy, double seconds) {
        int id = survivor(galaxy, seconds);
        Hole base = backgroundHole(id, seconds);
        Relocation moved = relocated.get(id);
        if (moved == null) return base;
        // The moved hole keeps the galaxy's displacement since the move beyond straight-line
        // motion, so it is exactly where it was put at the move time.
        GalacticModel.Galaxy g = galaxy(id); double then = elapsed(moved.time()), now = elapsed(seconds);
        // curve is the galaxy's actual displacement minus what its velocity at the move would
        // give. It is zero when now equals then.
        Vec3 curve = g.position(now).subtract(g.position(then)).subtract(g.velocity(then).scale(now - then));
        // The galaxy's velocity change since the move is added the same way.
        Vec3 turn = g.velocity(now).subtract(g.velocity(then));
        // Mass, halo and scale come from the background hole, so accretion still applies to a
        // moved hole.
        return new Hole(id, moved.position().add(moved.velocity().scale(seconds - moved.time())).add(curve),
                moved.velocity().add(turn), base.mass(), base.halo(), base.scale());
    }

    /**
     * The galaxy's analytic centre, where its halo stays even when the hole is moved. A merged
     * pair reports its survivor, holding both black holes and both halos.
     */
    public synchronized Hole backgroundHole(int galaxy, double seconds) {
        int id = survivor(galaxy, seconds); double t = elapsed(seconds);
        GalacticModel.Galaxy g = galaxy(id);
        double mass = g.blackHoleMass() + accreted.getOrDefault(id, 0D), halo = g.haloMass();
        // id ^ 1 pairs galaxies 2k and 2k+1. Once merged, the survivor carries both black holes,
        // mass accreted to either, and both halos.
        if (g.merged(t)) {
            GalacticModel.Galaxy partner = galaxy(id ^ 1);
            mass += partner.blackHoleMass() + accreted.getOrDefault(id ^ 1, 0D); halo += partner.haloMass();
        }
        return new Hole(id, g.position(t), g.velocity(t), mass, halo, g.scale());
    }

    private int survivor(int galaxy, double seconds) {
        // Rejects ids outside 0..MAX_GALAXY, including the negative ids of stellar holes.
        if (galaxy < 0 || galaxy > GalacticModel.MAX_GALAXY) throw new IllegalArgumentException("Galaxy address");
        return galaxy(galaxy).survivor(elapsed(seconds));
    }

    /** Holes of the galaxies in the 3x3x3 galaxy cells around an absolute AU position. */
    public List<Hole> nearby(Vec3 position, double seconds) { return around(position, seconds, 1, Double.POSITIVE_INFINITY); }

    /** Holes an observer can see: the distant-sky cell cube, within the distant-sky range. */
    public List<Hole> visible(Vec3 observer, double seconds) {
        return around(observer, seconds, DistantSky.CELL_RADIUS, DistantSky.RANGE * GalacticModel.LY);
    }

    private synchronized List<Hole> around(Vec3 position, double seconds, int radius, double range) {
        double cell = ProceduralUniverse.GALAXY_SPACING_LY;
        // Nearest galaxy cell on each axis: AU to light-years, then to cell units.
        long x = Math.round(position.x / GalacticModel.LY / cell), y = Math.round(position.y / GalacticModel.LY / cell),
                z = Math.round(position.z / GalacticModel.LY / cell);
        LinkedHashMap<Integer, Hole> out = new LinkedHashMap<>();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -radius; dy <= radius; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    int galaxy = GalaxyCoordinates.lookup(catalog.seed(), (x + dx) * cell, (y + dy) * cell, (z + dz) * cell, false);
                    // A negative id means no galaxy in that cell.
                    if (galaxy < 0) continue;
                    Hole h = hole(galaxy, seconds);
                    // Keyed by the survivor id, so a merged pair is listed once.
                    if (!out.containsKey(h.galaxy()) && h.position().distanceTo(position) <= range) out.put(h.galaxy(), h);
                }
        // Moved holes may have left their cell, so they are checked on their own.
        for (int galaxy : relocated.keySet()) if (!out.containsKey(galaxy)) {
            Hole h = hole(galaxy, seconds);
            // Skips a relocated id that has since merged into another. Distance is also capped
            // half a cell past the outer searched cells; for example, radius 1 allows 1.5 galaxy
            // spacings.
            if (h.galaxy() == galaxy && h.position().distanceTo(position) <= Math.min(range, cell * GalacticModel.LY * (radius + 0.5)))
                out.put(galaxy, h);
        }
        return new ArrayList<>(out.values());
    }

    public synchronized CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("Epoch", epoch);
        ListTag list = new ListTag();
        for (OrbitalGravity.State s : centers) list.add(state(s));
        tag.put("Centers", list);
        ListTag mass = new ListTag();
        for (var e : accreted.entrySet()) { CompoundTag t = new CompoundTag(); t.putInt("Galaxy", e.getKey()); t.putDouble("Mass", e.getValue()); mass.add(t); }
        tag.put("Accreted", mass);
        ListTag moved = new ListTag();
        for (var e : relocated.entrySet()) {
            // Motion tags use PX..PZ, VX..VZ and Time, which load reads back through vec with
            // prefixes P and V.
            CompoundTag t = motion(e.getValue().position(), e.getValue().velocity(), e.getValue().time());
            t.putInt("Galaxy", e.getKey()); moved.add(t);
        }
        tag.put("Relocated", moved);
        ListTag systems = new ListTag();
        for (var e : disturbed.entrySet()) {
            CompoundTag t = motion(e.getValue().position(), e.getValue().velocity(), e.getValue().time());
            t.putInt("System", e.getKey()); systems.add(t);
        }
        tag.put("Disturbed", systems);
        return tag;
    }

    /** A tag without an epoch starts the paths at seconds. */
    public static GalacticState load(UniverseCatalog catalog, CompoundTag tag, double seconds) {
        // Type 10 is compound. A missing list reads as empty.
        ListTag list = tag.getList("Centers", 10);
        OrbitalGravity.State[] centers = new OrbitalGravity.State[list.size()];
        for (int i = 0; i < centers.length; i++) {
            CompoundTag t = list.getCompound(i);
            centers[i] = new OrbitalGravity.State(t.getDouble("M"), t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"),
                    t.getDouble("VX"), t.getDouble("VY"), t.getDouble("VZ"));
        }
        // Goes through the constructor, so a stored NaN or negative epoch throws here.
        GalacticState state = new GalacticState(catalog, tag.contains("Epoch") ? tag.getDouble("Epoch") : seconds, centers);
        for (Tag raw : tag.getList("Accreted", 10)) { CompoundTag t = (CompoundTag) raw; state.accreted.put(t.getInt("Galaxy"), t.getDouble("Mass")); }
        for (Tag raw : tag.getList("Relocated", 10)) {
            CompoundTag t = (CompoundTag) raw;
            state.relocated.put(t.getInt("Galaxy"), new Relocation(vec(t, "P"), vec(t, "V"), t.getDouble("Time")));
        }
        for (Tag raw : tag.getList("Disturbed", 10)) {
            CompoundTag t = (CompoundTag) raw;
            state.disturbed.put(t.getInt("System"), new Motion(vec(t, "P"), vec(t, "V"), t.getDouble("Time")));
        }
        return state;
    }

    private static CompoundTag state(OrbitalGravity.State s) {
        CompoundTag t = new CompoundTag();
        t.putDouble("M", s.mass()); t.putDouble("X", s.x()); t.putDouble("Y", s.y()); t.putDouble("Z", s.z());
        t.putDouble("VX", s.vx()); t.putDouble("VY", s.vy()); t.putDouble("VZ", s.vz());
        return t;
    }

    private static CompoundTag motion(Vec3 position, Vec3 velocity, double time) {
        CompoundTag t = new CompoundTag();
        t.putDouble("PX", position.x); t.putDouble("PY", position.y); t.putDouble("PZ", position.z);
        t.putDouble("VX", velocity.x); t.putDouble("VY", velocity.y); t.putDouble("VZ", velocity.z);
        t.putDouble("Time", time);
        return t;
    }

    private static Vec3 vec(CompoundTag t, String prefix) {
        return new Vec3(t.getDouble(prefix + "X"), t.getDouble(prefix + "Y"), t.getDouble(prefix + "Z"));
    }
}
