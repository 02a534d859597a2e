/*
 * Turns a native vertex buffer into an immutable byte snapshot, giving back the previous snapshot
 * object itself when reuse is on and the bytes are identical. Callers can detect reuse by
 * reference equality.
 */
package com.obrolio.stellarascent.client;

import java.nio.ByteBuffer;

/** Retains an immutable native vertex transfer only for byte-identical replacements. */
public final class NativeVertexSnapshots {
    private static final boolean REUSE = !Boolean.getBoolean("stellarascent.referenceNativeVertexSnapshots");

    public static boolean reusing() {
        return REUSE;
    }

    public static NativeMeshBytes.Snapshot capture(NativeMeshBytes.Snapshot previous, ByteBuffer source, int count) {
        return capture(previous, source, count, REUSE);
    }

    static NativeMeshBytes.Snapshot capture(NativeMeshBytes.Snapshot previous, ByteBuffer source, int count,
            boolean reuse) {
        final boolean probe = NativeVertexEqualityProbe.enabled();
        // The probe path compares on every call so its statistics stay complete. Without the probe
        // and without reuse, the result is 0 (COLD), which never counts as identical.
        final int result = probe ? NativeVertexEqualityProbe.compare(previous, source, count) :
                reuse ? NativeVertexSnapshotEquality.compare(previous, source, count) : 0;
        final boolean identical = reuse && result == NativeVertexSnapshotEquality.IDENTICAL;
        if (probe) NativeVertexEqualityProbe.captured(identical, source.remaining());
        if (identical) return previous;

        // A duplicate is read so that the caller's buffer position stays where it was. All
        // remaining bytes are copied into a new array.
        final ByteBuffer copy = source.duplicate();
        final byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return new NativeMeshBytes.Snapshot(bytes, count);
    }

    private NativeVertexSnapshots() {
    }
}
