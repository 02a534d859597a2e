/*
 * Tracks, for each slot in a list of section positions, which slot is the resident section on each
 * of its six faces, or -1. A position-to-slot map backs the lookups. rebuild recomputes
 * everything, while update relinks only the sections a move touches. When two slots share a
 * position, the later slot wins in the map, and the duplicates flag forces full rebuilds until a
 * rebuild finds none.
 */
package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;

import net.minecraft.core.SectionPos;

/** Face-neighbour indices for a list of resident section positions. */
final class SectionAdjacency {
    private final long[] positions;
    private final Long2IntOpenHashMap indices = new Long2IntOpenHashMap();
    private boolean duplicates;
    /**
     * Indexed [slot][face] in OFFSETS order: down, up, north, south, west, east.
     */
    final int[][] neighbours;

    SectionAdjacency(long[] positions) {
        // Copied, so updates never write into the caller's array.
        this.positions = positions.clone();
        neighbours = new int[positions.length][6];
        // -1 marks an absent position, which also serves as the no-neighbour value.
        indices.defaultReturnValue(-1);
        rebuild();
    }

    private void rebuild() {
        indices.clear();
        duplicates = false;
        for (int i = 0; i < positions.length; i++) {
            // put returns the slot already stored at that position, or -1 when the position was
            // new.
            if (indices.put(positions[i], i) != -1) {
                duplicates = true;
            }
        }
        for (int i = 0; i < positions.length; i++) {
            connect(i);
        }
    }

    private static final int[][] OFFSETS = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1},
            {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
    };

    private static long adjacent(long position, int face) {
        int[] d = OFFSETS[face];
        return SectionPos.asLong(
                SectionPos.x(position) + d[0],
                SectionPos.y(position) + d[1],
                SectionPos.z(position) + d[2]);
    }

    private void connect(int index) {
        for (int face = 0; face < 6; face++) {
            neighbours[index][face] = indices.get(adjacent(positions[index], face));
        }
    }

    /** Mutates in place; returns false without topology work when nothing moved. */
    boolean update(Int2LongMap moved) {
        if (moved.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (var entry : moved.int2LongEntrySet()) {
            if (positions[entry.getIntKey()] != entry.getLongValue()) {
                changed = true;
                break;
            }
        }
        if (!changed) {
            return false;
        }

        if (duplicates) {
            for (var entry : moved.int2LongEntrySet()) {
                positions[entry.getIntKey()] = entry.getLongValue();
            }
            rebuild();
            return true;
        }

        // Each move touches up to 14 positions (old and new plus six faces of each), which sizes
        // the set.
        LongOpenHashSet affected = new LongOpenHashSet(moved.size() * 14);
        for (var entry : moved.int2LongEntrySet()) {
            long old = positions[entry.getIntKey()];
            long next = entry.getLongValue();
            affected.add(old);
            affected.add(next);
            for (int face = 0; face < 6; face++) {
                affected.add(adjacent(old, face));
                affected.add(adjacent(next, face));
            }
            // All old positions are removed before any new ones go in, so a slot moving into
            // another moved slot's vacated position is not taken for a duplicate.
            indices.remove(old);
        }
        for (var entry : moved.int2LongEntrySet()) {
            int index = entry.getIntKey();
            long next = entry.getLongValue();
            positions[index] = next;
            // A move onto a position still held by an unmoved slot is a duplicate, which triggers
            // a full rebuild.
            if (indices.put(next, index) != -1) {
                duplicates = true;
            }
        }
        if (duplicates) {
            rebuild();
            return true;
        }

        // Relinks every resident slot at or next to an old or new position; all other slots keep
        // their neighbours.
        for (long position : affected) {
            int index = indices.get(position);
            if (index >= 0) {
                connect(index);
            }
        }
        return true;
    }

    long position(int index) {
        return positions[index];
    }

    int at(long position) {
        return indices.get(position);
    }

    boolean matches(long[] candidate) {
        return Arrays.equals(positions, candidate);
    }
}
