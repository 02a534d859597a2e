/*
 * Runs a one-off GPU check, only under the stellarascent.hugeClientValidation system property, of
 * how a privately built vanilla quad index buffer grows. freshGrowth saves the current GL bindings
 * and the BufferUploader immediate-buffer cache. It then binds a small index count through a
 * temporary VertexBuffer, expecting SHORT indices, and rebinds with a much larger count, expecting
 * the same buffer to switch to INT. verifyBound reads the bound element buffer back to compare
 * every index. Cleanup and restoration run in nested finally blocks, so each step happens even if
 * an earlier one throws.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.IntConsumer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * One-shot fixture that privately owns a quad index generator and a
 * vanilla AutoStorageIndexBuffer bound through a private VertexBuffer: a small
 * section establishes SHORT indices, then a future-section-sized bind grows
 * the storage and validates exact INT sequential indices. GL bindings and the
 * immediate-buffer cache are restored afterwards.
 */
final class NativeOpaqueIndexValidation {

    static void freshGrowth() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            // Only allowed when the validation system property is set.
            throw new IllegalStateException("Fixture only");
        }
        RenderSystem.assertOnRenderThread();
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        // The element array binding is part of VAO state, so it is only read, and later only
        // restored, when a VAO was bound.
        int element = vao == 0 ? 0 : GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        VertexBuffer temporary = null;
        int ownedIndex = 0;
        Object oldImmediate = null;
        Field immediate = null;
        try {
            // The cache value is saved so that the finally block can put it back after the
            // temporary buffer's binds.
            immediate = BufferUploader.class.getDeclaredField("lastImmediateBuffer");
            immediate.setAccessible(true);
            oldImmediate = immediate.get(null);
            Class<?> generatorType = Class.forName(
                    "com.mojang.blaze3d.systems.RenderSystem$AutoStorageIndexBuffer$IndexGenerator",
                    false, RenderSystem.class.getClassLoader());
            // A proxy is used because the generator interface is not public; accept writes six
            // indices per quad, each offset by the base vertex.
            Object generator = Proxy.newProxyInstance(
                    generatorType.getClassLoader(), new Class<?>[] { generatorType },
                    (proxy, method, args) -> {
                        if (method.getName().equals("accept")) {
                            IntConsumer output = (IntConsumer) args[0];
                            int base = (Integer) args[1];
                            for (int i = 0; i < 6; i++) {
                                output.accept(base + NativeOpaqueIndexCounts.quadIndex(i));
                            }
                            return null;
                        }
                        if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        if (method.getName().equals("equals")) return proxy == args[0];
                        if (method.getName().equals("toString")) return "Fixture quad-index generator";
                        throw new UnsupportedOperationException(method.getName());
                    });
            Constructor<RenderSystem.AutoStorageIndexBuffer> constructor =
                    RenderSystem.AutoStorageIndexBuffer.class.getDeclaredConstructor(
                            int.class, int.class, generatorType);
            constructor.setAccessible(true);
            // Four vertices and six indices per quad, matching the six indices the generator
            // writes per call.
            RenderSystem.AutoStorageIndexBuffer isolated = constructor.newInstance(4, 6, generator);
            if (isolated == RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS)) {
                throw new IllegalStateException("Index proof must never own global quad storage");
            }
            temporary = new VertexBuffer(VertexBuffer.Usage.STATIC);
            temporary.bind();
            // The element buffer name is read in finally so the buffer created by bind is still
            // deleted if bind throws after creating it.
            try {
                isolated.bind(NativeOpaqueIndexCounts.indices(4));
            } finally {
                ownedIndex = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
            }
            if (ownedIndex == 0 || isolated.type() != VertexFormat.IndexType.SHORT) {
                throw new IllegalStateException("Fresh quad storage did not start as SHORT");
            }
            verifyBound(isolated, NativeOpaqueIndexCounts.indices(4));

            // The log line reports 98310 indices for 65540 vertices, which is past the
            // unsigned-short range and so should force INT.
            int larger = NativeOpaqueIndexCounts.indices(65_540);
            // Storage must not already cover the larger count, or the second bind would prove
            // nothing about growth.
            if (isolated.hasStorage(larger)) {
                throw new IllegalStateException("Fresh index proof did not require growth");
            }
            // Rebinding the temporary VAO makes the grown buffer attach to it rather than to
            // whatever VAO the first checks left bound.
            temporary.bind();
            isolated.bind(larger);
            // Growth must reuse the same buffer name, and the draw type must change to INT.
            if (GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING) != ownedIndex
                    || isolated.type() != VertexFormat.IndexType.INT) {
                throw new IllegalStateException("Future-section growth lost index ownership or INT draw type");
            }
            verifyBound(isolated, larger);
            StellarAscent.LOGGER.info("NATIVE OPAQUE INDEX GROWTH GPU PASSED: private VAO/index buffer;"
                    + "4->65540 future-section vertices, exact98310 sequential indices, SHORT->INT growth; global storage untouched");
        } catch (ReflectiveOperationException reflectionFailure) {
            throw new IllegalStateException("Cannot construct isolated vanilla quad-index fixture", reflectionFailure);
        } finally {
            // The nested finally blocks make closing, deleting and restoring each run even when an
            // earlier step throws.
            try {
                try {
                    if (temporary != null) temporary.close();
                } finally {
                    if (ownedIndex != 0) GL15.glDeleteBuffers(ownedIndex);
                }
            } finally {
                GlStateManager._glBindVertexArray(vao);
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
                if (vao != 0) GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
                if (immediate != null) {
                    try {
                        immediate.set(null, oldImmediate);
                    } catch (IllegalAccessException restoreFailure) {
                        throw new IllegalStateException(
                                "Cannot restore immediate-buffer cache after index proof", restoreFailure);
                    }
                }
            }
        }
    }

    /**
     * Expects the index buffer to be bound as GL_ELEMENT_ARRAY_BUFFER; for example, 6 SHORT
     * indices need 12 bytes. The method checks the reported storage, then the GL buffer size, then
     * every stored index.
     */
    static void verifyBound(
            RenderSystem.AutoStorageIndexBuffer indices, int count) {
        // multiplyExact throws rather than wrapping when a huge count overflows int.
        int bytes = Math.multiplyExact(count, indices.type().bytes);
        if (!indices.hasStorage(count)
                || GL15.glGetBufferParameteri(GL15.GL_ELEMENT_ARRAY_BUFFER,
                GL15.GL_BUFFER_SIZE) < bytes) {
            throw new IllegalStateException("Bound sequential EBO cannot cover the largest section");
        }
        // Native byte order matches how GL returns buffer data; the memory is off-heap and freed
        // in finally.
        ByteBuffer copy = MemoryUtil.memAlloc(bytes).order(ByteOrder.nativeOrder());
        try {
            // Reads exactly the buffer's remaining bytes, which is the size just checked.
            GL15.glGetBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, 0L, copy);
            for (int i = 0; i < count; i++) {
                // SHORT values are read unsigned so indices above 32767 compare correctly.
                int actual = indices.type() == VertexFormat.IndexType.SHORT
                        ? Short.toUnsignedInt(copy.getShort(i * 2))
                        : copy.getInt(i * 4);
                if (actual != NativeOpaqueIndexCounts.quadIndex(i)) {
                    throw new IllegalStateException("Sequential quad index differs at " + i);
                }
            }
        } finally {
            MemoryUtil.memFree(copy);
        }
    }

    /**
     * Static methods only; not instantiable.
     */
    private NativeOpaqueIndexValidation() {}
}
