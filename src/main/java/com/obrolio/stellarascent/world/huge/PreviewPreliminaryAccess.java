/*
 * Declares hooks for preliminary certification, fresh cell counts, capacity and hit totals.
 */
package com.obrolio.stellarascent.world.huge;

public interface PreviewPreliminaryAccess {
    boolean stellarAscent$preliminaryCertified();

    int stellarAscent$preliminaryFresh(int cellsX, int cellsZ);

    int stellarAscent$preliminaryCapacity();

    long stellarAscent$preliminaryHits();
}
