package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

/// Evaluates one vertical column for each certified cache, then scatters it into the storage shared by CacheAll.
public final class PreviewCompactColumn extends PreviewCompactLayout
    implements DensityFunction.ContextProvider {
  /**
   * The reference property overrides the enabling property and forces the original path.
   */
  private static final boolean ENABLED =
      Boolean.getBoolean("stellarascent.previewCompactColumns")
      && !Boolean.getBoolean("stellarascent.referencePreviewCompactColumns");
  private static final boolean VALIDATION = Boolean.getBoolean("stellarascent.hugeClientValidation");
  private static final boolean PERFORMANCE =
      VALIDATION && Boolean.getBoolean("stellarascent.hugeClientPerformance");
  /**
   * Per-thread nesting depth of reference evaluations; a counter rather than a flag, so nested
   * calls restore correctly.
   */
  private static final ThreadLocal<int[]> REFERENCES = ThreadLocal.withInitial(() -> new int[1]);
  /**
   * Per-thread counters: fill calls, full slots, compact slots, in that order.
   */
  private static final ThreadLocal<long[]> LOCAL = ThreadLocal.withInitial(() -> new long[3]);

  /// Thread-local counters collected only when validation is enabled.
  ///
  /// The fields hold fill calls, full CacheAll slots, and compact slots.
  public record Counts(long fills, long fullSlots, long compactSlots) {
  }

  private static final class Probe {
    final LongAdder columns = new LongAdder();
    final LongAdder accepted = new LongAdder();
    final LongAdder fills = new LongAdder();
    final LongAdder fullSlots = new LongAdder();
    final LongAdder compactSlots = new LongAdder();
  }

  /**
   * Volatile so that a reset made on one thread is seen by the threads that record into it; a
   * reset loses increments still going to the old probe.
   */
  private static volatile Probe probe = PERFORMANCE ? new Probe() : null;

  private final PreviewCompactAccess owner;

  public PreviewCompactColumn(PreviewCompactAccess owner, int cellWidth, int cellHeight) {
    super(cellWidth, cellHeight);
    this.owner = Objects.requireNonNull(owner);
  }

  /// Returns whether compact columns are enabled.
  ///
  /// @return {@code true} only when the enabling property is set and the reference property is not
  public static boolean enabled() { return ENABLED; }

  /// Returns whether compaction may run in the current evaluation scope.
  ///
  /// @return whether the layout is enabled and not inside a reference evaluation
  public static boolean active() { return ENABLED && REFERENCES.get()[0] == 0; }

  /// Runs the action as a reference evaluation, with compaction disabled on this thread.
  public static <T> T reference(Supplier<T> action) {
    Objects.requireNonNull(action);
    int[] depth = REFERENCES.get();
    depth[0]++;
    // The decrement runs even if the action throws, so compaction cannot stay disabled on this
    // thread.
    try { return action.get(); } finally { depth[0]--; }
  }

  /// Lets the noise chunk prepare its compact columns when enabled.
  public static void prepare(NoiseChunk chunk) {
    if (ENABLED) ((PreviewCompactAccess) chunk).stellarAscent$compactPrepare();
  }

  /// Records in the performance probe whether one column was accepted.
  public static void column(boolean accepted) {
    if (PERFORMANCE) {
      Probe k = probe;
      if (k != null) {
        k.columns.increment();
        if (accepted) k.accepted.increment();
      }
    }
  }

  /// Returns the current thread's counters.
  public static Counts counts() {
    long[] c = LOCAL.get();
    return new Counts(c[0], c[1], c[2]);
  }

  @Override
  public DensityFunction.FunctionContext forIndex(int compactIndex) {
    // Each compact index maps to the current column (x, z) and a y taken from the top-down slot
    // order.
    return owner.stellarAscent$compactContext(
        compactIndex, x, yForIndex(compactIndex), z);
  }

  @Override
  public void fillAllDirectly(double[] output, DensityFunction function) {
    // Compact providers only ever see arrays of column height; a full-size array here means the
    // layouts were mixed.
    requireCompactLength(output);
    for (int index = 0; index < height; ++index) {
      output[index] = function.compute(forIndex(index));
    }
  }

  public void fill(double[] target, DensityFunction function) {
    requireFullLength(target);
    // Evaluates into the shared scratch buffer, so a single instance must not fill two targets at
    // the same time.
    function.fillArray(scratch, this);
    scatterToVerifiedTarget(target);
    if (VALIDATION) {
      long[] c = LOCAL.get();
      ++c[0];
      // Example: a 4×8 cell records 128 full slots against 8 compact slots for each fill.
      c[1] += fullLength;
      c[2] += height;
    }
    if (PERFORMANCE) {
      Probe k = probe;
      if (k != null) {
        k.fills.increment();
        k.fullSlots.add(fullLength);
        k.compactSlots.add(height);
      }
    }
  }

  /// Resets the global probe; meaningful only with performance validation enabled.
  public static void resetPerformanceProbe() {
    if (PERFORMANCE) probe = new Probe();
  }

  /// Logs the global probe when performance validation created one.
  public static void reportPerformanceProbe(int frames) {
    Probe k = PERFORMANCE ? probe : null;
    if (k != null) StellarAscent.LOGGER.info(
        "PRIVATE COMPACT COLUMN CACHE: enabled={} frames={} columns={} accepted={} fills={} originalVectorSlots={} compactVectorSlots={}; all-or-nothing certified CacheAll phase, native corners/counters retained, original full-cell queries unchanged",
        ENABLED, frames, k.columns.sum(), k.accepted.sum(), k.fills.sum(),
        k.fullSlots.sum(), k.compactSlots.sum());
  }
}
