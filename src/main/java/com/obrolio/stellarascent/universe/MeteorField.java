/*
 * Builds, caches and queries repeatable fields of rocks orbiting catalog bodies. createRock is the
 * only builder, and it derives each rock from the catalog seed, the body's terrain seed and the
 * rock index. As a result, field, visualField, rock and createCrossers produce the same rock for
 * the same address, provided they pass the same outer distance. Full fields build all COUNT rocks
 * at once, while visual fields build them lazily. Non-star fields share one population test, and
 * star fields use every rock as their population. Each cache is a size-bounded,
 * least-recently-used map keyed by catalog seed, revision, system, body and size mode.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.world.huge.StellarSizes;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministic field of meteor-sized rocks orbiting a catalog body. Every
 * rock is derived from the catalog seed, the body and its index, so it can be
 * rebuilt on its own by address.
 */
public final class MeteorField {

    /**
     * Rocks per body; with MAX_BODIES and the 2048 offset in rock slots it fixes the id range, so
     * SLOTS = 2048 + 128 × 8192.
     */
    public static final int COUNT = 8192;

    /** Leading rock indices that always belong to a non-star field's population. */
    public static final int LOCAL_ROCKS = 32;
    /**
     * Bodies that can own a field; addresses at or past it are rejected, and it also sizes the
     * lazy prefix cache in VisualRocks.
     */
    public static final int MAX_BODIES = 128;
    /**
     * Equals SLOTS divided by 64: 1050624 / 64 = 16416.
     */
    public static final int WORDS = 16416;
    public static final int SLOTS = 1050624;

    /**
     * Only these three instances are given to rocks, which lets Rock.state choose a density by
     * reference comparison.
     */
    private static final ImpactMaterial STONE = new ImpactMaterial(
            .85, .08, .04, .001, 1.0e-4, .01, .004, 1.0e-4, .0148);
    private static final ImpactMaterial METAL = new ImpactMaterial(
            .35, .48, .12, .005, 1.0e-4, .02, .004, 1.0e-4, .0208);
    private static final ImpactMaterial ICE = new ImpactMaterial(
            .25, .03, .015, .001, 1.0e-4, .003, 7.0e-4, 2.0e-4, .7);

    /**
     * axis is the length createRock passes as aphelion, phase the mean anomaly at time zero, omega
     * the mean motion, and u and v span the orbit plane with u pointing at pericentre.
     */
    public record Rock(int slot, long seed, double radius, ImpactMaterial material,
                       double axis, double eccentricity, double phase, double omega,
                       Vec3 u, Vec3 v) {
        /**
         * Slot 2048 maps to id −2049, the first id that meteor accepts.
         */
        public long id() {
            return -1L - slot;
        }

        public double period() {
            return Math.PI * 2.0 / omega;
        }

        public double pericentre() {
            return axis * (1.0 - eccentricity);
        }

        public OrbitalGravity.State state(OrbitalGravity.State anchor, double seconds) {
            // Wraps the mean anomaly into [−π, π], so the starting guess stays near the root even
            // after long times.
            double m = Math.IEEEremainder(phase + seconds * omega, Math.PI * 2.0);
            // Starts from a guess biased by the sign of m, then takes seven Newton steps on
            // Kepler's equation E − e·sin E = M, a fixed count with no convergence test.
            double e = m + Math.copySign(.85 * eccentricity, m);
            for (int i = 0; i < 7; i++)
                e -= (e - eccentricity * Math.sin(e) - m) / (1.0 - eccentricity * Math.cos(e));
            double ca = Math.cos(e);
            double sa = Math.sin(e);
            double eta = Math.sqrt(1.0 - eccentricity * eccentricity);
            // dE/dt, from differentiating Kepler's equation; it scales the derivatives of the
            // position terms to give the velocity.
            double rate = omega / (1.0 - eccentricity * ca);
            Vec3 offset = u.scale(axis * (ca - eccentricity))
                            .add(v.scale(axis * eta * sa));
            Vec3 velocity = u.scale(-axis * sa * rate)
                               .add(v.scale(axis * eta * ca * rate));
            // Any material other than ICE or METAL gets the stone density. Mass grows with the
            // cube of radius / 192, so doubling the radius gives eight times the mass.
            double density = material == ICE ? .18 : material == METAL ? 1.3 : .55;
            double mass = 3.0034900554444265e-06 * Math.pow(radius / 192.0, 3.0)
                    * density;
            // The orbit is relative to the body, so the anchor's position and velocity are added
            // to give an absolute state.
            return CollisionPhysics.state(mass,
                    offset.add(CollisionPhysics.position(anchor)),
                    velocity.add(CollisionPhysics.velocity(anchor)));
        }
    }

