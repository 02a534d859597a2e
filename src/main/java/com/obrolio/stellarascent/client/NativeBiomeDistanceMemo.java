/*
 * A per-thread, scoped memo for a biome distance callback, with counts added to global totals when
 * metering is on. begin pushes a Scope onto a thread-local chain, distance consults the innermost
 * scope, and close restores the previous scope, so scopes must be closed in reverse order of
 * opening. A scope uses either the direct-mapped Workspace table or a NativeBiomePointDistances
 * workspace, never both. With neither, every call passes straight through. Both modes need the
 * validation property plus the cache flags, all read once at class load.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

/**
 * Per-thread memo of biome-distance queries within a scope. Entries are keyed on the exact seed,
 * source coordinates and raw offset bits, so a hit always returns the value the original would compute.
 */
public final class NativeBiomeDistanceMemo {
    /**
     * Must stay a power of two, because slot masks the hash with CAPACITY - 1.
     */
    static final int CAPACITY = 4096;

    /**
     * Summed counters: jobs is the number of closed caching scopes; the others add up those
     * scopes' per-call counts.
     */
    public record Totals(long jobs, long calls, long hits, long misses, long bypasses) {}

    /**
     * Parallel arrays with one entry per slot, direct-mapped: a new entry overwrites whatever held
     * its slot. An entry is valid only while its epochs value equals the current scope's epoch.
     */
    private static final class Workspace {
        final int[] epochs = new int[CAPACITY];
        final int[] xs = new int[CAPACITY];
        final int[] ys = new int[CAPACITY];
        final int[] zs = new int[CAPACITY];
        final long[] seeds = new long[CAPACITY];
        final long[] dxs = new long[CAPACITY];
        final long[] dys = new long[CAPACITY];
        final long[] dzs = new long[CAPACITY];
        final double[] values = new double[CAPACITY];
        int epoch;

        int nextEpoch() {
            epoch++;
            // The counter returns to 0 only after wrapping through all int values. Because 0 is
            // also the arrays' initial value, every stamp is cleared and counting restarts at 1,
            // so no stale entry can match.
            if (epoch == 0) {
                Arrays.fill(epochs, 0);
                epoch = 1;
            }
            return epoch;
        }
    }

    @FunctionalInterface
    public interface Source<D> {
        /**
         * The uncomputed path; delegate is passed through unchanged.
         */
        double distance(D delegate, long seed, int x, int y, int z, double dx, double dy, double dz);
    }

    public static final class Scope implements AutoCloseable {
        /**
         * Enclosing scope on this thread, made current again when this one closes.
         */
        private final Scope previous;
        private final Workspace workspace;
        private final NativeBiomePointDistances points;
        private final int epoch;
        private NativeBiomeReplayTrace replay;
        private long calls;
        private long hits;
        private long misses;
        private long bypasses;
        /**
         * Makes close idempotent, so a second close cannot restore the chain or add to the totals
         * twice.
         */
        private boolean closed;

        private Scope(Scope previous, Workspace workspace, NativeBiomePointDistances points) {
            this.previous = previous;
            this.workspace = workspace;
            this.points = points;
            // A fresh epoch invalidates entries left by earlier scopes on this thread.
            this.epoch = workspace != null ? workspace.nextEpoch()
                    : points != null ? points.nextEpoch() : 0;
        }

        int epoch() {
            return epoch;
        }

        void hit() {
            hits++;
        }

        void miss() {
            misses++;
        }

        void bypass() {
            bypasses++;
        }

        public long calls() {
            return calls;
        }

        public long hits() {
            return hits;
        }

        public long misses() {
            return misses;
        }

