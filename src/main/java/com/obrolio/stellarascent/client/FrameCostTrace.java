/*
 * Records per-frame cost samples into one accumulator owned by the render thread, but only when
 * two system properties are set and minimal telemetry is off; otherwise every public method
 * returns at once. reset starts a trace and binds it to the calling thread. record adds elapsed
 * values by metric name from that thread. postFrame closes each frame boundary and adds the
 * thread's CPU time since the previous boundary. finish writes the accumulated rows as JSON plus a
 * sibling origin file. Calls must run reset, then any number of postFrame and record, then finish,
 * all on one thread; a second reset before finish throws.
 */
package com.obrolio.stellarascent.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

public final class FrameCostTrace {
    /**
     * Read once when the class loads, so setting the properties later changes nothing.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformance") && !PerformanceTelemetry.MINIMAL;
    /**
     * Volatile because record reads active and owner from any thread; a thread other than the
     * owner returns without touching the accumulator.
     */
    private static volatile FrameCostAccumulator active;
    private static volatile Thread owner;
    /**
     * Wall-clock time of the first postFrame after reset, written to the origin file so the trace
     * can be lined up with other recordings.
     */
    private static Instant firstPostUtc;
    private static final ThreadMXBean CPU =
            ENABLED ? ManagementFactory.getThreadMXBean() : null;
    private static boolean cpuSupported;
    /**
     * -1 means no CPU sample has been taken since reset, so the first postFrame only sets a
     * baseline.
     */
    private static long previousCpu = -1L;

    public static void reset() {
        if (!ENABLED) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        // Only finish clears active, so a trace that was started but never finished blocks any new
        // one.
        if (active != null) {
            throw new IllegalStateException("Previous frame cost trace was not finished");
        }
        var next = new FrameCostAccumulator(20_000);
        firstPostUtc = null;
        owner = Thread.currentThread();
        active = next;
        // CPU-time support is probed on each reset; if the JVM supports it but has it switched
        // off, it is switched on here.
        cpuSupported = CPU.isCurrentThreadCpuTimeSupported();
        if (cpuSupported && !CPU.isThreadCpuTimeEnabled()) {
            CPU.setThreadCpuTimeEnabled(true);
        }
        previousCpu = -1L;
    }

    static void record(String metric, long elapsed) {
        // Calls from a thread other than the one that called reset are dropped silently, and so
        // are calls made while no trace is running.
        if (!ENABLED || Thread.currentThread() != owner) {
            return;
        }
        var trace = active;
        if (trace == null) {
            return;
        }
        // Names the accumulator does not map give a negative bucket and are ignored.
        int bucket = FrameCostAccumulator.metric(metric);
        if (bucket >= 0) {
            trace.record(bucket, elapsed);
        }
    }

    public static void postFrame(double rawDeltaMS, boolean complete) {
        if (!ENABLED) {
            return;
        }
        requireOwner();
        var trace = active;
        if (trace == null) {
            throw new IllegalStateException("Frame cost trace did not start");
        }
        if (firstPostUtc == null) {
            firstPostUtc = Instant.now();
        }
        if (cpuSupported) {
            long current = CPU.getCurrentThreadCpuTime();
            // A negative reading, or one below the last sample, means the clock cannot be trusted,
            // so the trace fails instead of storing a negative interval.
            if (current < 0L || previousCpu > current) {
                throw new IllegalStateException("Invalid render-thread CPU clock");
            }
            // Example: samples of 10,000,000 ns and then 26,000,000 ns add 16,000,000 ns to bucket
            // 41, while the first sample after reset only sets previousCpu.
            if (previousCpu >= 0L) {
                trace.record(41, current - previousCpu);
            }
            previousCpu = current;
        }
        trace.postFrame(rawDeltaMS, complete);
    }

    public static void finish(Path destination) {
        if (!ENABLED) {
            return;
        }
        requireOwner();
        var trace = active;
        if (trace == null) {
            throw new IllegalStateException("Frame cost trace did not start");
        }
        // Clearing active and owner before writing means later record calls do nothing, and reset
        // is allowed again even if writing fails below.
        active = null;
        owner = null;
        // CREATE_NEW makes the open fail with an IOException when the file already exists, so an
        // earlier trace is not overwritten.
        try (BufferedWriter writer = Files.newBufferedWriter(
                destination, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
             var json = new JsonWriter(writer)) {
            trace.writeJson(json);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot save per-frame CPU cost trace", failure);
        }
        if (firstPostUtc == null) {
            throw new IllegalStateException("Frame cost trace has no initial Post boundary");
        }
        var origin = new JsonObject();
        origin.addProperty("firstPostBoundaryUTCApproximate", firstPostUtc.toString());
        origin.addProperty("completeRows", trace.rows());
        origin.addProperty("alignment",
                "One UTC read immediately before initial discarded Post accumulation, slightly later than the driver's nanoTime boundary. "
                        + "Add cumulative raw intervals for approximate JFR correlation; not an exact common-clock timestamp.");
        origin.addProperty("threadCpuTimeSupported", cpuSupported);
        origin.addProperty("threadCpuMeaning",
                "Metric41 is executing render-thread CPU time between the same Post boundaries; "
                        + "it overlaps all renderer/tick scopes and must not be added. Wall-minus-CPU can include OS descheduling and native waits; "
                        + "it does not by itself prove a GPU bottleneck. Windows per-frame CPU clock resolution can be coarser than one frame; "
                        + "totals and multi-frame windows are authoritative.");
        String name = destination.getFileName().toString();
        // The origin name drops the last five characters of the trace name, so trace.json becomes
        // trace-origin.json; a name shorter than five characters makes substring throw.
        Path originPath = destination.resolveSibling(
                name.substring(0, name.length() - 5) + "-origin.json");
        try {
            Files.writeString(originPath,
                    new GsonBuilder().setPrettyPrinting().create().toJson(origin) + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot save first Post/JFR alignment", failure);
        }
        firstPostUtc = null;
        StellarAscent.LOGGER.info(
                "FRAME COST TRACE SAVED: {} complete Post-to-Post rows, {} explicit incomplete boundaries, path={}; nested inclusive buckets overlap; whole runTick excluded",
                trace.rows(), trace.incompleteBoundaries(), destination);
    }

    /**
     * Unlike record, boundary calls from the wrong thread throw instead of being ignored.
     */
    private static void requireOwner() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException(
                    "Frame cost boundaries must run on the reset render thread");
        }
    }

    private FrameCostTrace() {}
}
