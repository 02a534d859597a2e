/*
 * Checks whether a world's initial density graph is made only of allowed vanilla node kinds, and
 * if it passes, keeps a per-workspace table of preliminary surface levels. create looks up or
 * computes that check once per RandomState under a lock, and returns null when reuse is disabled
 * or the graph fails. The Memo handed out by map() answers each miss from the table before calling
 * the supplied mapping, and writes new results into both the table and itself. Optional counters,
 * switched on by system properties, collect performance numbers that reportPerformanceProbe logs.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import it.unimi.dsi.fastutil.longs.Long2IntFunction;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongToIntFunction;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Preview-only retainer for native {@code preliminarySurfaceLevel} results.
 * Installation is gated by certification of the density graph.
 */
public final class PreviewPreliminaryCache {
    /**
     * Reuse is on unless the property is set to something other than "true"; when off, create
     * always returns null.
     */
    private static final boolean ENABLED = Boolean.parseBoolean(
            System.getProperty("stellarascent.previewPreliminaryReuse", "true"));
    /**
     * Performance counting needs both the validation and the performance properties, so setting
     * the performance property alone has no effect.
     */
    private static final boolean PERFORMANCE = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    private static final boolean VALIDATION = Boolean.getBoolean("stellarascent.hugeClientValidation");
    /**
     * Certification results are keyed weakly by RandomState, so an entry can go away once its
     * RandomState is collected. Every read and write happens inside the synchronized block in
     * create.
     */
    private static final Map<RandomState, Boolean> CERTIFIED = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * When on, each hit from the table is checked against a fresh call to the mapping, and any
     * difference throws.
     */
    private static final boolean ORACLE = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.previewPreliminaryOracle");

    /**
     * Holds the counters for one measuring period; LongAdder lets concurrent callers count without
     * a lock.
     */
    private static final class Probe {
        final LongAdder queries = new LongAdder();
        final LongAdder hits = new LongAdder();
        final LongAdder builds = new LongAdder();
        final LongAdder certificationRequests = new LongAdder();
        final LongAdder certificationBuilds = new LongAdder();
        final LongAdder certificationNanos = new LongAdder();
        final LongAdder tables = new LongAdder();
        final LongAdder growths = new LongAdder();
        final LongAdder arrayBytes = new LongAdder();
        final AtomicInteger maximum = new AtomicInteger();
    }

    /**
     * Volatile so that resetPerformanceProbe can swap in a new set of counters that other threads
     * see at once. The field stays null when performance counting is off.
     */
    private static volatile Probe probe = PERFORMANCE ? new Probe() : null;

    /**
     * Simple names of the DensityFunctions nested classes that certify accepts anywhere in the
     * graph.
     */
    private static final Set<String> PURE = Set.of(
            "Ap2", "BeardifierMarker", "BlendAlpha", "BlendDensity", "BlendOffset",
            "Clamp", "Constant", "EndIslandDensityFunction", "HolderHolder",
            "Mapped", "Marker", "MulOrAdd", "Noise", "RangeChoice", "Shift",
            "ShiftA", "ShiftB", "ShiftedNoise", "Spline", "WeirdScaledSampler",
            "YClampedGradient");
    /**
     * The subset of kinds accepted under a FlatCache or Cache2D marker; Noise and ShiftedNoise are
     * handled separately by a yScale check.
     */
    private static final Set<String> TWO_DIMENSIONAL = Set.of(
            "Ap2", "BeardifierMarker", "BlendAlpha", "BlendOffset", "Clamp",
            "Constant", "EndIslandDensityFunction", "HolderHolder", "Mapped",
            "Marker", "MulOrAdd", "RangeChoice", "ShiftA", "ShiftB", "Spline");

    private final Object random;
    private final Object generator;
    private final Object fluid;
    private final Object bounds;
    /**
     * Holds up to 4096 exact-key entries; validation expects capacity() to report that number.
     */
    private final PreliminarySurfaceTable table = new PreliminarySurfaceTable(4_096);
    /**
     * The map returned by map(); it answers misses from the table before computing them.
     */
    private final Memo map = new Memo();
    /**
     * Counted only when the validation property is set; it is a plain long, not an atomic counter.
     */
    private long validationHits;

