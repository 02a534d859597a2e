/*
 * Records up to 16384 height queries, each with its coordinates, type, value and answering source,
 * for the first sandbox object that records. freeze stops recording and copies the filled prefix
 * into an Image. summary replays an Image, counting distinct (x, z, type) keys, repeats, repeats
 * not answered by a memo hit, and the entries from each of the three sources. It returns these in
 * a fixed insertion order. The arrays are allocated lazily under a lock, and only the owning
 * sandbox's calls write to them.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class StructureHeightTrace {
  /**
   * HIT, RETAINED_COLUMN and NATIVE are the only source codes summary accepts; any other stored
   * value makes it throw.
   */
  static final int LIMIT = 16384, HIT = 1, RETAINED_COLUMN = 2, NATIVE = 3;
  private volatile Object owner;
  private volatile boolean frozen;
  private volatile int completed;
  private int[] xs, zs, types, values, sources;
  void record(Object sandbox, int x, int z, int type, int value, int source) {
    if (frozen) return;
    Object actual = owner;
    // Double-checked allocation: the first sandbox to get here claims ownership and the arrays,
    // unless freeze has already run; every later caller reads whichever owner won.
    if (actual == null)
      synchronized (this) {
        if (owner == null && !frozen) {
          xs = new int[LIMIT];
          zs = new int[LIMIT];
          types = new int[LIMIT];
          values = new int[LIMIT];
          sources = new int[LIMIT];
          // owner is volatile and written after the arrays, so a thread that reads a non-null
          // owner also sees the allocated arrays.
          owner = sandbox;
        }
        actual = owner;
      }
    // Calls from any other sandbox, or after freeze, are dropped.
    if (actual != sandbox || frozen) return;
    // completed is volatile and written after the element stores, so freeze reading it sees fully
    // written entries up to that count.
    int index = completed;
    if (index >= LIMIT) return;
    xs[index] = x;
    zs[index] = z;
    types[index] = type;
    values[index] = value;
    sources[index] = source;
    completed = index + 1;
  }

  record Image(int[] xs, int[] zs, int[] types, int[] values, int[] sources) {}

  Image freeze() {
    frozen = true;
    int count = completed;
    // If nothing was recorded, the arrays may never have been allocated, so empty arrays are built
    // instead of copying.
    return count == 0
        ? new Image(new int[0], new int[0], new int[0], new int[0], new int[0])
        : new Image(
            Arrays.copyOf(xs, count),
            Arrays.copyOf(zs, count),
            Arrays.copyOf(types, count),
            Arrays.copyOf(values, count),
            Arrays.copyOf(sources, count));
  }

  private record Key(int x, int z, int type) {}
  static Map<String, Object> summary(Image image) {
    Set<Key> seen = new HashSet<>();
    int repeats = 0, repeatMisses = 0, hits = 0, retained = 0, nativeCalls = 0;
    for (int i = 0; i < image.xs.length; i++) {
      // Key is a record, so equality is by value; the first occurrence of a key is not counted as
      // a repeat.
      boolean repeated = !seen.add(new Key(image.xs[i], image.zs[i], image.types[i]));
      if (repeated) {
        repeats++;
        // A repeated key served by a retained column or a native call counts as a repeat miss.
        if (image.sources[i] != HIT) repeatMisses++;
      }
      switch (image.sources[i]) {
        case HIT -> hits++;
        case RETAINED_COLUMN -> retained++;
        case NATIVE -> nativeCalls++;
        default -> throw new IllegalArgumentException("Unknown structure height trace source");
      }
    }
    var result = new LinkedHashMap<String, Object>();
    result.put("recordedSuccessfulQueries", image.xs.length);
    result.put("capacity", LIMIT);
    result.put("distinctKeysInPrefix", seen.size());
    result.put("repeatQueriesInPrefix", repeats);
    result.put("repeatMissesInSameSandbox", repeatMisses);
    result.put("heightMemoHits", hits);
    result.put("retainedColumnReads", retained);
    result.put("originalNativeCalls", nativeCalls);
    return result;
  }
}
