/*
 * Captures the raw inputs and results of native biome-distance calls from a single claiming scope
 * into one reused buffer, then replays them in three modes to check bit-identical output and to
 * time each mode. A scope calls claim, passes each call to record, and ends with finish.
 * freezeBeforeTiming blocks further claims and freezes whatever trace is active. validate, which
 * runs once after timing, replays the frozen snapshot, logs per-mode medians and writes JSON and
 * binary files. The static fields are shared state guarded by the class lock, except appends,
 * which go through the claimed trace outside the lock.
 */
package com.obrolio.stellarascent.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.NativeBiomeDistanceAccess;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures one complete compiler-owned actual native biome-distance workload,
 * selects its three storage layouts in balanced order, proves raw-output parity,
 * and measures retained calls. This is backend CPU evidence only, never FPS.
 */
public final class NativeBiomeDistanceReplay {
    /**
     * Both system properties must be true; otherwise claim hands out nothing, and
     * freezeBeforeTiming and validate return at once.
     */
    public static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.nativeBiomeDistanceReplay");
    /**
     * Maximum number of recorded calls. At 52 bytes per call (an 8-byte seed, three 4-byte ints,
     * three 8-byte deltas and an 8-byte result), a full buffer retains about 6.8 MB.
     */
    private static final int CAPACITY = 131_072;
    private static final int WARMUP_ROUNDS = 4;
    private static final int MEASURED_ROUNDS = 6;
    /**
     * Across the six orders each mode appears exactly twice in each position, so the measured
     * rounds spread ordering and warm-cache effects evenly; warmup uses only the first four
     * orders.
     */
    private static final int[][] ORDERS = {
            {0, 1, 2}, {2, 1, 0}, {1, 0, 2}, {2, 0, 1}, {0, 2, 1}, {1, 2, 0}
    };
    private static final String[] MODES = {"original", "tuple", "point"};
    /**
     * Calls the native distance directly and ignores the source argument, so replay needs no world
     * objects.
     */
    private static final NativeBiomeDistanceMemo.Source<Object> NATIVE =
            (source, seed, x, y, z, dx, dy, dz) -> NativeBiomeDistanceAccess.stellarAscent$distance(
                    seed, x, y, z, dx, dy, dz);

    /**
     * The trace currently claimed by a worker, or null when none is claimed.
     */
    private static NativeBiomeReplayTrace active;
    /**
     * Lazily allocated buffer that every claim reuses, so a released empty claim costs no new
     * allocation.
     */
    private static NativeBiomeReplayTrace storage;
    private static NativeBiomeReplayTrace.Snapshot frozen;
    /**
     * Set by freezeBeforeTiming. Once true, no claim succeeds, and finish freezes even an empty
     * active trace.
     */
    private static boolean stopped;
    private static boolean validated;
    private static long workerId;
    private static String workerName;
    private static String freezeReason;

    /**
     * Only one trace is live at a time: a claim fails while another is active, after a snapshot is
     * frozen, or after stopping. The claiming thread's id and name are kept for the logs and
     * output files.
     */
    static synchronized NativeBiomeReplayTrace claim() {
        if (!ENABLED || stopped || active != null || frozen != null) return null;
        if (storage == null) storage = new NativeBiomeReplayTrace(CAPACITY);
        active = storage;
        workerId = Thread.currentThread().threadId();
        workerName = Thread.currentThread().getName();
        return active;
    }

    /**
     * Unsynchronized append by the claiming thread. Reaching capacity after a successful append
     * freezes the trace at once with reason capacity.
     */
    static void record(NativeBiomeReplayTrace trace, long seed, int x, int y, int z,
            double dx, double dy, double dz, double result) {
        if (trace.append(seed, x, y, z, dx, dy, dz, result) && trace.size() == trace.capacity())
            finish(trace, "capacity");
    }

