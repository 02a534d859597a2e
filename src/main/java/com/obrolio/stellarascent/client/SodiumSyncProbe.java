/*
 * Stands in for the GL32C fence and client-wait calls inside the renderer's merged code, passing
 * each call through unchanged while counting and timing it. Nothing is recorded unless both
 * validation properties are set. Lifetime counters grow from the first call. reset requires both
 * counters to have moved already, then opens a fresh SodiumSyncTotals window. report closes the
 * window, verifies it against the frame count and logs the figures.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import org.lwjgl.opengl.GL32C;

/** Static replacement target for Sodium's renderer CPU fence/wait calls. */
public final class SodiumSyncProbe {
   private static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
      && Boolean.getBoolean("stellarascent.hugeClientPerformance");
   private static boolean measuring;
   private static SodiumSyncTotals totals = new SodiumSyncTotals();
   /**
    * Lifetime counts include calls made outside any measurement window, and they prove the
    * rewritten call sites are actually reached.
    */
   private static long lifetimeWaits, lifetimeFences;

   public static void assertWeaving() {
      if (!ENABLED || lifetimeWaits < 1 || lifetimeFences < 1) throw new IllegalStateException(
         "Sodium sync hooks are inactive before measurement: lifetimeFences=" + lifetimeFences
            + " lifetimeWaits=" + lifetimeWaits);
   }

   public static void reset() { assertWeaving(); totals = new SodiumSyncTotals(); measuring = true; }

   /**
    * Same signature as GL32C.glClientWaitSync, so a retargeted static call fits here with the same
    * arguments and result.
    */
   public static int glClientWaitSync(long fence, int flags, long timeout) {
      long start = startWait();
      int result = 0;
      // returned stays false if the GL call throws, so the finally block records the wait as an
      // exception while the throwable still propagates.
      boolean returned = false;
      try {
         result = GL32C.glClientWaitSync(fence, flags, timeout);
         returned = true;
         return result;
      } finally {
         endWait(start, result, returned, flags, timeout);
      }
   }

   public static long glFenceSync(int condition, int flags) {
      long fence = GL32C.glFenceSync(condition, flags);
      fence(fence);
      return fence;
   }

   /** Start timestamp of a wait, or zero when not measuring. */
   public static long startWait() { return ENABLED && measuring ? System.nanoTime() : 0L; }

   public static void endWait(long start, int result, boolean returned, int flags, long timeout) {
      if (!ENABLED) return;
      lifetimeWaits++;
      // A zero start means measuring was off when the wait began, so the wait counts toward the
      // lifetime total but is not timed.
      if (start == 0L) return;
      long elapsed = System.nanoTime() - start; RenderWorkMeter.end("CPU Sodium glClientWaitSync", start);
      totals.waitResult(elapsed, result, returned, flags, timeout);
   }

   public static void fence(long fence) {
      if (!ENABLED) return; lifetimeFences++; if (measuring) totals.fence(fence);
   }

   public static void report(int frames) {
      if (!ENABLED) throw new IllegalStateException("Sodium sync probe requires the disposable performance fixture");
      // verify throws before anything is logged if waits fall below the frame-based minimum of at
      // least 1, so the per-wait average below never divides by zero.
      measuring = false; totals.verify(frames);
      StellarAscent.LOGGER.info("SODIUM SYNC PROBE VERIFIED: frames={} fences={} waits={} lifetimeFences={} lifetimeWaits={} averageMsPerFrame={} averageMicrosPerWait={} maxWaitMs={} alreadySignaled={} conditionSatisfied={} timeouts={} failed={} unknown={} exceptions={} failedFences={}; original GL32C calls/flags/timeout/results unchanged",
         frames, totals.fences, totals.waits, lifetimeFences, lifetimeWaits, totals.totalNanos / 1_000_000D / frames,
         totals.totalNanos / 1_000D / totals.waits, totals.maxNanos / 1_000_000D,
         totals.alreadySignaled, totals.conditionSatisfied, totals.timeouts, totals.waitFailed, totals.unknown,
         totals.exceptions, totals.failedFences);
   }

   private SodiumSyncProbe() {}
}
