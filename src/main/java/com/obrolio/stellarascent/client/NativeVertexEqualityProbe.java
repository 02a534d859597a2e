/*
 * Counts how vertex snapshot captures compare against the previous snapshot, when both validation
 * and performance system properties are set. NativeVertexSnapshots.capture calls compare first and
 * captured second on every capture, so both feed the same static counters. reset clears the
 * per-window counters, but the lifetime totals survive it. report then checks that the reuse
 * counts match the comparison outcomes and logs the totals.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import java.nio.ByteBuffer;

/** Diagnostic upload fixture only; it never changes vertices, indices, order, or draw state. */
public final class NativeVertexEqualityProbe {
    /**
     * Both flags are read once at class load, so the probe cannot be switched on or off while
     * running.
     */
    private static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    private static long uploads, bytes, previousUploads, previousBytes, comparedUploads, comparedBytes,
            identicalUploads, identicalBytes, countChanges, lengthChanges, byteChanges,
            reusedUploads, reusedBytes, copiedUploads, copiedBytes, comparisonNanos, maxComparisonNanos,
            lifetimeUploads, lifetimeCompared;

    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * Precondition: only call this when enabled() is true, otherwise it throws. A COLD result (no
     * previous snapshot) falls to the default branch and only adds to the upload, byte and timing
     * totals.
     */
    static int compare(NativeMeshBytes.Snapshot previous, ByteBuffer source, int count) {
        if (!ENABLED) throw new IllegalStateException("Fixture comparison is disabled");
        final int size = source.remaining();
        final long started = System.nanoTime();
        final int result = NativeVertexSnapshotEquality.compare(previous, source, count);
        final long elapsed = System.nanoTime() - started;

        uploads++;
        lifetimeUploads++;
        bytes += size;
        comparisonNanos += elapsed;
        maxComparisonNanos = Math.max(maxComparisonNanos, elapsed);
        // Counts every capture that had an earlier snapshot, whatever its outcome.
        if (previous != null) {
            previousUploads++;
            previousBytes += size;
        }
        switch (result) {
            case NativeVertexSnapshotEquality.COUNT_CHANGED -> countChanges++;
            case NativeVertexSnapshotEquality.LENGTH_CHANGED -> lengthChanges++;
            // Only byte-level outcomes count as compared, because only they reached the full
            // length-equal byte scan.
            case NativeVertexSnapshotEquality.BYTES_CHANGED -> {
                comparedUploads++;
                lifetimeCompared++;
                comparedBytes += size;
                byteChanges++;
            }
            case NativeVertexSnapshotEquality.IDENTICAL -> {
                comparedUploads++;
                lifetimeCompared++;
                comparedBytes += size;
                identicalUploads++;
                identicalBytes += size;
            }
            default -> {
            }
        }
        return result;
    }

    /**
     * Records whether capture returned the previous snapshot (reused) or made a new copy, so each
     * upload lands in exactly one of the two buckets.
     */
    static void captured(boolean reused, int size) {
        if (!ENABLED) return;
        if (reused) {
            reusedUploads++;
            reusedBytes += size;
        } else {
            copiedUploads++;
            copiedBytes += size;
        }
    }
    static void reset() {
        if (!ENABLED) return;
        uploads = bytes = previousUploads = previousBytes = comparedUploads = comparedBytes =
                identicalUploads = identicalBytes = countChanges = lengthChanges = byteChanges =
                reusedUploads = reusedBytes = copiedUploads = copiedBytes = comparisonNanos =
                maxComparisonNanos = 0L;
    }

    static void report(int frames) {
        if (!ENABLED) return;
        // Needs at least one byte-level comparison, which also keeps the identical-upload
        // percentage below from dividing by zero.
        if (uploads == 0 || comparedUploads == 0) throw new IllegalStateException(
                "Vertex equality probe needs actual repeated compatible VBO uploads");
        // With reuse on, every identical upload must have been reused and nothing else. With reuse
        // off, nothing may be reused. For example, 40 uploads with 30 identical under reuse must
        // show 30 reused and 10 copied.
        if (copiedUploads + reusedUploads != uploads || copiedBytes + reusedBytes != bytes ||
                (NativeVertexSnapshots.reusing() ? reusedUploads != identicalUploads || reusedBytes != identicalBytes :
                        reusedUploads != 0 || reusedBytes != 0)) {
            throw new IllegalStateException("Actual vertex snapshot reuse counters differ from the exact comparison policy");
        }
        // Percentages are taken over compared uploads, not all uploads; 30 identical of 40
        // compared logs 75.0. Nanosecond totals are divided by 1e6 to log milliseconds.
        StellarAscent.LOGGER.info("NATIVE VERTEX SNAPSHOT EQUALITY PROBE: frames={} uploads={} uploadBytes={} previousUploads={} previousBytes={} comparedUploads={} comparedBytes={} identicalUploads={} identicalBytes={} identicalUploadPercent={} identicalBytePercent={} countChanges={} lengthChanges={} byteChanges={} comparisonTotalMS={} comparisonMaxMS={} lifetimeUploads={} lifetimeCompared={} reuseEnabled={} reusedUploads={} reusedBytes={} copiedUploads={} copiedBytes={}; exact immutable vertex identities only, all original GPU uploads and independent index capture retained", frames, uploads, bytes, previousUploads, previousBytes, comparedUploads, comparedBytes,
                identicalUploads, identicalBytes, 100.0 * identicalUploads / comparedUploads,
                comparedBytes == 0 ? 0.0 : 100.0 * identicalBytes / comparedBytes, countChanges,
                lengthChanges, byteChanges, comparisonNanos / 1_000_000.0,
                maxComparisonNanos / 1_000_000.0, lifetimeUploads, lifetimeCompared,
                NativeVertexSnapshots.reusing(), reusedUploads, reusedBytes, copiedUploads, copiedBytes);
    }

    private NativeVertexEqualityProbe() { }
}
