/*
 * Records biome lookups seen on one worker thread into fixed-size primitive arrays. Later, outside
 * measured scope, it replays them against a controlled noise biome source to check that
 * BiomeManager.getBiome still selects the same quart and calls the live source once per query.
 * claim hands out a single Capture, which fills until CAPACITY; finish or freezeActualJobs turns
 * it into a Snapshot, and stopped then blocks new claims. verify runs synthetic edge-case checks
 * first, then the captured rows, reading hit and miss counts from NativeBiomeWinnerMemo scopes and
 * throwing IllegalStateException on any mismatch.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;

public final class NativeBiomeWinnerValidation {
    /**
     * Rows one Capture keeps; hit drops anything past this, so a busy worker yields at most 4096
     * replay rows.
     */
    private static final int CAPACITY = 4_096;
    /**
     * The one outstanding capture; while non-null, claim returns null until finish clears it.
     */
    private static Capture active;
    /**
     * Set only when a finished capture held at least one row; once set, claim returns null for
     * good.
     */
    private static Snapshot frozen;
    private static NativeBiomeWinnerMemo.Totals frozenTotals;
    /**
     * Set by freezeActualJobs; afterwards claim returns null and freezeActualJobs returns
     * immediately.
     */
    private static boolean stopped;
    /**
     * Set only after verify passes every check, so a failed verify can run again while a passed
     * one returns early.
     */
    private static boolean verified;

    /**
     * At most one Capture exists at a time, and none once collection has stopped or a snapshot is
     * held.
     */
    static synchronized Capture claim() {
        if (stopped || active != null || frozen != null) return null;
        return active = new Capture();
    }

    /**
     * Stale captures that are no longer active are ignored; an empty snapshot is dropped, leaving
     * frozen null so a later claim may capture again.
     */
    static synchronized void finish(Capture value) {
        if (active != value) return;
        Snapshot snapshot = value.freeze();
        active = null;
        if (snapshot.size() > 0) {
            frozen = snapshot;
            StellarAscent.LOGGER.info("NATIVE BIOME WINNER JOB CAPTURED: hits={} worker={} id={} capacity={}; only successful actual owned native compile query primitives retained", snapshot.size(), snapshot.name(), snapshot.worker(), CAPACITY);
        }
    }

    /**
     * Ends collection permanently: closes any active capture and records the memo totals at the
     * same moment, so rows and totals describe the same period.
     */
    public static synchronized void freezeActualJobs() {
        if (!NativeBiomeWinnerMemo.ENABLED || stopped) return;
        stopped = true;
        if (active != null) finish(active);
        frozenTotals = NativeBiomeWinnerMemo.totals();
    }

    public static void freezeBeforeTiming() { freezeActualJobs(); }

    /** Must run outside measured or native-owned scope. Replays only captured actual rows. */
    public static void verify() {
        if (!NativeBiomeWinnerMemo.ENABLED) return;
        if (GpuFrameTimings.measuring() || NativeBiomeWinnerMemo.active()) throw new IllegalStateException("Biome winner proof must run outside measured/native scope");
        Snapshot snapshot;
        NativeBiomeWinnerMemo.Totals totals;
        // Freezing here closes any in-flight capture before its rows are read; the replay itself
        // runs outside the lock.
        synchronized (NativeBiomeWinnerValidation.class) {
            if (verified) return;
            freezeActualJobs();
            snapshot = frozen;
            totals = frozenTotals;
        }
        check(snapshot != null && snapshot.size() > 0, "Biome winner did not capture positive actual native compiler hits before timing");
        check(totals != null && totals.jobs() > 0L && totals.hits() > 0L, "Biome winner actual native compiler totals were not positive before private oracles");
        var registry = Minecraft.getInstance().level.registryAccess().registryOrThrow(Registries.BIOME);
        Holder.Reference<Biome> plains = registry.getHolderOrThrow(Biomes.PLAINS), forest = registry.getHolderOrThrow(Biomes.FOREST);
        Probe source = new Probe(plains, forest);
        // Synthetic checks run first, and their count starts the total logged on success.
        int controlled = controlled(source);
        long replayHits;
        // For each row, a masked reference call gives the quart the original path picks, which
        // must equal the captured winner; two plain queries must then pick that same quart. Each
        // row adds three checks.
        try (NativeBiomeWinnerMemo.Scope scope = NativeBiomeWinnerMemo.begin(true)) {
            for (int i = 0; i < snapshot.size(); i++) {
                BlockPos position = new BlockPos(snapshot.xs()[i], snapshot.ys()[i], snapshot.zs()[i]);
                BiomeManager manager = new BiomeManager(source, snapshot.seeds()[i]);
                reference(manager, position, source);
                int x = source.x, y = source.y, z = source.z;
                check(x == snapshot.wx()[i] && y == snapshot.wy()[i] && z == snapshot.wz()[i], "Actual native-job cached winner differs from actual transformed original at row " + i);
                query(manager, position, source, x, y, z);
                query(manager, position, source, x, y, z);
                controlled += 3;
            }
            // At least one replayed query must register as a hit, otherwise the wrapper never
            // engaged on captured data.
            replayHits = scope.hits();
            check(replayHits > 0L, "Captured actual native-job replay never hit the actual transformed wrapper");
        }
        StellarAscent.LOGGER.info("NATIVE BIOME WINNER TRANSFORMED PARITY PASSED: checks={} actual whole getBiome Operation misses/reference, exact signed coordinates/seeds and selected quart, changed live sources/fresh alternating Holder answers, exact mutable/immutable and subclass fallback, reentry/nested reference and throwing hit/miss; no copied winner arithmetic", controlled);
        StellarAscent.LOGGER.info("NATIVE BIOME WINNER ACTUAL JOB REPLAY PASSED: capturedHits={} replayHits={} actualJobs={} actualCalls={} actualHits={} worker={} id={} capacity={}; every captured native-job selected quart matched transformed original with memo masked, every replay queried fresh source once; primitive inputs only, no FPS claim", snapshot.size(), replayHits, totals.jobs(), totals.calls(), totals.hits(), snapshot.name(), snapshot.worker(), CAPACITY);
        // The further GPU-side proof runs only when the prototype source flag is on; otherwise the
        // log states that it was not run.
        if (NativeCompileSource.PROTOTYPE) {
            NativeActualRebuildValidation.verifyBiomeWinners();
        } else {
            StellarAscent.LOGGER.info("NATIVE BIOME WINNER GPU PROOF NOT REQUESTED: no compilefence observers; a separate exact-package qualified background proof is required before timing this experiment");
        }
        synchronized (NativeBiomeWinnerValidation.class) { verified = true; }
    }

    /**
     * Uses five seeds, including both long extremes, with 500 positions each. The first 36
     * positions take x, y, z from the edge table at offsets 0, 3 and 7 (i = 0 gives MIN_VALUE,
     * -17, 1); the rest come from a fixed-seed Random, so runs repeat.
     */
    private static int controlled(Probe source) {
        int checked = 0;
        int[] edge = {Integer.MIN_VALUE, -2147483647, -2147483646, -17, -2, -1, 0, 1, 2, 17, 2147483646, Integer.MAX_VALUE};
        Random random = new Random(473_872L);
        for (long seed : new long[] {0L, 773L, Long.MIN_VALUE, Long.MAX_VALUE, 473_872L}) {
            BiomeManager manager = new BiomeManager(source, seed);
            try (NativeBiomeWinnerMemo.Scope scope = NativeBiomeWinnerMemo.begin(true)) {
                for (int i = 0; i < 500; i++) {
                    BlockPos position = i < edge.length * 3 ? new BlockPos(edge[i % edge.length], edge[(i + 3) % edge.length], edge[(i + 7) % edge.length]) : new BlockPos(random.nextInt(), random.nextInt(), random.nextInt());
                    reference(manager, position, source);
                    int x = source.x, y = source.y, z = source.z;
                    query(manager, position, source, x, y, z);
                    query(manager, position, source, x, y, z);
                    // A MutableBlockPos at the same point must give the same result as the
                    // immutable position.
                    BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(position.getX(), position.getY(), position.getZ());
                    query(manager, mutable, source, x, y, z);
                    checked += 4;
                    // Swapping the holders and deriving a manager with withDifferentSource checks
                    // that the new source is queried at the same quart rather than an earlier
                    // answer being reused.
                    Probe changedSource = new Probe(source.second, source.first);
                    BiomeManager with = manager.withDifferentSource(changedSource);
                    query(with, position, changedSource, x, y, z);
                    checked++;
                    // A point shifted by 16, -16 and 16 is checked against its own reference, then
                    // the first point is rechecked, so a result stored for one must not be
                    // returned for the other.
                    BlockPos potentialCollision = new BlockPos(position.getX() + 16, position.getY() - 16, position.getZ() + 16);
                    reference(manager, potentialCollision, source);
                    query(manager, potentialCollision, source, source.x, source.y, source.z);
                    checked += 2;
                    reference(manager, position, source);
                    query(manager, position, source, x, y, z);
                    checked += 2;
                }
                check(scope.hits() > 0L, "Actual transformed getBiome wrapper did not memoize a controlled repeated point");
            }
        }

        BiomeManager manager = new BiomeManager(source, 773L);
        BlockPos position = new BlockPos(-101, 43, 132);
        // Failure, reentry, masking and subclass cases all use one fixed point and seed.
        try (NativeBiomeWinnerMemo.Scope scope = NativeBiomeWinnerMemo.begin(true)) {
            // With the source throwing, the exception must propagate and still count as exactly
            // one miss.
            source.fail = true;
            long before = scope.misses();
            expectFailure(() -> manager.getBiome(position));
            check(scope.misses() == before + 1L, "Throwing original miss escaped wrapper");
            source.fail = false;
            reference(manager, position, source);
            int x = source.x, y = source.y, z = source.z;
            query(manager, position, source, x, y, z);
            // Once the point is established, a throwing source on a hit must still propagate,
            // which proves the live source is called even on a hit.
            source.fail = true;
            before = scope.hits();
            expectFailure(() -> manager.getBiome(position));
            check(scope.hits() == before + 1L, "Throwing current source was skipped on winner hit");
            source.fail = false;
            query(manager, position, source, x, y, z);
            before = scope.hits();
            // The source performs one nested getBiome during its first lookup, so query expects
            // two source calls, and the outer lookup must still count a hit.
            source.reenter = () -> manager.getBiome(new BlockPos(71, -64, 35));
            query(manager, position, source, x, y, z);
            check(scope.hits() > before, "Reentrant source did not retain outer hit");
            // A reference scope opened before a nested begin(true) must leave the memo reported
            // inactive.
            try (NativeBiomeWinnerMemo.Scope reference = NativeBiomeWinnerMemo.reference(); NativeBiomeWinnerMemo.Scope nested = NativeBiomeWinnerMemo.begin(true)) {
                check(!NativeBiomeWinnerMemo.active(), "Reference override failed to mask a nested compiler");
                reference(manager, position, source);
            }
            query(manager, position, source, x, y, z);
            // An anonymous BlockPos subclass, and below an anonymous BiomeManager subclass, must
            // each leave the hit count unchanged.
            BlockPos foreign = new BlockPos(position.getX(), position.getY(), position.getZ()) {};
            before = scope.hits();
            reference(manager, foreign, source);
            query(manager, foreign, source, source.x, source.y, source.z);
            check(scope.hits() == before, "Subclass position entered winner cache");
            BiomeManager subclass = new BiomeManager(source, 773L) {};
            reference(subclass, position, source);
            before = scope.hits();
            query(subclass, position, source, source.x, source.y, source.z);
            check(scope.hits() == before, "Subclass manager entered winner cache");
        } finally {
            source.fail = false;
            source.reenter = null;
        }
        // The single-point section adds a fixed 12 rather than counting each step.
        return checked + 12;
    }

    /**
     * Computes the expected answer with the memo masked. The source must be called exactly once
     * and its latest answer returned, after which source.x/y/z hold the quart that later queries
     * must match.
     */
    private static Holder<Biome> reference(BiomeManager manager, BlockPos position, Probe source) {
        long before = source.calls;
        Holder<Biome> value;
        try (NativeBiomeWinnerMemo.Scope ignored = NativeBiomeWinnerMemo.reference()) { value = manager.getBiome(position); }
        check(source.calls == before + 1L && value == source.answer, "Actual transformed original changed its one fresh source/returned answer contract");
        return value;
    }

    /**
     * Probe alternates holders on each call, so a result equal to the newest answer shows the
     * source was called during this query and not replayed from a stored Holder.
     */
    private static void query(BiomeManager manager, BlockPos position, Probe source, int x, int y, int z) {
        long before = source.calls;
        boolean recursive = source.reenter != null;
        Holder<Biome> value = manager.getBiome(position);
        check(source.calls == before + (recursive ? 2 : 1) && value == source.answer && source.x == x && source.y == y && source.z == z, "Actual transformed winner did not call the current live source exactly once at original selected quart");
    }

    /**
     * Records the last requested quart and the call count, answering second on odd calls and first
     * on even ones (call 1 gives second). It can throw, or run one reentrant lookup first.
     */
    private static final class Probe implements BiomeManager.NoiseBiomeSource {
        final Holder<Biome> first, second;
        long calls;
        int x, y, z, depth;
        boolean fail;
        Runnable reenter;
        Holder<Biome> answer;
        Probe(Holder<Biome> first, Holder<Biome> second) { this.first = first; this.second = second; }
        @Override
        public Holder<Biome> getNoiseBiome(int x, int y, int z) {
            // Bounds nested calls to eight so a reentrant loop fails a check instead of
            // overflowing the stack.
            check(depth++ < 8, "Unbounded controlled biome source recursion");
            long call = ++calls;
            try {
                if (fail) throw new SourceFailure();
                Runnable recursive = reenter;
                // Cleared before running, so the nested lookup does not reenter a second time.
                reenter = null;
                if (recursive != null) recursive.run();
                this.x = x; this.y = y; this.z = z;
                return answer = (call & 1L) == 0L ? first : second;
            } finally {
                depth--;
            }
        }
    }
    private static final class SourceFailure extends RuntimeException {}
    /**
     * Passes only when SourceFailure escapes; a normal return fails the check, and any other
     * exception propagates.
     */
    private static void expectFailure(Runnable action) {
        try { action.run(); } catch (SourceFailure expected) { return; }
        throw new IllegalStateException("Fresh biome source exception was swallowed");
    }

    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }

    /**
     * Preallocated row store owned by the thread that created it; worker and name identify that
     * thread in the log.
     */
    static final class Capture {
        private final long[] seeds = new long[CAPACITY];
        private final int[] xs = new int[CAPACITY], ys = new int[CAPACITY], zs = new int[CAPACITY], wx = new int[CAPACITY], wy = new int[CAPACITY], wz = new int[CAPACITY];
        private final long worker = Thread.currentThread().threadId();
        private final String name = Thread.currentThread().getName();
        private int size; private boolean closed;
        /**
         * Rows arriving after close or once full are dropped without error.
         */
        synchronized void hit(long seed, int x, int y, int z, int winnerX, int winnerY, int winnerZ) {
            if (closed || size == CAPACITY) return;
            int i = size++; seeds[i] = seed; xs[i] = x; ys[i] = y; zs[i] = z; wx[i] = winnerX; wy[i] = winnerY; wz[i] = winnerZ;
        }
        /**
         * Closing first stops any later hit from writing; copies are trimmed to size, so
         * Snapshot.size() equals the row count.
         */
        synchronized Snapshot freeze() {
            closed = true;
            return new Snapshot(Arrays.copyOf(seeds, size), Arrays.copyOf(xs, size), Arrays.copyOf(ys, size), Arrays.copyOf(zs, size), Arrays.copyOf(wx, size), Arrays.copyOf(wy, size), Arrays.copyOf(wz, size), worker, name);
        }
    }
    /**
     * Parallel arrays: row i holds a seed, a block position and the winner quart recorded for
     * them.
     */
    private record Snapshot(long[] seeds, int[] xs, int[] ys, int[] zs, int[] wx, int[] wy, int[] wz, long worker, String name) { int size() { return seeds.length; } }
    private NativeBiomeWinnerValidation() {}
}