    /**
     * rocks holds every rock of the body in index order, population the chosen subset, and extent
     * the distance bound computed by the builder.
     */
    public record Field(List<Rock> rocks, List<Rock> population, double extent) {}

    /**
     * The field's population plus up to 96 further rocks, taken in field order,
     * that are not already part of it.
     */
    public static List<Rock> visualPopulation(Field field) {
        ArrayList<Rock> result = new ArrayList<>(field.population());
        HashSet<Long> ids = new HashSet<>();
        for (Rock rock : result) ids.add(rock.id());
        int guaranteedPrefix = 0;
        for (Rock rock : field.rocks()) {
            // Caps the extras at 96 newly added rocks; ids already in the population are skipped
            // and do not count toward the cap.
            if (guaranteedPrefix >= 96) break;
            if (ids.add(rock.id())) {
                result.add(rock);
                guaranteedPrefix++;
            }
        }
        return result;
    }

    /**
     * revision is part of the key, so a catalog with the same seed but a new revision gets fresh
     * entries.
     */
    private record Key(long seed, int revision, int system, int body, boolean huge) {}

    /**
     * The access-ordered LinkedHashMap evicts its least recently used entry once it holds more
     * than 12 fields. The synchronized wrapper's computeIfAbsent holds the lock while a field is
     * built, so concurrent callers wait instead of building it twice.
     */
    private static final Map<Key, Field> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<>(12, .75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Key, Field> eldest) { return size() > 12; }
            });

    /**
     * Same eviction scheme, with up to 128 crosser lists.
     */
    private static final Map<Key, List<Rock>> CROSSERS = Collections.synchronizedMap(
            new LinkedHashMap<>(128, .75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Key, List<Rock>> eldest) { return size() > 128; }
            });

    /**
     * Same eviction scheme, with up to 64 visual fields.
     */
    private static final Map<Key, Field> VISUAL = Collections.synchronizedMap(
            new LinkedHashMap<>(64, .75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Key, Field> eldest) { return size() > 64; }
            });

    /**
     * Lazy list of all COUNT rocks of a body. Seeds are computed directly;
     * rocks are built on demand and only the first ones are kept.
     */
    private static final class VisualRocks extends AbstractList<Rock> implements RandomAccess {
        final long base;
        final UniverseCatalog.BodySpec spec;
        final int body;
        final boolean huge;
        final double radius;
        final double outer;
        /**
         * Holds rocks for slots below 128 once they are first requested.
         */
        final Rock[] prefix = new Rock[MAX_BODIES];

        VisualRocks(long base, UniverseCatalog.BodySpec spec, int body,
                    boolean huge, double radius, double outer) {
            this.base = base;
            this.spec = spec;
            this.body = body;
            this.huge = huge;
            this.radius = radius;
            this.outer = outer;
        }

        @Override public int size() { return COUNT; }

        /**
         * Returns the seed without building a Rock, which keeps the membership tests in
         * visualField and withKnown cheap.
         */
        long seed(int slot) { return rockSeed(base, slot); }

        /**
         * synchronized guards the lazy fill of prefix when several threads read the same cached
         * field.
         */
        @Override public synchronized Rock get(int slot) {
            Objects.checkIndex(slot, COUNT);
            // Rocks past the cached prefix are rebuilt on every call.
            if (slot >= prefix.length) return createRock(base, spec, body, huge, radius, outer, slot);
            Rock rock = prefix[slot];
            if (rock == null) prefix[slot] = rock = createRock(base, spec, body, huge, radius, outer, slot);
            return rock;
        }
    }

    /** Lazily built field for rendering; stars use the full field instead. */
    public static Field visualField(UniverseCatalog catalog, int system, int body, boolean huge) {
        // Checks the address against both MAX_BODIES and the system's body count before any list
        // access.
        if (body < 0 || body >= Math.min(MAX_BODIES, catalog.system(system).bodies().size()))
            throw new IllegalArgumentException("Meteor body address");
        // Stars take the fully built field from CACHE, whose population is every rock.
        if (catalog.system(system).bodies().get(body).kind() == UniverseCatalog.Kind.STAR)
            return field(catalog, system, body, huge);
        return VISUAL.computeIfAbsent(new Key(catalog.seed(),
                catalog.revision(), system, body, huge), key -> {
            UniverseCatalog.BodySpec spec = catalog.system(system).bodies().get(body);
            // Uses the same base derivation as create, rock and createCrossers; if they diverged,
            // visual rocks would differ from rebuilt ones.
            long base = ProceduralUniverse.mix(catalog.seed()
                    ^ spec.terrainSeed() ^ 0x66b83217e53a90d1L);
            double radius = StellarSizes.radiusAU(spec, huge);
            VisualRocks rocks = new VisualRocks(base, spec, body, huge, radius, radius * 16.0);
            ArrayList<Rock> population = new ArrayList<>();
            // Tests each seed first and builds only the first LOCAL_ROCKS rocks, crossing seeds
            // (about 1 in 4096) and size rolls of .9999 or more, so roughly 35 of the 8192 rocks
            // are built.
            for (int i = 0; i < COUNT; i++) {
                long rockSeed = rocks.seed(i);
                if (i < LOCAL_ROCKS || crossing(rockSeed)
                        || sizeRoll(rockSeed) >= .9999) population.add(rocks.get(i));
            }
            // extent uses the fixed non-star bound from reach instead of scanning all rocks.
            return new Field(rocks, List.copyOf(population), reach(spec, huge));
        });
    }

    /**
     * Extends the population with every rock whose seed is in known; ids here are seeds, not
     * Rock.id values.
     */
    public static List<Rock> withKnown(Field field, Set<Long> known) {
        // An empty known set returns the population list itself.
        if (known.isEmpty()) return field.population();
        ArrayList<Rock> out = new ArrayList<>(field.population());
        HashSet<Long> ids = new HashSet<>();
        for (Rock rock : out) ids.add(rock.seed());
        for (int i = 0; i < field.rocks().size(); i++) {
            // For a lazy VisualRocks list the seed is read without building the rock, so only
            // matching rocks are built.
            long id = field.rocks() instanceof VisualRocks sparse ? sparse.seed(i)
                    : field.rocks().get(i).seed();
            if (known.contains(id) && ids.add(id)) out.add(field.rocks().get(i));
        }
        return out;
    }

    /**
     * About one seed in 32 passes the hash test, and only when the ice fraction exceeds 0.20.
     */
    public static boolean comet(long seed, double icy) {
        return icy > .20 && (ProceduralUniverse.mix(seed ^ 0x68ca91L) & 31L) == 0L;
    }

    /**
     * Accepts ids from −2049 down to −1050624, which are slots 2048 through SLOTS − 1.
     */
    public static boolean meteor(long id) {
        return id < -2048L
                && id >= -1050624L;
    }

    /**
     * Inverts the slot layout. Body 3, index 5 gives slot 2048 + 3·8192 + 5 = 26629 and id −26630;
     * −id − 1 − 2048 = 24581, and 24581 / 8192 = 3.
     */
    public static int body(long id) {
        return ((int) (-id - 1L) - 2048) / COUNT;
    }

    /**
     * In the same example, 24581 % 8192 = 5.
     */
    public static int index(long id) {
        return ((int) (-id - 1L) - 2048) % COUNT;
    }

    /** Distance from a non-star body within which its rocks can be found, padded by the largest rock. */
    public static double reach(UniverseCatalog.BodySpec spec, boolean huge) {
        // The largest rock radius createRock can produce: its top tier reaches 128000 blocks,
        // which is divided by enlargement when huge, or by 16 to give 8000 otherwise.
        double heaviest = huge ? 128_000.0 / StellarSizes.enlargement() : 8_000.0;
        // 104 radii is the largest axis·(1 + eccentricity) a non-star rock reaches, which comes
        // from a relocated rock at perihelion 48 and aphelion 76 radii: 76·(1 + 28/76) = 104.
        return StellarSizes.radiusAU(spec, huge) * 104.0
                + heaviest / 4.508364648312666e6;
    }

    /**
     * Builds every rock on the first request for a key; later calls return the cached Field until
     * it is evicted.
     */
    public static Field field(UniverseCatalog catalog, int system, int body, boolean huge) {
        Key key = new Key(catalog.seed(), catalog.revision(), system, body, huge);
        return CACHE.computeIfAbsent(key, ignored -> create(catalog, system, body, huge));
    }

    /** Rebuilds a single rock from its body and index. */
    public static Rock rock(UniverseCatalog catalog, int system, int body,
                            boolean huge, int index) {
        // The body is checked only against MAX_BODIES, not against the system's body count.
        if (body < 0 || body >= MAX_BODIES || index < 0 || index >= COUNT)
            throw new IllegalArgumentException("Meteor address");
        UniverseCatalog.BodySpec spec = catalog.system(system).bodies().get(body);
        long base = ProceduralUniverse.mix(catalog.seed() ^ spec.terrainSeed()
                ^ 0x66b83217e53a90d1L);
        double radius = StellarSizes.radiusAU(spec, huge);
        // outer must match the formula in create, or the rebuilt orbit would differ. For stars it
        // is the larger of 40 radii and 1.8 times the widest orbit; for example, radius 0.005 and
        // widest orbit 30 give max(0.2, 54) = 54.
        double outer = spec.kind() == UniverseCatalog.Kind.STAR
                ? Math.max(radius * 40.0, catalog.system(system).bodies().stream()
                .mapToDouble(UniverseCatalog.BodySpec::orbitAU).max().orElse(1.0) * 1.8)
                : radius * 16.0;
        return createRock(base, spec, body, huge, radius, outer, index);
    }

    private static Field create(UniverseCatalog catalog, int system, int body, boolean huge) {
        UniverseCatalog.BodySpec spec = catalog.system(system).bodies().get(body);
        if (body >= MAX_BODIES) throw new IllegalArgumentException("Meteor body address");
        long base = ProceduralUniverse.mix(catalog.seed() ^ spec.terrainSeed()
                ^ 0x66b83217e53a90d1L);
        boolean star = spec.kind() == UniverseCatalog.Kind.STAR;
        double radius = StellarSizes.radiusAU(spec, huge);
        double outer = star
                ? Math.max(radius * 40.0, catalog.system(system).bodies().stream()
                .mapToDouble(UniverseCatalog.BodySpec::orbitAU).max().orElse(1.0) * 1.8)
                : radius * 16.0;
        ArrayList<Rock> rocks = new ArrayList<>(COUNT);
        double reach = 0.0;
        for (int i = 0; i < COUNT; i++) {
            Rock rock = createRock(base, spec, body, huge, radius, outer, i);
            rocks.add(rock);
            // reach is the largest axis·(1 + eccentricity) plus the rock radius, converted with
            // the same divisor that reach(spec, huge) uses.
            reach = Math.max(reach, rock.axis() * (1.0 + rock.eccentricity())
                    + rock.radius() / 4.508364648312666e6);
        }
        // Non-stars apply the same three-way test as visualField, so both kinds of field list the
        // same population.
        List<Rock> population = star
                ? List.copyOf(rocks)
                : rocks.stream()
                .filter(rock -> index(rock.id()) < LOCAL_ROCKS
                        || crossing(rock.seed())
                        || sizeRoll(rock.seed()) >= .9999)
                .toList();
        return new Field(List.copyOf(rocks), population, reach);
    }

    private static long rockSeed(long base, int index) {
        // Multiplying by an odd 64-bit constant maps distinct indices to distinct inputs, so any
        // rock's seed can be computed without generating earlier rocks.
        return ProceduralUniverse.mix(base + (long) index * 0x9e3779b97f4a7c15L);
    }

    private static boolean crossing(long seed) {
        // True when the low 12 bits of the mixed value are zero, about one seed in 4096.
        return (ProceduralUniverse.mix(seed ^ 0x3fdec912L) & 0xfffL) == 0L;
    }

    private static double sizeRoll(long seed) {
        // Scales the top 53 bits into [0, 1), the full precision of a double; values of .9999 or
        // more occur for about one seed in 10000.
        return (ProceduralUniverse.mix(seed ^ 0x0f846237abL) >>> 11)
                * (1.0 / (1L << 53));
    }

    /** Population rocks whose pericentre reaches the body's surface, cached per body. */
    public static List<Rock> crossers(UniverseCatalog catalog, int system,
                                      int body, boolean huge) {
        return CROSSERS.computeIfAbsent(new Key(catalog.seed(), catalog.revision(),
                system, body, huge), key -> createCrossers(catalog, system, body, huge));
    }

    private static List<Rock> createCrossers(UniverseCatalog catalog, int system,
                                             int body, boolean huge) {
        UniverseCatalog.BodySpec spec = catalog.system(system).bodies().get(body);
        long base = ProceduralUniverse.mix(catalog.seed() ^ spec.terrainSeed()
                ^ 0x66b83217e53a90d1L);
        double radius = StellarSizes.radiusAU(spec, huge);
        ArrayList<Rock> result = new ArrayList<>();
        double outer = spec.kind() == UniverseCatalog.Kind.STAR
                ? Math.max(radius * 40.0, catalog.system(system).bodies().stream()
                .mapToDouble(UniverseCatalog.BodySpec::orbitAU).max().orElse(1.0) * 1.8)
                : radius * 16.0;
        for (int i = 0; i < COUNT; i++) {
            // Skips non-population rocks using their seeds before building anything; stars go
            // through the same test.
            if (i >= LOCAL_ROCKS && !crossing(rockSeed(base, i))
                    && sizeRoll(rockSeed(base, i)) < .9999) continue;
            Rock rock = createRock(base, spec, body, huge, radius, outer, i);
            // Keeps rocks whose pericentre lies below the surface plus the rock's own radius, so a
            // rock that only touches the surface counts.
            if (rock.pericentre() < radius + rock.radius()
                    / 4.508364648312666e6) result.add(rock);
        }
        return List.copyOf(result);
    }

    /**
     * The order of draws from random decides every later value, so inserting or moving a draw
     * changes all existing rocks. nearby and cometPlan are separate generators and do not consume
     * random.
     */
    private static Rock createRock(long base, UniverseCatalog.BodySpec spec,
                                   int body, boolean huge, double radius,
                                   double outer, int i) {
        boolean star = spec.kind() == UniverseCatalog.Kind.STAR;
        long seed = rockSeed(base, i);
        SplittableRandom random = new SplittableRandom(seed);
        // Streams 0–4 share a plane and a phase slot per body; streams 5–7 are fully individual.
        int stream = i % 8;
        // Non-star rocks start between 1.82 and 2.72 radii. Star rocks start between 1.5% and
        // 46.5% of outer, but never inside 2 radii.
        double perihelion = star
                ? Math.max(radius * 2.0, outer * (.015 + .45 * random.nextDouble()))
                : radius * (1.82 + random.nextDouble() * .90);
        // Crossing rocks dip below the body's surface at pericentre.
        if (!star && crossing(seed))
            perihelion = radius * (.65 + .3 * random.nextDouble());
        double aphelion = star
                ? perihelion + outer * (.05 + .5 * random.nextDouble())
                : perihelion + radius * (.20 + random.nextDouble() * 5.0);
        // The first five streams keep narrow bands close to the body.
        if (!star && stream < 5 && !crossing(seed)) {
            // Stream 2, for example, starts at 1.85 + 0.28 = 2.13 radii and ends near 2.13 + 2.4 =
            // 4.53 radii, with ±2.5% jitter.
            perihelion = radius * (1.85 + .14 * stream);
            aphelion = perihelion + radius * (1.00 + .70 * stream)
                    * (1.0 + random.nextDouble(-.025, .025));
        }
        // Most other non-crossing rocks are moved out into a wide, sparse belt.
        if (!star && !crossing(seed)
                && (ProceduralUniverse.mix(seed ^ 0x69d173L) & 63L) != 0L) {
            // The hash test passes for 63 of 64 seeds, so it also overrides most stream bands set
            // above. It sets perihelion to 8–48 radii and aphelion 4–28 radii further out.
            SplittableRandom nearby = new SplittableRandom(
                    ProceduralUniverse.mix(seed ^ 0x69af701L));
            perihelion = radius * (8.0 + nearby.nextDouble() * 40.0);
            aphelion = perihelion + radius * (4.0 + nearby.nextDouble() * 24.0);
        }
        // Perihelion 2 and aphelion 4 give 0.5; a relocated rock at 48 and 76 gives about 0.37.
        double eccentricity = 1.0 - perihelion / aphelion;
        // Stream rocks take their plane from base and the stream number, so each stream is
        // coplanar around its body.
        long plane = stream < 5
                ? ProceduralUniverse.mix(base + stream * 971L)
                : seed;
        Vec3 normal = GalacticModel.unit(plane);
        // u is perpendicular to normal and v completes the basis; v is then tilted toward normal
        // by up to ±0.055 radians.
        Vec3 u = GalacticModel.unit(plane + 9L)
                .cross(normal).normalize();
        Vec3 v = normal.cross(u);
        double inclination = random.nextDouble(-.055, .055);
        v = v.scale(Math.cos(inclination)).add(normal.scale(Math.sin(inclination)));
        // Streams sit a fifth of a turn apart (5 × 1.2566370614 ≈ 2π), with ±0.08 jitter; the
        // angle rotates u and v to aim pericentre.
        double initial = stream < 5 ? stream * 1.2566370614
                + random.nextDouble(-.08, .08) : random.nextDouble() * Math.PI * 2.0;
        Vec3 axisU = u.scale(Math.cos(initial)).add(v.scale(Math.sin(initial)));
        Vec3 axisV = v.scale(Math.cos(initial)).subtract(u.scale(Math.sin(initial)));

        double material = random.nextDouble();
        // Star fields get 62% ice, 28% stone and 10% metal; other fields get 72% stone and 28%
        // metal.
        ImpactMaterial composition = star
                ? (material < .62 ? ICE : material < .90 ? STONE : METAL)
                : (material < .72 ? STONE : METAL);
        double sizeRoll = sizeRoll(seed);
        double blocks;
        // Each tier is drawn log-uniformly: 97% of rocks get 4–64 blocks, the next 2.99% 64–1024,
        // then 1024–8192, and one in a million 16000–128000.
        if (sizeRoll < .97) blocks = 4.0 * Math.pow(16.0, random.nextDouble());
        else if (sizeRoll < .9999) blocks = 64.0 * Math.pow(16.0, random.nextDouble());
        else if (sizeRoll < .999999) blocks = 1024.0 * Math.pow(8.0, random.nextDouble());
        else blocks = 16_000.0 * Math.pow(8.0, random.nextDouble());
        boolean comet = star && comet(seed, composition.fraction(ImpactMaterial.Element.ICE));
        // Keeping the comet draws in their own generator leaves the values already drawn from
        // random unchanged.
        SplittableRandom cometPlan = new SplittableRandom(ProceduralUniverse.mix(seed ^ 0x4c01e7a29L));
        if (comet) {
            // Comet distances scale with the square root of luminosity. About 35% get short orbits
            // that add 0.4–3.9 of that scale, and the rest add 5–80.
            double warm = Math.sqrt(StellarClimate.luminosity(spec));
            perihelion = Math.max(radius * 2.5, warm * (.35 + cometPlan.nextDouble() * 2.4));
            aphelion = perihelion + warm * (cometPlan.nextDouble() < .35
                            ? .4 + cometPlan.nextDouble() * 3.5
                            : 5.0 + cometPlan.nextDouble() * 75.0);
            eccentricity = 1.0 - perihelion / aphelion;
            // Comets are at least 200–4000 blocks, drawn log-uniformly.
            blocks = Math.max(blocks, 200.0 * Math.pow(20.0, cometPlan.nextDouble()));
        }
        // Huge mode divides by the enlargement factor; otherwise it uses sixteen blocks per unit
        // with a floor of 2.
        double rockRadius = huge ? blocks / StellarSizes.enlargement()
                : Math.max(2.0, blocks / 16.0);
        double anomaly = stream < 5
                ? stream * 1.2566370614 + random.nextDouble(-.35, .35)
                : random.nextDouble() * Math.PI * 2.0;
        if (comet) anomaly = cometPlan.nextDouble() * Math.PI * 2.0;
        // omega is √(k·mass / aphelion³), so the period grows with aphelion to the power 1.5.
        return new Rock(2048 + body * COUNT + i, seed,
                rockRadius, composition, aphelion, eccentricity, anomaly,
                Math.sqrt(2.0578395782175846e-10 * spec.mass()
                        / (aphelion * aphelion * aphelion)), axisU, axisV);
    }

    public static double reach(UniverseCatalog catalog, int system,
                               int body, boolean huge) {
        UniverseCatalog.BodySpec spec = catalog.system(system).bodies().get(body);
        // Non-stars use the fixed bound; stars depend on the system's layout.
        if (spec.kind() != UniverseCatalog.Kind.STAR) return reach(spec, huge);
        double radius = StellarSizes.radiusAU(spec, huge);
        double outer = Math.max(radius * 40.0, catalog.system(system).bodies().stream()
                .mapToDouble(UniverseCatalog.BodySpec::orbitAU).max().orElse(1.0) * 1.8);
        // Leaves room for regular star rocks out to twice outer, and for comets, whose largest
        // aphelion is 2.75 + 80 = 82.75·√L.
        double rockReach = Math.max(outer * 2.0 + radius * 4.0,
                200.0 * Math.sqrt(StellarClimate.luminosity(spec)) + radius * 8.0);
        // Pads the bound by the largest rock, 128000 blocks, converted to AU.
        return rockReach + 128_000.0 / StellarSizes.blocksPerAU(huge);
    }

    public static boolean intersects(Vec3 start, Vec3 end, Vec3 bodyPosition,
                                     double radius) {
        // Finds the closest point of the segment to the body by projecting and clamping to [0, 1].
        // For start at the origin, end (10,0,0), body (5,3,0) and radius 3, the fraction is 0.5
        // and the squared distance is 9 ≤ 9, so the result is true.
        Vec3 delta = end.subtract(start);
        double fraction = delta.lengthSqr() < 1.0e-30 ? 0.0
                : Math.clamp(bodyPosition.subtract(start).dot(delta) / delta.lengthSqr(), 0.0, 1.0);
        return start.add(delta.scale(fraction)).distanceToSqr(bodyPosition) <= radius * radius;
    }

    private MeteorField() {}
}
