/*
 * Holds the on/off flag and skip counters for identical vertex uploads, plus a GPU self-test. The
 * test uploads one mesh three times and reads the buffers back from the GPU. First it uploads
 * once. Then it uploads the same vertices with reversed quad order, which should reuse the vertex
 * snapshot while still writing the new indices. Last it flips one vertex bit, which must force a
 * new snapshot. The previous vertex array and array-buffer bindings are restored afterwards.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Removes only provably identical native quad-vertex transfers. */
public final class NativeVertexUploadReuse {
    private static final boolean ENABLED = !Boolean.getBoolean("stellarascent.referenceNativeVertexUploads");
    private static long uploads, bytes;

    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * Adds one skipped upload of size bytes to the totals that report logs; reset zeroes them.
     */
    public static void skipped(int size) {
        uploads++;
        bytes += size;
    }

    static void reset() {
        uploads = bytes = 0;
    }

    static void report() {
        StellarAscent.LOGGER.info("NATIVE IDENTICAL VERTEX TRANSFERS: enabled={} skippedUploads={} skippedBytes={}; indices and draw state retain original uploads", ENABLED, uploads, bytes);
    }

    /** Diagnostic GPU proof only; never executed during normal play. */
    static void validate() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) throw new IllegalStateException("Fixture only");
        // Saves the current bindings so the finally block can put them back after the test binds
        // its own buffers.
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        byte[] vertices = new byte[8 * stride];
        var data = ByteBuffer.wrap(vertices).order(ByteOrder.nativeOrder());
        // Only the position floats at offsets 0, 4 and 8 are set, and the rest of each vertex
        // stays zero. The bits of i choose the corner; for i = 5 (binary 101) the position is x
        // 1.25, y 0, z 3.75.
        for (int i = 0; i < 8; i++) {
            data.putFloat(i * stride, (i & 1) * 1.25f);
            data.putFloat(i * stride + 4, (i >> 1 & 1) * 2.5f);
            data.putFloat(i * stride + 8, (i >> 2) * 3.75f);
        }
        final byte[] forward = indices(false), reverse = indices(true);

        try (var gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            gpu.bind();
            upload(gpu, vertices, forward);
            final var access = (NativeMeshBytes) gpu;
            final var previous = access.stellarAscent$meshBytes();
            check(GL15.GL_ARRAY_BUFFER, access.stellarAscent$vertexBufferId(), vertices);

            // With reuse on, the second upload must add exactly one skipped upload and keep the
            // very same snapshot object.
            final long before = uploads;
            gpu.bind();
            upload(gpu, vertices, reverse);
            if (ENABLED && NativeVertexSnapshots.reusing() &&
                    (uploads != before + 1 || access.stellarAscent$meshBytes() != previous)) {
                throw new IllegalStateException("Identical native vertex transfer was not reused");
            }
            check(GL15.GL_ARRAY_BUFFER, access.stellarAscent$vertexBufferId(), vertices);
            // Checks that the index buffer still holds the reversed order even though the vertex
            // transfer was skipped.
            check(GL15.GL_ELEMENT_ARRAY_BUFFER, access.stellarAscent$indexBufferId(), reverse);

            // The array is cloned before the bit flip so the array used by the earlier uploads
            // stays unchanged.
            vertices = vertices.clone();
            vertices[0] ^= 1;
            gpu.bind();
            upload(gpu, vertices, forward);
            if (access.stellarAscent$meshBytes() == previous) throw new IllegalStateException("Changed native vertices retained stale bytes");
            check(GL15.GL_ARRAY_BUFFER, access.stellarAscent$vertexBufferId(), vertices);
            check(GL15.GL_ELEMENT_ARRAY_BUFFER, access.stellarAscent$indexBufferId(), forward);
        } finally {
            VertexBuffer.unbind();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
        }
        StellarAscent.LOGGER.info("NATIVE VERTEX TRANSFER GPU PASSED: actual VBO bytes, identical vertices with reversed transparency indices, changed vertex bits and independent index restoration");
    }

    /**
     * Builds indices for two quads: 2 × 6 ints × 4 bytes = 48 bytes. Each quad uses the triangle
     * pair 0,1,2 and 2,3,0 from its base vertex. Reversed, quad 1 (base 4) is written first, so
     * the first int is 4.
     */
    private static byte[] indices(boolean reverse) {
        byte[] bytes = new byte[48];
        var data = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        for (int q = 0; q < 2; q++) {
            int base = (reverse ? 1 - q : q) * 4;
            for (int n : new int[]{0, 1, 2, 2, 3, 0}) data.putInt(base + n);
        }
        return bytes;
    }

    private static void upload(VertexBuffer gpu, byte[] vertices, byte[] indices) {
        try (var storage = new ByteBufferBuilder(vertices.length); var order = new ByteBufferBuilder(indices.length)) {
            MemoryUtil.memByteBuffer(storage.reserve(vertices.length), vertices.length).put(vertices);
            var mesh = new MeshData(storage.build(), new MeshData.DrawState(DefaultVertexFormat.BLOCK, 8, 12, VertexFormat.Mode.QUADS, VertexFormat.IndexType.INT));
            // The first index tells which order was asked for: 4 means reversed, which makes
            // sortQuads put quad 1 before quad 0.
            boolean reverse = ByteBuffer.wrap(indices).order(ByteOrder.nativeOrder()).getInt() == 4;
            mesh.sortQuads(order, x -> reverse ? new int[]{1, 0} : new int[]{0, 1});
            gpu.upload(mesh);
        }
    }

    /**
     * Reads expected.length bytes from offset 0 of the buffer and throws at the first byte that
     * differs. This leaves the given buffer bound to the target.
     */
    private static void check(int target, int buffer, byte[] expected) {
        GL15.glBindBuffer(target, buffer);
        var read = MemoryUtil.memAlloc(expected.length);
        try {
            GL15.glGetBufferSubData(target, 0, read);
            for (int i = 0; i < expected.length; i++) if (read.get(i) != expected[i]) {
                throw new IllegalStateException("Native VBO transfer differs at byte " + i);
            }
        } finally {
            MemoryUtil.memFree(read);
        }
    }

    private NativeVertexUploadReuse() {
    }
}
