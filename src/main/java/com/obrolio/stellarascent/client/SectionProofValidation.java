package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Proofs of the section sight traversal on small synthetic grids: the outward rule, an open grid
 * reached whole, a closed wall that is entered but not passed, and exits that depend on the face
 * a section is entered by.
 */
final class SectionProofValidation {
    /** Face steps in Direction order: down, up, north, south, west, east. */
    private static final int[][] STEP = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    private static final int SIZE = 5, CENTRE = 2;

    static void run() {
        // At the eye every face is open (0x3F). A section east of the eye may not go west (bit 4)
        // but may go east (bit 5). A section below the eye may not go up (bit 1).
        if (SectionTraversal.outwardMask(0, 0, 0, 0, 0, 0) != 0x3F
                || (SectionTraversal.outwardMask(1, 0, 0, 0, 0, 0) & (1 << 4)) != 0
                || (SectionTraversal.outwardMask(1, 0, 0, 0, 0, 0) & (1 << 5)) == 0
                || (SectionTraversal.outwardMask(0, -2, 0, 0, 0, 0) & (1 << 1)) != 0) {
            throw new IllegalStateException("Section outward mask lets sight turn back toward the eye");
        }
        int[][] grid = grid();
        int start = index(CENTRE, CENTRE, CENTRE);
        long[] bits = new long[grid.length];
        // With every pair open, only the outward rule limits sight, so all 125 sections must be
        // reached.
        Arrays.fill(bits, SectionVisibilityPairs.OPEN);
        BitSet open = trace(start, grid, bits);
        if (open.cardinality() != grid.length) {
            throw new IllegalStateException("Open section grid reached " + open.cardinality() + " of " + grid.length);
        }
        // A closed wall one section east of the eye: the wall is seen, nothing behind it is.
        for (int y = 0; y < SIZE; y++) for (int z = 0; z < SIZE; z++) bits[index(CENTRE + 1, y, z)] = 0L;
        BitSet walled = trace(start, grid, bits);
        // The wall spans the whole y-z plane, so no path goes round it, and the outward rule
        // forbids turning back.
        for (int y = 0; y < SIZE; y++) for (int z = 0; z < SIZE; z++) {
            if (!walled.get(index(CENTRE + 1, y, z)) || walled.get(index(CENTRE + 2, y, z))) {
                throw new IllegalStateException("Closed section wall was not a sight barrier at y=" + y + " z=" + z);
            }
        }
        // A row along x whose sections pass sight only from their west face to their east face:
        // entered from the west it is crossed, entered from any other face it stops sight.
        Arrays.fill(bits, 0L);
        // The bit index is from * 6 + to, so west (4) to east (5) is bit 29.
        long westToEast = 1L << (4 * 6 + 5);
        for (int x = 0; x < SIZE; x++) bits[index(x, CENTRE, CENTRE)] = westToEast;
        BitSet row = trace(index(0, CENTRE, CENTRE), grid, bits);
        // The start is entered by no face and opens all six ways. Its four side neighbours are
        // reached but, being closed, go no further, so 5 + 4 = 9.
        if (row.cardinality() != SIZE + 4 || !row.get(index(SIZE - 1, CENTRE, CENTRE))) {
            throw new IllegalStateException("Entry-face traversal along a one-way row reached " + row.cardinality());
        }
        StellarAscent.LOGGER.info("SECTION PROOF PASSED: outward rule, {}-section open grid, closed wall barrier and entry-face exits", grid.length);
    }

    private static BitSet trace(int start, int[][] grid, long[] bits) {
        // This inverts index(): the centre start 62 decodes to x=2, y=2, z=2.
        int sx = start % SIZE, sy = start / SIZE % SIZE, sz = start / (SIZE * SIZE);
        // Exits are the entry-face pairs of the section, narrowed by the outward rule taken from
        // the start section.
        return SectionTraversal.trace(start, grid, (node, entered) -> SectionVisibilityPairs.exits(bits[node], entered)
                & SectionTraversal.outwardMask(node % SIZE, node / SIZE % SIZE, node / (SIZE * SIZE), sx, sy, sz),
                new SectionTraversal.Workspace(grid.length));
    }

    private static int[][] grid() {
        int[][] grid = new int[SIZE * SIZE * SIZE][6];
        for (int z = 0; z < SIZE; z++) for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++)
            for (int face = 0; face < 6; face++) {
                int nx = x + STEP[face][0], ny = y + STEP[face][1], nz = z + STEP[face][2];
                // Off-grid neighbours are -1, so the traversal stops at the border.
                grid[index(x, y, z)][face] = nx < 0 || ny < 0 || nz < 0 || nx >= SIZE || ny >= SIZE || nz >= SIZE ? -1 : index(nx, ny, nz);
            }
        return grid;
    }

    private static int index(int x, int y, int z) { return (z * SIZE + y) * SIZE + x; }

    private SectionProofValidation() {}
}