    /**
     * Does nothing unless trace is the active one, so stale or repeated finishes are harmless. An
     * empty trace before stopping only releases the claim, which lets a later scope capture
     * instead.
     */
    static synchronized void finish(NativeBiomeReplayTrace trace, String reason) {
        if (active != trace) return;
        if (trace.size() == 0 && !stopped) {
            active = null;
            return;
        }
        frozen = trace.freeze();
        active = null;
        freezeReason = reason;
        // The byte estimate is the full capacity times 52, not the captured size.
        StellarAscent.LOGGER.info("NATIVE BIOME REPLAY CAPTURED: {} actual native compiler calls from one scope, worker={} id={} reason={}, cap={} retainedBytesApproximately={}; raw inputs/results only, no world/source objects",
                frozen.size(), workerName, workerId, reason, CAPACITY, (long) CAPACITY * 52L);
    }

    /**
     * Called before timing so that no capture can start or keep appending during measurement.
     */
    public static synchronized void freezeBeforeTiming() {
        if (!ENABLED) return;
        stopped = true;
        if (active != null) finish(active, "before-timing-prefix");
    }

    private record Measurement(String mode, int round, long calls, long wallNanos,
            long cpuNanos, long allocatedBytes, long hits, long misses, long bypasses) {}

    /**
     * Runs at most once. The validated flag is set under the class lock before the replay, so a
     * second or concurrent call returns without replaying, even if the first call later throws.
     */
    public static void validate() {
        if (!ENABLED) return;
        if (GpuFrameTimings.measuring() || NativeBiomeDistanceMemo.active())
            throw new IllegalStateException("Biome replay must run after timing outside native compilation");
        NativeBiomeReplayTrace.Snapshot trace;
        synchronized (NativeBiomeDistanceReplay.class) {
            if (validated) return;
            freezeBeforeTiming();
            trace = frozen;
            validated = true;
        }
        if (trace == null || trace.size() == 0)
            throw new IllegalStateException("Biome replay did not capture an actual native compiler scope");
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Thread CPU time and allocation are read only when the JVM supports them and has them
        // enabled; otherwise samples record -1 and the medians skip them.
        boolean cpu = bean.isCurrentThreadCpuTimeSupported() && bean.isThreadCpuTimeEnabled();
        com.sun.management.ThreadMXBean allocation = bean instanceof com.sun.management.ThreadMXBean extended
                && extended.isThreadAllocatedMemorySupported() && extended.isThreadAllocatedMemoryEnabled()
                ? extended : null;
        // Repeats scale each sample toward CAPACITY calls: ceil(131072 / size) clamped to 1..64.
        // For example, 10000 captured calls give 14 repeats, and 1000 calls reach the cap of 64.
        int repeats = Math.min(64, Math.max(1, (CAPACITY + trace.size() - 1) / trace.size()));
        // Warmup samples carry round -1 and their results are discarded.
        for (int round = 0; round < WARMUP_ROUNDS; round++)
            for (int mode : ORDERS[round])
                sample(trace, mode, -1, repeats, bean, cpu, allocation);
        ArrayList<Measurement> measurements = new ArrayList<>(MODES.length * MEASURED_ROUNDS);
        for (int round = 0; round < MEASURED_ROUNDS; round++)
            for (int mode : ORDERS[round])
                measurements.add(sample(trace, mode, round, repeats, bean, cpu, allocation));
        for (String mode : MODES) {
            List<Measurement> values = measurements.stream().filter(value -> value.mode().equals(mode)).toList();
            // Per-call costs are sorted so that median and range can index into them directly.
            double[] walls = values.stream().mapToDouble(value -> (double) value.wallNanos() / value.calls()).sorted().toArray();
            double[] cpus = values.stream().filter(value -> value.cpuNanos() >= 0)
                    .mapToDouble(value -> (double) value.cpuNanos() / value.calls()).sorted().toArray();
            double[] bytes = values.stream().filter(value -> value.allocatedBytes() >= 0)
                    .mapToDouble(value -> (double) value.allocatedBytes() / value.calls()).sorted().toArray();
            // The last measurement for each mode comes from its final measured round, and only its
            // hit counters are logged.
            Measurement last = values.getLast();
            StellarAscent.LOGGER.info("NATIVE BIOME REPLAY RESULT: mode={} traceCalls={} repeatsPerRound={} measuredRounds={} medianThreadCpuNsPerCall={} cpuRange={} medianWallNsPerCall={} wallRange={} medianAllocatedBytesPerCall={} lastHits={} lastMisses={} lastBypasses={}; actual native math, complete raw-result parity, fresh scope each trace, shared-machine CPU replay only, NOT FPS",
                    mode, trace.size(), repeats, MEASURED_ROUNDS, median(cpus), range(cpus),
                    median(walls), range(walls), median(bytes), last.hits(), last.misses(), last.bypasses());
        }
        write(trace, measurements, repeats, cpu, allocation != null);
        StellarAscent.LOGGER.info("NATIVE BIOME REPLAY PARITY PASSED: {} captured calls, {} warmup and {} balanced measured rounds, original/tuple/point all raw outputs identical; captureWorker={} freezeReason={}; CPU/allocation accounting settings unchanged, no FPS claim",
                trace.size(), WARMUP_ROUNDS, MEASURED_ROUNDS, workerName, freezeReason);
    }