    PreviewPreliminaryCache(
            Object random, Object generator, Object fluid, Object bounds
    ) {
        this.random = random;
        this.generator = generator;
        this.fluid = fluid;
        this.bounds = bounds;
        Probe p = PERFORMANCE ? probe : null;
        if (p != null) p.tables.increment();
    }

    public static boolean enabled() { return ENABLED; }

    /**
     * The settings argument is stored as the generator that matches later compares by identity.
     */
    public static PreviewPreliminaryCache create(
            RandomState random, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluid, NoiseSettings verticalBounds
    ) {
        if (!ENABLED) return null;
        Probe p = PERFORMANCE ? probe : null;
        if (p != null) p.certificationRequests.increment();
        boolean certified;
        // The check-then-put runs under the map's own lock, so concurrent first requests for the
        // same RandomState certify it only once.
        synchronized (CERTIFIED) {
            Boolean saved = CERTIFIED.get(random);
            if (saved != null) {
                certified = saved;
            } else {
                long started = p == null ? 0L : System.nanoTime();
                DensityFunction density = random.router().initialDensityWithoutJaggedness();
                certified = certify(density);
                CERTIFIED.put(random, certified);
                if (p != null) {
                    p.certificationBuilds.increment();
                    p.certificationNanos.add(System.nanoTime() - started);
                }
            }
        }
        // A failed certification is also stored, so later calls for that RandomState return null
        // without walking the graph again.
        return certified
                ? new PreviewPreliminaryCache(random, settings, fluid, verticalBounds)
                : null;
    }

    /**
     * random, generator and fluid must be the same instances; bounds only needs to be equal.
     */
    public boolean matches(
            Object random, Object generator, Object fluid, Object bounds
    ) {
        return this.random == random && this.generator == generator
                && this.fluid == fluid && Objects.equals(this.bounds, bounds);
    }

    public Long2IntMap map() { return map; }

    /**
     * Inner class, so computeMissing can read and write the enclosing instance's table.
     */
    private final class Memo extends Long2IntOpenHashMap {
        @Override
        public int computeIfAbsent(
            long key, Long2IntFunction mapping
        ) {
            java.util.Objects.requireNonNull(mapping);
            int existing = super.get(key);
            // A stored value equal to the default return value is told apart from an absent key by
            // the containsKey call.
            if (existing != defaultReturnValue() || super.containsKey(key)) {
                return existing;
            } else if (!mapping.containsKey(key)) {
                return defaultReturnValue();
            }
            return computeMissing(key, mapping);
        }

        @Override
        public int computeIfAbsent(
            long key, LongToIntFunction mapping
        ) {
            java.util.Objects.requireNonNull(mapping);
            int existing = super.get(key);
            if (existing != defaultReturnValue() || super.containsKey(key)) {
                return existing;
            }
            return computeMissing(key, mapping);
        }

        /**
         * Reaches the enclosing get and put, so a key missed in this map can still hit a value
         * kept from earlier use of the same table.
         */
        private int computeMissing(
            long key, LongToIntFunction mapping
        ) {
            long cached = PreviewPreliminaryCache.this.get(key);
            int result;
            // A zero from the table means no entry; the stored int is read from the bits above the
            // lowest one.
            if (cached != 0L) {
                result = (int)(cached >>> 1);
                if (VALIDATION) validationHits++;
                // With the oracle on, every hit costs a second evaluation, so a table value that
                // no longer equals the mapping fails at once.
                if (ORACLE && result != mapping.applyAsInt(key)) {
                    throw new IllegalStateException(
                            "Private preliminary density changed with workspace anchor");
                }
            } else {
                // Misses are computed once and written to the table, so later lookups can reuse
                // them.
                result = mapping.applyAsInt(key);
                PreviewPreliminaryCache.this.put(key, result);
            }
            // Both paths also fill this map, so a repeat of the same key returns at the first
            // check without touching the table.
            super.put(key, result);
            return result;
        }
    }

    /**
     * Returns the table's raw long, where zero means absent. Any nonzero result counts as a hit.
     */
    public long get(long position) {
        Probe p = PERFORMANCE ? probe : null;
        long result = table.get(position);
        if (p != null) {
            p.queries.increment();
            if (result != 0L) p.hits.increment();
        }
        return result;
    }

