/*
 * Measures per-frame GPU command-stream time with OpenGL timestamp queries during a labelled run,
 * only when both the stellarascent.hugeClientValidation and stellarascent.hugeClientPerformance
 * system properties are true. start creates one start and one end query per GpuQueryRing slot and
 * subscribes the class to the event bus. Each RenderFrameEvent.Pre then retires a slot left open
 * by the previous frame, counts availability probes, reads results old enough and writes a start
 * timestamp; the matching Post writes the end timestamp. finish collects once more, logs
 * percentiles and readiness counts, writes the samples as JSON and deletes the queries. All state
 * is static, so start and finish must alternate.
 */
package com.obrolio.stellarascent.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrolio.stellarascent.StellarAscent;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

public final class GpuFrameTimings {
    /**
     * Read once at class load; with either property false, start and finish return at once and
     * measuring() stays false.
     */
    private static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    private static final GpuQueryRing RING = new GpuQueryRing();
    private static final int[] STARTS = new int[GpuQueryRing.SIZE];
    private static final int[] ENDS = new int[GpuQueryRing.SIZE];
    /**
     * Frame ages at which ended slots are checked for result availability: 1, 2 and SIZE / 4,
     * which is 4 with SIZE 16. These checks only feed the readiness log; results are read at
     * RESULT_DELAY.
     */
    private static final int[] PROBE_AGES = {1, 2, GpuQueryRing.SIZE / 4};
    /**
     * PROBED[i] counts slots checked at PROBE_AGES[i], and READY[i] counts those whose end query
     * was already available; they are logged as READY/PROBED.
     */
    private static final long[] PROBED = new long[PROBE_AGES.length];
    private static final long[] READY = new long[PROBE_AGES.length];
    /**
     * Parallel lists: TIMES holds elapsed milliseconds and FRAMES the frame number on which that
     * same sample began, both appended together in collect.
     */
    private static final DoubleArrayList TIMES = new DoubleArrayList();
    private static final LongArrayList FRAMES = new LongArrayList();
    private static boolean measuring;
    private static boolean supported;
    private static boolean registered;
    /**
     * Count of Pre events since start; slot ages are measured against it.
     */
    private static long frame;
    private static long issued;
    private static long skipped;
    private static long abandoned;
    private static long unavailable;
    private static long invalid;
    private static String label;

    public static boolean measuring() {
        return ENABLED && measuring;
    }

    /**
     * Returns 0 as a 'not timed' marker under minimal telemetry or outside a measurement, which
     * cpuEnd then ignores, so callers can pair the two calls unconditionally.
     */
    public static long cpuStart() {
        return PerformanceTelemetry.MINIMAL || !measuring() ? 0L : System.nanoTime();
    }

    public static void cpuEnd(String scope, long started) {
        if (started != 0L) {
            RenderWorkMeter.end(scope, started);
        }
    }

    static void start(String runLabel) {
        if (!ENABLED) {
            return;
        }
        // Throws rather than restart, so a run in progress keeps its queries and counters.
        if (measuring) {
            throw new IllegalStateException("GPU fixture already measuring");
        }
        NativeBiomeDistanceReplay.freezeBeforeTiming();
        NativeBiomeWinnerValidation.freezeBeforeTiming();
        label = runLabel;
        RING.reset();
        TIMES.clear();
        FRAMES.clear();
        Arrays.fill(PROBED, 0L);
        Arrays.fill(READY, 0L);
        invalid = unavailable = abandoned = skipped = issued = frame = 0L;
        // Timestamp queries need OpenGL 3.3; without it no queries are created, the handlers stay
        // unregistered and only the CPU scopes through cpuStart remain. Under minimal telemetry
        // neither is measured.
        supported = !PerformanceTelemetry.MINIMAL && GL.getCapabilities().OpenGL33;
        if (supported) {
            for (int i = 0; i < GpuQueryRing.SIZE; i++) {
                STARTS[i] = GL15.glGenQueries();
                ENDS[i] = GL15.glGenQueries();
            }
            // Registering the class object subscribes its static @SubscribeEvent methods, pre and
            // post.
            NeoForge.EVENT_BUS.register(GpuFrameTimings.class);
            registered = true;
        }
        measuring = true;
        StellarAscent.LOGGER.info("PLANET GPU TIMELINE START: label={} supported={} minimalTelemetry={} ring={} resultDelayFrames={}; elapsed includes CPU submission bubbles and excludes swap/present",
                label, supported, PerformanceTelemetry.MINIMAL, GpuQueryRing.SIZE, GpuQueryRing.RESULT_DELAY);
    }