    /**
     * Replays the whole trace repeats times in one mode, opening a fresh memo scope per repetition
     * so no cached value carries over between repetitions. Mode 0 skips the memo and counts every
     * call as a miss; modes 1 and 2 go through NativeBiomeDistanceMemo, with the second flag set
     * only for point mode. Any result whose raw bits differ from the recorded bits aborts the
     * whole validation.
     */
    private static Measurement sample(NativeBiomeReplayTrace.Snapshot trace, int mode, int round,
            int repeats, ThreadMXBean cpu, boolean cpuAvailable, com.sun.management.ThreadMXBean allocation) {
        long calls = (long) trace.size() * repeats, hits = 0, misses = 0, bypasses = 0;
        long thread = Thread.currentThread().threadId();
        long beforeAllocation = allocation == null ? -1 : allocation.getThreadAllocatedBytes(thread);
        long beforeCpu = cpuAvailable ? cpu.getCurrentThreadCpuTime() : -1;
        long started = System.nanoTime();
        for (int repetition = 0; repetition < repeats; repetition++)
            try (NativeBiomeDistanceMemo.Scope scope = NativeBiomeDistanceMemo.beginForValidation(
                    mode != 0, mode == 2)) {
                for (int i = 0; i < trace.size(); i++) {
                    double actual = mode == 0
                            ? NATIVE.distance(null, trace.seed(i), trace.x(i), trace.y(i), trace.z(i),
                            trace.dx(i), trace.dy(i), trace.dz(i))
                            : NativeBiomeDistanceMemo.distance(trace.seed(i), trace.x(i), trace.y(i),
                            trace.z(i), trace.dx(i), trace.dy(i), trace.dz(i), null, NATIVE);
                    // Raw bits tell -0.0 from 0.0 and separate differing NaN payloads, which ==
                    // comparison would not.
                    if (Double.doubleToRawLongBits(actual) != trace.resultBits(i))
                        throw new IllegalStateException("Actual native biome replay changed raw result: mode="
                                + MODES[mode] + " call=" + i + " repetition=" + repetition);
                }
                hits += scope.hits();
                misses += mode == 0 ? trace.size() : scope.misses();
                bypasses += scope.bypasses();
            }
        long wall = System.nanoTime() - started;
        long afterCpu = cpuAvailable ? cpu.getCurrentThreadCpuTime() : -1;
        long afterAllocation = allocation == null ? -1 : allocation.getThreadAllocatedBytes(thread);
        // The CPU and allocation deltas become -1 if either the before or the after reading was
        // unavailable.
        return new Measurement(MODES[mode], round, calls, wall,
                beforeCpu >= 0 && afterCpu >= 0 ? afterCpu - beforeCpu : -1,
                beforeAllocation >= 0 && afterAllocation >= 0 ? afterAllocation - beforeAllocation : -1,
                hits, misses, bypasses);
    }

