/*
 * Tracks a byte total, guarded by the instance lock, against a fixed limit, and holds sizing rules
 * for growing vertex arenas.
 */
package com.obrolio.stellarascent.client;

final class MeshReserveBudget {
    private final long limit;
    private long retained;

    MeshReserveBudget(long limit) {
        if (limit < 0)
            throw new IllegalArgumentException("Mesh reserve budget"); //$NON-NLS-1$
        this.limit = limit;
    }

    /**
     * Swaps a held reservation of oldBytes for newBytes in one step; when the new total would pass
     * the limit it returns false and leaves the total unchanged.
     */
    synchronized boolean replace(long oldBytes, long newBytes) {
        if (oldBytes < 0 || newBytes < 0 || oldBytes > retained)
            throw new IllegalArgumentException("Mesh reserve ownership"); //$NON-NLS-1$
        long withoutOld = retained - oldBytes;
        // Comparing against limit - withoutOld keeps the check from overflowing an addition.
        if (newBytes > limit - withoutOld)
            return false;
        retained = withoutOld + newBytes;
        return true;
    }

    synchronized long retained() {
        return retained;
    }

    // A growth buffer avoids copying on every additional section.
    static int preferredCapacity(int vertices, int vertexBudget) {
        if (vertices < 1 || vertexBudget < vertices)
            throw new IllegalArgumentException("Mesh arena size"); //$NON-NLS-1$
        // Example: 1000 vertices gets slack max(512, 250) = 512, giving 1512, capped at
        // vertexBudget.
        return (int) Math.min(vertexBudget, vertices + Math.max(512L, (vertices + 3L) / 4L));
    }

    static boolean bounded(int used, int capacity) {
        // Zero used is never bounded; used 2000 allows capacity up to 2000 + 1000 = 3000.
        return used > 0 && capacity <= used + Math.max(512L, (used + 1L) / 2L);
    }
}