    public void put(long position, int value) {
        table.put(position, value);
        if (PERFORMANCE) {
            Probe p = probe;
            if (p != null) p.builds.increment();
        }
    }

    public int capacity() { return table.capacity(); }
    public long validationHits() { return validationHits; }

    /**
     * Reports a table allocation to the probe, e.g. a growth to 4096 slots adds one growth and
     * 4096 × 13 = 53,248 bytes.
     */
    static void tableAllocated(int capacity, boolean growth) {
        if (!PERFORMANCE) return;
        Probe p = probe;
        if (p != null) {
            if (growth) p.growths.increment();
            p.arrayBytes.add(capacity * 13L);
            // Keeps the largest capacity seen, retrying until the max is stored even when threads
            // race.
            p.maximum.accumulateAndGet(capacity, Math::max);
        }
    }

    /**
     * Returns the text after "DensityFunctions$", e.g. "Clamp" for the Clamp nested class, or null
     * for any class outside DensityFunctions.
     */
    private static String vanilla(DensityFunction function) {
        String name = function.getClass().getName();
        String prefix = "net.minecraft.world.level.levelgen.DensityFunctions$";
        return name.startsWith(prefix) ? name.substring(prefix.length()) : null;
    }

    /**
     * Visits every node reached by mapAll and returns each one unchanged; a single disallowed node
     * clears the shared flag. Any runtime exception during the walk rejects the graph.
     */
    static boolean certify(DensityFunction density) {
        boolean[] valid = {true};
        try {
            density.mapAll(function -> {
                String kind = vanilla(function);
                if (kind == null || !PURE.contains(kind)) valid[0] = false;
                // FlatCache and Cache2D keep one value per column, so what they wrap must not
                // depend on Y.
                if (function instanceof DensityFunctions.MarkerOrMarked marker) {
                    Object type = marker.type();
                    // The marker type is matched by enum constant name; any other marker type
                    // needs only the PURE check above.
                    if (type instanceof Enum<?> mode
                            && (mode.name().equals("FlatCache")
                            || mode.name().equals("Cache2D"))
                            && !twoDimensional(marker.wrapped())) {
                        valid[0] = false;
                    }
                }
                return function;
            });
        } catch (RuntimeException rejected) {
            return false;
        }
        return valid[0];
    }

    /**
     * Walks a wrapped subgraph and accepts it only if every node is a known kind with no Y input.
     */
    private static boolean twoDimensional(DensityFunction density) {
        boolean[] valid = {true};
        density.mapAll(function -> {
            String kind = vanilla(function);
            if (kind == null) {
                valid[0] = false;
            } else if (kind.equals("Noise") || kind.equals("ShiftedNoise")) {
                try {
                    Method method = function.getClass().getDeclaredMethod("yScale");
                    if (!method.trySetAccessible()
                            || Double.doubleToRawLongBits((Double)method.invoke(function)) != 0L) {
                        valid[0] = false;
                    }
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    valid[0] = false;
                }
            } else if (!TWO_DIMENSIONAL.contains(kind)) {
                valid[0] = false;
            }
            return function;
        });
        return valid[0];
    }

    /**
     * Starts a new counting period by replacing the whole counter set; counts gathered since the
     * last reset are dropped.
     */
    public static void resetPerformanceProbe() {
        if (PERFORMANCE) probe = new Probe();
    }

    /**
     * Logs the sums of the current period together with the frame count given by the caller;
     * nothing is reset here.
     */
    public static void reportPerformanceProbe(int frames) {
        Probe p = PERFORMANCE ? probe : null;
        if (p != null) {
            StellarAscent.LOGGER.info(
                    "PRELIMINARY SURFACE EXACT REUSE: frames={} queries={} hits={} builds={} certificationRequests={} certificationBuilds={} certificationNanos={} tables={} growths={} primitiveArrayBytes={} maximumAllocatedSlots={}; certified private graph, lazy32 to4096 exact-key entries/workspace, native map reset unchanged",
                    frames, p.queries.sum(), p.hits.sum(), p.builds.sum(),
                    p.certificationRequests.sum(), p.certificationBuilds.sum(),
                    p.certificationNanos.sum(), p.tables.sum(), p.growths.sum(),
                    p.arrayBytes.sum(), p.maximum.get());
        }
    }
}
