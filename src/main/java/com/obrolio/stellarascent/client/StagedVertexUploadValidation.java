/*
 * Runs a one-time, render-thread GPU self-test of StagedVertexUpload, the helper that copies
 * vertex (and optionally index) bytes into a VertexBuffer in bounded chunks. run first seeds
 * recognisable GL and cache state with a sentinel buffer, then drives each prove method. Each one
 * snapshots the caller's bindings with Bindings, pumps uploads in fixed-size steps, reads the GPU
 * contents back, and checks that the snapshot never changed. The test also confirms that cancelled
 * or failing uploads delete their buffers and that the upload's retained-byte counter returns to
 * its starting value. Any mismatch throws IllegalStateException, and success is logged once.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

final class StagedVertexUploadValidation {
    /**
     * Set only after every case passes, so a later call returns at once. A failed run leaves it
     * false, and the next call tries the whole run again.
     */
    private static boolean proved;

    /**
     * Needs the stellarascent.hugeClientValidation system property set to true and no frame timing
     * in progress, otherwise it throws before touching GL. It must run on the render thread.
     */
    static void run() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation") || GpuFrameTimings.measuring()) {
            throw new IllegalStateException("Staged upload proof must be outside timing");
        }
        RenderSystem.assertOnRenderThread();
        if (proved) {
            return;
        }
        // Baseline of the pool's retained bytes. Every case must give its reservations back, so
        // the value is compared again after all cases.
        long before = StagedVertexUpload.retainedBytesForValidation();
        int cases = 0;
        // The outer snapshot restores the caller's VAO, array binding and immediate-buffer cache
        // once the sentinel setup and every case are done.
        try (Bindings outer = new Bindings()) {
            // A tiny real VertexBuffer whose ids become the non-zero "caller" state. Without it, a
            // leaked binding of 0 would look unchanged.
            VertexBuffer sentinel = new VertexBuffer(VertexBuffer.Usage.STATIC);
            try {
                sentinel.bind();
                try (ByteBufferBuilder storage = new ByteBufferBuilder(16)) {
                    // Zero-fills the 16 reserved bytes so the sentinel upload carries defined
                    // data.
                    MemoryUtil.memSet(storage.reserve(16), 0, 16L);
                    sentinel.upload(new MeshData(storage.build(), new MeshData.DrawState(
                            DefaultVertexFormat.POSITION_COLOR, 1, 0,
                            VertexFormat.Mode.TRIANGLES, VertexFormat.IndexType.INT)));
                }
                // Points the array binding at the sentinel's own VBO, so any helper that leaves a
                // different buffer bound fails Bindings.check.
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, ((NativeMeshBytes) sentinel).stellarAscent$vertexBufferId());
                // Writes the sentinel into BufferUploader's static cache. Bindings compares this
                // cache by identity, so a helper that clears or replaces it is caught.
                immediate().set(null, sentinel);
                // Each pair is {payload bytes, total bytes}. Total bytes at or above the payload
                // leave a zero-filled tail, odd sizes test byte-exact cursors, values near 262144
                // straddle the pump chunk size, and {0, 0} tests an empty upload.
                for (int[] sizes : new int[][]{{1, 16}, {7, 33}, {262143, 262160},
                        {262145, 524304}, {524299, 786448},
                        {0, 0}}) {
                    proveBytes(DefaultVertexFormat.POSITION_COLOR,
                            VertexFormat.Mode.TRIANGLES, 0, sizes[0], sizes[1]);
                    cases++;
                }
                // A quad case with 6 indices, to check that a non-zero index count reaches the
                // final buffer's metadata.
                proveBytes(DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
                        6, 259, 512);
                cases++;
                proveDualStreams();
                proveCancel();
                proveFailure();
                proveIndexCancelAndFailure();
            } finally {
                sentinel.close();
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot inspect transformed staged VBO", failure);
        }
        if (StagedVertexUpload.retainedBytesForValidation() != before) {
            throw new IllegalStateException("Staged proof retained inactive reservation");
        }
        proved = true;
        StagedVertexUpload.report();
        StellarAscent.LOGGER.info("STAGED VERTEX UPLOAD GPU PASSED: {} exact odd-byte/reserve/zero cases plus pooled vertex/private-INT-index streams; final metadata; unpublished partial; vertex/index cancellation and injected upload failures delete owned GPU; detached ownership survives helper close; VAO/array/EBO/immediate cache unchanged; scratch<=256KiB inactive GPU<=128MiB", cases);
    }

    /**
     * Uploads payloadBytes of patterned data into a buffer of totalBytes. It requires that partial
     * uploads can't be taken, that steps respect their byte bound, that the source array is left
     * unchanged, and that the published GPU bytes equal the payload followed by zeros.
     */
    private static void proveBytes(VertexFormat format, VertexFormat.Mode mode,
            int indices, int payloadBytes, int totalBytes) throws ReflectiveOperationException {
        byte[] expected = new byte[totalBytes];
        byte[] payload = new byte[payloadBytes];
        // A position-dependent pattern, so a byte written at the wrong offset shows up as a
        // mismatch.
        for (int i = 0; i < payload.length; ++i) payload[i] = (byte) (i * 73 + (i >>> 8) * 19 + 11);
        System.arraycopy(payload, 0, expected, 0, payload.length);
        // Kept copy used later to prove the helper never wrote into the caller's payload array.
        byte[] original = payload.clone();
        // Integer division, so a total that is not a multiple of the vertex size gives a truncated
        // vertex count.
        int vertices = totalBytes / format.getVertexSize();
        VertexBuffer published = null;
        Bindings state = new Bindings();
        try (StagedVertexUpload upload = new StagedVertexUpload(format, mode,
                VertexFormat.IndexType.INT, vertices, indices, payload, totalBytes)) {
            // Before any pump, the upload must report neither completion nor progress.
            if (upload.complete() || upload.uploadedBytes() != 0) {
                throw new IllegalStateException("Uninitialized upload was publishable");
            }
            try {
                upload.takeGpu();
                throw new IllegalStateException("Partial GPU escaped");
            } catch (IllegalStateException expectedFailure) {
                // Only the helper's own refusal (message containing "complete owned") counts as
                // expected. Any other IllegalStateException is rethrown.
                if (!expectedFailure.getMessage().contains("complete owned")) throw expectedFailure;
            }
            // A 17-byte step must move the cursor exactly 17 bytes when more remain. When the
            // total is 17 or less, the first step may already finish it.
            boolean complete = upload.pumpForValidation(17);
            state.check();
            if (totalBytes > 17 && (complete || upload.uploadedBytes() != 17)) {
                throw new IllegalStateException("Fixture chunk escaped exact bound");
            }
            int calls = 0;
            while (!complete) {
                // Pumps in 262144-byte steps, allowing at most 8 calls. The largest case, 786448
                // bytes, has 786431 left after the first 17 and finishes in 3 steps.
                complete = upload.pumpForValidation(262144);
                state.check();
                if (++calls > 8) throw new IllegalStateException("Bounded upload made no progress");
            }
            if (upload.uploadedBytes() != totalBytes || !Arrays.equals(original, payload)) {
                throw new IllegalStateException("Staged cursor or immutable payload changed");
            }
            // Takes ownership of the finished VertexBuffer. The explicit close that follows, and
            // the later one from try-with-resources, must leave that detached VBO alive, as
            // checked next.
            published = upload.takeGpu();
            upload.close();
            state.check();
            if (!GL15.glIsBuffer(((NativeMeshBytes) published).stellarAscent$vertexBufferId())) {
                throw new IllegalStateException("Helper close deleted detached VBO");
            }
            metadata(published, format, mode, indices);
            // Binding the published VBO here changes the array binding, so this nested snapshot
            // restores it before the outer state.check().
            try (Bindings ignored = new Bindings()) {
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, ((NativeMeshBytes) published).stellarAscent$vertexBufferId());
                // The GL buffer size must equal totalBytes, which means the zero tail was
                // allocated too, not just the payload.
                if (GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) != totalBytes) {
                    throw new IllegalStateException("Staged capacity differs");
                }
                // Skipped for the empty case: there is nothing to read back.
                if (totalBytes != 0) {
                    ByteBuffer bytes = MemoryUtil.memAlloc(totalBytes);
                    try {
                        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, bytes);
                        for (int i = 0; i < totalBytes; ++i) {
                            if (bytes.get(i) != expected[i]) {
                                throw new IllegalStateException("Staged byte differs at " + i + " of " + totalBytes);
                            }
                        }
                    } finally {
                        MemoryUtil.memFree(bytes);
                    }
                }
            }
            state.check();
        } finally {
            // Closing happens here, not inside the try, so the published buffer is freed even when
            // a check throws after takeGpu.
            if (published != null) published.close();
            state.close();
        }
    }

    /**
     * Starts a 524288-byte upload, moves it 31 bytes, then closes it twice. The second close must
     * be harmless, and the partial GPU buffer must be deleted with no retained capacity left over.
     */
    private static void proveCancel() {
        long before = StagedVertexUpload.retainedBytesForValidation();
        Bindings state = new Bindings();
        StagedVertexUpload upload = new StagedVertexUpload(DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.TRIANGLES, VertexFormat.IndexType.INT, 32768, 0,
                new byte[524288], 524288);
        try {
            if (upload.pumpForValidation(31)) throw new IllegalStateException("Cancelled transfer completed early");
            // The id is read while the transfer is pending, so glIsBuffer can show that the same
            // buffer is gone after close.
            int id = upload.pendingBufferForValidation();
            state.check();
            if (!GL15.glIsBuffer(id)) throw new IllegalStateException("Partial storage missing");
            upload.close();
            upload.close();
            state.check();
            if (GL15.glIsBuffer(id)) throw new IllegalStateException("Cancelled GPU leaked");
        } finally {
            // A third close in the finally block also covers the path where a check above threw
            // before the explicit closes.
            upload.close();
            state.close();
        }
        if (StagedVertexUpload.retainedBytesForValidation() != before) {
            throw new IllegalStateException("Cancellation leaked capacity");
        }
    }

    /**
     * Injects an exception into the second 17-byte step. The injected IllegalArgumentException
     * must reach the caller unchanged. After that the pending buffer must already be deleted, the
     * cursor must stay at 17, and the upload must not report completion.
     */
    private static void proveFailure() {
        long before = StagedVertexUpload.retainedBytesForValidation();
        Bindings state = new Bindings();
        StagedVertexUpload upload = new StagedVertexUpload(DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.TRIANGLES, VertexFormat.IndexType.INT, 16, 0, new byte[256], 256);
        try {
            upload.pumpForValidation(17);
            int id = upload.pendingBufferForValidation();
            // The injected action throws instead of letting the upload proceed, simulating a
            // failed GL transfer partway through.
            upload.failNextUploadForValidation(() -> {
                throw new IllegalArgumentException("Expected staged fixture failure");
            });
            try {
                upload.pumpForValidation(17);
                throw new IllegalStateException("Injected failure was ignored");
            } catch (IllegalArgumentException expected) {
                if (!expected.getMessage().equals("Expected staged fixture failure")) throw expected;
                state.check();
                if (GL15.glIsBuffer(id) || upload.complete() || upload.uploadedBytes() != 17) {
                    throw new IllegalStateException("Failed upload advanced or retained GPU");
                }
                // Closing an upload that already failed must not throw or disturb bindings.
                upload.close();
                state.check();
            }
        } finally {
            upload.close();
            state.close();
        }
        if (StagedVertexUpload.retainedBytesForValidation() != before) {
            throw new IllegalStateException("Failed upload leaked capacity");
        }
    }

    /**
     * Tests the constructor that takes separate vertex and private INT index streams. Each stream
     * has a live length shorter than both its source array and its capacity. The total is the sum
     * of both capacities, 786480 bytes, and every step must add between 1 and 262144 bytes.
     */
    private static void proveDualStreams() throws ReflectiveOperationException {
        int liveVertices = 262149;
        int vertexCapacity = 524304;
        int liveIndices = 131079;
        int indexCapacity = 262176;
        byte[] vertices = new byte[600_000];
        byte[] indices = new byte[400_000];
        for (int i = 0; i < vertices.length; ++i) vertices[i] = (byte) (i * 71 + 9);
        for (int i = 0; i < indices.length; ++i) indices[i] = (byte) (i * 29 + 3);
        byte[] originalVertices = vertices.clone();
        byte[] originalIndices = indices.clone();
        VertexBuffer published = null;
        Bindings state = new Bindings();
        try (StagedVertexUpload upload = new StagedVertexUpload(DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS, VertexFormat.IndexType.INT, vertexCapacity / 32, 0,
                vertices, liveVertices, vertexCapacity, indices, liveIndices, indexCapacity)) {
            if (upload.totalBytes() != vertexCapacity + indexCapacity) {
                throw new IllegalStateException("Dual stream capacity did not include private EBO");
            }
            int calls = 0;
            while (!upload.complete()) {
                int before = upload.uploadedBytes();
                upload.pumpForValidation(262144);
                state.check();
                if (upload.uploadedBytes() - before > 262144
                        || upload.uploadedBytes() == before) {
                    throw new IllegalStateException("Dual stream escaped bounded aggregate progress");
                }
                // Once the cursor has passed the vertex capacity, only index bytes remain, and the
                // result still must not be takeable until the element buffer is also full.
                if (upload.uploadedBytes() >= vertexCapacity && !upload.complete()) {
                    try {
                        upload.takeGpu();
                        throw new IllegalStateException("Unfinished private EBO escaped");
                    } catch (IllegalStateException expected) {
                        if (!expected.getMessage().contains("complete owned")) throw expected;
                    }
                }
                // 786480 bytes in steps of at most 262144 need at least 4 calls. The limit of 8
                // catches a stalled cursor.
                if (++calls > 8) throw new IllegalStateException("Dual stream failed to finish");
            }
            published = upload.takeGpu();
            upload.close();
            state.check();
            metadata(published, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 0);
            try (Bindings ignored = new Bindings()) {
                // Binds the published buffer first, so the element-array binding made in
                // checkStream applies with it bound. The nested snapshot then restores the
                // caller's VAO and bindings.
                published.bind();
                checkStream(GL15.GL_ARRAY_BUFFER,
                        ((NativeMeshBytes) published).stellarAscent$vertexBufferId(), vertices, liveVertices, vertexCapacity);
                checkStream(GL15.GL_ELEMENT_ARRAY_BUFFER,
                        ((NativeMeshBytes) published).stellarAscent$indexBufferId(), indices, liveIndices, indexCapacity);
            }
            state.check();
            // Both source arrays must be byte-identical to their clones, so the helper only read
            // the borrowed storage.
            if (!Arrays.equals(vertices, originalVertices) || !Arrays.equals(indices, originalIndices)) {
                throw new IllegalStateException("Borrowed native pool storage was mutated");
            }
        } finally {
            if (published != null) published.close();
            state.close();
        }
    }

    /**
     * Runs twice: once cancelling, once injecting a failure. Both happen after exactly the 64-byte
     * vertex stream is done but before the 96-byte index stream starts. Either way both pending
     * buffers must be deleted and nothing published.
     */
    private static void proveIndexCancelAndFailure() {
        for (boolean fail : new boolean[]{false, true}) {
            long before = StagedVertexUpload.retainedBytesForValidation();
            Bindings state = new Bindings();
            // Vertex stream: live 57 bytes in a 64-byte capacity. Index stream: live 37 bytes in a
            // 96-byte capacity. Each is taken from a 128-byte source array.
            StagedVertexUpload upload = new StagedVertexUpload(DefaultVertexFormat.BLOCK,
                    VertexFormat.Mode.QUADS, VertexFormat.IndexType.INT, 2, 0,
                    new byte[128], 57, 64, new byte[128], 37, 96);
            try {
                // A 64-byte step must stop exactly at the vertex capacity and report incomplete,
                // because the index stream is still unwritten.
                if (upload.pumpForValidation(64) || upload.uploadedBytes() != 64) {
                    throw new IllegalStateException("Dual stream published after vertices only");
                }
                int vertex = upload.pendingBufferForValidation();
                int index = upload.pendingIndexBufferForValidation();
                if (!GL15.glIsBuffer(vertex) || !GL15.glIsBuffer(index)) {
                    throw new IllegalStateException("Dual stream storage missing");
                }
                if (fail) {
                    upload.failNextUploadForValidation(() -> {
                        throw new IllegalArgumentException("Expected private-index failure");
                    });
                    try {
                        upload.pumpForValidation(17);
                        throw new IllegalStateException("Private-index failure ignored");
                    } catch (IllegalArgumentException expected) {
                        if (!expected.getMessage().equals("Expected private-index failure")) throw expected;
                        // The failed index step must leave the cursor at the vertex boundary, 64.
                        if (upload.uploadedBytes() != 64) throw new IllegalStateException("Failed EBO upload advanced cursor");
                    }
                } else {
                    upload.close();
                }
                // In both branches, this close follows an abort (a failure or a first close), so
                // it must be harmless.
                upload.close();
                state.check();
                if (GL15.glIsBuffer(vertex) || GL15.glIsBuffer(index) || upload.complete()) {
                    throw new IllegalStateException("Aborted private-index transfer leaked/published");
                }
            } finally {
                upload.close();
                state.close();
            }
            if (StagedVertexUpload.retainedBytesForValidation() != before) {
                throw new IllegalStateException("Aborted EBO leaked inactive reservation");
            }
        }
    }

    /**
     * Binds buffer on target and requires its GL size to equal capacity. Every byte below live
     * must match source, and every byte from live up to capacity must be zero. For example, with
     * live 57 and capacity 64, bytes 57 to 63 must read back as 0.
     */
    private static void checkStream(int target, int buffer, byte[] source, int live, int capacity) {
        GlStateManager._glBindBuffer(target, buffer);
        if (GL15.glGetBufferParameteri(target, GL15.GL_BUFFER_SIZE) != capacity) {
            throw new IllegalStateException("Private staged stream capacity differs");
        }
        ByteBuffer bytes = MemoryUtil.memAlloc(capacity);
        try {
            GL15.glGetBufferSubData(target, 0, bytes);
            for (int i = 0; i < capacity; ++i) {
                if (bytes.get(i) != (i < live ? source[i] : 0)) {
                    throw new IllegalStateException("Private staged stream byte differs at " + i);
                }
            }
        } finally {
            MemoryUtil.memFree(bytes);
        }
    }

    private static void metadata(VertexBuffer gpu, VertexFormat format,
            VertexFormat.Mode mode, int indices) throws ReflectiveOperationException {
        // The index type may be INT, or SHORT when the expected index count is 0.
        Object type = field("indexType").get(gpu);
        boolean validType = type == VertexFormat.IndexType.INT
                || (indices == 0 && type == VertexFormat.IndexType.SHORT);
        // Format and mode are compared by identity with the expected constants, and the index
        // count by value.
        if (field("format").get(gpu) != format || field("mode").get(gpu) != mode
                || field("indexCount").getInt(gpu) != indices || !validType) {
            throw new IllegalStateException("Transformed tiny seed changed final VBO metadata");
        }
    }

    /**
     * Looks up the named private field on VertexBuffer and makes it accessible. It does this again
     * on every call.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = VertexBuffer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * BufferUploader's static lastImmediateBuffer field. Because it is static, callers read and
     * write it with a null target.
     */
    private static Field immediate() throws NoSuchFieldException {
        Field field = BufferUploader.class.getDeclaredField("lastImmediateBuffer");
        field.setAccessible(true);
        return field;
    }

    // Snapshot of the caller's VAO, array/element buffer bindings and immediate-buffer cache.
    private static final class Bindings implements AutoCloseable {
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        /**
         * The element-buffer binding is stored per VAO, so it is only recorded and compared when a
         * VAO is bound. With no VAO it is treated as 0.
         */
        final int element = vao == 0 ? 0 : GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        final Object cache;

        Bindings() {
            try {
                // Holds the cached object itself, so check and close work by identity.
                cache = immediate().get(null);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }

        /**
         * Throws when the VAO, array binding, element binding (only if a VAO is bound) or the
         * cached immediate buffer differs from the snapshot.
         */
        void check() {
            try {
                if (GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING) != vao
                        || GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING) != array
                        || vao != 0 && GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING) != element
                        || immediate().get(null) != cache) {
                    throw new IllegalStateException("Staged upload changed caller GL/cache state");
                }
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }

        @Override
        public void close() {
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            if (vao != 0) GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
            try {
                immediate().set(null, cache);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    private StagedVertexUploadValidation() {
    }
}
