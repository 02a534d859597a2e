/*
 * Reads face-to-face visibility from compiled sections as a bit mask with one bit per ordered pair
 * of directions. It goes through SectionVisibilityPairs, using a view that marks null and
 * UNCOMPILED as unknown. validateClosed checks that mask, and the traversal it drives, against a
 * real compiled section.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;
import java.util.BitSet;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.Direction;

public final class CompiledSectionConnectivity {
    // One bit for every ordered pair of faces.
    public static final long OPEN = (1L << (Direction.values().length * Direction.values().length)) - 1L;
    private static final Direction[] FACES = Direction.values();
    private static final SectionVisibilityPairs.View<SectionRenderDispatcher.CompiledSection> VIEW = new SectionVisibilityPairs.View<>() {
        @Override
        public boolean unknown(SectionRenderDispatcher.CompiledSection section) {
            return section == null || section == SectionRenderDispatcher.CompiledSection.UNCOMPILED;
        }

        @Override
        public boolean visible(SectionRenderDispatcher.CompiledSection section, int from, int to) {
            // from and to are direction ordinals used as indexes into FACES.
            return section.facesCanSeeEachother(FACES[from], FACES[to]);
        }
    };

    public static long bits(SectionRenderDispatcher.CompiledSection section) { return SectionVisibilityPairs.bits(section, VIEW); }
    public static boolean open(SectionRenderDispatcher.CompiledSection section) { return bits(section) == OPEN; }

    static void validateClosed(SectionRenderDispatcher.CompiledSection closed) {
        // The closed section must have no renderable layers and report no visible pairs, while
        // EMPTY, UNCOMPILED and null must all count as fully open.
        if (!closed.hasNoRenderableLayers() || !SectionRenderDispatcher.CompiledSection.EMPTY.hasNoRenderableLayers()
                || bits(closed) != 0L || !open(SectionRenderDispatcher.CompiledSection.EMPTY)
                || !open(SectionRenderDispatcher.CompiledSection.UNCOMPILED) || !open(null)) {
            throw new IllegalStateException("Actual zero-quad closed, EMPTY and unknown traversal differ from their effective visibility pairs");
        }
        // Builds a row of three sections, 0, 1 and 2, joined east to west. Rows are indexed by
        // direction ordinal, and -1 marks a face with no neighbour.
        int[][] graph = new int[3][6];
        for (int[] row : graph) Arrays.fill(row, -1);
        graph[0][Direction.EAST.ordinal()] = 1;
        graph[1][Direction.WEST.ordinal()] = 0;
        graph[1][Direction.EAST.ordinal()] = 2;
        graph[2][Direction.WEST.ordinal()] = 1;
        SectionRenderDispatcher.CompiledSection[] values = {SectionRenderDispatcher.CompiledSection.EMPTY, closed,
                SectionRenderDispatcher.CompiledSection.EMPTY};
        SectionTraversal.Workspace work = new SectionTraversal.Workspace(3);
        // The passes put closed, EMPTY, closed and UNCOMPILED in the middle. Starting at 0, even
        // passes must reach exactly nodes 0 and 1 (mask 3), since the closed middle is entered but
        // not left. Odd passes must reach all three nodes (mask 7).
        for (int pass = 0; pass < 4; pass++) {
            values[1] = switch (pass) {
                case 1 -> SectionRenderDispatcher.CompiledSection.EMPTY;
                case 3 -> SectionRenderDispatcher.CompiledSection.UNCOMPILED;
                default -> closed;
            };
            BitSet reached = SectionTraversal.trace(0, graph,
                    (node, entered) -> SectionVisibilityPairs.exits(bits(values[node]), entered), work);
            if (!reached.equals(BitSet.valueOf(new long[]{pass % 2 == 0 ? 3L : 7L}))) {
                throw new IllegalStateException("Actual zero-quad closed -> open -> closed -> unknown section failed exact traversal at " + pass);
            }
        }
    }

    private CompiledSectionConnectivity() { }
}
