/*
 * Accumulates total nanoseconds and call counts per name between start() and end(), plus summed
 * per-name counters from count(), and logs them as per-frame figures in report() until reset().
 * When disabled, start() returns 0, which end() treats as no measurement. LinkedHashMap keeps log
 * lines in first-use order; the maps are not synchronized.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named render work meter for the huge-ship runs. It is disabled outside those explicit JVM flags and under minimal
 * telemetry.
 */
public final class RenderWorkMeter {
    private static final boolean ENABLED = (Boolean.getBoolean("stellarascent.hugeClientShips")
            || Boolean.getBoolean("stellarascent.hugeClientPerformance"))
            && !PerformanceTelemetry.MINIMAL;
    private static final Map<String, long[]> TIMES = new LinkedHashMap<>();
    private static final Map<String, Long> COUNTS = new LinkedHashMap<>();

    public static long start() { return ENABLED ? System.nanoTime() : 0L; }

    public static void end(String name, long start) {
        // A start of 0 marks a measurement taken while disabled.
        if (!ENABLED || start == 0L) return;
        // Slot 0 holds total elapsed nanoseconds and slot 1 holds the call count.
        long[] value = TIMES.computeIfAbsent(name, k -> new long[2]);
        long elapsed = System.nanoTime() - start;
        value[0] += elapsed;
        value[1]++;
        FrameCostTrace.record(name, elapsed);
    }
    static void count(String name, long value) { if (ENABLED) COUNTS.merge(name, value, Long::sum); }
    static void reset() { TIMES.clear(); COUNTS.clear(); }
    static void report(int frames) {
        // Example: 30,000,000 ns over 10 frames logs 3.0 ms/frame.
        TIMES.forEach((name, v) -> StellarAscent.LOGGER.info("SHIP RENDER COST: {} {}ms/frame {} calls",
                name, v[0] / 1_000_000d / frames, v[1]));
        COUNTS.forEach((name, n) -> StellarAscent.LOGGER.info("RENDER WORK SKIPPED: {} {} total, {} per frame",
                name, n, (double) n / Math.max(1, frames)));
    }
}
