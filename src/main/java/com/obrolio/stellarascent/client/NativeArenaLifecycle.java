/*
 * Gives resize validation access to an arena renderer's terrain batches.
 */
package com.obrolio.stellarascent.client;

public interface NativeArenaLifecycle {
    NativeTerrainBatches stellarAscent$terrainBatches();
}
