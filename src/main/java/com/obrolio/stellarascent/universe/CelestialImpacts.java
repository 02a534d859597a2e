/*
 * Tracks collision state for one star system: each body's current radius, material and altered
 * flag, loose rock fragments, body craters and short-lived impact flashes. advance integrates
 * bodies and fragments together in substeps of at most a quarter second. It resolves at most one
 * contact per substep and turns it into a kept remnant, a crater, a flash and new fragments. One
 * nextId counter issues ids for fragments, flashes and craters, and it also marks the instance as
 * changed. save and load round-trip all of this through NBT, checking ranges on load.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Crashed-rock state advanced with all bodies of a system; collisions spawn craters, debris, and flashes. */
public final class CelestialImpacts {
    private static final Logger LOG = LoggerFactory.getLogger(CelestialImpacts.class);
    /**
     * Cap on retained flashes; resolve drops the weakest flash beyond it, and load rejects a saved
     * list longer than this.
     */
    public static final int MAX_FLASHES = 32;

    /** Loose rock owned by this system, identified by a local id. */
    public record Fragment(long id, OrbitalGravity.State state, double radius, ImpactMaterial material, double born,
                           int parent, double boundSince, boolean moonlet, long terrainSeed, RockOrigin origin) {
        /**
         * Falls back to RockOrigin.UNKNOWN when no origin is known.
         */
        public Fragment(long id, OrbitalGravity.State s, double radius, ImpactMaterial material, double born, int parent,
                        double bound, boolean moonlet, long terrainSeed) { this(id, s, radius, material, born,
                parent, bound, moonlet, terrainSeed, RockOrigin.UNKNOWN); }
        /**
         * Shortest form: terrain seed 0L and UNKNOWN origin. receiveFragment treats a zero seed as
         * unset and derives one from the new local id.
         */
        public Fragment(long id, OrbitalGravity.State s, double radius, ImpactMaterial material, double born, int parent,
                        double bound, boolean moonlet) { this(id, s, radius, material, born, parent, bound, moonlet, 0L); }
    }

    /** Expanding impact flash record. */
    public record Flash(long id, double time, Vec3 position, Vec3 velocity, double radius, double energy,
                        boolean catastrophic, ImpactTarget targetA, ImpactTarget targetB) {
        public Flash(long id, double time, Vec3 position, Vec3 velocity, double radius, double energy, boolean catastrophic) {
            this(id, time, position, velocity, radius, energy, catastrophic, ImpactTarget.UNKNOWN, ImpactTarget.UNKNOWN);
        }
        /**
         * Shortest form; the flash is not catastrophic and both targets are UNKNOWN.
         */
        public Flash(long id, double time, Vec3 position, Vec3 velocity, double radius, double energy) {
            this(id, time, position, velocity, radius, energy, false);
        }
    }
    /** Body-local crater with its direction, size and deposited material. */
    public record Crater(long id, int body, Vec3 direction, double radius, double depth, ImpactMaterial material,
                         double born, int antimatter) {
        public Crater(long id, int body, Vec3 direction, double radius, double depth, ImpactMaterial material, double born) {
            this(id, body, direction, radius, depth, material, born, 0);
        }
        /**
         * Short form with born -1; load also uses -1 when a saved crater has no Born key.
         */
        public Crater(long id, int b, Vec3 d, double r, double h, ImpactMaterial m) { this(id, b, d, r, h, m, -1, 0); }
        /**
         * Compact constructor that every other constructor and load pass through, so an antimatter
         * amount outside 0..2 can never be stored.
         */
        public Crater {
            if (antimatter < 0 || antimatter > 2) throw new IllegalArgumentException("Crater antimatter");
        }
    }

    /**
     * Read-only system description; its body list sets the length and index order of the four
     * per-body arrays below.
     */
    private final UniverseCatalog.SystemSpec spec;
    /**
     * Parallel per-body arrays indexed like spec.bodies(): current radius, current material, count
     * of surface voxels blended in so far, and whether the body has been hit or consumed.
     */
    private final double[] radii; private final ImpactMaterial[] materials; private final double[] sampled;
    private final boolean[] altered; private final List<Fragment> fragments = new ArrayList<>(); private final List<Flash> flashes = new ArrayList<>();
    private final List<Crater> craters = new ArrayList<>();
    /**
     * Live unmodifiable views handed out by the getters, so callers see updates but cannot add or
     * remove entries.
     */
    private final List<Fragment> fragmentView = Collections.unmodifiableList(fragments);
    private final List<Flash> flashView = Collections.unmodifiableList(flashes);
    private final List<Crater> craterView = Collections.unmodifiableList(craters);
    /**
     * nextId starts at 1 and only grows; gravityCache holds the integrator between advance calls
     * so an unchanged configuration is not rebuilt.
     */
    private long nextId = 1L; private OrbitalGravity gravityCache;
    /**
     * Maps (body index, tick) to the body's surface-to-cosmic rotation; null means UniverseFrames
     * computes it.
     */
    private BiFunction<Integer, Double, Quaterniond> rotations;

    /** Install the body orientation provider; without one, UniverseFrames supplies the orientation. */
    public void rotations(BiFunction<Integer, Double, Quaterniond> provider) { rotations = provider; }
    private Quaterniond orientation(int body, double tick) { return rotations == null ? UniverseFrames.surfaceToCosmic(spec, body, tick) : rotations.apply(body, tick); }

