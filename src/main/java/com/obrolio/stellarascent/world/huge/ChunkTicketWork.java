/*
 * Counts how deeply the current thread is nested in enter and leave calls, so immediate reports
 * whether it is inside at least one pair; each enter needs a matching leave.
 */
package com.obrolio.stellarascent.world.huge;

public final class ChunkTicketWork {
    private static final ThreadLocal<Integer> immediate = ThreadLocal.withInitial(() -> 0);

    public interface PendingGraph {
        boolean stellarAscent$pendingGraph();
    }

    public static boolean immediate() {
        return immediate.get() > 0;
    }

    public static void enter() {
        immediate.set(immediate.get() + 1);
    }

    public static void leave() {
        int depth = immediate.get() - 1;
        // At depth zero the thread-local entry is removed rather than kept at 0.
        if (depth == 0) immediate.remove(); else immediate.set(depth);
    }

    private ChunkTicketWork() {}
}