    /**
     * Averages the two middle elements: for six rounds these are indices 2 and 3, and an odd
     * length reads one element twice. An empty array yields -1.
     */
    private static double median(double[] sorted) {
        return sorted.length == 0 ? -1 : (sorted[(sorted.length - 1) / 2] + sorted[sorted.length / 2]) * 0.5;
    }

    private static String range(double[] sorted) {
        return sorted.length == 0 ? "unavailable" : sorted[0] + ".." + sorted[sorted.length - 1];
    }

    private static void write(NativeBiomeReplayTrace.Snapshot trace, List<Measurement> measurements,
            int repeats, boolean cpu, boolean allocation) {
        // The label falls back to a second property and then to manual. Every character outside
        // letters, digits, underscore and hyphen becomes an underscore, so run 1.a becomes
        // run_1_a.
        String label = System.getProperty("stellarascent.hugeClientPerformanceLabel",
                System.getProperty("stellarascent.hugeValidationRun", "manual")).replaceAll("[^A-Za-z0-9_-]", "_");
        // Resolved against the working directory; the .json and .bin suffixes are appended to this
        // base.
        Path base = Path.of("../../work/performance-" + label + "-biome-replay");
        try {
            JsonObject json = new JsonObject();
            json.addProperty("meaning", "Actual native biome-distance CPU replay, not FPS");
            json.addProperty("traceCalls", trace.size());
            json.addProperty("capacity", CAPACITY);
            json.addProperty("captureWorker", workerName);
            json.addProperty("captureWorkerId", workerId);
            json.addProperty("freezeReason", freezeReason);
            json.addProperty("warmupRounds", WARMUP_ROUNDS);
            json.addProperty("measuredRounds", MEASURED_ROUNDS);
            json.addProperty("repeatsPerRound", repeats);
            json.addProperty("threadCpuAvailable", cpu);
            json.addProperty("allocationAvailable", allocation);
            JsonArray rows = new JsonArray();
            for (Measurement value : measurements) {
                JsonObject row = new JsonObject();
                row.addProperty("mode", value.mode());
                row.addProperty("round", value.round());
                row.addProperty("calls", value.calls());
                row.addProperty("wallNanos", value.wallNanos());
                row.addProperty("threadCpuNanos", value.cpuNanos());
                row.addProperty("allocatedBytes", value.allocatedBytes());
                row.addProperty("hits", value.hits());
                row.addProperty("misses", value.misses());
                row.addProperty("bypasses", value.bypasses());
                rows.add(row);
            }
            json.add("samples", rows);
            Files.writeString(Path.of(base + ".json"), new Gson().toJson(json));
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(
                    Path.of(base + ".bin"))))) {
                // DataOutputStream writes big-endian: a fixed header int and the count, then 52
                // bytes per call. Doubles are stored as raw long bits so the file reproduces
                // results exactly.
                output.writeInt(0x42525031);
                output.writeInt(trace.size());
                for (int i = 0; i < trace.size(); i++) {
                    output.writeLong(trace.seed(i));
                    output.writeInt(trace.x(i));
                    output.writeInt(trace.y(i));
                    output.writeInt(trace.z(i));
                    output.writeLong(Double.doubleToRawLongBits(trace.dx(i)));
                    output.writeLong(Double.doubleToRawLongBits(trace.dy(i)));
                    output.writeLong(Double.doubleToRawLongBits(trace.dz(i)));
                    output.writeLong(trace.resultBits(i));
                }
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot save actual biome replay diagnostics", failure);
        }
    }

    private NativeBiomeDistanceReplay() {}
}
