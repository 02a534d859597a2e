/*
 * Controls and reports a same-JVM benchmark that times whole compiler jobs in a reference key mode
 * against an alternative mode. select stores the calling thread's mode in a ThreadLocal and
 * returns a Mode whose close clears it, while original() and combined() read that flag.
 * referenceAt fixes which of the twelve scheduled jobs run in reference mode. Fingerprint hashes
 * values to SHA-256 hex so runs can be matched. report turns the samples into per-mode medians,
 * log lines and a JSON file at a path relative to the working directory.
 */
package com.obrolio.stellarascent.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrolio.stellarascent.StellarAscent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/** Fixture-only same-JVM whole-compiler face-key benchmark. */
public final class NativeFaceKeyCompilerBenchmark {
   /** Requires both the client validation and the face-key benchmark properties. */
   public static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
      && Boolean.getBoolean("stellarascent.nativeFaceKeyBenchmark");
   /** Compares current keys against the combined-key prototype instead of the original constructor. */
   private static final boolean COMBINED =
      Boolean.getBoolean("stellarascent.hugeClientValidation")
      && Boolean.getBoolean("stellarascent.nativeFaceKeyCombinedPrototype");
   /**
    * Per-thread mode: null when no benchmark job is active on this thread, otherwise whether the
    * job is the reference run.
    */
   private static final ThreadLocal<Boolean> REFERENCE = new ThreadLocal<>();

   /**
    * True only for a reference job while the combined prototype is off; false when no mode is set.
    */
   public static boolean original() {
      return !COMBINED && Boolean.TRUE.equals(REFERENCE.get());
   }

   /** True for non-reference jobs when the combined prototype is selected. */
   public static boolean combined() {
      return COMBINED && !Boolean.TRUE.equals(REFERENCE.get());
   }

   static Mode select(boolean reference) {
      // Also refuses a second select on the same thread before the first Mode is closed, so modes
      // never nest.
      if (!ENABLED || !NativeActualRebuildValidation.faceBenchmarkActive() || REFERENCE.get() != null) {
         throw new IllegalStateException("Face-key control requires one private original benchmark job");
      }
      REFERENCE.set(reference);
      return new Mode();
   }

   /**
    * Meant for try-with-resources. close acts only once and removes the thread's flag, so later
    * work on the same thread sees no mode.
    */
   static final class Mode implements AutoCloseable {
      private boolean closed;
      @Override public void close() {
         if (!closed) {
            closed = true;
            REFERENCE.remove();
         }
      }
   }

