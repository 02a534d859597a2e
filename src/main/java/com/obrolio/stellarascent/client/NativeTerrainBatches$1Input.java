package com.obrolio.stellarascent.client;

/**
 * Pairs a refresh with the mesh snapshot it reads.
 */
record NativeTerrainBatches$1Input(NativeTerrainBatches.Refresh refresh, NativeMeshBytes.Snapshot source) {}
