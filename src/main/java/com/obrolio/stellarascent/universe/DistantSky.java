/*
 * Builds and caches the sky of nearby galaxies and their stars around an observer, then supplies
 * their moving positions for rendering. view scans the grid cells around the observer's cell and
 * keeps one galaxy per cell where a lookup finds one, with up to 64 stars each. It returns the
 * cached View until the cache key changes. View computes positions through hash maps, IndexedView
 * resolves each star's galaxy to an array slot once, and Motion samples positions at interval
 * boundaries and interpolates between them. validateIndexedView checks that these paths give
 * bit-identical coordinates, and the static helpers turn distance and luminosity into visibility
 * weights.
 */
package com.obrolio.stellarascent.universe;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class DistantSky {
    public static final double RANGE = 8_500_000.0;
    public static final int CELL_RADIUS = 3;
    /**
     * 343 is the 7 × 7 × 7 cells that view scans with CELL_RADIUS 3, each adding at most one
     * galaxy; 21,952 is 343 × 64 stars per galaxy.
     */
    public static final int MAX_GALAXIES = 343;
    public static final int MAX_STARS = 21_952;

    public record Star(int system, Vec3 galaxy, Vec3 offset, int color, double brightness,
            GalacticModel.Orbit path, double epoch) {
        /**
         * Times before epoch clamp to zero elapsed time, so the star holds its epoch position.
         */
        public Vec3 position(double seconds) {
            return path.position(Math.max(0.0, seconds - epoch)).scale(1.581250743089021e-05);
        }
    }

    public record Galaxy(int id, Vec3 center, GalacticModel.Galaxy path, Vec3 visualOffset) {
        /**
         * Unlike Star.position, no epoch is subtracted and nothing is clamped, so the caller
         * passes elapsed time directly.
         */
        public Vec3 position(double elapsed) {
            return path.position(elapsed).scale(1.581250743089021e-05);
        }
    }

    public record View(List<Star> stars, List<Galaxy> galaxies) {
        /**
         * List.copyOf gives unmodifiable copies, so later changes to the caller's lists never
         * reach the view.
         */
        public View { stars = List.copyOf(stars); galaxies = List.copyOf(galaxies); }

        public Map<Integer, Vec3> galaxyPositions(double seconds) {
            // Twice the size keeps the map under the default 0.75 load factor, so it never
            // resizes; a duplicate galaxy id keeps the later galaxy's position.
            var positions = new HashMap<Integer, Vec3>(galaxies.size() * 2);
            for (Galaxy galaxy : galaxies) positions.put(galaxy.id, galaxy.position(seconds));
            return positions;
        }

        /// Computes one star's position from its orbit and the given galaxy centers.
        public Vec3 starPosition(Star star, double seconds, Map<Integer, Vec3> centers) {
            // Before the epoch, elapsed is 0, so the angle is 0 and the result is center +
            // radial·o.
            double elapsed = Math.max(0, seconds - star.epoch);
            GalacticModel.Orbit orbit = star.path;
            // centers must hold the orbit's galaxy id, as galaxyPositions of this same view does.
            Vec3 center = centers.get(orbit.galaxy().id());
            // The star moves on a circle spanned by radial and tangent: center + (radial·cos θ +
            // tangent·sin θ)·o. IEEEremainder folds omega × elapsed into [−π, π] before cos and
            // sin; omega 0.001 rad/s with 1000 s elapsed gives θ = 1 rad.
            double angle = Math.IEEEremainder(orbit.omega() * elapsed, 2 * Math.PI);
            double c = Math.cos(angle), s = Math.sin(angle), o = 1.581250743089021e-05;
            Vec3 a = orbit.radial(); Vec3 b = orbit.tangent();
            return new Vec3(center.x + (a.x * c + b.x * s) * o,
                    center.y + (a.y * c + b.y * s) * o,
                    center.z + (a.z * c + b.z * s) * o);
        }
    }

    /// A render-scoped dense index. Each star's galaxy slot is resolved once, so positions avoid a
    /// per-star hash lookup while using the same expression as the map-based view.
    public static final class IndexedView {
        private final View view;
        /**
         * Slot of each star's galaxy in view.galaxies, or -1 when its galaxy id is absent.
         */
        private final int[] starGalaxies;
        /**
         * Galaxy id to list index; with duplicate ids, the later index wins.
         */
        private final Int2IntOpenHashMap galaxySlots = new Int2IntOpenHashMap();

        public IndexedView(View view) {
            this.view = Objects.requireNonNull(view);
            // -1 marks ids absent from the view, which Positions.galaxy turns into null.
            galaxySlots.defaultReturnValue(-1);
            for (int i = 0; i < view.galaxies.size(); i++) galaxySlots.put(view.galaxies.get(i).id, i);
            starGalaxies = new int[view.stars.size()];
            for (int i = 0; i < starGalaxies.length; i++) {
                starGalaxies[i] = galaxySlots.get(view.stars.get(i).path.galaxy().id());
            }
        }

        public View view() { return view; }

        public Positions positions(double seconds) {
            // Values follow the order of view.galaxies, so slot i holds galaxy i's position.
            Vec3[] values = new Vec3[view.galaxies.size()];
            for (int i = 0; i < values.length; i++) values[i] = view.galaxies.get(i).position(seconds);
            return new Positions(this, values);
        }

        public Vec3 starPosition(int index, double seconds, Positions centers) {
            // Slot numbers mean something only for the IndexedView that built them.
            if (centers.owner != this) {
                throw new IllegalArgumentException("Galaxy positions belong to another indexed view");
            }
            Star star = view.stars.get(index);
            int slot = starGalaxies[index];
            Vec3 center = slot < 0 ? null : centers.values[slot];
            double elapsed = Math.max(0, seconds - star.epoch);
            GalacticModel.Orbit orbit = star.path;
            // Keep this arithmetic in the same order as View.starPosition: validateIndexedView
            // demands bit-identical results, and reordering one multiply or add can change the
            // last bit.
            double angle = Math.IEEEremainder(orbit.omega() * elapsed, 2 * Math.PI);
            double c = Math.cos(angle), s = Math.sin(angle), o = 1.581250743089021e-05;
            Vec3 a = orbit.radial(); Vec3 b = orbit.tangent();
            return new Vec3(center.x + (a.x * c + b.x * s) * o,
                    center.y + (a.y * c + b.y * s) * o,
                    center.z + (a.z * c + b.z * s) * o);
        }
    }

    public static final class Positions {
        private final IndexedView owner;
        private final Vec3[] values;
        private Positions(IndexedView owner, Vec3[] values) {
            this.owner = owner; this.values = values;
        }
        public Vec3 galaxy(int id) {
            int slot = owner.galaxySlots.get(id);
            // An id absent from the owning view returns null.
            return slot < 0 ? null : values[slot];
        }
    }

    /// Verifies that the dense indexed view and the motion samples match the map-based positions.
    /// Equality is bitwise, so no floating-point reassociation can go unnoticed.
    public static long validateIndexedView(View view, double seconds, double epoch) {
        IndexedView indexed = new IndexedView(view);
        // The total is 8 × (galaxies + stars) + 12 × stars; for 2 galaxies and 128 stars, that is
        // 1040 + 1536 = 2576.
        long checked = 0;
        // Covers ordinary times, small steps, a far-future time, negative zero, the largest double
        // and NaN; Math.max leaves NaN as NaN.
        double[] times = {seconds, epoch, epoch + 0.125, epoch + 0.25,
                epoch + 1.0e12, -0.0, Double.MAX_VALUE, Double.NaN};
        for (double time : times) {
            double elapsed = Math.max(0, time - epoch);
            // Galaxy maps take elapsed time, while the star calls get the raw time and clamp
            // against their own epoch.
            Map<Integer, Vec3> legacy = view.galaxyPositions(elapsed);
            Positions dense = indexed.positions(elapsed);
            for (Galaxy galaxy : view.galaxies) {
                sameBits(legacy.get(galaxy.id), dense.galaxy(galaxy.id));
                checked++;
            }
            for (int i = 0; i < view.stars.size(); i++) {
                sameBits(view.starPosition(view.stars.get(i), time, legacy),
                        indexed.starPosition(i, time, dense));
                checked++;
            }
        }

        // The lerp endpoints must match too: reusing a cached start while crossing into the next
        // interval has to be bit-identical to deriving both sides again.
        Motion motion = new Motion();
        // With the default 0.25 s interval and seconds = 1.0, the window starts at 1.0; 1.26 then
        // starts at 1.25 = 1.0 + 0.25, exercising the reuse path, and +13.0 jumps to a
        // non-adjacent window.
        for (double time : new double[] {seconds, seconds + 0.26, seconds + 13.0, epoch + 0.13}) {
            motion.prepare(view, time, epoch);
            double start = motion.startTime();
            double end = start + motion.sampleInterval();
            // Reference endpoints are rebuilt from scratch through the map-based View.
            Map<Integer, Vec3> before = view.galaxyPositions(Math.max(0, start - epoch));
            Map<Integer, Vec3> after = view.galaxyPositions(Math.max(0, end - epoch));
            for (int i = 0; i < view.stars.size(); i++) {
                Vec3 a = view.starPosition(view.stars.get(i), start, before);
                Vec3 b = view.starPosition(view.stars.get(i), end, after);
                sameBits(a, motion.starStart(i));
                sameBits(b, motion.starEnd(i));
                // The expected value uses the same clamp and lerp as Motion.star.
                sameBits(a.lerp(b, Math.clamp((time - start) / motion.sampleInterval(), 0, 1)),
                        motion.star(i, time));
                checked += 3;
            }
        }
        return checked;
    }

    private static void sameBits(Vec3 expected, Vec3 actual) {
        // Raw bits separate 0.0 from -0.0 and let NaN match itself, which == would not do.
        if (Double.doubleToRawLongBits(expected.x) != Double.doubleToRawLongBits(actual.x)
                || Double.doubleToRawLongBits(expected.y) != Double.doubleToRawLongBits(actual.y)
                || Double.doubleToRawLongBits(expected.z) != Double.doubleToRawLongBits(actual.z)) {
            throw new IllegalStateException("Dense galaxy addresses changed an original coordinate bit");
        }
    }

    /// Interpolates star and galaxy positions between samples taken at interval boundaries.
    public static final class Motion {
        /**
         * The current sample window: its View, start time and epoch, plus the IndexedView built
         * for that View.
         */
        private View view; private double start; private double epoch; private IndexedView indexed;
        private Positions galaxyStart, galaxyEnd;
        private Vec3[] starStart, starEnd;

        public void prepare(View next, double seconds, double nextEpoch) {
            prepare(next, seconds, nextEpoch, 0.25);
        }

        /// The sample interval is clamped to between 0.25 s and 10,000,000 s. When the new interval
        /// directly follows the previous one, the previous end samples become the new start samples.
        public void prepare(View next, double seconds, double nextEpoch, double sampleInterval) {
            // 0.1 becomes 0.25 and 3e7 becomes 1e7.
            double interval = Math.max(0.25, Math.min(10_000_000, sampleInterval));
            // View is compared by identity, so an equal but distinct View object counts as new.
            if (view == next && epoch == nextEpoch && seconds >= start && seconds <= start + this.interval) {
                return;
            }
            // Aligns to a multiple of the interval: seconds 1.3 with interval 0.25 gives
            // floor(5.2) × 0.25 = 1.25.
            double nextStart = Math.floor(seconds / interval) * interval;
            // this.interval still holds the previous interval here; it is only updated at the end.
            boolean adjacent = view == next && epoch == nextEpoch && nextStart == start + this.interval;
            // The index is rebuilt only when the View object changes.
            if (view != next) indexed = new IndexedView(next);
            view = next; epoch = nextEpoch; start = nextStart;
            // The old end samples must be read into the start before the end is overwritten on the
            // next line; the same holds for the star arrays.
            galaxyStart = adjacent ? galaxyEnd : indexed.positions(Math.max(0, start - epoch));
            galaxyEnd = indexed.positions(Math.max(0, start + interval - epoch));
            starStart = adjacent ? starEnd : stars(start, galaxyStart);
            starEnd = stars(start + interval, galaxyEnd);
            this.interval = interval;
        }

        private Vec3[] stars(double seconds, Positions centers) {
            Vec3[] result = new Vec3[view.stars.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = indexed.starPosition(i, seconds, centers);
            }
            return result;
        }

        /**
         * Starts at the 0.25 s minimum that prepare allows.
         */
        private double interval = 0.25;
        public double startTime() { return start; }
        public double sampleInterval() { return interval; }
        public Vec3 starStart(int index) { return starStart[index]; }
        public Vec3 starEnd(int index) { return starEnd[index]; }
        public Vec3 galaxyStart(int id) { return galaxyStart.galaxy(id); }
        public Vec3 galaxyEnd(int id) { return galaxyEnd.galaxy(id); }

        public Vec3 star(int index, double seconds) {
            // Start 1.25, interval 0.25 and seconds 1.3125 give a fraction of 0.25; times outside
            // the window clamp to an endpoint.
            return starStart[index].lerp(starEnd[index], Math.clamp((seconds - start) / interval, 0, 1));
        }

        public Vec3 galaxy(int id, double seconds) {
            // id must belong to the prepared view.
            return galaxyStart.galaxy(id).lerp(galaxyEnd.galaxy(id),
                    Math.clamp((seconds - start) / interval, 0, 1));
        }
    }

    /**
     * Cache key for view(); the Long.MIN_VALUE and -1 starting values make a first call rebuild
     * unless its seed and cell also equal them.
     */
    private long seed = Long.MIN_VALUE, cx = Long.MIN_VALUE, cy, cz; private int revision;
    private long addressRevision;
    private double epoch = -1;
    private View cached = new View(List.of(), List.of());

    public View view(UniverseCatalog catalog, Vec3 observerLY) {
        return view(catalog, observerLY, 0);
    }

    /// Rebuilds the star and galaxy lists only when the catalog, the observer's cell, the epoch or
    /// the galaxy address revision changes; otherwise the cached view is returned.
    public View view(UniverseCatalog catalog, Vec3 observerLY, double epoch) {
        // Cell side in light-years.
        double cell = 2.5E06;
        // An x of 3.7e6 gives round(1.48) = 1, so the observer can move ±1.25e6 ly around a cell
        // center before a rebuild.
        long x = Math.round(observerLY.x / cell), y = Math.round(observerLY.y / cell), z = Math.round(observerLY.z / cell);
        if (seed == catalog.seed() && revision == catalog.revision() && x == cx && y == cy && z == cz
                && this.epoch == epoch && addressRevision == GalaxyCoordinates.revision(catalog.seed())) return cached;
        seed = catalog.seed(); revision = catalog.revision(); cx = x; cy = y; cz = z; this.epoch = epoch;
        addressRevision = GalaxyCoordinates.revision(seed);
        var stars = new ArrayList<Star>(); var galaxies = new ArrayList<Galaxy>();
        for (int ix = -CELL_RADIUS; ix <= CELL_RADIUS; ix++)
            for (int iy = -CELL_RADIUS; iy <= CELL_RADIUS; iy++)
                for (int iz = -CELL_RADIUS; iz <= CELL_RADIUS; iz++) {
                    Vec3 center = new Vec3((x + ix) * cell, (y + iy) * cell, (z + iz) * cell);
                    // A negative result means no galaxy in this cell.
                    int galaxy = GalaxyCoordinates.lookup(seed, center.x, center.y, center.z, false);
                    if (galaxy < 0) continue;
                    GalacticModel.Galaxy galactic = GalacticModel.galaxy(seed, galaxy);
                    // The cell center was only needed for the lookup; the galaxy's own scaled
                    // origin replaces it.
                    center = galactic.origin().scale(1.581250743089021e-05);
                    galaxies.add(new Galaxy(galaxy, center, galactic, Vec3.ZERO));
                    // Each galaxy owns 64 consecutive system ids.
                    for (int local = 0; local < 64; local++) {
                        // Long arithmetic keeps the id from overflowing int; galaxy 2 yields ids
                        // 144 through 207.
                        long system = 16L + galaxy * 64L + local;
                        if (system > UniverseCatalog.MAX_SYSTEM) continue;
                        int id = (int) system;
                        double[] p = ProceduralUniverse.centerLY(seed, id, epoch);
                        var spec = ProceduralUniverse.star(seed, id, revision);
                        // Luminosity 1 gives 0.65 + ln 2 × 0.07 ≈ 0.699; the 1.5 cap is reached
                        // near luminosity 1.88e5.
                        double brightness = Math.clamp(0.65 + Math.log1p(StellarClimate.luminosity(spec)) * 0.07, 0.65, 1.5);
                        // The offset is the star's center minus its galaxy's center, and the orbit
                        // is built from the star center scaled by GalacticModel.LY.
                        stars.add(new Star(id, center, new Vec3(p[0] - center.x, p[1] - center.y, p[2] - center.z),
                                StellarClimate.stellarColor(spec), brightness,
                                GalacticModel.orbit(seed, id, galactic, new Vec3(p[0], p[1], p[2]).scale(GalacticModel.LY)), epoch));
                    }
                }
        return cached = new View(stars, galaxies);
    }

    public static double visibility(double distanceLY) {
        // The result is 1 up to 6.75e6 ly and 0 from 8.5e6 ly; at 7.625e6 ly, fade is 0.5 and
        // smoothstep gives 0.5.
        double fade = Math.clamp((RANGE - distanceLY) / 1.75E06, 0, 1);
        return fade * fade * (3 - 2 * fade);
    }

    /// Stars are resolved individually only within 64,000 ly of their galaxy; the telescope flag
    /// does not change this.
    public static boolean resolveStar(double galaxyDistanceLY, boolean telescope) {
        return galaxyDistanceLY <= 64_000;
    }

    /// Apparent magnitude from the Sun-like absolute magnitude 4.83 plus the distance modulus,
    /// compared with a limit of 6 that magnification raises by up to 14 magnitudes. Fades in over
    /// 3 magnitudes; without magnification above 1 nothing is visible.
    public static double remoteStarVisibility(double luminosity, double distanceLY, double magnification) {
        // The negated comparisons also send NaN inputs to 0.
        if (!(luminosity > 0) || !(distanceLY > 0) || !(magnification > 1)) return 0;
        // Luminosity 1 at 326.156 ly gives magnitude 9.83; magnification 100 raises the limit to
        // 11, so t = 0.39 and the result is about 0.338.
        double magnitude = 4.83 - 2.5 * Math.log10(luminosity) + 5 * Math.log10(distanceLY / 32.6156);
        double limit = 6 + Math.min(14, 2.5 * Math.log10(magnification));
        double t = Math.clamp((limit - magnitude) / 3, 0, 1);
        return t * t * (3 - 2 * t);
    }
}