        public long bypasses() {
            return bypasses;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // The finally block restores the thread-local chain even if finishing the replay
            // throws.
            try {
                if (replay != null) {
                    NativeBiomeDistanceReplay.finish(replay, "scope-end");
                }
            } finally {
                if (previous == null) {
                    CURRENT.remove();
                } else {
                    CURRENT.set(previous);
                }
                // Only scopes that had a cache count as jobs; point scopes add to both the general
                // and the point totals.
                if (METER && (workspace != null || points != null)) {
                    JOBS.increment();
                    CALLS.add(calls);
                    HITS.add(hits);
                    MISSES.add(misses);
                    BYPASSES.add(bypasses);
                    if (points != null) {
                        POINT_JOBS.increment();
                        POINT_CALLS.add(calls);
                        POINT_HITS.add(hits);
                        POINT_MISSES.add(misses);
                        POINT_BYPASSES.add(bypasses);
                    }
                }
            }
        }
    }

    /** Opens a scope in the configured mode and claims a replay trace when replay is enabled. */
    public static Scope begin(boolean eligible) {
        // Point mode applies only when the scope is eligible and CACHE_MODE is on, since
        // POINT_MODE already implies CACHE_MODE.
        Scope scope = beginForValidation(eligible && CACHE_MODE, POINT_MODE);
        // A replay trace is claimed whenever replay is enabled and the caller is eligible, even if
        // no cache is active.
        if (NativeBiomeDistanceReplay.ENABLED && eligible) {
            scope.replay = NativeBiomeDistanceReplay.claim();
        }
        return scope;
    }

    // Opens a scope with an explicit mode; begin selects the configured one.
    static Scope beginForValidation(boolean eligible, boolean points) {
        // At most one backing is chosen: the point workspace when points is set, otherwise the
        // table; an ineligible scope gets neither.
        Scope scope = new Scope(CURRENT.get(), eligible && !points ? WORKSPACE.get() : null,
                eligible && points ? POINT_WORKSPACE.get() : null);
        CURRENT.set(scope);
        return scope;
    }

    /**
     * True only when the innermost scope caches; a pass-through scope counts as inactive.
     */
    public static boolean active() {
        Scope scope = CURRENT.get();
        return scope != null && (scope.workspace != null || scope.points != null);
    }
    public static boolean pointMode() { return POINT_MODE; }
    public static boolean productionEnabled() { return CACHE_MODE; }

    public static Totals totals() {
        return new Totals(JOBS.sum(), CALLS.sum(), HITS.sum(), MISSES.sum(), BYPASSES.sum());
    }

    public static Totals pointTotals() {
        return new Totals(POINT_JOBS.sum(), POINT_CALLS.sum(), POINT_HITS.sum(), POINT_MISSES.sum(), POINT_BYPASSES.sum());
    }

    /**
     * Records only when the innermost scope holds a replay trace; otherwise the observation is
     * dropped.
     */
    public static void observeReplay(long seed, int x, int y, int z, double dx, double dy, double dz, double result) {
        Scope scope = CURRENT.get();
        if (scope != null && scope.replay != null) {
            NativeBiomeDistanceReplay.record(scope.replay, seed, x, y, z, dx, dy, dz, result);
        }
    }

    public static <D> double distance(long seed, int sourceX, int sourceY, int sourceZ,
            double dx, double dy, double dz, D delegate, Source<D> original) {
        Scope scope = CURRENT.get();
        // Pass-through calls are not counted in calls.
        if (scope == null || scope.workspace == null && scope.points == null) {
            return original.distance(delegate, seed, sourceX, sourceY, sourceZ, dx, dy, dz);
        }
        scope.calls++;
        if (scope.points != null) {
            // Point mode hands the whole call, together with the scope, to the point workspace.
            return scope.points.distance(scope, seed, sourceX, sourceY, sourceZ, dx, dy, dz, delegate, original);
        }

        // Non-finite offsets skip the table and are counted as bypasses.
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) {
            scope.bypasses++;
            return original.distance(delegate, seed, sourceX, sourceY, sourceZ, dx, dy, dz);
        }

        // Keys use raw bits, so only bit-identical offsets match; for example 0.0 and -0.0 are
        // different keys.
        long bitsX = Double.doubleToRawLongBits(dx);
        long bitsY = Double.doubleToRawLongBits(dy);
        long bitsZ = Double.doubleToRawLongBits(dz);
        Workspace w = scope.workspace;
        int slot = slot(seed, sourceX, sourceY, sourceZ, bitsX, bitsY, bitsZ);

