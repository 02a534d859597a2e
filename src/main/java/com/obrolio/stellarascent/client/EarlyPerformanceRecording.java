/*
 * Manages one flight recording controlled by system properties. start() begins sampling once, and
 * ready() reports whether 60 seconds have passed since then. markStart() and markEnd() bracket a
 * single measured window, and finish() stops and dumps the recording and writes a JSON sidecar
 * describing that window. All state is static, so the calls must come in the order start,
 * markStart, markEnd, finish. finish() clears only the window fields; started stays true, so a
 * recording that has been dumped is never started again.
 */
package com.obrolio.stellarascent.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.obrolio.stellarascent.StellarAscent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import jdk.jfr.Recording;

/** Lifecycle for one disposable fixture-only flight recording with a single measured window. */
public final class EarlyPerformanceRecording {
    private static Recording recording;
    private static long recordingStartedNanos;
    private static Instant recordingStartedUtc;
    private static Instant windowStart, windowEnd;
    private static String windowLabel;
    private static boolean started, windowRecorded;

    /**
     * Both properties must be exactly "true"; otherwise markStart, markEnd and finish return at
     * once and ready() reports true.
     */
    private static boolean fixture() {
        return Boolean.getBoolean("stellarascent.hugeClientValidation")
                && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    }

    /**
     * An absent recording property counts as "true", so only an explicit other value turns
     * profiling off inside the fixture.
     */
    private static boolean requested() {
        return fixture()
                && Boolean.parseBoolean(System.getProperty("stellarascent.hugeClientPerformanceRecording", "true"));
    }

    /** Starts the recording once, when the performance fixture requests it. */
    public static void start() {
        // The started flag makes repeated calls no-ops once a recording is running.
        if (!requested() || started) return;
        Recording next = new Recording();
        try {
            next.setName("Stellar disposable starting-planet CPU profile");
            // A 20 ms period gives about 50 samples per second per thread.
            next.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(20)).withStackTrace();
            next.enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(20)).withStackTrace();
            next.enable("jdk.GarbageCollection");
            next.enable("jdk.CPULoad").withPeriod(Duration.ofSeconds(1));
            next.enable("jdk.ThreadCPULoad").withPeriod(Duration.ofSeconds(1));
            boolean allocations = Boolean.getBoolean("stellarascent.hugeClientPerformanceAllocations");
            // Allocation sampling is opt-in; without it the profile stays focused on CPU.
            if (allocations) next.enable("jdk.ObjectAllocationSample").with("throttle", "200/s").withStackTrace();
            // The shared fields are assigned only after start() succeeds, so a failed start leaves
            // started false and a later call can try again.
            next.start();
            recording = next;
            started = true;
            recordingStartedNanos = System.nanoTime();
            recordingStartedUtc = Instant.now();
            StellarAscent.LOGGER.info("PLANET PROFILE EARLY START: utc={} minimumWarmupSeconds=60 allocations={} stackDepth=JVM-configured", recordingStartedUtc, allocations);
        } catch (RuntimeException | Error failure) {
            // Closes the half-configured recording so it does not linger, then rethrows the same
            // failure.
            next.close();
            throw failure;
        }
    }

    public static boolean ready() {
        // && binds tighter than ||, so an unrequested recording is always ready; otherwise
        // 60,000,000,000 ns (60 s) of monotonic time must have elapsed since start().
        return !requested() || started && System.nanoTime() - recordingStartedNanos >= 60_000_000_000L;
    }

    public static void markStart(String label) {
        if (!fixture()) return;
        if (windowStart != null) throw new IllegalStateException("Performance window already active");
        if (!ready()) throw new IllegalStateException("Early performance recording has not warmed for 60 seconds");
        windowLabel = label;
        // Records whether a recording existed when the window opened; the sidecar reports this as
        // recordingIncluded.
        windowRecorded = recording != null;
        windowStart = Instant.now();
        StellarAscent.LOGGER.info("PLANET PROFILE WINDOW START: label={} utc={}", label, windowStart);
    }

    public static void markEnd() {
        if (!fixture()) return;
        if (windowStart == null) throw new IllegalStateException("Performance window did not start");
        if (windowEnd != null) throw new IllegalStateException("Performance window already ended");
        windowEnd = Instant.now();
        StellarAscent.LOGGER.info("PLANET PROFILE WINDOW END: label={} utc={}", windowLabel, windowEnd);
    }

    public static void finish(Path destination) {
        if (!fixture()) return;
        if (windowStart == null || windowEnd == null) throw new IllegalStateException("Incomplete performance measurement window");
        try {
            // The inner finally closes and drops the recording even when stop or dump throws.
            if (recording != null) try {
                recording.stop();
                recording.dump(destination);
            } finally {
                recording.close();
                recording = null;
            }
            JsonObject metadata = new JsonObject();
            metadata.addProperty("label", windowLabel);
            metadata.addProperty("startInclusiveUTC", windowStart.toString());
            metadata.addProperty("endExclusiveUTC", windowEnd.toString());
            metadata.addProperty("recordingStartedUTC", recordingStartedUtc == null ? null : recordingStartedUtc.toString());
            metadata.addProperty("recordingIncluded", windowRecorded);
            // For example, a recording started at 12:00:00 with a window opening at 12:01:05.5
            // gives 65.5 seconds.
            metadata.addProperty("recordingWarmupSeconds", recordingStartedUtc == null ? 0.0
                    : Duration.between(recordingStartedUtc, windowStart).toNanos() / 1_000_000_000.0);
            metadata.addProperty("allocationsEnabled", Boolean.getBoolean("stellarascent.hugeClientPerformanceAllocations") && windowRecorded);
            String name = destination.getFileName().toString();
            // "run.jfr" becomes "run-window.json" beside it; "run.bin" keeps its full name and
            // becomes "run.bin-window.json".
            Path sidecar = destination.resolveSibling((name.endsWith(".jfr") ? name.substring(0, name.length() - 4) : name) + "-window.json");
            Files.writeString(sidecar, new GsonBuilder().setPrettyPrinting().create().toJson(metadata) + "\n");
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot save early performance recording", failure);
        } finally {
            // The window fields are cleared even when saving fails, so a new window can be marked
            // afterwards.
            windowStart = null;
            windowEnd = null;
            windowLabel = null;
        }
    }

    private EarlyPerformanceRecording() {}
}