    public CelestialImpacts(UniverseCatalog.SystemSpec spec) {
        this.spec = spec; radii = new double[spec.bodies().size()]; materials = new ImpactMaterial[radii.length];
        sampled = new double[radii.length]; altered = new boolean[radii.length];
        // Each body's catalog radius is divided by a fixed scale constant; classify multiplies by
        // the same constant when sizing moonlets.
        for (int i = 0; i < radii.length; i++) { radii[i] = spec.bodies().get(i).radiusBlocks() / 4.508364648312666E06; materials[i] = ImpactMaterial.estimate(spec.bodies().get(i)); }
    }
    public double radius(int body) { return radii[body]; }
    /** Refresh an unaltered star's radius for the given stellar age. */
    private double lastStellarAge = Double.NaN;
    /**
     * lastStellarAge starts as NaN, which never equals any double, so the first call always
     * recomputes; later calls with the same age return at once. Altered stars keep the radius the
     * collision gave them.
     */
    public void stellarAge(double startupAgeSeconds) {
        if (startupAgeSeconds == lastStellarAge) return;
        lastStellarAge = startupAgeSeconds;
        for (int i = 0; i < radii.length; i++) if (!altered[i] && spec.bodies().get(i).kind() == UniverseCatalog.Kind.STAR)
            radii[i] = StellarEvolution.view(spec.bodies().get(i), startupAgeSeconds).radiusBlocks() / 4.508364648312666E06;
    }
    public List<Fragment> fragments() { return fragmentView; } public List<Flash> flashes() { return flashView; }
    /** Read-only view of recorded craters. */
    public List<Crater> craters() { return craterView; }
    /**
     * Derives a terrain seed from the system id in the upper 32 bits, XORed with the local id and
     * the first body's terrain seed, then mixed.
     */
    private long terrainKey(long id) { return ProceduralUniverse.mix(((long) spec.id() << 32) ^ id ^ spec.bodies().getFirst().terrainSeed()); }
    /**
     * Linear scan, returns null when no fragment has the id.
     */
    public Fragment fragment(long id) { for (var f : fragments) if (f.id == id) return f; return null; }
    /** Replace a fragment's state, keeping its id and mass; it becomes unbound. */
    public boolean relocateFragment(long id, OrbitalGravity.State state) {
        // Summing the six components makes one finite check catch any NaN or infinity. The mass
        // must match exactly, so a transfer cannot change mass. Parent resets to -1 and moonlet to
        // false; boundSince is kept, and classify resets it when a new parent is found.
        for (int i = 0; i < fragments.size(); i++) { var f = fragments.get(i); if (f.id != id) continue;
            if (!Double.isFinite(state.x() + state.y() + state.z() + state.vx() + state.vy() + state.vz())
                    || state.mass() != f.state.mass()) throw new IllegalArgumentException("Invalid rock transfer");
            fragments.set(i, new Fragment(f.id, state, f.radius, f.material, f.born, -1, f.boundSince, false, f.terrainSeed, f.origin)); return true; }
        return false;
    }
    public ImpactMaterial material(int body) { return materials[body]; }
    /** Gradually blend profile priors with surface-sampled material without repainting an excavated body. */
    public void sampledMaterial(int body, ImpactMaterial sample, int voxels) {
        // Stars and altered bodies are never repainted, and a non-positive voxel count is ignored.
        if (!altered[body] && voxels > 0 && spec.bodies().get(body).kind() != UniverseCatalog.Kind.STAR) {
            // The existing material is weighted by at least 512, so early samples shift it gently.
            // For example, a first sample of 256 voxels blends 512:256 against the prior; once a
            // million voxels are counted, new samples barely move it.
            materials[body] = materials[body].mix(sample, Math.max(512, sampled[body]), voxels);
            // Capped at one million, matching the range load accepts.
            sampled[body] = Math.min(1_000_000, sampled[body] + voxels);
        }
    }
    /** True once any id has been issued or a body has been consumed. */
    public boolean changed() { return nextId > 1; }
    /** Always accepts incoming fragments. */
    public boolean canReceive() { return true; }
    /** Remove a fragment by id. */
    public boolean removeFragment(long id) { return fragments.removeIf(f -> f.id == id); }
    /** Mark a body as consumed: zero radius and no further stellar radius updates. */
    public void consumed(int primary) { radii[primary] = 0; altered[primary] = true; nextId++; }
    /** Reframe all retained rock when its velocity frame shifts. */
    public void changeVelocityFrame(Vec3 delta) { changeVelocityFrame(delta, 0.0); }
    /**
     * Rebases each fragment into a frame moving by delta: velocity loses delta, and position gains
     * delta times age to account for the time the frame already drifted. The one-argument overload
     * passes age 0, so only velocities change.
     */
    public void changeVelocityFrame(Vec3 delta, double age) { for (int i = 0; i < fragments.size(); i++) { var f = fragments.get(i);
        fragments.set(i, new Fragment(f.id, CollisionPhysics.state(f.state.mass(), CollisionPhysics.position(f.state).add(delta.scale(age)), CollisionPhysics.velocity(f.state).subtract(delta)),
                f.radius, f.material, f.born, f.parent, f.boundSince, f.moonlet, f.terrainSeed, f.origin)); } }

    /** Adopt a fragment from another frame under a fresh local id; it starts unbound. */
    public boolean receiveFragment(Fragment source, OrbitalGravity.State reframed, double time) {
        // A fresh id avoids clashing with ids issued here; the source id is not kept. boundSince
        // is the arrival time and parent -1, so classify treats the rock as newly bound from this
        // moment.
        long id = nextId++;
        fragments.add(new Fragment(id, reframed, source.radius, source.material, source.born, -1, time, false,
                source.terrainSeed == 0L ? terrainKey(id) : source.terrainSeed, source.origin));
        return true;
    }

