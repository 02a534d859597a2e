/*
 * Concatenates horizon mesh parts into one vertex byte array in native byte order, shifting each
 * vertex's x and z by its part's offset, and reports where each part starts. bytes validates the
 * layout and sizes the buffer before pack copies the parts into it.
 */
package com.obrolio.stellarascent.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** Packs horizon mesh parts into one vertex buffer, offsetting each part by its x and z. */
final class HorizonBatchPacking {
    record Part(byte[] vertices, int count, float x, float z) {}
    record Packed(byte[] vertices, int[] first, int count) {}

    /**
     * Each part's byte length must equal count × stride. The product is computed as a long so a
     * large count cannot wrap, and the sum uses addExact, which throws on int overflow. A stride
     * under 12 cannot hold three position floats.
     */
    static int bytes(List<Part> parts, int stride) {
        if (stride < 12) throw new IllegalArgumentException("Missing position attributes");
        int total = 0;
        for (Part part : parts) {
            if (part.count < 0 || (long) part.count * stride != part.vertices.length) {
                throw new IllegalArgumentException("Invalid immutable mesh layout");
            }
            total = Math.addExact(total, part.vertices.length);
        }
        return total;
    }

    static Packed pack(List<Part> parts, int stride) {
        byte[] bytes = new byte[bytes(parts, stride)];
        ByteBuffer out = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        int[] positions = new int[parts.size()];
        int offset = 0, elements = 0, index = 0;
        for (Part part : parts) {
            // Records each part's starting vertex index. For example, stride 32 with counts 4 and
            // 6 gives first [0, 4], count 10 and 320 bytes.
            positions[index++] = offset / stride;
            out.position(offset);
            out.put(part.vertices);
            for (int i = 0; i < part.count; i++) {
                // Position x is at byte 0 and z at byte 8 of each vertex.
                int at = offset + i * stride;
                out.putFloat(at, out.getFloat(at) + part.x);
                out.putFloat(at + 8, out.getFloat(at + 8) + part.z);
            }
            offset += part.vertices.length;
            elements = Math.addExact(elements, part.count);
        }
        return new Packed(bytes, positions, elements);
    }

    private HorizonBatchPacking() {}
}
