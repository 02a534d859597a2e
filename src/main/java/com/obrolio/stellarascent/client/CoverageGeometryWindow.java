package com.obrolio.stellarascent.client;

/** Whether a column lies within the dirty distance plus one column of the window centre. */
final class CoverageGeometryWindow {
    private CoverageGeometryWindow() { }

    /**
     * The centre is retainedRadius / 2 with integer division; a negative dirty radius means
     * nothing is needed. Long maths avoids overflow in abs.
     */
    static boolean needed(int x, int z, int retainedRadius, int dirtyRadius) {
        long halo = dirtyRadius + 1L;
        return dirtyRadius >= 0
            && Math.abs((long) x - retainedRadius / 2) <= halo
            && Math.abs((long) z - retainedRadius / 2) <= halo;
    }
}
