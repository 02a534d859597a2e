/*
 * Caches columns keyed by block x and z up to a fixed capacity, loading missing ones through a
 * Sampler and evicting the oldest insertion when full. loads counts real loads, and peek reads
 * without loading. The static capacity helper sizes a cache for a block area and world height.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.LinkedHashMap;
import java.util.Objects;

/** Bounded cache of source columns; evicts the oldest inserted column first. */
final class StructureColumnMemo<T> {
    static final int ORIGINAL_CAPACITY = 32 * 32 * 2;
    static final int MAX_COLUMNS = 8192;
    static final int MAX_VOXELS = 1024 * 4096;

    @FunctionalInterface
    interface Sampler<T> { T column(int blockX, int blockZ); }

    private final LinkedHashMap<Long,T> columns = new LinkedHashMap<>();
    private final int capacity;
    private long loads;

    StructureColumnMemo(int capacity) {
        if (capacity < 1 || capacity > MAX_COLUMNS) throw new IllegalArgumentException("Structure column capacity");
        this.capacity = capacity;
    }

    T sample(int x, int z, Sampler<T> source) {
        // x is widened as unsigned so a negative x does not sign-extend over z; e.g. x = -1, z = 1
        // gives 0x1_FFFFFFFF.
        long key = Integer.toUnsignedLong(x) | ((long) z << 32);
        T found = columns.get(key);
        if (found != null) return found;
        T loaded = Objects.requireNonNull(source.column(x, z));
        // Lookups do not reorder the map, so this removes the first-inserted column, not the least
        // recently used.
        if (columns.size() >= capacity) columns.remove(columns.keySet().iterator().next());
        columns.put(key, loaded);
        loads++;
        return loaded;
    }

    /** Returns a cached column without loading one; null if it is not cached. */
    T peek(int x, int z) { return columns.get(Integer.toUnsignedLong(x) | ((long) z << 32)); }
    int size() { return columns.size(); }
    int capacity() { return capacity; }
    long loads() { return loads; }

    static int capacity(int minX, int maxX, int minZ, int maxZ, int worldHeight, boolean immutableNoise) {
        if (!immutableNoise || worldHeight <= 0 || minX > maxX || minZ > maxZ)
            return ORIGINAL_CAPACITY;
        // Adds 17 to the inclusive span; e.g. minX 0 and maxX 15 give a width of 32.
        long width = (long) maxX - minX + 17L;
        long depth = (long) maxZ - minZ + 17L;
        // Compare by division so width * depth is only computed when it stays small.
        long footprint = width > (long) MAX_COLUMNS / depth ? MAX_COLUMNS : width * depth;
        // e.g. height 384: 4194304 / 384 = 10922, capped to 8192; the result is then at least 2048
        // unless this voxel limit is lower.
        long voxelLimit = Math.max(1L, Math.min((long) MAX_COLUMNS, (long) MAX_VOXELS / worldHeight));
        return (int) Math.min(voxelLimit, Math.max((long) ORIGINAL_CAPACITY, footprint));
    }
}