        // A hit needs the current epoch and every key field equal; a colliding different key is a
        // miss, and a finite result then replaces the entry.
        if (w.epochs[slot] == scope.epoch && w.seeds[slot] == seed && w.xs[slot] == sourceX
                && w.ys[slot] == sourceY && w.zs[slot] == sourceZ && w.dxs[slot] == bitsX
                && w.dys[slot] == bitsY && w.dzs[slot] == bitsZ) {
            scope.hits++;
            return w.values[slot];
        }

        scope.misses++;
        double value = original.distance(delegate, seed, sourceX, sourceY, sourceZ, dx, dy, dz);
        // Non-finite results are not cached; later calls go through the original path again.
        if (Double.isFinite(value)) {
            w.seeds[slot] = seed;
            w.xs[slot] = sourceX;
            w.ys[slot] = sourceY;
            w.zs[slot] = sourceZ;
            w.dxs[slot] = bitsX;
            w.dys[slot] = bitsY;
            w.dzs[slot] = bitsZ;
            w.values[slot] = value;
            w.epochs[slot] = scope.epoch;
        }
        return value;
    }

    /**
     * Combines all seven key parts with a multiply-by-31 fold, then xor-shift and multiply rounds
     * spread the bits; the mask keeps the result within 0..4095.
     */
    static int slot(long seed, int sourceX, int sourceY, int sourceZ, long bitsX, long bitsY, long bitsZ) {
        int hash = (int) (seed ^ (seed >>> 32));
        hash = 31 * hash + sourceX;
        hash = 31 * hash + sourceY;
        hash = 31 * hash + sourceZ;
        hash = 31 * hash + (int) (bitsX ^ (bitsX >>> 32));
        hash = 31 * hash + (int) (bitsY ^ (bitsY >>> 32));
        hash = 31 * hash + (int) (bitsZ ^ (bitsZ >>> 32));
        hash ^= (hash >>> 16);
        hash *= 0x7feb352d;
        hash ^= (hash >>> 15);
        hash *= 0x846ca68b;
        hash ^= (hash >>> 16);
        return hash & (CAPACITY - 1);
    }

    /**
     * Gates both the counters and both caching modes.
     */
    private static final boolean METER = Boolean.getBoolean("stellarascent.hugeClientValidation");
    /**
     * The cache needs metering and its own flag, and is off whenever either reference-math flag is
     * set.
     */
    private static final boolean CACHE_MODE = METER
            && Boolean.getBoolean("stellarascent.nativeBiomeDistanceCache")
            && !Boolean.getBoolean("stellarascent.originalBiomeMath")
            && !Boolean.getBoolean("stellarascent.referenceNativeBiomeDistance");
    private static final boolean POINT_MODE = CACHE_MODE && Boolean.getBoolean("stellarascent.nativeBiomePointDistance");
    private static final LongAdder JOBS = new LongAdder();
    private static final LongAdder CALLS = new LongAdder();
    private static final LongAdder HITS = new LongAdder();
    private static final LongAdder MISSES = new LongAdder();
    private static final LongAdder BYPASSES = new LongAdder();
    private static final LongAdder POINT_JOBS = new LongAdder();
    private static final LongAdder POINT_CALLS = new LongAdder();
    private static final LongAdder POINT_HITS = new LongAdder();
    private static final LongAdder POINT_MISSES = new LongAdder();
    private static final LongAdder POINT_BYPASSES = new LongAdder();
    /**
     * Reused by every scope on the thread; a new epoch per scope invalidates older entries without
     * clearing the arrays.
     */
    private static final ThreadLocal<Workspace> WORKSPACE = ThreadLocal.withInitial(Workspace::new);
    private static final ThreadLocal<NativeBiomePointDistances> POINT_WORKSPACE =
            ThreadLocal.withInitial(NativeBiomePointDistances::new);
    /**
     * The innermost open scope on this thread, or null when none is open.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private NativeBiomeDistanceMemo() {}
}
