/*
 * Persists and advances the universe: a seeded catalog of star systems whose bodies are simulated
 * live with OrbitalGravity only while the system is in the active set. Otherwise they are kept as
 * time-stamped Cold snapshots and re-predicted up to the current clock on demand. tick drives the
 * clock: each active system is stepped through its CelestialImpacts cloud, checked for bodies and
 * debris crossing its galaxy's hole horizon, and evolved stellarly, with periodic maintenance that
 * moves stars and debris between systems and books their mass through transferMass. The
 * prediction, field and flight-field caches depend on the clock and on body states, so methods
 * that change either clear or prune them. save writes weather timers, mined belt bits, clouds,
 * transferred mass and galactic state, and load restores them onto an object built by the
 * constructor whose initial state it then replaces.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class UniverseSavedData extends SavedData {
    /**
     * Factor between light years and AU; catalog positions in light years are multiplied by it,
     * and galaxy lookups divide AU coordinates by it.
     */
    public static final double AU_PER_LIGHT_YEAR = 63_241.077;
    /**
     * Upper bound on simulated seconds per tick call; tick caps its duration with it, so one call
     * never advances the clock by more than one second.
     */
    private static final double MAX_SIMULATION_SECONDS_PER_UPDATE = 1.0;
    private long seed;
    /**
     * Game tick at which seconds was last advanced; age, celestialTick and the tick throttle all
     * measure from it.
     */
    private long simTick;
    private double seconds;
    /**
     * Simulation seconds per game second as last used by tick, capped there at 20; it is not
     * saved, so it is 1 for a fresh or loaded universe.
     */
    private double clockRate = 1;
    public double timeScale() { return clockRate; }
    private UniverseCatalog catalog;
    private boolean hugeWorld;
    private boolean researchEnabled = true;
    /**
     * Level from the latest get call; not saved, and while it is null fastForwardYears leaves
     * simTick unchanged and tick skips planet rotations.
     */
    private ServerLevel owner;
    public boolean researchEnabled() { return researchEnabled; }
    public void researchEnabled(boolean value) { researchEnabled = value; setDirty(); }

    /**
     * Negative means firstSpawn has not fired yet; load sets 0 when the tag is absent, so older
     * saves never get the initial clear spell.
     */
    private long clearWeatherUntil = -1L;
    /**
     * Planet id to the game tick when its rare weather ends; a planet with no entry reads as 0.
     */
    private final Map<Integer, Long> strongWindUntil = new HashMap<>();
    private final Map<Integer, Long> acidRainUntil = new HashMap<>();
    /**
     * N-body state of the centers of systems 0 to 15 only; transferMass rebuilds it when one of
     * those systems gains or loses mass.
     */
    private OrbitalGravity centers;
    private GalacticState galactic;
    /**
     * Fires once: while the end tick is still negative it sets clear weather until 12,000 ticks
     * past the given tick.
     */
    public void firstSpawn(long tick) { if (clearWeatherUntil < 0L) { clearWeatherUntil = tick + 12_000L; setDirty(); } }
    public long clearWeatherUntil() { return clearWeatherUntil; }
    public long strongWindUntil(int planet) { return strongWindUntil.getOrDefault(planet, 0L); }
    public long acidRainUntil(int planet) { return acidRainUntil.getOrDefault(planet, 0L); }
    public void setRareWeather(int planet, long until, boolean wind) { (wind ? strongWindUntil : acidRainUntil).put(planet, until); setDirty(); }
    public void clearRareWeather(int planet, boolean wind) { (wind ? strongWindUntil : acidRainUntil).remove(planet); setDirty(); }
    public boolean hugeWorld() { return hugeWorld; }
    /**
     * Debris clouds keyed by system id, created lazily by impacts and kept while the system is
     * cold.
     */
    private final Map<Integer, CelestialImpacts> impacts = new HashMap<>();
    /**
     * Net mass moved into (positive) or out of (negative) each system by star transfers, debris
     * migration and horizon capture; center adds it to the catalog mass.
     */
    private final Map<Integer, Double> transferredMass = new HashMap<>();
    /**
     * Bit i set means the belt rock with id -(i+1) has already been turned into a fragment.
     */
    private final Map<Integer, BitSet> minedBelts = new HashMap<>();
    /**
     * Counter bumped each time a rock leaves a system's belt, so readers can tell that the belt
     * changed.
     */
    private final Map<Integer, Long> beltRevisions = new HashMap<>();
    public long beltRevision(int system) { return beltRevisions.getOrDefault(system, 0L); }
    public long[] removedBeltRocks(int system) { BitSet bits = minedBelts.get(system); return bits == null ? new long[0] : bits.toLongArray(); }
    public boolean beltRemoved(int system, int rock) { BitSet bits = minedBelts.get(system); return bits != null && bits.get(rock); }
    public CelestialImpacts.Fragment promoteAsteroid(AsteroidCatalog.Target rock) { return promoteAsteroid(rock, 0D); }

    public CelestialImpacts.Fragment promoteAsteroid(AsteroidCatalog.Target rock, double age) {
        // Only belt rocks qualify: ids -1 down to -1312768 map to bit indexes 0 to 1312767 (id -1
        // is index 0, id -5 is index 4); non-negative ids, ids past that range and rocks already
        // removed give null.
        if (rock.id() >= 0L || rock.id() < -1312768L || beltRemoved(rock.system(), (int)(-rock.id() - 1L))) return null;
        CelestialImpacts cloud = impacts(rock.system());
        if (!cloud.canReceive()) return null;
        // The rock's radius is divided by the same factor used elsewhere to turn catalog block
        // radii into cloud radii, and the origin tags it as a natural rock of this system and id.
        CelestialImpacts.Fragment source = new CelestialImpacts.Fragment(0L, rock.epochState(age), rock.radius() / 4.508364648312666E6, rock.material(), Math.max(0D, seconds - 60D), -1, seconds, false, rock.seed(), RockOrigin.natural(rock.system(), rock.id()));
        if (!cloud.receiveFragment(source, rock.epochState(age), seconds)) return null;
        // The bit is set only after the cloud accepted the fragment, so a refused transfer leaves
        // the rock in the belt.
        minedBelts.computeIfAbsent(rock.system(), id -> new BitSet(2048)).set((int)(-rock.id() - 1L));
        beltRevisions.merge(rock.system(), 1L, Long::sum);
        // Cached fields are dropped because the new fragment is now a gravity source; the fragment
        // returned is the last entry of the cloud's list after the receive.
        fields.clear(); AsteroidCatalog.invalidate(rock.system()); setDirty(); return cloud.fragments().getLast();
    }

    /**
     * Applies a velocity change to a belt rock or an existing fragment, promoting belt rocks
     * first; returns false if the rock is no longer found, promotion fails or the cloud refuses
     * the relocation.
     */
    public boolean deflectRock(AsteroidCatalog.Target target, Vec3 delta, long tick) {
        AsteroidCatalog.Target live = AsteroidCatalog.find(this, target.system(), target.id(), target.seed()); if (live == null) return false;
        CelestialImpacts.Fragment fragment = live.id() < 0L ? promoteAsteroid(live, age(tick)) : impacts(live.system()).fragment(live.id());
        if (fragment == null) return false;
        OrbitalGravity.State s = fragment.state();
        // Position is moved back by delta times age so extrapolating as bodyNow does still gives
        // today's position: p - delta*age + (v + delta)*age equals p + v*age, so only the future
        // path changes.
        OrbitalGravity.State state = CollisionPhysics.state(s.mass(), CollisionPhysics.position(s).subtract(delta.scale(age(tick))), CollisionPhysics.velocity(s).add(delta));
        if (!impacts(live.system()).relocateFragment(fragment.id(), state)) return false;
        fields.clear(); flightFields.clear(); AsteroidCatalog.invalidate(live.system()); setDirty(); return true;
    }

    /**
     * Body states of a system at simulation time `time`; predict advances them to the present on
     * demand.
     */
    private record Cold(double time, OrbitalGravity.State[] states) {}
    /**
     * flightField compares field objects by identity, so clearing fields alone already forces
     * recalibration on next use; clearing both also drops the stale calibrations.
     */
    public void invalidateFields() { fields.clear(); flightFields.clear(); }
    private final Map<Integer, Cold> cold = new HashMap<>();
    /**
     * activate removes a system from cold when it goes live and puts a snapshot back into cold
     * when it leaves.
     */
    private final Map<Integer, OrbitalGravity> active = new HashMap<>();
    /**
     * Per-system gravity fields built by field; cleared after ticks, activations and edits.
     */
    private final Map<Integer, OrbitalField> fields = new HashMap<>();
    /**
     * Pairs a calibrated field with the field it came from, so a rebuilt source field makes the
     * pair stale.
     */
    private record FlightField(OrbitalField source, OrbitalField calibrated) {}
    private final Map<Integer, FlightField> flightFields = new HashMap<>();

    /**
     * In huge worlds, recalibrates the field with per-body surface accelerations and the huge
     * scale's blocks per AU; other worlds get field unchanged.
     */
    public OrbitalField flightField(int system) {
        OrbitalField field = field(system); if (!hugeWorld) return field;
        FlightField old = flightFields.get(system); if (old != null && old.source == field) return old.calibrated;
        List<UniverseCatalog.BodySpec> bodies = catalog.system(system).bodies(); double[] g = new double[bodies.size()]; boolean[] physical = new boolean[g.length];
        // Each body's surface gravity from its registry planet, scaled by 32.
        for (int i = 0; i < g.length; i++) g[i] = 32D * UniverseRegistry.surfaceGravity(UniverseRegistry.find(system, i).planet());
        // Flags the bodies that are black holes at the current clock; the flags go along with the
        // accelerations.
        for (int i = 0; i < physical.length; i++) physical[i] = StellarRemnants.blackHole(bodies.get(i), seconds);
        OrbitalField calibrated = field.withSurfaceAccelerations(g, WorldScale.HUGE.blocksPerAU(), physical);
        // Size cap: once more than 96 systems are cached, the whole map is emptied before storing.
        if (flightFields.size() > 96) flightFields.clear(); flightFields.put(system, new FlightField(field, calibrated)); return calibrated;
    }
    /**
     * Access-ordered LinkedHashMap used as an LRU cache of predicted states, evicting the least
     * recently used entry past 96.
     */
    private final Map<Integer, OrbitalGravity.State[]> predictions = new LinkedHashMap<>(96, .75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, OrbitalGravity.State[]> e) { return size() > 96; }
    };

    /**
     * Fresh universes use catalog revision 5; load passes the saved revision instead.
     */
    UniverseSavedData(long seed, long tick) { this(seed, tick, 5); }

    UniverseSavedData(long seed, long tick, int revision) {
        // Galaxy coordinates are reset for the seed with no stored entries before the catalog is
        // created.
        this.seed = seed; GalaxyCoordinates.reset(seed, new long[0]); this.simTick = tick;
        this.catalog = UniverseCatalog.create(seed, revision);
        initialize();
    }

    /**
     * Places the first 16 systems' centers at their catalog positions converted to AU, at rest and
     * with the summed mass of their bodies, builds galactic state from them at time 0, and
     * activates system 0.
     */
    private void initialize() {
        OrbitalGravity.State[] c = new OrbitalGravity.State[16];
        for (int i = 0; i < c.length; i++) {
            UniverseCatalog.SystemSpec spec = catalog.system(i);
            double mass = spec.bodies().stream().mapToDouble(UniverseCatalog.BodySpec::mass).sum();
            c[i] = new OrbitalGravity.State(mass, spec.xLightYears() * AU_PER_LIGHT_YEAR, spec.yLightYears() * AU_PER_LIGHT_YEAR, spec.zLightYears() * AU_PER_LIGHT_YEAR, 0D, 0D, 0D);
        }
        centers = new OrbitalGravity(c, 1e-9);
        this.galactic = new GalacticState(catalog, 0D, c);
        activate(Set.of(0));
    }

    /**
     * Loads or creates the universe under a fixed storage key; hugeWorld and owner are not saved,
     * so each call refreshes them.
     */
    public static UniverseSavedData get(ServerLevel level) {
        UniverseSavedData data = level.getDataStorage().computeIfAbsent(new Factory<>(
                () -> new UniverseSavedData(level.getSeed(), level.getGameTime()),
                (tag, registries) -> load(tag)), "stellarascent_universe_v1");
        data.hugeWorld = HugeWorldFormat.enabled(level); data.owner = level; return data;
    }

    public long seed() { return seed; }
    public long simTick() { return simTick; }
    public double seconds() { return seconds; }
    /**
     * Seconds become ticks at 20 per second, plus the ticks since the last update clamped to ±20
     * and scaled by clockRate; e.g. seconds 100, 7 ticks later, clockRate 2 gives 2000 + 14 =
     * 2014.
     */
    public double celestialTick(double gameTick) { return seconds * 20D + Math.clamp(gameTick - simTick, -20D, 20D) * clockRate; }
    public UniverseCatalog catalog() { return catalog; }
    public GalacticState galactic() { return galactic; }
    public int activeSystems() { return active.size(); }
    public int savedSystems() { return cold.size() + active.size(); }
    /**
     * Union of cold, active and cloud-bearing systems, returned as an immutable copy.
     */
    public Set<Integer> knownSystems() { HashSet<Integer> out = new HashSet<>(cold.keySet()); out.addAll(active.keySet()); out.addAll(impacts.keySet()); return Set.copyOf(out); }

    /**
     * Creates the cloud on first use and refreshes its stellar age to the current clock on every
     * call.
     */
    public CelestialImpacts impacts(int system) { CelestialImpacts out = impacts.computeIfAbsent(system, id -> new CelestialImpacts(catalog.system(id))); out.stellarAge(seconds); return out; }
    public Set<Integer> impactSystems() { return Set.copyOf(impacts.keySet()); }

    /**
     * Adds to wanted at most two other systems whose clouds hold between 1 and 512 fragments,
     * preferring those with the most recently born fragment.
     */
    public void includeBackgroundImpacts(Set<Integer> wanted) {
        impacts.entrySet().stream()
                .filter(e -> !wanted.contains(e.getKey()) && !e.getValue().fragments().isEmpty())
                .filter(e -> e.getValue().fragments().size() <= 512)
                .sorted(Comparator.<Map.Entry<Integer, CelestialImpacts>>comparingDouble(e -> e.getValue().fragments().stream().mapToDouble(CelestialImpacts.Fragment::born).max().orElse(0D)).reversed())
                .limit(2L).map(Map.Entry::getKey).toList().forEach(wanted::add);
    }

    /**
     * Returns mass then radius for each body; radii come from the cloud when one exists, scaled
     * back by the same factor, otherwise from the catalog.
     */
    public double[] impactBodies(int system) {
        CelestialImpacts effects = impacts.get(system); UniverseCatalog.SystemSpec spec = catalog.system(system); double[] out = new double[spec.bodies().size() * 2];
        for (int i = 0; i < spec.bodies().size(); i++) { out[2 * i] = body(system, i).mass(); out[2 * i + 1] = effects == null ? spec.bodies().get(i).radiusBlocks() : effects.radius(i) * 4.508364648312666E6; }
        return out;
    }

    /**
     * Cold systems advance from their snapshot time to now; a system never snapshotted starts from
     * a fresh simulation evolved from -1 to 0 and then advances the whole clock. Results stay
     * cached until the next clear.
     */
    private OrbitalGravity.State[] predict(int id) {
        return predictions.computeIfAbsent(id, key -> {
            UniverseCatalog.SystemSpec spec = catalog.system(key); Cold saved = cold.get(key);
            OrbitalGravity.State[] initial = saved == null ? StellarEvolution.evolve(spec, OrbitPrediction.snapshot(spec.createSimulation()), -1D, 0D) : saved.states;
            double from = saved == null ? 0D : saved.time;
            // Orbits advance first, then stellar evolution applies the change between the start
            // time and now.
            return StellarEvolution.evolve(spec, OrbitPrediction.advance(spec, initial, Math.max(0D, seconds - from)), from, seconds);
        });
    }

    /**
     * Makes exactly the wanted set live: leavers are snapshotted into cold at the current clock,
     * newcomers are predicted to now and their debris is drifted across the gap since their
     * snapshot.
     */
    public void activate(Set<Integer> wanted) {
        if (active.keySet().equals(wanted)) return;
        for (int id : new ArrayList<>(active.keySet())) {
            if (!wanted.contains(id)) cold.put(id, new Cold(seconds, OrbitPrediction.snapshot(active.remove(id))));
        }
        for (int id : wanted) {
            if (!active.containsKey(id)) {
                // predict must run before cold.remove because it reads the cold snapshot.
                Cold history = cold.get(id); OrbitalGravity.State[] prediction = predict(id);
                if (history != null && impacts.containsKey(id)) impacts.get(id).drift(Math.max(0D, seconds - history.time), history.states, prediction);
                active.put(id, new OrbitalGravity(prediction, 1e-9)); cold.remove(id);
            }
        }
        // Predictions and fields are dropped because both depend on which systems are live.
        predictions.clear(); fields.clear();
    }

    public OrbitalGravity.State body(int system, int body) {
        OrbitalGravity live = active.get(system);
        return live == null ? predict(system)[body] : live.state(body);
    }

    /**
     * Simulation seconds since the last update: ticks since simTick over 20, clamped to 0..1,
     * times clockRate; e.g. 10 ticks later at clockRate 2 gives 0.5 * 2 = 1.0.
     */
    public double age(long tick) { return Math.clamp((tick - simTick) / 20D, 0D, 1D) * clockRate; }
    /**
     * Linear extrapolation of the stored state by age, keeping velocity; deflectRock, impulseAt
     * and setBodyNow backdate their edits by age so this extrapolation yields the edited present
     * state.
     */
    public OrbitalGravity.State bodyNow(int system, int body, long tick) {
        OrbitalGravity.State s = body(system, body); double dt = age(tick);
        return new OrbitalGravity.State(s.mass(), s.x() + s.vx() * dt, s.y() + s.vy() * dt, s.z() + s.vz() * dt, s.vx(), s.vy(), s.vz());
    }

    /**
     * LRU cache of per-system travel bounds, holding at most 2048 entries.
     */
    private final Map<Integer, Double> travelBounds = new LinkedHashMap<>(256, .75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, Double> e) { return size() > 2048; }
    };

    /**
     * Largest value over all bodies of twice the orbit radius plus eight times the scaled body
     * radius; a system with no bodies yields 1.
     */
    public double travelBounds(int system) {
        return travelBounds.computeIfAbsent(system, id -> catalog.system(id).bodies().stream()
                .mapToDouble(b -> b.orbitAU() * 2D + b.radiusBlocks() * 8D / 4.508364648312666E6).max().orElse(1D)).doubleValue();
    }

    public OrbitalGravity.State location(int system) { return galactic.center(system, 0D, seconds); }
    /**
     * Unlike location, which asks for mass 0, passes catalog mass plus transferred mass, floored
     * at 0.
     */
    public OrbitalGravity.State center(int system) { double mass = catalog.system(system).bodies().stream().mapToDouble(UniverseCatalog.BodySpec::mass).sum() + transferredMass.getOrDefault(system, 0D); return galactic.center(system, Math.max(0D, mass), seconds); }

    /**
     * Returns the current system first, then up to 79 others ordered by squared distance from the
     * point (an offset from current's location), with ties broken by id.
     */
    public int[] nearby(int current, double xAU, double yAU, double zAU) {
        OrbitalGravity.State origin = location(current);
        double x = origin.x() + xAU, y = origin.y() + yAU, z = origin.z() + zAU; Set<Integer> candidates = new HashSet<>();
        // Candidates always include systems 0 to 15 and the current one.
        for (int i = 0; i < 16; i++) candidates.add(i); candidates.add(current);
        GalaxyCoordinates.prepare(seed, x / AU_PER_LIGHT_YEAR, y / AU_PER_LIGHT_YEAR, z / AU_PER_LIGHT_YEAR);
        int galaxy = GalaxyCoordinates.lookup(seed, x / AU_PER_LIGHT_YEAR, y / AU_PER_LIGHT_YEAR, z / AU_PER_LIGHT_YEAR, true);
        // Each galaxy owns 64 consecutive ids after the first 16: galaxy 2, star 5 gives 16 + 128
        // + 5 = 149; ids past MAX_SYSTEM are skipped.
        if (galaxy >= 0) for (int star = 0; star < 64; star++) { long id = 16L + galaxy * 64L + star; if (id <= UniverseCatalog.MAX_SYSTEM) candidates.add((int)id); }
        // Also adds every slot of the two galactic holes closest to the point.
        for (GalacticState.Hole h : galactic.nearby(new Vec3(x, y, z), seconds).stream().sorted(Comparator.comparingDouble(h -> h.position().distanceToSqr(new Vec3(x, y, z)))).limit(2L).toList())
            for (int slot = 0; slot < 64; slot++) { long id = 16L + h.galaxy() * 64L + slot; if (id <= UniverseCatalog.MAX_SYSTEM) candidates.add((int)id); }
        candidates.addAll(galactic.disturbed());
        record NearbyCandidate(int id, double distance) {}
        return IntStream.concat(IntStream.of(current), candidates.stream().filter(id -> id != current).map(id -> { OrbitalGravity.State c = location(id); return new NearbyCandidate(id, sq(c.x() - x) + sq(c.y() - y) + sq(c.z() - z)); }).sorted(Comparator.comparingDouble(NearbyCandidate::distance).thenComparingInt(NearbyCandidate::id)).limit(79L).mapToInt(NearbyCandidate::id)).toArray();
    }

    private static double sq(double n) { return n * n; }

    public void tick(long gameTick) { tick(gameTick, false); }
    public void tick(long gameTick, boolean interactive) { tick(gameTick, interactive, 1D); }

    /**
     * Rejects non-finite or non-positive scales. An update waits for 5 elapsed ticks, or just 1
     * when interactive, sped up, or the rate changed.
     */
    public void tick(long gameTick, boolean interactive, double timeScale) {
        if (!Double.isFinite(timeScale) || timeScale <= 0D) throw new IllegalArgumentException("Invalid universe time scale");
        long elapsed = gameTick - simTick;
        boolean rateChanged = timeScale != clockRate;
        if (elapsed < (interactive || timeScale > 1D || rateChanged ? 1 : 5)) return;
        // Simulated time is min(elapsed, 20) ticks over 20 times the scale, capped at one second:
        // 5 ticks at scale 1 gives 0.25 s, 40 ticks at scale 3 gives min(1, 3) = 1 s.
        double duration = Math.min(MAX_SIMULATION_SECONDS_PER_UPDATE, Math.min(elapsed, 20L) / 20D * timeScale);
        clockRate = Math.min(timeScale, 20D);
        // Maintenance runs when the update crosses a 20-tick boundary, e.g. from simTick 39 to
        // gameTick 40.
        boolean maintenance = gameTick / 20L != simTick / 20L;
        if (maintenance) crossSystemStars();
        for (int id : new ArrayList<>(active.keySet())) {
            if (maintenance) AsteroidCatalog.contacts(this, id);
            // Because duration never exceeds one second, this loop makes a single pass; a duration
            // at or below 1e-9 makes none.
            double left = duration, offset = 0;
            while (left > 1e-9) {
                double step = Math.min(1D, left);
                // Body and debris positions are captured before the step so captureBodies can test
                // their paths for horizon crossings.
                OrbitalGravity.State[] before = OrbitPrediction.snapshot(active.get(id));
                CelestialImpacts cloud = impacts(id);
                HashMap<Long, Vec3> debrisBefore = new HashMap<>(); for (CelestialImpacts.Fragment fragment : cloud.fragments()) debrisBefore.put(fragment.id(), CollisionPhysics.position(fragment.state()));
                // Huge worlds give the cloud each body's orientation from the planet dynamics of
                // the owning level.
                if (hugeWorld && owner != null) cloud.rotations((body, t) -> HugePlanetDynamics.get(owner).orientationAt(UniverseRegistry.find(id, body).planet(), t));
                OrbitalGravity next = cloud.advance(active.get(id), seconds + offset, (seconds + offset) * 20D, galacticField(id), step);
                active.put(id, next); captureBodies(id, before, next, debrisBefore, step, seconds + offset); left -= step; offset += step;
            }
            // Stellar evolution is applied once for the whole duration after the orbital steps.
            active.put(id, new OrbitalGravity(StellarEvolution.evolve(catalog.system(id), OrbitPrediction.snapshot(active.get(id)), seconds, seconds + duration), 1e-9));
            impacts(id).stellarAge(seconds + duration); ImpactRuntime.server(id, impactBodies(id));
        }
        // Only disturbed systems have their galactic state advanced.
        for (int id : galactic.disturbed()) galactic.advance(id, seconds + duration);
        // seconds moves forward only after every system has used the old value as its step base.
        seconds += duration; simTick = gameTick; predictions.clear(); fields.clear();
        if (maintenance) migrateDebris();
        setDirty();
    }

    /**
     * Skips years at once: active systems are advanced analytically and their debris drifted, then
     * the report lists star stage changes, the nearest-galaxy distance, galaxy contact and merger
     * counts, and encounter descriptions.
     */
    public synchronized List<String> fastForwardYears(double years, int focusSystem) {
        if (!Double.isFinite(years) || years <= 0D || years > 1e15D) throw new IllegalArgumentException("Invalid time skip");
        // Years are multiplied by a fixed factor into simulation seconds; the second check rejects
        // skips too small to change a large clock, where to would equal from.
        double from = seconds, to = seconds + years * 438_000D;
        if (!Double.isFinite(to) || to <= from) throw new IllegalArgumentException("Time skip exceeds clock precision");
        // Galactic elapsed times before and after bound the interval in which galaxy events are
        // counted.
        double oldGalactic = galactic.elapsed(from), newGalactic = galactic.elapsed(to);
        ArrayList<String> report = new ArrayList<>(); int focusGalaxy = GalacticModel.galaxy(catalog, focusSystem);
        OrbitalGravity.State focusBefore = center(focusSystem); NearbyGalaxy nearBefore = nearestGalaxy(focusBefore, from, focusGalaxy);
        for (int id : new ArrayList<>(active.keySet())) {
            OrbitalGravity.State[] old = OrbitPrediction.snapshot(active.get(id));
            OrbitalGravity.State[] next = StellarEvolution.evolve(catalog.system(id), OrbitPrediction.advance(catalog.system(id), old, to - from), from, to);
            active.put(id, new OrbitalGravity(next, 1e-9));
            CelestialImpacts cloud = impacts.get(id);
            if (cloud != null && !cloud.fragments().isEmpty()) cloud.drift(to - from, old, next);
            impacts(id).stellarAge(to);
            for (UniverseCatalog.BodySpec star : catalog.system(id).bodies()) if (star.kind() == UniverseCatalog.Kind.STAR) {
                StellarEvolution.View a = StellarEvolution.view(star, from), b = StellarEvolution.view(star, to);
                // A star whose stage differs between the start and end views adds a line of the
                // form name: old -> new.
                if (a.stage() != b.stage()) report.add(star.name() + ": " + a.stage() + " -> " + b.stage() + ".");
            }
            ImpactRuntime.server(id, impactBodies(id));
        }
        // The tick base moves to the owner's current game time so age restarts at zero after the
        // skip; all caches are dropped.
        seconds = to; simTick = owner == null ? simTick : owner.getGameTime(); predictions.clear(); fields.clear(); flightFields.clear(); setDirty();
        NearbyGalaxy nearAfter = nearestGalaxy(center(focusSystem), to, focusGalaxy);
        report.add(String.format(Locale.ROOT, "Advanced %.6g years (%.6g billion years).", years, years / 1e9D));
        if (nearBefore != null && nearAfter != null) report.add(String.format(Locale.ROOT, "Nearest other galaxy: %,.0f ly -> %,.0f ly.", nearBefore.distanceLy(), nearAfter.distanceLy()));
        int contacts = 0, mergers = 0;
        // Visits even galaxy ids 0 through 1048574 and counts those whose contact or merger point
        // falls between the two galactic times.
        for (int id = 0; id <= 1048574; id += 2) {
            GalacticModel.Galaxy g = galactic.galaxy(id); if (g.crossesContact(oldGalactic, newGalactic)) contacts++; if (g.crossesMerger(oldGalactic, newGalactic)) mergers++;
        }
        if (contacts > 0) report.add(contacts + " galaxy pair contact event(s) occurred.");
        if (mergers > 0) report.add(mergers + " galaxy merger completion event(s) occurred; survivor galaxies now occupy the merged trajectory.");
        if (contacts == 0 && mergers == 0) report.add("No analytic galaxy contact or merger crossing occurred in this interval.");
        // Same even ids, each asked for an encounter seeded by the universe seed and described
        // into the report.
        for (int id = 0; id <= 1048574; id += 2) {
            CosmicEvolution.Encounter encounter = CosmicEvolution.encounter(galactic.galaxy(id), oldGalactic, newGalactic, seed);
            report.addAll(CosmicEvolution.describe(encounter));
        }
        report.add("Existing planetary orbits were advanced analytically; newly resolved debris is handled by the normal collision solver when its system is loaded.");
        return List.copyOf(report);
    }

    private record NearbyGalaxy(int id, double distanceLy) {}

    /**
     * Nearest hole belonging to a galaxy other than own near the given point at the given time, in
     * light years; null when there is none.
     */
    private NearbyGalaxy nearestGalaxy(OrbitalGravity.State at, double time, int own) {
        List<GalacticState.Hole> list = galactic.nearby(new Vec3(at.x(), at.y(), at.z()), time);
        return list.stream().filter(h -> h.galaxy() != own)
                .map(h -> new NearbyGalaxy(h.galaxy(), h.position().distanceTo(new Vec3(at.x(), at.y(), at.z())) / AU_PER_LIGHT_YEAR))
                .min(Comparator.comparingDouble(NearbyGalaxy::distanceLy)).orElse(null);
    }

    /**
     * Checks whether an active system's body 0, moving one time unit along its relative straight
     * path, enters body 0 of a nearby system. On the first hit the star becomes a fragment in the
     * target, is zeroed at home and its mass moves, and the method returns, so at most one
     * transfer happens per call.
     */
    private void crossSystemStars() {
        for (int source : new ArrayList<>(active.keySet())) {
            // Systems whose body 0 has no mass are skipped.
            OrbitalGravity.State a = body(source, 0); if (a.mass() <= 0D) continue; OrbitalGravity.State ac = center(source);
            Vec3 ap = CollisionPhysics.position(a); double ar = impacts(source).radius(0);
            for (int target : nearby(source, ap.x, ap.y, ap.z)) {
                // delta is the source center relative to the target center; adding the star's
                // local position gives its position in the target frame.
                if (target == source) continue; OrbitalGravity.State bc = center(target); Vec3 delta = CollisionPhysics.position(ac).subtract(CollisionPhysics.position(bc));
                double outer = catalog.system(target).bodies().getFirst().radiusBlocks() / 4.508364648312666E6;
                double speed = CollisionPhysics.velocity(ac).subtract(CollisionPhysics.velocity(bc)).length() + CollisionPhysics.velocity(a).length();
                // Coarse cull: skip targets farther away than both radii plus the relative speed
                // plus 1,000.
                if (delta.add(ap).length() > ar + outer + speed + 1_000D) continue;
                OrbitalGravity.State b = body(target, 0); if (b.mass() <= 0D) continue; CelestialImpacts targetCloud = impacts(target); if (!targetCloud.canReceive()) continue;
                Vec3 p = ap.add(delta).subtract(CollisionPhysics.position(b)); Vec3 v = CollisionPhysics.velocity(a).add(CollisionPhysics.velocity(ac)).subtract(CollisionPhysics.velocity(bc));
                // The segment runs from the star's position relative to target body 0 to one unit
                // of relative velocity later; hit is the entry fraction along it, negative for a
                // miss.
                Vec3 end = p.add(v.subtract(CollisionPhysics.velocity(b))); double hit = TravelIntersection.firstSphereEntry(p.x, p.y, p.z, end.x, end.y, end.z, 0D, 0D, 0D, ar + targetCloud.radius(0));
                if (hit < 0D) continue;
                // A cold target is first brought to now and its debris drifted from its snapshot,
                // so the fragment joins a cloud in step with its bodies.
                if (!active.containsKey(target)) { OrbitalGravity.State[] next = predict(target); Cold history = cold.get(target); if (history != null) targetCloud.drift(Math.max(0D, seconds - history.time), history.states, next); cold.put(target, new Cold(seconds, next)); }
                // The incoming state starts at the entry point, reached by moving the fraction hit
                // along the relative path.
                OrbitalGravity.State incoming = CollisionPhysics.state(a.mass(), ap.add(delta).add(v.subtract(CollisionPhysics.velocity(b)).scale(hit)), v);
                if (!targetCloud.receiveFragment(new CelestialImpacts.Fragment(0L, incoming, ar, impacts(source).material(0), seconds - 3D, -1, seconds, false, 0L, new RockOrigin("stellar_remnant", source, 0, seconds, CollisionPhysics.position(body(source, 0)), "body:" + Long.toUnsignedString(catalog.system(source).bodies().getFirst().id(), 16), "")), incoming, seconds)) continue;
                // The source keeps body 0 at its last position with zero mass and velocity, and
                // its cloud marks that body consumed.
                OrbitalGravity.State[] states = OrbitPrediction.snapshot(active.get(source)); states[0] = CollisionPhysics.state(0D, ap, Vec3.ZERO); active.put(source, new OrbitalGravity(states, 1e-9)); impacts(source).consumed(0);
                // The target goes live so the arrival is simulated at once.
                if (!active.containsKey(target)) { active.put(target, new OrbitalGravity(predict(target), 1e-9)); cold.remove(target); }
                // Caches are dropped because both systems' masses and states changed.
                transferMass(source, -a.mass()); transferMass(target, a.mass()); predictions.clear(); fields.clear(); return;
            }
        }
    }

    /**
     * Each active system offers one fragment per call, picked by the clock's whole seconds modulo
     * the fragment count, so different fragments are tried over time.
     */
    private void migrateDebris() {
        for (int source : new ArrayList<>(active.keySet())) {
            CelestialImpacts cloud = impacts(source); List<CelestialImpacts.Fragment> fragments = cloud.fragments(); if (fragments.isEmpty()) continue;
            CelestialImpacts.Fragment f = fragments.get(Math.floorMod((int)seconds, fragments.size())); OrbitalGravity.State s = f.state();
            // Fragments within 100 units of their system's origin (squared 10,000) stay put.
            double current = s.x() * s.x() + s.y() * s.y() + s.z() * s.z(); if (current < 10_000D) continue;
            OrbitalGravity.State origin = center(source); int destination = source; double best = current; OrbitalGravity.State reframed = s;
            for (int id : nearby(source, s.x(), s.y(), s.z())) {
                if (id == source) continue; OrbitalGravity.State other = center(id); double x = s.x() + origin.x() - other.x(), y = s.y() + origin.y() - other.y(), z = s.z() + origin.z() - other.z();
                // A system wins only if its squared distance is under a quarter of the best so
                // far, i.e. under half the distance: at 200 units from home a target must be under
                // 100 away. Position and velocity are reframed by the difference of the two
                // centers.
                double distance = x * x + y * y + z * z; if (distance < best * .25D) { best = distance; destination = id; reframed = new OrbitalGravity.State(s.mass(), x, y, z, s.vx() + origin.vx() - other.vx(), s.vy() + origin.vy() - other.vy(), s.vz() + origin.vz() - other.vz()); }
            }
            if (destination == source) continue; CelestialImpacts target = impacts(destination); if (!target.canReceive()) continue;
            // A cold destination is brought to now with its debris drifted before the fragment
            // arrives, as in crossSystemStars.
            if (!active.containsKey(destination)) { OrbitalGravity.State[] next = predict(destination); Cold history = cold.get(destination); if (history != null) target.drift(Math.max(0D, seconds - history.time), history.states, next); cold.put(destination, new Cold(seconds, next)); }
            // The fragment leaves the source and its mass moves only when the destination accepts
            // it.
            if (target.receiveFragment(f, reframed, seconds)) { cloud.removeFragment(f.id()); transferMass(source, -s.mass()); transferMass(destination, s.mass()); }
        }
    }

    /**
     * Records the change and, for systems 0 to 15, rebuilds the center simulation with that
     * system's mass changed and floored at 0.
     */
    private void transferMass(int system, double delta) {
        transferredMass.merge(system, delta, Double::sum);
        if (system < 16) {
            OrbitalGravity.State[] all = OrbitPrediction.snapshot(centers); OrbitalGravity.State s = all[system];
            all[system] = new OrbitalGravity.State(Math.max(0D, s.mass() + delta), s.x(), s.y(), s.z(), s.vx(), s.vy(), s.vz()); centers = new OrbitalGravity(all, 1e-9);
        }
    }

    public void impulse(int system, int body, double x, double y, double z) { impulseAt(system, body, x, y, z, simTick); }
    /**
     * Applies an impulse to one body of a live or predicted system. The impulse divided by the
     * system's total mass becomes a kick of the whole system in the galaxy, and that kick is then
     * taken off every body so their velocities stay relative to the moved center.
     */
    public void impulseAt(int system, int body, double x, double y, double z, long tick) {
        OrbitalGravity gravity = active.get(system); boolean live = gravity != null;
        if (!live) gravity = new OrbitalGravity(predict(system), 1e-9);
        // Massless bodies and massless systems are ignored.
        if (gravity.state(body).mass() <= 0D) return; double mass = center(system).mass(); if (mass <= 0D) return;
        Vec3 delta = new Vec3(x, y, z).scale(1D / mass); double age = age(tick); OrbitalGravity.State[] before = OrbitPrediction.snapshot(gravity);
        galactic.kickAt(system, delta, seconds, age); gravity.impulse(body, x, y, z);
        OrbitalGravity.State[] states = OrbitPrediction.snapshot(gravity);
        // Each body's position is moved back by its velocity change times age, so bodyNow still
        // yields today's position: with age 0.5 and a change of 2, the position moves back by 1.
        for (int i = 0; i < states.length; i++) { Vec3 velocity = CollisionPhysics.velocity(states[i]).subtract(delta); Vec3 correction = velocity.subtract(CollisionPhysics.velocity(before[i])).scale(age); states[i] = CollisionPhysics.state(states[i].mass(), CollisionPhysics.position(states[i]).subtract(correction), velocity); }
        // For a cold system the debris is first drifted from its snapshot to now against the
        // pre-impulse states, because the snapshot is about to be replaced at the current clock.
        if (!live) { Cold history = cold.get(system); if (history != null && impacts.containsKey(system)) impacts.get(system).drift(Math.max(0D, seconds - history.time), history.states, before); }
        // Debris shifts into the same moved velocity frame.
        if (impacts.containsKey(system)) impacts.get(system).changeVelocityFrame(delta, age);
        if (live) active.put(system, new OrbitalGravity(states, 1e-9)); else cold.put(system, new Cold(seconds, states));
        // Only this system's prediction is dropped; every field is cleared because other systems'
        // fields include this system's center.
        predictions.remove(system); fields.clear(); setDirty();
    }

    /**
     * Sets a body to a state as seen now; the position is backdated by velocity times age so
     * bodyNow at this tick returns exactly the given state.
     */
    public void setBodyNow(int system, int body, OrbitalGravity.State state, long tick) {
        // A NaN or infinite component makes the sum non-finite, so one check covers all six; mass
        // must be positive.
        if (!Double.isFinite(state.x() + state.y() + state.z() + state.vx() + state.vy() + state.vz()) || state.mass() <= 0D) throw new IllegalArgumentException("Invalid celestial edit");
        // The predicted array is cloned because predict returns the cached array itself.
        OrbitalGravity live = active.get(system); OrbitalGravity.State[] states = live == null ? predict(system).clone() : OrbitPrediction.snapshot(live); double age = age(tick);
        states[body] = new OrbitalGravity.State(state.mass(), state.x() - state.vx() * age, state.y() - state.vy() * age, state.z() - state.vz() * age, state.vx(), state.vy(), state.vz());
        // A cold system drifts its debris to now and stores the edited states as a snapshot at the
        // current clock.
        if (live == null) { Cold history = cold.get(system); if (history != null && impacts.containsKey(system)) impacts.get(system).drift(Math.max(0D, seconds - history.time), history.states, predict(system)); cold.put(system, new Cold(seconds, states)); } else active.put(system, new OrbitalGravity(states, 1e-9));
        // Only this system's caches are dropped, plus its asteroid catalog entry.
        predictions.remove(system); fields.remove(system); flightFields.remove(system); AsteroidCatalog.invalidate(system); setDirty();
    }

    /**
     * Field of the system's own galaxy hole plus the background hole's halo, both relative to the
     * system center; the frame term is the acceleration these give at the origin.
     */
    public OrbitalField galacticField(int system) {
        GalacticState.Hole h = galactic.hole(GalacticModel.galaxy(catalog, system), seconds); OrbitalGravity.State origin = center(system);
        Vec3 p = h.position().subtract(CollisionPhysics.position(origin)); Vec3 v = h.velocity().subtract(CollisionPhysics.velocity(origin));
        List<OrbitalField.Source> sources = List.of(new OrbitalField.Source(CollisionPhysics.state(h.mass(), p, v), h.horizon()));
        GalacticState.Hole background = galactic.backgroundHole(GalacticModel.galaxy(catalog, system), seconds);
        List<OrbitalField.Halo> halos = List.of(new OrbitalField.Halo(background.position().subtract(CollisionPhysics.position(origin)), background.velocity().subtract(CollisionPhysics.velocity(origin)), background.halo(), background.scale()));
        OrbitalField absolute = new OrbitalField(sources, halos, Vec3.ZERO);
        return new OrbitalField(sources, halos, absolute.acceleration(Vec3.ZERO, 0D));
    }

    /**
     * Removes bodies and fragments whose path over the step, taken in the hole's frame, enters the
     * horizon, and accretes their mass to the galaxy.
     */
    private void captureBodies(int system, OrbitalGravity.State[] before, OrbitalGravity next, Map<Long, Vec3> debrisBefore, double duration, double startTime) {
        GalacticState.Hole h = galactic.hole(GalacticModel.galaxy(catalog, system), startTime); OrbitalGravity.State origin = center(system);
        Vec3 center = h.position().subtract(CollisionPhysics.position(origin)), movement = h.velocity().subtract(CollisionPhysics.velocity(origin));
        OrbitalGravity.State[] states = OrbitPrediction.snapshot(next); boolean changed = false; double mass = 0D;
        for (int i = 0; i < states.length; i++) {
            // The end position is moved back by the hole's movement over the step, so the straight
            // segment is measured in the hole's moving frame.
            if (!(states[i].mass() > 0D)) continue; Vec3 a = CollisionPhysics.position(before[i]).subtract(center), b = CollisionPhysics.position(states[i]).subtract(center).subtract(movement.scale(duration));
            // Written as not >= 0 so a NaN result counts as a miss.
            if (!(TravelIntersection.firstSphereEntry(a.x, a.y, a.z, b.x, b.y, b.z, 0D, 0D, 0D, h.horizon()) >= 0D)) continue;
            // A swallowed body keeps its position but gets zero mass and velocity, and the cloud
            // marks it consumed.
            mass += states[i].mass(); states[i] = CollisionPhysics.state(0D, CollisionPhysics.position(states[i]), Vec3.ZERO); impacts(system).consumed(i); changed = true;
        }
        // Iterates over a copy because removeFragment changes the cloud's list during the loop.
        for (CelestialImpacts.Fragment f : List.copyOf(impacts(system).fragments())) {
            Vec3 b = CollisionPhysics.position(f.state()).subtract(center).subtract(movement.scale(duration)), previous = debrisBefore.get(f.id());
            // Fragments without a recorded start use their origin position if they were born here
            // during this step, otherwise their current position moved back by velocity times
            // duration.
            if (previous == null) previous = f.origin().system() == system && f.origin().seconds() >= startTime ? f.origin().position() : CollisionPhysics.position(f.state()).subtract(CollisionPhysics.velocity(f.state()).scale(duration));
            Vec3 a = previous.subtract(center);
            if (TravelIntersection.firstSphereEntry(a.x, a.y, a.z, b.x, b.y, b.z, 0D, 0D, 0D, h.horizon()) >= 0D) { mass += f.state().mass(); impacts(system).removeFragment(f.id()); }
        }
        if (changed) active.put(system, new OrbitalGravity(states, 1e-9));
        // Accreted mass is added to the galaxy and subtracted from the system's transferred mass.
        if (mass > 0D) { galactic.accrete(h.galaxy(), mass, seconds); transferMass(system, -mass); }
    }

    /**
     * Acceleration at a point from the cached field, as a three-element array.
     */
    public double[] acceleration(int system, double x, double y, double z) {
        Vec3 a = field(system).acceleration(new Vec3(x, y, z), 0D);
        return new double[]{a.x, a.y, a.z};
    }

    /**
     * Built once per system until the next clear: body sources, fragment sources, the galaxy's
     * hole and the centers of nearby systems relative to this center, with the hole's halo.
     */
    public OrbitalField field(int system) {
        return fields.computeIfAbsent(system, id -> {
            ArrayList<OrbitalField.Source> sources = new ArrayList<>();
            UniverseCatalog.SystemSpec spec = catalog.system(id);
            CelestialImpacts effects = impacts.get(id);
            for (int i = 0; i < spec.bodies().size(); i++) {
                OrbitalGravity.State state = body(id, i);
                // Black holes use the fatal radius for their horizon; other bodies use cloud radii
                // when a cloud exists, else catalog radii scaled by the same factor as elsewhere.
                sources.add(new OrbitalField.Source(state, StellarRemnants.blackHole(spec.bodies().get(i), seconds) ? BlackHoleApproach.fatalRadius(GalacticModel.horizon(state.mass())) : effects == null ? spec.bodies().get(i).radiusBlocks() / 4.508364648312666E6 : effects.radius(i)));
            }
            if (effects != null) for (CelestialImpacts.Fragment f : effects.fragments()) sources.add(new OrbitalField.Source(f.state(), f.radius()));
            ArrayList<OrbitalField.Source> external = new ArrayList<>(); OrbitalGravity.State origin = center(id);
            GalacticState.Hole h = galactic.hole(GalacticModel.galaxy(catalog, id), seconds); Vec3 hp = h.position().subtract(CollisionPhysics.position(origin)), hv = h.velocity().subtract(CollisionPhysics.velocity(origin));
            external.add(new OrbitalField.Source(CollisionPhysics.state(h.mass(), hp, hv), BlackHoleApproach.fatalRadius(h.horizon())));
            List<OrbitalField.Halo> halos = List.of(new OrbitalField.Halo(hp, hv, h.halo(), h.scale()));
            // Nearby system centers join as point sources with radius 0.
            for (int other : nearby(id, 0, 0, 0)) if (other != id) { OrbitalGravity.State c = center(other); external.add(new OrbitalField.Source(new OrbitalGravity.State(c.mass(), c.x() - origin.x(), c.y() - origin.y(), c.z() - origin.z(), c.vx() - origin.vx(), c.vy() - origin.vy(), c.vz() - origin.vz()), 0D)); }
            // frame is the acceleration the external sources and halo give at the origin, computed
            // before external is merged into sources.
            Vec3 frame = new OrbitalField(external, halos, Vec3.ZERO).acceleration(Vec3.ZERO, 0D); sources.addAll(external);
            return new OrbitalField(sources, halos, frame);
        });
    }

    /**
     * Writes each state as mass, position and velocity under short keys; decode reads the same
     * keys.
     */
    private static ListTag encode(OrbitalGravity.State[] states) {
        ListTag list = new ListTag(); for (OrbitalGravity.State s : states) { CompoundTag t = new CompoundTag(); t.putDouble("M", s.mass()); t.putDouble("X", s.x()); t.putDouble("Y", s.y()); t.putDouble("Z", s.z()); t.putDouble("VX", s.vx()); t.putDouble("VY", s.vy()); t.putDouble("VZ", s.vz()); list.add(t); }
        return list;
    }

    private static OrbitalGravity.State[] decode(ListTag list, int count) {
        // A list whose size differs from the expected body count is rejected.
        if (list.size() != count) throw new IllegalArgumentException("Invalid saved universe body count");
        OrbitalGravity.State[] states = new OrbitalGravity.State[count];
        for (int i = 0; i < count; i++) { CompoundTag t = list.getCompound(i); states[i] = new OrbitalGravity.State(t.getDouble("M"), t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"), t.getDouble("VX"), t.getDouble("VY"), t.getDouble("VZ")); }
        new OrbitalGravity(states, 1e-9); return states;
    }

    /**
     * Restores a saved universe, rejecting unknown versions. The constructor's initial active set
     * and prediction cache are cleared, every saved system is loaded as cold, and system 0 is
     * activated at the end.
     */
    static UniverseSavedData load(CompoundTag tag) {
        if (tag.getInt("Version") != 1) throw new IllegalArgumentException("Unsupported universe version; save preserved");
        int storage = tag.getInt("StorageVersion"); if (storage > 7) throw new IllegalArgumentException("Unsupported orbit storage version");
        // Saves without a revision use catalog revision 1.
        int revision = tag.contains("CatalogRevision") ? tag.getInt("CatalogRevision") : 1;
        UniverseSavedData data = new UniverseSavedData(tag.getLong("Seed"), tag.getLong("Tick"), revision); data.active.clear(); data.cold.clear(); data.predictions.clear();
        data.researchEnabled = tag.getBoolean("AstralResearchEnabled");
        GalaxyCoordinates.reset(data.seed, tag.getLongArray("GalaxyCoordinates"));
        GalaxyCoordinates.reserve(data.seed, tag.getLongArray("GalaxyReserved"));
        data.clearWeatherUntil = tag.contains("ClearWeatherUntil") ? tag.getLong("ClearWeatherUntil") : 0L;
        for (Tag raw : tag.getList("StrongWindWeather", 10)) { CompoundTag t = (CompoundTag) raw; data.strongWindUntil.put(t.getInt("Planet"), t.getLong("Until")); }
        for (Tag raw : tag.getList("AcidRainWeather", 10)) { CompoundTag t = (CompoundTag) raw; data.acidRainUntil.put(t.getInt("Planet"), t.getLong("Until")); }
        data.seconds = tag.getDouble("Seconds");
        if (!Double.isFinite(data.seconds) || data.seconds < 0D) throw new IllegalArgumentException("Invalid orbit clock");
        ListTag list = tag.getList("Systems", 10);
        // Storage versions below 2 stored exactly 16 systems by position, with no ids or times;
        // their times default to the saved clock.
        if (storage < 2 && list.size() != 16) throw new IllegalArgumentException("Invalid legacy system count");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag saved = list.getCompound(i); int id = storage < 2 ? i : saved.getInt("Id");
            double time = storage < 2 ? data.seconds : saved.getDouble("Time");
            // Snapshot times must lie between 0 and the saved clock, since predict advances by the
            // clock minus that time.
            if (!Double.isFinite(time) || time < 0D || time > data.seconds) throw new IllegalArgumentException("Invalid saved orbit time");
            OrbitalGravity.State[] states = decode(saved.getList("Bodies", 10), data.catalog.system(id).bodies().size());
            // A repeated id is rejected.
            if (data.cold.put(id, new Cold(time, states)) != null) throw new IllegalArgumentException("Duplicate system");
        }
        for (Tag value : tag.getList("Impacts", 10)) { CompoundTag t = (CompoundTag) value; int id = t.getInt("System"); data.impacts.put(id, CelestialImpacts.load(data.catalog.system(id), t)); }
        for (Tag value : tag.getList("TransferredMass", 10)) { CompoundTag t = (CompoundTag) value; int id = t.getInt("System"); double mass = t.getDouble("Mass"); data.catalog.system(id); if (!Double.isFinite(mass)) throw new IllegalArgumentException("Transfer mass"); data.transferredMass.put(id, mass); }
        // Centers must hold exactly 16 states.
        data.centers = new OrbitalGravity(decode(tag.getList("Centers", 10), 16), 1e-9);
        // A bit set past index 1312767 is rejected, matching the belt id range promoteAsteroid
        // accepts.
        for (Tag raw : tag.getList("BeltRemovals", 10)) { CompoundTag b = (CompoundTag)raw; int system=b.getInt("System"); data.catalog.system(system); BitSet bits=BitSet.valueOf(b.getLongArray("Bits")); if(bits.length()>1312768) throw new IllegalArgumentException("Asteroid belt index"); data.minedBelts.put(system,bits); }
        // Storage versions below 4 rebuild galactic state from the saved centers at the saved
        // clock.
        data.galactic = storage >= 4 ? GalacticState.load(data.catalog, tag.getCompound("Galactic"), data.seconds) : new GalacticState(data.catalog, data.seconds, OrbitPrediction.snapshot(data.centers));
        // activate moves system 0 from cold to live; the body masses and radii of each saved cloud
        // are then published.
        data.activate(Set.of(0)); for (int id : data.impacts.keySet()) ImpactRuntime.server(id, data.impactBodies(id)); return data;
    }

    /**
     * Writes everything load reads, tagged with storage version 7.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("AstralResearchEnabled", researchEnabled);
        tag.putInt("Version", 1); tag.putInt("StorageVersion", 7); tag.putLong("Seed", seed); tag.putLong("Tick", simTick); tag.putDouble("Seconds", seconds);
        tag.putLong("ClearWeatherUntil", clearWeatherUntil);
        ListTag winds = new ListTag(); strongWindUntil.forEach((id, until) -> { CompoundTag t = new CompoundTag(); t.putInt("Planet", id); t.putLong("Until", until); winds.add(t); }); tag.put("StrongWindWeather", winds);
        ListTag acid = new ListTag(); acidRainUntil.forEach((id, until) -> { CompoundTag t = new CompoundTag(); t.putInt("Planet", id); t.putLong("Until", until); acid.add(t); }); tag.put("AcidRainWeather", acid);
        tag.putLongArray("GalaxyCoordinates", GalaxyCoordinates.save(seed));
        tag.putLongArray("GalaxyReserved", GalaxyCoordinates.reserved(seed));
        tag.put("Galactic", galactic.save());
        tag.putInt("CatalogRevision", catalog.revision());
        TreeMap<Integer, Cold> all = new TreeMap<>(cold);
        // Active systems are written as snapshots at the current clock, replacing any older cold
        // entry; the TreeMap writes systems in id order.
        active.forEach((id, gravity) -> all.put(id, new Cold(seconds, OrbitPrediction.snapshot(gravity))));
        ListTag list = new ListTag(); all.forEach((id, saved) -> { CompoundTag t = new CompoundTag(); t.putInt("Id", id); t.putDouble("Time", saved.time); t.put("Bodies", encode(saved.states)); list.add(t); });
        tag.put("Systems", list); tag.put("Centers", encode(OrbitPrediction.snapshot(centers))); ListTag belts=new ListTag(); minedBelts.forEach((id,bits)->{CompoundTag b=new CompoundTag();b.putInt("System",id);b.putLongArray("Bits",bits.toLongArray());belts.add(b);}); tag.put("BeltRemovals",belts);
        ListTag history=new ListTag(); for(Map.Entry<Integer,CelestialImpacts> entry:impacts.entrySet()){CompoundTag t=entry.getValue().save();t.putInt("System",entry.getKey());history.add(t);} tag.put("Impacts",history);
        ListTag transfers=new ListTag(); transferredMass.forEach((id,mass)->{CompoundTag t=new CompoundTag();t.putInt("System",id);t.putDouble("Mass",mass);transfers.add(t);}); tag.put("TransferredMass",transfers);
        return tag;
    }
}
