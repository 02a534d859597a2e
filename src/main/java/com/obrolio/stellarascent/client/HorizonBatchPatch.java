/*
 * Builds horizon mesh parts placed relative to an anchor and patches them into a native-order
 * ByteBuffer. part stores a tile's offset from the anchor. replaceable decides whether a
 * replacement with the same vertex count fits a destination range. write copies the bytes and then
 * shifts each vertex's first and third floats by that offset. Each vertex is STRIDE bytes, and
 * validate requires the byte array to hold exactly count vertices.
 */
package com.obrolio.stellarascent.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;
import java.util.Objects;

final class HorizonBatchPatch {
    /**
     * Bytes per vertex; write adjusts the floats at offsets 0 and 8 within each vertex.
     */
    static final int STRIDE = 24;

    private HorizonBatchPatch() {
    }

    static HorizonBatchPacking.Part part(byte[] vertices, int count, long tileU, long tileV, long anchorU,
            long anchorV) {
        // The part keeps only the difference from the anchor: tileU 4096 with anchorU 4000 gives
        // 96.
        return new HorizonBatchPacking.Part(vertices, count, tileU - anchorU, tileV - anchorV);
    }

    static boolean replaceable(int oldCount, HorizonBatchPacking.Part replacement, int firstVertex,
            long capacityBytes, int stride, int maxPatchBytes) {
        if (stride != STRIDE) {
            throw new IllegalArgumentException("Unexpected horizon vertex stride");
        }
        validate(replacement);
        // Mismatched counts and out-of-range sizes return false instead of throwing; only a wrong
        // stride or a malformed part throws.
        if (oldCount < 0 || oldCount != replacement.count() || firstVertex < 0 || capacityBytes < 0
                || capacityBytes % stride != 0 || maxPatchBytes < 0
                || replacement.vertices().length > maxPatchBytes) {
            return false;
        }
        // The multiply is done in long so a large firstVertex can't overflow. For example,
        // firstVertex 10 starts at byte 240, so a capacity of 480 leaves room for up to 240 bytes
        // (10 vertices).
        long start = (long) firstVertex * stride;
        return start <= capacityBytes && replacement.vertices().length <= capacityBytes - start;
    }

    static void write(HorizonBatchPacking.Part part, ByteBuffer destination) {
        validate(part);
        Objects.requireNonNull(destination, "destination");
        if (destination.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        if (destination.order() != ByteOrder.nativeOrder()) {
            throw new IllegalArgumentException("Horizon destination must use native byte order");
        }
        if (destination.remaining() < part.vertices().length) {
            throw new IllegalArgumentException("Horizon destination is too small");
        }
        // Writing into the part's own array would shift the source vertices in place.
        if (destination.hasArray() && destination.array() == part.vertices()) {
            throw new IllegalArgumentException("Horizon destination aliases immutable mesh bytes");
        }

        // The loop uses absolute get/put from the starting position, so the buffer's position
        // stays just past the copied bytes, where put left it.
        int offset = destination.position();
        destination.put(part.vertices());
        for (int i = 0; i < part.count(); i++) {
            int at = offset + i * STRIDE;
            destination.putFloat(at, destination.getFloat(at) + part.x());
            destination.putFloat(at + 8, destination.getFloat(at + 8) + part.z());
        }
    }

    private static void validate(HorizonBatchPacking.Part part) {
        Objects.requireNonNull(part, "part");
        Objects.requireNonNull(part.vertices(), "vertices");
        if (part.count() < 0 || (long) part.count() * STRIDE != part.vertices().length) {
            throw new IllegalArgumentException("Invalid immutable horizon mesh layout");
        }
    }
}
