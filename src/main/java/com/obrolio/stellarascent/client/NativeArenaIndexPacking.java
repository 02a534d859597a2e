/*
 * Packs per-section index sorts into one contiguous int index buffer for an arena's live vertex
 * prefix. write first checks that the parts, ordered by first vertex, tile [0, vertices) exactly
 * with runs aligned to 4 and correctly sized index bytes. Only after that check does it copy each
 * part's indices in that order, in native byte order.
 */
package com.obrolio.stellarascent.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class NativeArenaIndexPacking {
    /**
     * A run of vertices starting at first, with its sorted index data.
     */
    record Part(int first, int vertices, NativeMeshBytes.Indices indices) {}

    /**
     * Byte size of the index data for a prefix of this many vertices; multiplyExact throws instead
     * of wrapping.
     */
    static int bytes(int vertices) {
        return Math.multiplyExact(NativeOpaqueIndexCounts.indices(vertices), Integer.BYTES);
    }

    static int write(List<Part> parts, int vertices, byte[] destination) {
        int bytes = bytes(vertices);
        if (destination.length < bytes) {
            throw new IllegalArgumentException("Index scratch is shorter than its live prefix");
        }
        // The parts are sorted on a copy, so the caller's list keeps its order.
        ArrayList<Part> ordered = new ArrayList<>(parts);
        ordered.sort(Comparator.comparingInt(Part::first));
        long next = 0L;
        for (Part part : ordered) {
            // Example: parts (first 0, 8 vertices) and (first 8, 4) with vertices 12 pass; a part
            // starting at 4 after an 8-vertex part fails, because next is already 8.
            if (part.first != next || part.vertices <= 0 || (part.first & 3) != 0 || (part.vertices & 3) != 0
                    || part.indices == null) {
                throw new IllegalArgumentException("Arena index parts must exactly partition the vertex prefix");
            }
            int indices = NativeOpaqueIndexCounts.indices(part.vertices);
            int width = part.indices.type().bytes;
            // Index width must be 2 or 4 bytes, and the byte array must hold exactly indices ×
            // width bytes; the product is done in long to avoid overflow.
            if ((width != 2 && width != 4) || (long) indices * width != part.indices.bytes().length) {
                throw new IllegalArgumentException("Section sort does not match its immutable vertex count");
            }
            next += part.vertices;
            if (next > vertices) {
                throw new IllegalArgumentException("Section sort escapes the live arena prefix");
            }
        }
        if (next != vertices) {
            throw new IllegalArgumentException("Section sorts leave a gap in the live arena prefix");
        }
        // The view is limited to the live prefix, so bytes past it stay untouched and hasRemaining
        // below detects underfill.
        IntBuffer output = ByteBuffer.wrap(destination, 0, bytes).order(ByteOrder.nativeOrder()).asIntBuffer();
        for (Part part : ordered) {
            if (!part.indices.copyTo(output, NativeOpaqueIndexCounts.indices(part.vertices))) {
                throw new IllegalStateException("Validated immutable section sort changed during packing");
            }
        }
        if (output.hasRemaining()) {
            throw new IllegalStateException("Packed section sorts did not fill their prefix");
        }
        // Returns the byte count written, which equals bytes(vertices).
        return bytes;
    }

    private NativeArenaIndexPacking() {}
}
