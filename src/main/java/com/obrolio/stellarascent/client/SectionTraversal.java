package com.obrolio.stellarascent.client;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Breadth-first sight traversal over sections linked by face (Direction order, opposite face is
 * face ^ 1). A section is expanded once for each face it is entered by, so the result is exact
 * for sections whose exits depend on the entry face.
 */
final class SectionTraversal {
    /** Which faces a section may be left by when entered through a face (-1 for the start). */
    @FunctionalInterface
    interface Exits {
        int exits(int node, int entered);
    }

    /** Reusable queue and visit marks for graphs of up to the given number of sections. */
    static final class Workspace {
        private int[] queue;
        private byte[] seen;

        Workspace(int capacity) {
            // Each section is queued at most once per entry face (6) plus once as the start, which
            // bounds the queue at 7 per section.
            queue = new int[Math.max(1, capacity) * 7];
            seen = new byte[Math.max(1, capacity)];
        }

        private void fit(int nodes) {
            if (seen.length < nodes) {
                seen = new byte[nodes];
                queue = new int[nodes * 7];
            }
            // Only the first nodes marks are cleared. A larger buffer from an earlier graph is
            // reused.
            Arrays.fill(seen, 0, nodes, (byte) 0);
        }
    }

    /**
     * Sections reached from the start; neighbours[node][face] is the adjacent section or -1.
     * Queue entries pack node * 8 + entry face (7 for the start).
     */
    static BitSet trace(int start, int[][] neighbours, Exits exits, Workspace work) {
        BitSet reached = new BitSet(neighbours.length);
        // An out-of-range start gives an empty set, and exits are never consulted.
        if (start < 0 || start >= neighbours.length) return reached;
        work.fit(neighbours.length);
        int head = 0, tail = 0;
        // Node 62 as the start packs to 62 * 8 + 7 = 503.
        work.queue[tail++] = start * 8 + 7;
        // Bit 0x40 marks the start apart from face bits 0-5, so the start can still be entered
        // later through any face.
        work.seen[start] |= (byte) 0x40;
        reached.set(start);
        while (head < tail) {
            int entry = work.queue[head++];
            int node = entry >>> 3, face = entry & 7;
            int mask = exits.exits(node, face == 7 ? -1 : face);
            for (int out = 0; out < 6; out++) {
                if ((mask & (1 << out)) == 0) continue;
                int next = neighbours[node][out];
                if (next < 0) continue;
                // Direction order pairs opposite faces, so xor 1 flips them: leaving east (5)
                // enters the neighbour by west (4).
                int entered = out ^ 1;
                // Visits are deduplicated per section and entry face, not per section, so a
                // section may be expanded up to six times.
                if ((work.seen[next] & (1 << entered)) != 0) continue;
                work.seen[next] |= (byte) (1 << entered);
                // A section counts as reached once entered, even if it then has no exits. This is
                // how a closed section is still seen.
                reached.set(next);
                work.queue[tail++] = next * 8 + entered;
            }
        }
        return reached;
    }

    /**
     * Faces that lead away from (or stay level with) the eye section on their axis; every face is
     * open in the eye's own section.
     */
    static int outwardMask(int x, int y, int z, int eyeX, int eyeY, int eyeZ) {
        // An equal coordinate sets both bits of that axis. For example, with the eye at (0,0,0),
        // section (1,0,0) gets every face except west.
        int mask = 0;
        if (y <= eyeY) mask |= 1;       // down
        if (y >= eyeY) mask |= 1 << 1;  // up
        if (z <= eyeZ) mask |= 1 << 2;  // north
        if (z >= eyeZ) mask |= 1 << 3;  // south
        if (x <= eyeX) mask |= 1 << 4;  // west
        if (x >= eyeX) mask |= 1 << 5;  // east
        return mask;
    }

    private SectionTraversal() {}
}
