/*
 * Leases each planet id one of 4096 slots, each mapped to its own X/Z cell, and holds the lease
 * until release or reset.
 */
package com.obrolio.stellarascent.physics;

import java.util.HashMap;
import java.util.Map;

/** Keeps every local planet's voxels at a bounded, collision-free coordinate. */
public final class PlanetSceneSlots {
    public static final int CAPACITY = 4096;
    private static final Map<Integer, Integer> LEASES = new HashMap<>();

    /**
     * Repeated calls for the same id return the slot already leased. The search starts at
     * floorMod(planetId, 4096), so id -5 starts at 4091. It then moves upward, wrapping around, to
     * the first free slot, and throws once every slot is leased.
     */
    public static synchronized int acquire(int planetId) {
        Integer existing = LEASES.get(planetId);
        if (existing != null) return existing;
        int start = Math.floorMod(planetId, CAPACITY);
        for (int step = 0; step < CAPACITY; step++) {
            int slot = (start + step) % CAPACITY;
            if (!LEASES.containsValue(slot)) {
                LEASES.put(planetId, slot);
                return slot;
            }
        }
        throw new IllegalStateException("All local planet scenes are occupied; cannot allocate another safely");
    }

    /** Slots lie on a 64-wide grid of 2048-block cells in negative X and Z. */
    public static int x(int slot) { return -2048 * (1 + (slot & 63)); }
    /**
     * Example: slot 65 is column 1 and row 1, so both x and z are -4096.
     */
    public static int z(int slot) { return -2048 * (1 + (slot >>> 6)); }

    public static synchronized void release(int planetId) {
        LEASES.remove(planetId);
    }

    public static synchronized void reset() {
        LEASES.clear();
    }

    public static synchronized int size() {
        return LEASES.size();
    }

    private PlanetSceneSlots() {}
}