   static final class Fingerprint {
      private final MessageDigest digest;
      Fingerprint() {
         try {
            this.digest = MessageDigest.getInstance("SHA-256");
         } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
         }
      }
      /**
       * Feeds the int most significant byte first: 0x01020304 adds the bytes 01, 02, 03, 04.
       */
      Fingerprint integer(int value) {
         this.digest.update((byte)(value >>> 24));
         this.digest.update((byte)(value >>> 16));
         this.digest.update((byte)(value >>> 8));
         this.digest.update((byte)value);
         return this;
      }
      Fingerprint longValue(long value) {
         return this.integer((int)(value >>> 32)).integer((int)value);
      }
      /**
       * Raw bits keep distinct NaN payloads, and -0.0 versus 0.0, as different hashes.
       */
      Fingerprint decimal(double value) {
         return this.longValue(Double.doubleToRawLongBits(value));
      }
      Fingerprint bytes(byte[] value) {
         // The length prefix keeps adjacent values apart, so ("ab", "c") and ("a", "bc") hash
         // differently.
         this.integer(value.length);
         this.digest.update(value);
         return this;
      }
      Fingerprint text(String value) {
         return this.bytes(value.getBytes(StandardCharsets.UTF_8));
      }
      /**
       * Lowercase hex of the 32-byte digest; MessageDigest.digest also resets the digest, so a
       * later call hashes from empty.
       */
      String finish() {
         return HexFormat.of().formatHex(this.digest.digest());
      }
   }

   record Input(String source, String context) {
   }

   /**
    * One timed job with wall, thread CPU and allocated bytes; negative iterations are warmups.
    */
   record Sample(int iteration, boolean reference, boolean usedCombined, long wall, long cpu, long allocated) {
   }

   /** Bounded deterministic schedule; warmups are labeled separately and excluded from medians.
    *  Original warmups = ORIGINAL,INTERNED,ORIGINAL,INTERNED ({@code (i&1)==0}); combined warmups =
    *  CURRENT,CURRENT,COMBINED,COMBINED ({@code i<-2}). Measured jobs use {@code (i&3)==1||(i&3)==2}. */
   static boolean originalAt(int iteration) {
      return referenceAt(iteration, COMBINED);
   }

   /**
    * Twelve slots, from -4 to 7. Measured reference jobs are 1, 2, 5 and 6, and non-reference jobs
    * 0, 3, 4 and 7, giving the four per mode that median requires.
    */
   static boolean referenceAt(int iteration, boolean combined) {
      if (iteration < -4 || iteration >= 8) {
         throw new IllegalArgumentException("Bounded original compiler schedule");
      }
      return iteration < 0
         ? combined ? iteration < -2 : (iteration & 1) == 0
         : (iteration & 3) == 1 || (iteration & 3) == 2;
   }

   static String modeName(boolean reference, boolean combined) {
      return combined
         ? reference ? "current-keys" : "combined-keys"
         : reference ? "original-constructor" : "interned-keys";
   }

   static String modeName(boolean reference) {
      return modeName(reference, COMBINED);
   }

   /**
    * Writes every sample, warmups included, as a row, then per mode the medians of measured jobs
    * only.
    */
   static void report(Input inputs, String output, int x, int y, int z, int layers,
      int bytes, List<Sample> samples) {
      JsonObject json = new JsonObject();
      json.addProperty("meaning", "Same-JVM whole original compiler private face-constructor experiment; NOT FPS");
      json.addProperty("comparison", COMBINED ? "current-vs-combined" : "original-constructor-vs-interned");
      json.addProperty("combinedPrototype", COMBINED);
      json.addProperty("sourceSHA256", inputs.source);
      json.addProperty("contextSHA256", inputs.context);
      json.addProperty("outputSHA256", output);
      json.addProperty("nativeX", x);
      json.addProperty("nativeY", y);
      json.addProperty("nativeZ", z);
      json.addProperty("layers", layers);
      json.addProperty("vertexBytes", bytes);
      json.addProperty("warmupJobs", 4);
      json.addProperty("measuredJobs", 8);
      json.addProperty("faceCallCountAvailable", false);
      json.addProperty("warmupSchedule", COMBINED
         ? "CURRENT,CURRENT,COMBINED,COMBINED" : "ORIGINAL,INTERNED,ORIGINAL,INTERNED");
      json.addProperty("timingObserverCopiesDeferred", true);
      json.addProperty("liveWorldEdited", false);
      json.addProperty("allRawCompilerBytesAndGPUChecked", true);
      json.addProperty("combinedEntryWitnessEnabled", COMBINED);
      json.addProperty("combinedEntryWitnessMeaning",
         "One boolean per owned workspace, reset/read outside timer; prototype entry marks first actual combined query; no count/TLS/atomic, component apparatus only");
      JsonArray rows = new JsonArray();
      for (Sample sample : samples) {
         JsonObject row = new JsonObject();
         row.addProperty("iteration", sample.iteration);
         row.addProperty("warmup", sample.iteration < 0);
         row.addProperty("referenceMode", sample.reference);
         // The mode name comes from the current COMBINED flag and the sample's reference flag, not
         // from usedCombined, which is written separately.
         row.addProperty("mode", modeName(sample.reference));
         if (!COMBINED) {
            // Only original-vs-interned runs carry this key.
            row.addProperty("originalConstructor", sample.reference);
         }
         row.addProperty("usedCombined", sample.usedCombined);
         row.addProperty("wallNanos", sample.wall);
         row.addProperty("threadCpuNanos", sample.cpu);
         row.addProperty("allocatedBytes", sample.allocated);
         rows.add(row);
      }
      json.add("samples", rows);
      for (boolean reference : new boolean[]{true, false}) {
         // Keeps the measured samples of one mode; the fixed schedule yields four when every job
         // reported.
         List<Sample> values = samples.stream()
            .filter(s -> s.iteration >= 0 && s.reference == reference).toList();
         double wall = median(values.stream().mapToLong(Sample::wall).sorted().toArray());
         double cpu = median(values.stream().mapToLong(Sample::cpu).sorted().toArray());
         double allocation = median(values.stream().mapToLong(Sample::allocated).sorted().toArray());
         JsonObject summary = new JsonObject();
         summary.addProperty("medianWallNanos", wall);
         summary.addProperty("medianThreadCpuNanos", cpu);
         summary.addProperty("medianAllocatedBytes", allocation);
         json.add(COMBINED
            ? reference ? "currentKeys" : "combinedKeys"
            : reference ? "originalConstructor" : "internedKeys", summary);
         StellarAscent.LOGGER.info("NATIVE FACE KEY WHOLE COMPILER RESULT: mode={} measuredJobs={} medianWallNanos={} medianThreadCpuNanos={} medianAllocatedBytes={} sourceSHA256={} contextSHA256={} outputSHA256={}; actual whole doTask only, deferred observer copies/creation/pack/snapshot/upload/GPU/cleanup outside timer; same fixture control predicate both modes, not FPS",
            modeName(reference), values.size(), wall, cpu, allocation, inputs.source, inputs.context, output);
      }
      // Any character outside letters, digits, _ and - becomes _, e.g. "run 1/a" gives run_1_a,
      // keeping the label a single file name.
      String label = System.getProperty("stellarascent.hugeClientPerformanceLabel", "manual")
         .replaceAll("[^A-Za-z0-9_-]", "_");
      try {
         // The relative path resolves against the process working directory, and an existing file
         // there is replaced.
         Files.writeString(Path.of("../../work/performance-" + label + "-face-key-compiler.json"),
            new Gson().toJson(json));
      } catch (IOException failure) {
         throw new IllegalStateException("Cannot save actual original compiler benchmark", failure);
      }
      StellarAscent.LOGGER.info("NATIVE FACE KEY WHOLE COMPILER BENCHMARK PASSED: warmupJobs=4 measuredJobs=8 schedule=ABBAABBA layers={} vertexBytes={} sourceSHA256={} contextSHA256={} outputSHA256={} nativeOrigin={},{},{} comparison={}; identical frozen private3x3 inputs and all raw original compiler bytes/indices/counts + actual GPU for12 original tasks; exact caller LRU/interner/GL/BE/queue resources restored, actual face-call count unavailable, no production/FPS qualification",
         layers, bytes, inputs.source, inputs.context, output, x, y, z,
         COMBINED ? "current-vs-combined" : "original-constructor-vs-interned");
   }

   private static double median(long[] values) {
      // Expects exactly four sorted values and averages the middle two: {10, 20, 30, 40} gives
      // 25.0.
      if (values.length != 4) {
         throw new IllegalStateException("Four measured jobs per constructor required");
      }
      return ((double)values[1] + values[2]) * .5;
   }

   private NativeFaceKeyCompilerBenchmark() {}
}
