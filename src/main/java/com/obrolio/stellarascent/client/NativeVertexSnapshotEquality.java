/*
 * Sorts a new vertex transfer against the previous snapshot into one of five outcomes, checked
 * from cheapest to most expensive: no snapshot, a different vertex count, a different byte length,
 * and then an exact byte comparison.
 */
package com.obrolio.stellarascent.client;

import java.nio.ByteBuffer;

/** Exact and side-effect free vertex-transfer comparison. */
final class NativeVertexSnapshotEquality {
    static final int COLD = 0, COUNT_CHANGED = 1, LENGTH_CHANGED = 2, BYTES_CHANGED = 3, IDENTICAL = 4;

    static int compare(NativeMeshBytes.Snapshot previous, ByteBuffer source, int count) {
        if (previous == null) return COLD;
        if (previous.count() != count) return COUNT_CHANGED;
        if (previous.vertices().length != source.remaining()) return LENGTH_CHANGED;
        // The lengths are already equal here, so mismatch returns -1 only when every remaining
        // byte matches. It does not move the source position.
        return source.mismatch(ByteBuffer.wrap(previous.vertices())) < 0 ? IDENTICAL : BYTES_CHANGED;
    }

    private NativeVertexSnapshotEquality() {
    }
}