    /** Add a launched projectile as a fragment; rejects non-finite or non-positive input. */
    public boolean testProjectile(OrbitalGravity.State state, double radius, ImpactMaterial material, double time) {
        // Uses the state's own position as the birth position.
        return testProjectile(state, radius, material, time, CollisionPhysics.position(state));
    }
    public boolean testProjectile(OrbitalGravity.State state, double radius, ImpactMaterial material, double time, Vec3 birthPosition) {
        // Adding every input into one sum lets a single isFinite check reject any NaN or infinity,
        // including one in the birth position's squared length.
        if (!Double.isFinite(state.mass() + state.x() + state.y() + state.z() + state.vx() + state.vy() + state.vz()
                + radius + time + birthPosition.lengthSqr()) || state.mass() <= 0 || radius <= 0) return false;
        long id = nextId++;
        // born and boundSince both equal the launch time, and the RockOrigin records kind "launch"
        // with the birth position.
        fragments.add(new Fragment(id, state, radius, material, time, -1, time, false, terrainKey(id),
                new RockOrigin("launch", spec.id(), -1, time, birthPosition, "", "")));
        return true;
    }

    /** Advance bodies and fragments in quarter-second substeps, resolving the first contact of each substep. */
    public OrbitalGravity advance(OrbitalGravity authored, double time) { return advance(authored, time, time * 20.0); }
    /**
     * Ticks are assumed to run at 20 per second of simulated time.
     */
    public OrbitalGravity advance(OrbitalGravity authored, double time, double tick) { return advance(authored, time, tick, null); }
    /**
     * Defaults to no external field and a one-second step.
     */
    public OrbitalGravity advance(OrbitalGravity authored, double time, double tick, OrbitalField advection) { return advance(authored, time, tick, advection, 1.0); }
    /** Advance by a duration of at most one second. */
    public OrbitalGravity advance(OrbitalGravity authored, double time, double tick, OrbitalField advection, double dt) {
        // Durations above one second are refused rather than split, so a caller must loop for
        // longer spans.
        if (!Double.isFinite(dt) || dt <= 0 || dt > 1.0) throw new IllegalArgumentException("Orbital step duration");
        // Splits dt into equal substeps of at most 0.25 s. For example, dt 1.0 gives 4 steps of
        // 0.25 and dt 0.3 gives 2 steps of 0.15. base holds the evolving primary states; fragments
        // are kept in the list.
        final int baseSteps = (int) Math.ceil(dt / 0.25); dt /= baseSteps; OrbitalGravity.State[] base = OrbitPrediction.snapshot(authored);
        final int primaries = base.length; OrbitalGravity gravity = gravityCache;
        for (int step = 0; step < baseSteps; step++) {
            // Each substep rebuilds the combined state array: primaries first, then fragments in
            // list order. A contact index below primaries is a body and above it is
            // fragments.get(index - primaries).
            var before = new OrbitalGravity.State[primaries + fragments.size()]; System.arraycopy(base, 0, before, 0, primaries);
            for (int i = 0; i < fragments.size(); i++) before[primaries + i] = fragments.get(i).state;
            var beforeRadii = new double[before.length]; for (int i = 0; i < beforeRadii.length; i++) beforeRadii[i] = radiusAt(i, primaries);
            // The cached integrator is reused unless it is null or, on the first substep, no
            // longer matches states and radii. After a contact gravity is null, so the next
            // substep builds a new one sized for the changed fragment list.
            if (gravity == null || step == 0 && !gravity.matches(before, beforeRadii)) gravity = new OrbitalGravity(before, 1e-9, beforeRadii);
            // Half of the field's velocity kick is applied before gravity.step and the other half
            // after, at the end-of-step time. The second kick needs a fresh snapshot so after
            // includes it.
            tidalKick(gravity, before, advection, step * dt, dt * 0.5);
            gravity.step(dt); OrbitalGravity.State[] after = OrbitPrediction.snapshot(gravity);
            if (advection != null) { tidalKick(gravity, after, advection, (step + 1) * dt, dt * 0.5); after = OrbitPrediction.snapshot(gravity); }
            // Primaries and fragments take their post-step states before contact testing; a
            // contact then overwrites the two involved states.
            for (int i = 0; i < primaries; i++) base[i] = after[i];
            for (int i = 0; i < fragments.size(); i++) { var f = fragments.get(i);
                fragments.set(i, new Fragment(f.id, after[primaries + i], f.radius, f.material, f.born, f.parent, f.boundSince, f.moonlet, f.terrainSeed, f.origin)); }
            double[] startedAt = new double[fragments.size()]; for (int i = 0; i < startedAt.length; i++) startedAt[i] = fragments.get(i).born;
            Quaterniond[] beforeSpins = new Quaterniond[primaries], afterSpins = new Quaterniond[primaries];
            for (int i = 0; i < primaries; i++) if (spec.bodies().get(i).kind() != UniverseCatalog.Kind.STAR) {
                // Orientations at both ends of the substep let contact testing follow the rotating
                // non-star bodies; stars keep null entries.
                beforeSpins[i] = orientation(i, tick + step * dt * 20.0); afterSpins[i] = orientation(i, tick + (step + 1) * dt * 20.0);
            }
            // Hit.a() is negative when nothing touched. time() is a fraction of the substep, used
            // both to interpolate positions and to time the event.
            DebrisContacts.Hit contact = DebrisContacts.first(before, after, beforeRadii, primaries, startedAt, time + step * dt, beforeSpins, afterSpins);
            final double contactAt = contact.time(); final int a = contact.a(), b = contact.b();
            // Each participant is moved back to its interpolated contact position, keeping its
            // pre-step mass and post-step velocity, before resolve reads it.
            if (a >= 0) { for (int id : new int[]{a, b}) { var s = CollisionPhysics.state(before[id].mass(), CollisionPhysics.position(before[id]).lerp(CollisionPhysics.position(after[id]), contactAt), CollisionPhysics.velocity(after[id]));
                if (id < primaries) base[id] = s; else { var f = fragments.get(id - primaries); fragments.set(id - primaries, new Fragment(f.id, s, f.radius, f.material, f.born, f.parent, f.boundSince, f.moonlet, f.terrainSeed, f.origin)); } }
                // The leftover part of the substep, (1 - contactAt) * dt, is passed on so resolve
                // can carry the remnant and debris forward to the substep end.
                resolve(base, a, b, time + (step + contactAt) * dt, tick + (step + contactAt) * dt * 20.0, (1 - contactAt) * dt); gravity = null; } }
        // After all substeps, fragments are reclassified against the final bodies and expired
        // flashes are dropped. The returned integrator holds primaries only; fragments stay in
        // this object.
        gravityCache = gravity; classify(base, time); flashes.removeIf(f -> time - f.time >= ImpactVisuals.lifetime(f.catastrophic)); return new OrbitalGravity(base, 1e-9);
    }
    /** Apply a velocity kick from an external acceleration field to every massive state. */
    private static void tidalKick(OrbitalGravity gravity, OrbitalGravity.State[] states, OrbitalField field, double time, double seconds) {
        if (field == null) return;
        // Massless entries, such as destroyed bodies, receive no kick.
        for (int i = 0; i < states.length; i++) if (states[i].mass() > 0) { Vec3 a = field.acceleration(CollisionPhysics.position(states[i]), time).scale(seconds); gravity.deltaVelocity(i, a.x, a.y, a.z); }
    }
    /**
     * Resolves a combined index to a body radius or fragment radius, in the same order advance
     * builds its state arrays.
     */
    private double radiusAt(int id, int primaries) { return id < primaries ? radii[id] : fragments.get(id - primaries).radius; }
    private ImpactMaterial materialAt(int id, int primaries) { return id < primaries ? materials[id] : fragments.get(id - primaries).material; }

