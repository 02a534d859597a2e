/*
 * Render-thread checks that drive real VertexBuffer uploads and compare what the NativeMeshBytes
 * capture records on the buffer with what reaches OpenGL. verify checks that an index upload whose
 * count does not fit the current two-quad mesh leaves both the captured indices and the element
 * buffer size unchanged, while a fitting count is accepted again. verifySnapshotReuse copies eight
 * packed vertices from resident terrain and uploads them forward, reversed, changed, enlarged, in
 * another format, as a batch upload and before close. It compares Snapshot identity with
 * NativeVertexSnapshots.reusing() and reads vertex and index bytes back from the GPU. Every failed
 * condition throws IllegalStateException through check.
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

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

final class NativeIndexValidation {
    static void verify() {
        try (ByteBufferBuilder vertices = new ByteBufferBuilder(256);
             VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            // Zero-fills eight BLOCK vertices; the bytes do not matter, only that eight vertices
            // make two quads, which the draw state pairs with 12 SHORT indices.
            ByteBuffer bytes = MemoryUtil.memByteBuffer(
                    vertices.reserve(8 * DefaultVertexFormat.BLOCK.getVertexSize()),
                    8 * DefaultVertexFormat.BLOCK.getVertexSize());
            while (bytes.hasRemaining()) {
                bytes.put((byte) 0);
            }
            gpu.bind();
            gpu.upload(new MeshData(vertices.build(), new MeshData.DrawState(
                    DefaultVertexFormat.BLOCK, 8, 12,
                    VertexFormat.Mode.QUADS, VertexFormat.IndexType.SHORT)));
            // A 12-index upload fits the two quads, so the capture records it as the current
            // indices.
            upload(gpu, 12);
            NativeMeshBytes.Indices current =
                    ((NativeMeshBytes) gpu).stellarAscent$meshIndices();
            check(current != null
                            && current.matches(((NativeMeshBytes) gpu).stellarAscent$meshBytes()),
                    "Valid native sort not captured");
            // Size of the currently bound element buffer, kept as the reference that the
            // non-fitting uploads below must not change.
            int size = GL15.glGetBufferParameteri(
                    GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE);
            // Neither 6 nor 18 indices fit two quads; each must leave the captured Indices object
            // and the GPU allocation as they were.
            upload(gpu, 6);
            check(((NativeMeshBytes) gpu).stellarAscent$meshIndices() == current,
                    "Stale smaller sort replaced current indices");
            check(GL15.glGetBufferParameteri(
                            GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) == size,
                    "Stale smaller sort reached GPU");
            upload(gpu, 18);
            check(((NativeMeshBytes) gpu).stellarAscent$meshIndices() == current,
                    "Stale larger sort replaced current indices");
            check(GL15.glGetBufferParameteri(
                            GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) == size,
                    "Stale larger sort reached GPU");
            // A fitting count again must yield a new Indices object, proving capture was not stuck
            // after the rejected uploads.
            upload(gpu, 12);
            check(((NativeMeshBytes) gpu).stellarAscent$meshIndices() != current,
                    "Fresh native sort did not resume");
        } finally {
            // Unbinds even when a check throws.
            VertexBuffer.unbind();
        }
        StellarAscent.LOGGER.info("NATIVE STALE TRANSPARENCY SORT PASSED: real VBO retains current indices and GPU allocation for smaller/larger delayed sorts, fresh sort resumes");
    }

    private static void upload(VertexBuffer gpu, int count) {
        // count SHORT indices take count * 2 bytes.
        try (ByteBufferBuilder builder = new ByteBufferBuilder(count * Short.BYTES)) {
            ByteBuffer data = MemoryUtil.memByteBuffer(
                    builder.reserve(count * Short.BYTES), count * Short.BYTES)
                    .order(ByteOrder.nativeOrder());
            // Values cycle 0..7, so every index refers to one of the eight vertices; for 12 the
            // data is 0..7 then 0..3.
            for (int i = 0; i < count; i++) data.putShort((short) (i % 8));
            gpu.uploadIndexBuffer(builder.build());
        }
    }

    static void verifySnapshotReuse() {
        // The compile-fence validation runs first, so a failure there stops this proof before any
        // state is touched.
        NativeCompileFenceValidation.verify();
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Fixture only");
        }
        RenderSystem.assertOnRenderThread();
        // GL bindings are saved up front and rebound in finally because the uploads and readbacks
        // below rebind the VAO, array and element buffers; the element binding is only read and
        // restored when a VAO is bound.
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int element = vao == 0 ? 0 : GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        Object oldImmediate = null;
        Field immediate = null;
        boolean uploading = NativeTerrainBatches.uploadingBatch;
        try {
            // lastImmediateBuffer is read by reflection and written back in finally, so whatever
            // buffer the uploads leave recorded there is replaced by the caller's value.
            immediate = BufferUploader.class.getDeclaredField("lastImmediateBuffer");
            immediate.setAccessible(true);
            oldImmediate = immediate.get(null);
            // Cleared so the uploads take the per-section capture path; the caller's value comes
            // back in finally.
            NativeTerrainBatches.uploadingBatch = false;
            byte[] vertices = actualVertices();
            // Sets the expected Snapshot identity: with reuse on, identical vertex bytes must give
            // the same Snapshot object; with it off, a different one.
            boolean reuse = NativeVertexSnapshots.reusing();
            try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
                NativeMeshBytes access = (NativeMeshBytes) gpu;
                // First forward upload: both captures must exist and the water indices must run in
                // quad order 0 then 1.
                uploadVertices(gpu, vertices, 8, false);
                NativeMeshBytes.Snapshot first = access.stellarAscent$meshBytes();
                NativeMeshBytes.Indices firstIndices =
                        access.stellarAscent$meshIndices();
                check(first != null && firstIndices != null,
                        "Woven snapshot reuse proof did not capture actual vertex/water data");
                verifyVertices(gpu, vertices);
                verifyWater(gpu, false);

                // Same bytes, reversed sort; (second == first) == reuse, so reuse true needs the
                // same Snapshot and reuse false a different one, while the indices must be a new
                // object because the quad order changed.
                uploadVertices(gpu, vertices, 8, true);
                NativeMeshBytes.Snapshot second = access.stellarAscent$meshBytes();
                check(second == first == reuse,
                        "Repeated original upload did not follow exact Snapshot identity policy");
                check(access.stellarAscent$meshIndices() != firstIndices,
                        "Identical vertices retained stale camera-dependent indices");
                verifyVertices(gpu, vertices);
                verifyWater(gpu, true);

                // Back to forward order; third is compared with second under the same rule.
                uploadVertices(gpu, vertices, 8, false);
                NativeMeshBytes.Snapshot third = access.stellarAscent$meshBytes();
                check(third == second == reuse,
                        "Second repeated original upload did not follow exact Snapshot identity policy");
                verifyVertices(gpu, vertices);
                verifyWater(gpu, false);

                byte[] changed = vertices.clone();
                // Flipping the low bit of the last byte changes exactly one byte, which must force
                // a new Snapshot, while the first Snapshot's array must still equal the original
                // vertices.
                changed[changed.length - 1] ^= 1;
                uploadVertices(gpu, changed, 8, false);
                NativeMeshBytes.Snapshot changedSnapshot =
                        access.stellarAscent$meshBytes();
                check(changedSnapshot != third,
                        "One changed packed vertex byte retained its old Snapshot");
                verifyVertices(gpu, changed);
                check(Arrays.equals(first.vertices(), vertices),
                        "Producer upload mutated a prior immutable Snapshot");

                // copyOf pads with zeros from eight to twelve vertices, so the new Snapshot must
                // report a count of 12.
                byte[] larger = Arrays.copyOf(
                        vertices, 12 * DefaultVertexFormat.BLOCK.getVertexSize());
                uploadVertices(gpu, larger, 12, false);
                check(access.stellarAscent$meshBytes() != changedSnapshot
                                && access.stellarAscent$meshBytes().count() == 12,
                        "Changed vertex count retained stale Snapshot metadata");
                verifyVertices(gpu, larger);

                // Eight reversed vertices after the 12-vertex upload, so verifyVertices may meet a
                // larger retained allocation; the 6/18/12 index sequence from verify is then
                // repeated, checking the reversed water order survives each rejected upload.
                uploadVertices(gpu, vertices, 8, true);
                verifyVertices(gpu, vertices);
                verifyWater(gpu, true);
                NativeMeshBytes.Indices current = access.stellarAscent$meshIndices();
                int size = GL15.glGetBufferParameteri(
                        GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE);
                upload(gpu, 6);
                check(access.stellarAscent$meshIndices() == current,
                        "Stale smaller water sort replaced exact reused indices");
                check(GL15.glGetBufferParameteri(
                                GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) == size,
                        "Stale smaller water sort changed GPU allocation");
                verifyWater(gpu, true);
                upload(gpu, 18);
                check(access.stellarAscent$meshIndices() == current,
                        "Stale larger water sort replaced exact reused indices");
                check(GL15.glGetBufferParameteri(
                                GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) == size,
                        "Stale larger water sort changed GPU allocation");
                verifyWater(gpu, true);
                upload(gpu, 12);
                check(access.stellarAscent$meshIndices() != current,
                        "Fresh valid water sort failed after vertex identity reuse");

                // Three zeroed POSITION_COLOR vertices as one triangle: a non-BLOCK upload must
                // clear both captures, and the next BLOCK upload must capture again.
                try (ByteBufferBuilder storage = new ByteBufferBuilder(
                        3 * DefaultVertexFormat.POSITION_COLOR.getVertexSize())) {
                    int bytes = 3 * DefaultVertexFormat.POSITION_COLOR.getVertexSize();
                    MemoryUtil.memSet(storage.reserve(bytes), 0, bytes);
                    gpu.bind();
                    gpu.upload(new MeshData(storage.build(), new MeshData.DrawState(
                            DefaultVertexFormat.POSITION_COLOR, 3, 3,
                            VertexFormat.Mode.TRIANGLES, VertexFormat.IndexType.SHORT)));
                }
                check(access.stellarAscent$meshBytes() == null
                                && access.stellarAscent$meshIndices() == null,
                        "Unsupported format retained native vertex/index capture");
                uploadVertices(gpu, vertices, 8, false);
                check(access.stellarAscent$meshBytes() != null,
                        "Capture failed to resume after an unsupported format");

                // With the batch flag set, the upload must leave no capture; the flag is cleared
                // again even if the upload throws.
                NativeTerrainBatches.uploadingBatch = true;
                try {
                    uploadVertices(gpu, vertices, 8, false);
                } finally {
                    NativeTerrainBatches.uploadingBatch = false;
                }
                check(access.stellarAscent$meshBytes() == null
                                && access.stellarAscent$meshIndices() == null,
                        "Arena upload retained native per-section capture");
                // Fills both fields again so that close has something to release; after close both
                // must read null.
                uploadVertices(gpu, vertices, 8, false);
                check(access.stellarAscent$meshBytes() != null
                                && access.stellarAscent$meshIndices() != null,
                        "Close proof did not populate both capture fields");
                gpu.close();
                check(access.stellarAscent$meshBytes() == null
                                && access.stellarAscent$meshIndices() == null,
                        "Closed GPU buffer retained immutable snapshot ownership");
            }
            StellarAscent.LOGGER.info("NATIVE VERTEX SNAPSHOT REUSE GPU PASSED: reuseEnabled={}; actual resident vertices, two identical original uploads, changed raw byte/count, exact vertex and independently reversed water-index GPU readbacks, stale smaller/larger sorts, unsupported format, arena guard and close ownership; all original GPU uploads retained", reuse);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Cannot preserve immediate-buffer state during native snapshot proof",
                    failure);
        } finally {
            // Runs whatever the outcome; if writing lastImmediateBuffer back fails, that exception
            // replaces any earlier one.
            NativeTerrainBatches.uploadingBatch = uploading;
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            if (vao != 0) {
                GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
            }
            if (immediate != null) {
                try {
                    immediate.set(null, oldImmediate);
                } catch (IllegalAccessException failure) {
                    throw new IllegalStateException(
                            "Cannot restore immediate-buffer state after native snapshot proof",
                            failure);
                }
            }
        }
    }

    private static byte[] actualVertices() {
        // Needs a resident huge-world body rendered through VanillaChunkedSubLevelRenderData.
        ClientSubLevel body = ClientHugeWorld.body();
        if (body == null
                || !(body.getRenderData() instanceof VanillaChunkedSubLevelRenderData data)) {
            throw new IllegalStateException("Native snapshot proof needs actual resident terrain");
        }
        // Scans every section, solid before translucent, and takes the first Snapshot with at
        // least eight vertices and enough bytes, copying just those eight vertices so the proof
        // works on its own array.
        for (SectionRenderDispatcher.RenderSection section
                : data.allRenderSections()) {
            for (RenderType layer : new RenderType[]{
                    RenderType.solid(), RenderType.translucent()
            }) {
                NativeMeshBytes.Snapshot source =
                        ((NativeMeshBytes) section.getBuffer(layer)).stellarAscent$meshBytes();
                if (source != null && source.count() >= 8
                        && source.vertices().length
                        >= 8 * DefaultVertexFormat.BLOCK.getVertexSize()) {
                    return Arrays.copyOf(
                            source.vertices(), 8 * DefaultVertexFormat.BLOCK.getVertexSize());
                }
            }
        }
        throw new IllegalStateException("No actual packed native vertices for the snapshot reuse proof");
    }

    private static void uploadVertices(
            VertexBuffer gpu, byte[] vertices, int count, boolean reverse
    ) {
        // (count / 4) * 12 bytes is six SHORT indices per quad; for 8 vertices that is 2 quads, 12
        // indices and 24 bytes.
        try (ByteBufferBuilder storage = new ByteBufferBuilder(vertices.length);
             ByteBufferBuilder indices = new ByteBufferBuilder((count / 4) * 12)) {
            MemoryUtil.memByteBuffer(storage.reserve(vertices.length), vertices.length)
                    .put(vertices);
            MeshData mesh = new MeshData(storage.build(), new MeshData.DrawState(
                    DefaultVertexFormat.BLOCK, count, (count / 4) * 6,
                    VertexFormat.Mode.QUADS, VertexFormat.IndexType.SHORT));
            // The sorter ignores the centroid values and returns identity or reversed order, one
            // entry per quad: for two quads [0, 1] or [1, 0].
            mesh.sortQuads(indices, centroids -> {
                int[] order = new int[centroids.length];
                for (int i = 0; i < order.length; i++) {
                    order[i] = reverse ? order.length - 1 - i : i;
                }
                return order;
            });
            gpu.bind();
            gpu.upload(mesh);
        }
    }

    private static void verifyVertices(VertexBuffer gpu, byte[] expected)
            throws ReflectiveOperationException {
        // count times the BLOCK vertex size must equal the expected byte length, e.g. 8 vertices
        // against an 8-vertex array.
        NativeMeshBytes.Snapshot captured = ((NativeMeshBytes) gpu).stellarAscent$meshBytes();
        check(captured != null
                        && captured.count() * DefaultVertexFormat.BLOCK.getVertexSize() == expected.length,
                "Original GPU vertex readback has stale logical vertex metadata");
        // indexCount is read reflectively and must be six per quad: 12 for 8 vertices, 18 for 12.
        Field count = VertexBuffer.class.getDeclaredField("indexCount");
        count.setAccessible(true);
        check(count.getInt(gpu) == (captured.count() / 4) * 6,
                "Original GPU draw retained a stale logical index count");
        // Binds the captured vertex buffer id directly so the size query and readback target it;
        // verifySnapshotReuse restores the caller's array binding afterwards.
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER,
                ((NativeMeshBytes) gpu).stellarAscent$vertexBufferId());
        int capacity = GL15.glGetBufferParameteri(
                GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE);
        // OpenGL VBOs may retain a larger allocation after a smaller same-ID
        // upload. The drawable invariant is that the allocation contains every
        // byte implied by the logical count; the extra capacity is inert.
        check(capacity >= expected.length,
                "Original GPU vertex allocation is too small: capacity="
                        + capacity + ", liveBytes=" + expected.length);
        // Only the live prefix is read back and compared byte by byte.
        ByteBuffer actual = MemoryUtil.memAlloc(expected.length);
        try {
            GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, actual);
            for (int i = 0; i < expected.length; i++) {
                check(expected[i] == actual.get(i), "Original GPU packed vertex differs at " + i);
            }
        } finally {
            MemoryUtil.memFree(actual);
        }
        if (capacity > expected.length) {
            StellarAscent.LOGGER.info("NATIVE GPU RETAINED CAPACITY VERIFIED: capacity={}, liveBytes={}, exact live vertex prefix and logical draw count verified", capacity, expected.length);
        }
    }

    private static void verifyWater(VertexBuffer gpu, boolean reverse) {
        NativeMeshBytes.Indices captured = ((NativeMeshBytes) gpu).stellarAscent$meshIndices();
        // 24 bytes is 12 SHORT indices, so this check assumes an eight-vertex, two-quad upload,
        // which is what every call here uses.
        check(captured != null && captured.type() == VertexFormat.IndexType.SHORT,
                "Missing independent SHORT water indices");
        check(captured.bytes().length == 24
                        && captured.matches(((NativeMeshBytes) gpu).stellarAscent$meshBytes()),
                "Independent water indices have stale logical length");
        // Binds the buffer and then its index buffer id explicitly, so the size query and readback
        // read that buffer.
        gpu.bind();
        GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER,
                ((NativeMeshBytes) gpu).stellarAscent$indexBufferId());
        int capacity = GL15.glGetBufferParameteri(
                GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE);
        check(capacity >= 24,
                "Original GPU water index allocation is too small: capacity="
                        + capacity + ", liveBytes=24");
        ByteBuffer actual = MemoryUtil.memAlloc(24).order(ByteOrder.nativeOrder());
        ByteBuffer expected = ByteBuffer.wrap(captured.bytes()).order(ByteOrder.nativeOrder());
        try {
            GL15.glGetBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, 0, actual);
            // Each quad's six indices follow 0,1,2,2,3,0 offset by quad * 4; reversed, the first
            // six belong to quad 1, so i = 0 expects 4 and i = 7 gives quad 0 and expects 1, in
            // both the GPU readback and the captured bytes.
            int[] pattern = {0, 1, 2, 2, 3, 0};
            for (int i = 0; i < 12; i++) {
                int quad = reverse ? 1 - i / 6 : i / 6;
                int value = quad * 4 + pattern[i % 6];
                check(Short.toUnsignedInt(actual.getShort(i * 2)) == value
                                && Short.toUnsignedInt(expected.getShort(i * 2)) == value,
                        "Independent camera-facing water index differs at " + i);
            }
        } finally {
            // Only actual is native memory; expected wraps a heap array.
            MemoryUtil.memFree(actual);
        }
    }

    private static void check(boolean result, String text) {
        if (!result) throw new IllegalStateException(text);
    }

    private NativeIndexValidation() {
    }
}
