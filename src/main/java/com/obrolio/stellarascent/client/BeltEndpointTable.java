/*
 * Fixed-size table of orbital-state endpoints, where render ids map to slots by slot = -1 - id, so
 * -1 is slot 0 and -2 is slot 1. Each Endpoint derives its position and velocity once when stored;
 * get returns null for non-negative or out-of-range ids, while put and at need an in-range slot.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

final class BeltEndpointTable {
    private final Endpoint[] entries;

    BeltEndpointTable(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Positive endpoint capacity required");
        }
        entries = new Endpoint[capacity];
    }

    void put(int slot, OrbitalGravity.State state) {
        entries[slot] = new Endpoint(state);
    }

    Endpoint get(long renderId) {
        long slot = -1L - renderId;
        return slot >= 0L && slot < entries.length ? entries[(int) slot] : null;
    }

    int capacity() {
        return entries.length;
    }

    Endpoint at(int slot) {
        return entries[slot];
    }

    void clear() {
        Arrays.fill(entries, null);
    }

    record Endpoint(OrbitalGravity.State state, Vec3 position, Vec3 velocity) {
        Endpoint(OrbitalGravity.State state) {
            this(state, CollisionPhysics.position(state), CollisionPhysics.velocity(state));
        }
    }
}