    /** Turn a contact between two bodies or fragments into a remnant, crater, flash and debris. */
    private void resolve(OrbitalGravity.State[] base, int ai, int bi, double time, double tick, double remaining) {
        // base.length is the primary count; any index at or past it names a fragment.
        final int primaries = base.length;
        var a = ai < primaries ? base[ai] : fragments.get(ai - primaries).state;
        var b = bi < primaries ? base[bi] : fragments.get(bi - primaries).state;
        // CollisionPhysics.budget yields merged position, velocity, mass, energy, binding energy
        // and eject fraction. endpoint carries the merged position to the end of the substep.
        double ra = radiusAt(ai, primaries), rb = radiusAt(bi, primaries); var outcome = CollisionPhysics.budget(a, ra, b, rb);
        Vec3 endpoint = outcome.position().add(outcome.velocity().scale(remaining));
        // Materials are mixed by mass and become the remnant's and debris's material.
        ImpactMaterial mixed = materialAt(ai, primaries).mix(materialAt(bi, primaries), a.mass(), b.mass());
        // Between two bodies the heavier is kept, with ai winning ties. A body beats a fragment,
        // and two fragments keep nothing (-1).
        int keep = ai < primaries && bi < primaries ? (a.mass() >= b.mass() ? ai : bi) : ai < primaries ? ai : bi < primaries ? bi : -1;
        double fraction = outcome.ejectFraction();
        // A star hit by a much smaller body ejects at most the smaller body's share of the mass.
        if (keep >= 0 && spec.bodies().get(keep).kind() == UniverseCatalog.Kind.STAR
                && Math.min(a.mass(), b.mass()) < Math.max(a.mass(), b.mass()) * 0.1)
            fraction = Math.min(fraction, Math.min(a.mass(), b.mass()) / outcome.mass());
        // At 60% ejection or more nothing survives, even a star.
        boolean catastrophic = fraction >= 0.6; if (catastrophic) keep = -1;
        // Full break-up gives 1 shard below 5% ejection, else 8 + floor(fraction * 16); fraction
        // 0.7 gives 8 + 11 = 19. A kept body gives 4 + floor(fraction * 16) when it ejects
        // anything, so fraction 0.1 gives 5.
        double volume = ra * ra * ra + rb * rb * rb; int newFragments = keep < 0 ? (fraction < 0.05 ? 1 : 8 + (int) (fraction * 16)) : fraction > 0 ? 4 + (int) (fraction * 16) : 0;
        if (keep >= 0 && newFragments == 1) newFragments = 0; // retain a remainder or discrete ejecta, never an invisible replacement object
        // With no shards there is no ejecta, so a kept body retains the whole merged mass.
        if (newFragments == 0) fraction = 0; double remainingMass = keep >= 0 ? outcome.mass() * (1 - fraction) : 0;
        if (ai < primaries && bi < primaries) LOG.info("Celestial collision: system={} {} + {}; retained={} mass={} radiusA={} radiusB={} energy={} ejectFraction={}",
                spec.id(), spec.bodies().get(ai).name(), spec.bodies().get(bi).name(), keep < 0 ? "debris" : spec.bodies().get(keep).name(),
                remainingMass, ra, rb, outcome.energy(), fraction);
        // This one event id is shared by the flash and the crater, and it seeds the debris
        // directions.
        long eventId = nextId++;
        // Flash scale is (energy / binding)^0.3 clamped to [0.015, 4]; energy eight times binding
        // gives about 1.87. The 1e-40 floor avoids dividing by zero.
        final double visualScale = Math.clamp(Math.pow(outcome.energy() / Math.max(outcome.binding(), 1e-40), 0.3), 0.015, 4.0);
        // Default impact point lies on the segment from a toward b, at ra / (ra + rb) of the way.
        Vec3 impactPoint = CollisionPhysics.position(a).lerp(CollisionPhysics.position(b), ra / Math.max(ra + rb, 1e-30));
        if (keep >= 0 && spec.bodies().get(keep).kind() != UniverseCatalog.Kind.STAR) {
            var victim = keep == ai ? a : b; var striker = keep == ai ? b : a;
            Quaterniond victimTransform = orientation(keep, tick);
            // The striker's offset is rotated into the victim's body frame, snapped onto its
            // surface by CubeImpactPoint, then rotated back and placed relative to the victim.
            Vec3 victimSpaceImpact = UniverseTravel.rotate(new Quaterniond(victimTransform).conjugate(), CollisionPhysics.position(striker).subtract(CollisionPhysics.position(victim)));
            impactPoint = CollisionPhysics.position(victim).add(UniverseTravel.rotate(victimTransform, CubeImpactPoint.surface(victimSpaceImpact, radii[keep])));
        }
        var targetA = ai < primaries ? ImpactTarget.body(spec.id(), ai) : ImpactTarget.asteroid(spec.id(), fragments.get(ai - primaries).terrainSeed());
        var targetB = bi < primaries ? ImpactTarget.body(spec.id(), bi) : ImpactTarget.asteroid(spec.id(), fragments.get(bi - primaries).terrainSeed());
        // The flash is marked catastrophic only when a body, not just two fragments, was
        // destroyed.
        flashes.add(new Flash(eventId, time, impactPoint, outcome.velocity(), (ra + rb) * visualScale, outcome.energy(), catastrophic && (ai < primaries || bi < primaries), targetA, targetB));
        while (flashes.size() > MAX_FLASHES) flashes.remove(Collections.min(flashes, Comparator.comparingDouble(Flash::energy).thenComparingDouble(Flash::time)));
        // sourceMaterial comes from the striker and becomes the crater's deposited material.
        if (keep >= 0) { var target = keep == ai ? a : b; var source = keep == ai ? b : a; var sourceMaterial = materialAt(keep == ai ? bi : ai, primaries);
            Vec3 away = OrbitalField.unit(CollisionPhysics.position(source).subtract(CollisionPhysics.position(target)));
            // Fallbacks when positions coincide: first the reversed relative velocity, then +Y, so
            // away always has a direction.
            if (away.lengthSqr() < .1) away = OrbitalField.unit(CollisionPhysics.velocity(source).subtract(CollisionPhysics.velocity(target))).reverse();
            if (away.lengthSqr() < .1) away = new Vec3(0, 1, 0);
            Quaterniond inverse = orientation(keep, tick).conjugate();
            // Stars take only the rotated direction. Other bodies snap the striker's body-local
            // offset onto their surface, matching the impact point.
            away = spec.bodies().get(keep).kind() == UniverseCatalog.Kind.STAR ? UniverseTravel.rotate(inverse, away)
                    : OrbitalField.unit(CubeImpactPoint.surface(UniverseTravel.rotate(inverse, CollisionPhysics.position(source).subtract(CollisionPhysics.position(target))), radii[keep]));
            // Crater radius scales with the cube root of the striker's mass share and with (energy
            // / binding)^0.2, clamped to [1e-6, 128]. A 1/1000 share at energy equal to binding
            // gives 576 × 0.1 × 2 = 115.2; depth is 0.32 of the radius.
            double radius = Math.clamp(576.0 * Math.cbrt(source.mass() / outcome.mass()) * (1.0 + Math.pow(outcome.energy() / Math.max(outcome.binding(), 1e-40), 0.2)), 1e-6, 128.0);
            // Only non-star bodies keep a crater.
            if (spec.bodies().get(keep).kind() != UniverseCatalog.Kind.STAR) {
                // Long.MIN_VALUE here means the striker is a body or a rock not from a belt or
                // stream.
                long sourceSeed = asteroidSource(keep == ai ? bi : ai, primaries);
                craters.add(new Crater(eventId, keep, away, radius, radius * 0.32, sourceMaterial, time,
                        AntimatterDistribution.craterAmount(sourceSeed, eventId)));
            }
        }
        // Names both participants so every shard from this event carries the same impact origin.
        RockOrigin collisionOrigin = new RockOrigin("impact", spec.id(), -1, time, impactPoint,
                sourceIdentity(ai, primaries), sourceIdentity(bi, primaries));
        // Remove the second fragment before the first so the first index stays valid.
        if (ai < primaries) { base[ai] = CollisionPhysics.state(0, CollisionPhysics.position(a), Vec3.ZERO); radii[ai] = 0; }
        // Each participating body is zeroed in mass and radius at its position; the kept body is
        // restored below.
        if (bi < primaries) { base[bi] = CollisionPhysics.state(0, CollisionPhysics.position(b), Vec3.ZERO); radii[bi] = 0; }
        // Removing at bi - primaries first leaves the index ai - primaries still pointing at the
        // same fragment only when bi is the larger index.
        if (bi >= primaries) fragments.remove(bi - primaries); if (ai >= primaries) fragments.remove(ai - primaries);
        if (ai < primaries) altered[ai] = true; if (bi < primaries) altered[bi] = true;
        // The kept body's radius keeps the pair's total cubed radius in proportion to the mass
        // retained: cbrt((ra³ + rb³) × remaining / total).
        if (keep >= 0) { base[keep] = CollisionPhysics.state(remainingMass, endpoint, outcome.velocity()); radii[keep] = Math.cbrt(volume * remainingMass / outcome.mass()); materials[keep] = mixed; }
        double debrisMass = outcome.mass() - remainingMass;
        // No debris mass means no shards, even when a count was chosen above.
        if (newFragments == 0 && keep < 0) newFragments = 1; if (debrisMass <= 0) return;
        // Split the debris mass over randomly weighted shards.
        Vec3[] dirs = new Vec3[newFragments]; Vec3 net = Vec3.ZERO; double[] weights = new double[newFragments]; double total = 0;
        // Weights are 0.08 plus the cube of a seeded random value, then normalized to sum to 1.
        // Most shards stay small, with a few large ones, and no weight falls below the floor
        // before normalizing.
        for (int i = 0; i < newFragments; i++) { weights[i] = .08 + Math.pow(DebrisShape.random(eventId * 31337L + i), 3); total += weights[i]; }
        for (int i = 0; i < newFragments; i++) weights[i] /= total;
        // The top 53 bits of the mixed value become a fraction in [0, 1), giving a spin angle in
        // [0, 2π) that is the same for the same event and system.
        double spin = (ProceduralUniverse.mix(eventId ^ spec.id()) >>> 11) * 0x1.0p-53 * Math.PI * 2; // seed-only spawn rotation
        // When a body is kept as ai the normal points from a toward b; otherwise from b toward a.
        Vec3 normal = keep == ai ? OrbitalField.unit(CollisionPhysics.position(b).subtract(CollisionPhysics.position(a))) : OrbitalField.unit(CollisionPhysics.position(a).subtract(CollisionPhysics.position(b)));
        // The tangent is built from whichever of +Y or +X is less aligned with the normal, so the
        // cross product never collapses.
        if (normal.lengthSqr() < .1) normal = new Vec3(0, 1, 0); Vec3 tangent = OrbitalField.unit(normal.cross(Math.abs(normal.y) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0))), bitangent = normal.cross(tangent);
        // Azimuth steps by a fixed angle per shard plus the seeded spin. For full break-up, y runs
        // evenly from near 1 to near -1, spreading directions over the whole sphere.
        for (int i = 0; i < newFragments; i++) { double y = 1 - 2 * (i + .5) / newFragments, azimuth = i * 2.399963229728653 + spin, side = Math.sqrt(1 - y * y);
            // For a kept body, cap is the component along the normal, rising from 0.08 toward 1,
            // and ring the perpendicular part. This keeps every direction in the hemisphere facing
            // away from the body.
            if (keep >= 0) { double cap = .08 + .92 * (i + .5) / newFragments, ring = Math.sqrt(1 - cap * cap); dirs[i] = normal.scale(cap).add(tangent.scale(ring * Math.cos(azimuth))).add(bitangent.scale(ring * Math.sin(azimuth))); }
            else dirs[i] = new Vec3(side * Math.cos(azimuth), y, side * Math.sin(azimuth));
            // Scale is (weight × count)^-0.35. An average-weight shard gets 1, one twice as heavy
            // about 0.78, and the 0.01 floor caps the boost near 5.
            dirs[i] = dirs[i].scale(Math.pow(Math.max(.01, weights[i] * newFragments), -.35)); // lighter shards move faster, bounded
            net = net.add(dirs[i].scale(weights[i])); }
        // Since the weights sum to 1, subtracting the weighted mean net makes the weighted sum of
        // directions zero.
        if (keep < 0) for (int i = 0; i < newFragments; i++) dirs[i] = dirs[i].subtract(net); // zero-net first-order COM for full fragmentation
        // Ejecta get 65% of the impact energy; the solver returns a shared speed for the scaled
        // directions and a recoil for the kept body.
        var motion = EjectaKinematics.solve(dirs, weights, debrisMass, remainingMass, .65 * outcome.energy()); double speed = motion.speed();
        if (keep >= 0) base[keep] = CollisionPhysics.state(remainingMass, endpoint, outcome.velocity().add(motion.recoil()));
        // Ejecta from a retained body launch just outside its surface along the impact normal.
        Vec3 debrisOrigin = keep < 0 ? endpoint : endpoint.add(normal.scale(radii[keep] / Math.max(.1,
                AtmosphericEntry.radius(UniverseTravel.rotate(orientation(keep, tick).conjugate(), normal)))));
        // Shard radius keeps the same cubed-radius-per-mass ratio as the kept body, so shard
        // volumes add up to the debris share.
        for (int i = 0; i < newFragments; i++) { double radius = Math.cbrt(volume * debrisMass * weights[i] / outcome.mass()); long id = nextId++;
            // After full break-up shards start just beyond the pair's combined radius; otherwise
            // they start at debrisOrigin, pushed out along the normal and their own direction by
            // 1.1 shard radii.
            Vec3 origin = keep < 0 ? endpoint.add(OrbitalField.unit(dirs[i]).scale((ra + rb) + radius))
                    : debrisOrigin.add(normal.scale(radius * 1.1)).add(dirs[i].scale(radius * 1.1));
            // Position is advanced over the leftover substep time so shards start at the same
            // moment as the remnant.
            fragments.add(new Fragment(id, CollisionPhysics.state(debrisMass * weights[i], origin.add(dirs[i].scale(speed * remaining)),
                    outcome.velocity().add(dirs[i].scale(speed))), radius, mixed, time, -1, time, false, terrainKey(id), collisionOrigin)); }
    }

    private long asteroidSource(int target, int primaries) {
        if (target < primaries) return Long.MIN_VALUE;
        var f = fragments.get(target - primaries);
        // Only belt and stream rocks pass their terrain seed to the crater's antimatter roll.
        return switch (f.origin.kind()) { case "belt", "stream" -> f.terrainSeed; default -> Long.MIN_VALUE; };
    }

    private String sourceIdentity(int id, int primaries) {
        // Body ids and fragment terrain seeds are written as unsigned hex.
        return id < primaries ? "body:" + Long.toUnsignedString(spec.bodies().get(id).id(), 16)
                : "asteroid:" + Long.toUnsignedString(fragments.get(id - primaries).terrainSeed, 16);
    }

    private void classify(OrbitalGravity.State[] base, double time) {
        // Each fragment's parent becomes the nearest body that is at least ten times heavier,
        // still has a radius, and passes stableSatellite; -1 if none qualify.
        for (int f = 0; f < fragments.size(); f++) { var r = fragments.get(f); int best = -1; double nearest = Double.POSITIVE_INFINITY;
            for (int i = 0; i < base.length; i++) if (base[i].mass() > r.state.mass() * 10 && radii[i] > 0) { double distance = CollisionPhysics.position(r.state).distanceToSqr(CollisionPhysics.position(base[i]));
                if (distance < nearest && CollisionPhysics.stableSatellite(r.state, base[i], radii[i], base[0], radii[0])) { nearest = distance; best = i; } }
            // boundSince carries over only while the parent stays the same. A moonlet must orbit a
            // body other than index 0, stay bound for 60 seconds, and have a scaled radius of at
            // least 2.0.
            double since = r.parent == best ? r.boundSince : time; boolean moon = best > 0 && time - since >= 60.0 && r.radius * 4.508364648312666E06 >= 2.0;
            fragments.set(f, new Fragment(r.id, r.state, r.radius, r.material, r.born, best, since, moon, r.terrainSeed, r.origin)); }
    }

    /** Coast fragments: bound ones follow their parent's motion, the rest move in a straight line. */
    public void drift(double dt, OrbitalGravity.State[] oldStates, OrbitalGravity.State[] newStates) {
        for (int i = 0; i < fragments.size(); i++) { var f = fragments.get(i);
            // A valid parent with positive mass carries the fragment along with its motion;
            // otherwise the fragment coasts at constant velocity for dt.
            fragments.set(i, new Fragment(f.id, f.parent >= 0 && f.parent < oldStates.length && oldStates[f.parent].mass() > 0
                    ? OrbitPrediction.satellite(f.state, oldStates[f.parent], newStates[f.parent], dt)
                    : CollisionPhysics.state(f.state.mass(), CollisionPhysics.position(f.state).add(CollisionPhysics.velocity(f.state).scale(dt)), CollisionPhysics.velocity(f.state)),
                    f.radius, f.material, f.born, f.parent, f.boundSince, f.moonlet, f.terrainSeed, f.origin)); }
    }

    // -- compact durable geometry/velocity snapshot
    public CompoundTag save() { CompoundTag t = new CompoundTag(); t.putLong("Next", nextId); ListTag bodies = new ListTag();
        // Each body entry starts from its material's own tag and adds radius, sampled count and
        // altered flag, in body index order.
        for (int i = 0; i < radii.length; i++) { CompoundTag b = materials[i].save(); b.putDouble("Radius", radii[i]); b.putDouble("Sampled", sampled[i]); b.putBoolean("Altered", altered[i]); bodies.add(b); } t.put("Bodies", bodies);
        // Fragment entries keep id, seed, origin, timing, parent and state, so classify resumes
        // without resetting boundSince.
        ListTag debris = new ListTag(); for (var f : fragments) { CompoundTag b = f.material.save(); b.putLong("Id", f.id); b.putLong("TerrainSeed", f.terrainSeed); b.put("Origin", f.origin.save()); b.putDouble("R", f.radius); b.putDouble("Born", f.born); b.putInt("Parent", f.parent); b.putDouble("Since", f.boundSince);
            b.putBoolean("Moon", f.moonlet); putState(b, f.state); debris.add(b); } t.put("Debris", debris);
        ListTag scars = new ListTag(); for (var c : craters) { CompoundTag b = c.material.save(); b.putLong("Id", c.id); b.putInt("Body", c.body); putVector(b, "D", c.direction); b.putDouble("R", c.radius); b.putDouble("Depth", c.depth); b.putDouble("Born", c.born); b.putInt("Antimatter", c.antimatter); scars.add(b); } t.put("Craters", scars);
        // Flash targets are not written, so loaded flashes get ImpactTarget.UNKNOWN through the
        // seven-argument constructor.
        ListTag blasts = new ListTag(); for (var flash : flashes) { CompoundTag b = new CompoundTag(); b.putLong("Id", flash.id); b.putDouble("Born", flash.time); putVector(b, "P", flash.position); putVector(b, "V", flash.velocity); b.putDouble("R", flash.radius); b.putDouble("Energy", flash.energy); b.putBoolean("Catastrophic", flash.catastrophic); blasts.add(b); } t.put("Blasts", blasts);
        return t; }
    /**
     * A missing or zero Next becomes 1; every id read below raises nextId past itself, so new ids
     * never collide with saved ones.
     */
    public static CelestialImpacts load(UniverseCatalog.SystemSpec spec, CompoundTag t) { CelestialImpacts out = new CelestialImpacts(spec); out.nextId = Math.max(1, t.getLong("Next"));
        // Type 10 is the NBT compound tag id. The saved body count must match the catalog, because
        // the per-body arrays are indexed by it.
        ListTag bodies = t.getList("Bodies", 10); if (bodies.size() != out.radii.length) throw new IllegalArgumentException("Impact body count");
        // Saved radii replace the catalog values, including zeros for consumed bodies.
        for (int i = 0; i < bodies.size(); i++) { CompoundTag b = bodies.getCompound(i); out.radii[i] = valid(b.getDouble("Radius"), 0, 100); out.materials[i] = ImpactMaterial.load(b);
            out.sampled[i] = valid(b.getDouble("Sampled"), 0, 1_000_000); out.altered[i] = b.getBoolean("Altered"); }
        ListTag debris = t.getList("Debris", 10); Set<Long> ids = new HashSet<>(); for (Tag value : debris) { CompoundTag b = (CompoundTag) value; var s = getState(b);
            new OrbitalGravity(new OrbitalGravity.State[]{s}, 1e-9); // validates the loaded state
            // Ids must be at least 1 and unique, and the parent must be -1 or a valid body index.
            if (b.getInt("Parent") < -1 || b.getInt("Parent") >= out.radii.length || b.getLong("Id") < 1 || !ids.add(b.getLong("Id"))) throw new IllegalArgumentException("Fragment identity");
            out.nextId = Math.max(out.nextId, b.getLong("Id") + 1);
            if (s.mass() <= 0) throw new IllegalArgumentException("Empty fragment");
            // Older entries without TerrainSeed get the same derived key a new fragment of that id
            // would get.
            out.fragments.add(new Fragment(b.getLong("Id"), s, valid(b.getDouble("R"), 1e-15, 100), ImpactMaterial.load(b), valid(b.getDouble("Born"), 0, 1e15), b.getInt("Parent"), valid(b.getDouble("Since"), 0, 1e15), b.getBoolean("Moon"), b.contains("TerrainSeed") ? b.getLong("TerrainSeed") : out.terrainKey(b.getLong("Id")), RockOrigin.load(b.getCompound("Origin")))); }
        // Direction must be finite with squared length at least 0.1; it is normalized before
        // storage.
        for (Tag value : t.getList("Craters", 10)) { CompoundTag b = (CompoundTag) value; int body = b.getInt("Body"); Vec3 direction = getVector(b, "D"); if (body < 0 || body >= out.radii.length || !Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < .1) throw new IllegalArgumentException("Crater address");
            out.nextId = Math.max(out.nextId, b.getLong("Id") + 1);
            // A missing Antimatter key reads as 0.
            int antimatter = b.contains("Antimatter") ? b.getInt("Antimatter") : 0;
            if (antimatter < 0 || antimatter > 2) throw new IllegalArgumentException("Crater antimatter");
            out.craters.add(new Crater(b.getLong("Id"), body, direction.normalize(), valid(b.getDouble("R"), 1e-6, 128), valid(b.getDouble("Depth"), 0, 128), ImpactMaterial.load(b), b.contains("Born") ? valid(b.getDouble("Born"), -1, 1e15) : -1, antimatter)); }
        // An over-long list is rejected, not trimmed, and flash ids must be unique among flashes.
        ListTag blasts = t.getList("Blasts", 10); if (blasts.size() > MAX_FLASHES) throw new IllegalArgumentException("Blast budget"); HashSet<Long> flashIds = new HashSet<>();
        for (Tag value : blasts) { CompoundTag b = (CompoundTag) value; long id = b.getLong("Id"); Vec3 p = getVector(b, "P"), v = getVector(b, "V");
            if (id < 1 || !flashIds.add(id) || !Double.isFinite(p.lengthSqr() + v.lengthSqr())) throw new IllegalArgumentException("Blast identity/position");
            out.nextId = Math.max(out.nextId, id + 1); out.flashes.add(new Flash(id, valid(b.getDouble("Born"), 0, 1e15), p, v,
                valid(b.getDouble("R"), 1e-15, 1000), valid(b.getDouble("Energy"), 0, Double.MAX_VALUE), b.getBoolean("Catastrophic"))); }
        return out; }
    /**
     * Throws on NaN, infinity or out-of-range values, so one bad field fails the whole load.
     */
    private static double valid(double v, double min, double max) { if (!Double.isFinite(v) || v < min || v > max) throw new IllegalArgumentException("Invalid impact value"); return v; }
    private static void putVector(CompoundTag t, String key, Vec3 v) { t.putDouble(key + "X", v.x); t.putDouble(key + "Y", v.y); t.putDouble(key + "Z", v.z); }
    private static Vec3 getVector(CompoundTag t, String key) { return new Vec3(t.getDouble(key + "X"), t.getDouble(key + "Y"), t.getDouble(key + "Z")); }
    /**
     * State is stored as Mass plus position keys PX, PY, PZ and velocity keys VX, VY, VZ.
     */
    private static void putState(CompoundTag t, OrbitalGravity.State s) { t.putDouble("Mass", s.mass()); putVector(t, "P", CollisionPhysics.position(s)); putVector(t, "V", CollisionPhysics.velocity(s)); }
    private static OrbitalGravity.State getState(CompoundTag t) { return CollisionPhysics.state(t.getDouble("Mass"), getVector(t, "P"), getVector(t, "V")); }
}