    /**
     * Highest priority, so the start timestamp is written before other Pre listeners submit work.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pre(RenderFrameEvent.Pre event) {
        if (!measuring || !supported) {
            return;
        }
        frame++;
        // An active slot here means the previous Pre had no matching Post; the slot is freed and
        // its result is never read. Probes and collect then run on ended slots before a new slot
        // opens, since begin throws while a slot is still active.
        if (RING.abandon()) {
            abandoned++;
        }
        for (int i = 0; i < GpuQueryRing.SIZE; i++) {
            for (int probe = 0; probe < PROBE_AGES.length; probe++) {
                if (RING.probe(i, frame, PROBE_AGES[probe])) {
                    PROBED[probe]++;
                    if (GL15.glGetQueryObjecti(ENDS[i], GL15.GL_QUERY_RESULT_AVAILABLE) != GL11.GL_FALSE) {
                        READY[probe]++;
                    }
                }
            }
        }
        collect();
        // Returns -1 when the cursor lands on a slot whose result is still pending, for example if
        // results stayed unavailable for 16 frames. That frame is counted as skipped, and post
        // then finds no active slot.
        int slot = RING.begin(frame);
        if (slot < 0) {
            skipped++;
            return;
        }
        GL33.glQueryCounter(STARTS[slot], GL33.GL_TIMESTAMP);
        issued++;
    }

    /**
     * Lowest priority, so the end timestamp follows the work of all other Post listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void post(RenderFrameEvent.Post event) {
        if (!measuring || !supported) {
            return;
        }
        int slot = RING.end();
        if (slot >= 0) {
            GL33.glQueryCounter(ENDS[slot], GL33.GL_TIMESTAMP);
        }
    }

    /**
     * Reads each ended slot that is at least RESULT_DELAY frames old. When either query is not yet
     * available, the poll is counted in unavailable and the slot stays pending to be retried next
     * frame; otherwise the slot is released whether or not the sample was kept.
     */
    private static void collect() {
        for (int i = 0; i < GpuQueryRing.SIZE; i++) {
            if (!RING.pollable(i, frame)) {
                continue;
            }
            if (GL15.glGetQueryObjecti(ENDS[i], GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE
                    || GL15.glGetQueryObjecti(STARTS[i], GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE) {
                unavailable++;
                continue;
            }
            long start = GL33.glGetQueryObjectui64(STARTS[i], GL15.GL_QUERY_RESULT);
            long end = GL33.glGetQueryObjectui64(ENDS[i], GL15.GL_QUERY_RESULT);
            // Nanoseconds: start 1_000_000_000 and end 1_004_500_000 give 4_500_000 ns, stored as
            // 4.5 ms. A negative difference is counted as invalid and dropped.
            long elapsed = end - start;
            if (elapsed < 0L) {
                invalid++;
            } else {
                FRAMES.add(RING.frame(i));
                TIMES.add(elapsed / 1_000_000.0D);
            }
            RING.consumed(i);
        }
    }

    static void finish() {
        if (!ENABLED || !measuring) {
            return;
        }
        // Cleared first, so the class can start again even if the work below throws.
        measuring = false;
        if (registered) {
            NeoForge.EVENT_BUS.unregister(GpuFrameTimings.class);
            registered = false;
        }
        if (PerformanceTelemetry.MINIMAL) {
            StellarAscent.LOGGER.info("PLANET MINIMAL TELEMETRY: label={} raw frame timing retained; GPU queries, CPU scopes and frame cost trace disabled; logical measurement guard retained",
                    label);
            return;
        }
        if (!supported) {
            StellarAscent.LOGGER.info("PLANET GPU TIMELINE UNAVAILABLE: OpenGL3.3 timestamp queries unsupported; CPU scopes remain measured");
            return;
        }
        try {
            // Final sweep retries slots whose results were unavailable at the last Pre; slots
            // younger than RESULT_DELAY stay pending and are reported as omittedPending.
            collect();
            // The sorted copy feeds the percentiles; the JSON below writes the unsorted TIMES in
            // frame order.
            double[] sorted = TIMES.toDoubleArray();
            Arrays.sort(sorted);
            double total = 0.0D;
            for (double elapsed : sorted) {
                total += elapsed;
            }
            StellarAscent.LOGGER.info("PLANET GPU TIMELINE RESULT: label={} count={} averageMs={} p50ms={} p95ms={} p99ms={} p995ms={} maxms={} issued={} skippedBusyRing={} omittedPending={} abandoned={} invalid={} unavailableResultPolls={}; command-stream elapsed includes CPU bubbles, not pure GPU busy time",
                    label, sorted.length, sorted.length == 0 ? 0.0D : total / sorted.length, percentile(sorted, 0.50D),
                    percentile(sorted, 0.95D), percentile(sorted, 0.99D), percentile(sorted, 0.995D), percentile(sorted, 1.0D),
                    issued, skipped, RING.pending(), abandoned, invalid, unavailable);
            StellarAscent.LOGGER.info("PLANET GPU QUERY READINESS: label={} after1Frame={}/{} after2Frames={}/{} after{}Frames={}/{}; availability probes only, timestamp results read after{}frames",
                    label, READY[0], PROBED[0], READY[1], PROBED[1], PROBE_AGES[2], READY[2], PROBED[2], GpuQueryRing.RESULT_DELAY);
            JsonObject root = new JsonObject();
            root.addProperty("label", label);
            root.addProperty("meaning", "GPU command-stream elapsed Pre/Post, including CPU submission bubbles, excluding presentation");
            root.addProperty("resultDelayFrames", GpuQueryRing.RESULT_DELAY);
            root.addProperty("skippedBusyRing", skipped);
            root.addProperty("omittedPending", RING.pending());
            JsonArray samples = new JsonArray();
            for (int i = 0; i < TIMES.size(); i++) {
                JsonObject sample = new JsonObject();
                sample.addProperty("frame", FRAMES.getLong(i));
                sample.addProperty("elapsedMs", TIMES.getDouble(i));
                samples.add(sample);
            }
            root.add("samples", samples);
            // Path is relative to the working directory. An IOException becomes an unchecked
            // IllegalStateException once the finally block has deleted the queries.
            Files.writeString(Path.of("../../work", "performance-" + label + "-gpu-frames.json"), new Gson().toJson(root));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot save GPU frame timings", exception);
        } finally {
            // Runs on success and on failure; query names are zeroed so no stale handle carries
            // into the next start.
            for (int i = 0; i < GpuQueryRing.SIZE; i++) {
                GL15.glDeleteQueries(STARTS[i]);
                GL15.glDeleteQueries(ENDS[i]);
                STARTS[i] = ENDS[i] = 0;
            }
            RING.reset();
        }
    }

    /**
     * Index is floor(n * p) capped at n - 1. With 200 samples, p = 0.95 picks sorted[190] and p =
     * 1.0 picks sorted[199], the maximum; an empty array yields 0.
     */
    private static double percentile(double[] sorted, double p) {
        return sorted.length == 0 ? 0.0D : sorted[Math.min(sorted.length - 1, (int) (sorted.length * p))];
    }

    private GpuFrameTimings() {
    }
}
