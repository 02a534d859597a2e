/*
 * Checks, on the render thread and only when a validation system property is set, two things the
 * horizon renderer relies on in vanilla vertex and index buffers. grouped reads a VertexBuffer's
 * private metadata by reflection and throws unless the index count, format, mode and index type
 * match what a grouped upload should leave. freshStorage builds a private AutoStorageIndexBuffer
 * with a counting proxy generator. It proves that binding it for 0 indices allocates an empty
 * buffer with nothing generated, and that binding it for 65541 grows that same buffer to INT
 * identity indices. The proof runs once per process and puts back every GL binding and cache it
 * changed.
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
import org.lwjgl.system.MemoryUtil;

final class HorizonNonIndexedValidation {
    /**
     * Set only after freshStorage finishes without throwing, so a failed proof runs again on the
     * next call.
     */
    private static boolean storageProved;

    private HorizonNonIndexedValidation() {
    }

    /**
     * reference selects the expected state: an index count equal to vertices with INT type when
     * true, or zero indices with SHORT or INT type when false.
     */
    static void grouped(VertexBuffer gpu, int vertices, VertexFormat format, boolean reference) {
        fixture();
        try {
            // Private fields are looked up by name; if one is absent, the NoSuchFieldException is
            // wrapped in the IllegalStateException below.
            var indexCount = VertexBuffer.class.getDeclaredField("indexCount");
            indexCount.setAccessible(true);
            var vertexFormat = VertexBuffer.class.getDeclaredField("format");
            vertexFormat.setAccessible(true);
            var actualMode = VertexBuffer.class.getDeclaredField("mode");
            actualMode.setAccessible(true);
            var indexType = VertexBuffer.class.getDeclaredField("indexType");
            indexType.setAccessible(true);
            Object type = indexType.get(gpu);
            boolean initializedType = reference
                    ? type == VertexFormat.IndexType.INT
                    : type == VertexFormat.IndexType.SHORT || type == VertexFormat.IndexType.INT;
            // Format is compared by identity, so the buffer must hold the very same VertexFormat
            // instance; the mode must be TRIANGLES in both cases.
            if (indexCount.getInt(gpu) != (reference ? vertices : 0)
                    || vertexFormat.get(gpu) != format
                    || actualMode.get(gpu) != VertexFormat.Mode.TRIANGLES
                    || !initializedType) {
                throw new IllegalStateException(
                        "Grouped horizon VBO changed index count or vertex metadata");
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Cannot inspect grouped horizon VBO metadata", failure);
        }
    }

    static void freshStorage() {
        fixture();
        // fixture runs before this early return, so even after a successful proof every call still
        // needs the property and the render thread.
        if (storageProved) {
            return;
        }
        // These bindings are saved for the outer finally block; the third is read, and later
        // restored, only when the first is nonzero.
        int vao = GL11.glGetInteger(34229);
        int array = GL11.glGetInteger(34964);
        int element = vao == 0 ? 0 : GL11.glGetInteger(34965);
        VertexBuffer temporary = null;
        int ownedIndex = 0;
        Field immediate = null;
        Object oldImmediate = null;
        try {
            // The uploader's cached buffer is saved here and written back in the finally block, so
            // the temporary VertexBuffer leaves no trace in it.
            immediate = BufferUploader.class.getDeclaredField("lastImmediateBuffer");
            immediate.setAccessible(true);
            oldImmediate = immediate.get(null);

            // The generator interface isn't public, so it is loaded by name, without
            // initialisation, through RenderSystem's class loader, and implemented with a dynamic
            // proxy.
            Class<?> generatorType = Class.forName(
                    "com.mojang.blaze3d.systems.RenderSystem$AutoStorageIndexBuffer$IndexGenerator",
                    false,
                    RenderSystem.class.getClassLoader());
            int[] generated = {0};
            // accept passes the given int unchanged to the consumer and counts the call, so each
            // generated index equals the value the buffer asks for. Identity-based equals and
            // hashCode keep the proxy usable as a key, and any other method throws.
            Object generator = Proxy.newProxyInstance(
                    generatorType.getClassLoader(),
                    new Class[]{generatorType},
                    (proxy, method, args) -> {
                        if (method.getName().equals("accept")) {
                            ((IntConsumer) args[0]).accept((int) args[1]);
                            generated[0]++;
                            return null;
                        }
                        if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        }
                        if (method.getName().equals("equals")) {
                            return proxy == args[0];
                        }
                        if (method.getName().equals("toString")) {
                            return "Fixture generic-index generator";
                        }
                        throw new UnsupportedOperationException(method.getName());
                    });
            Constructor<RenderSystem.AutoStorageIndexBuffer> constructor =
                    RenderSystem.AutoStorageIndexBuffer.class.getDeclaredConstructor(
                            int.class, int.class, generatorType);
            constructor.setAccessible(true);
            // A new instance kept apart from the shared sequential buffers, so the proof can grow
            // and later delete its storage without touching other rendering.
            RenderSystem.AutoStorageIndexBuffer isolated = constructor.newInstance(1, 1, generator);
            // Guards against getting the shared TRIANGLES buffer, whose index buffer the cleanup
            // below would delete.
            if (isolated == RenderSystem.getSequentialBuffer(VertexFormat.Mode.TRIANGLES)) {
                throw new IllegalStateException("Index proof must never own shared generic storage");
            }

            // The temporary buffer is bound before each isolated.bind, so the index binding lands
            // in GL state this proof owns and later deletes.
            temporary = new VertexBuffer(VertexBuffer.Usage.STATIC);
            temporary.bind();
            try {
                isolated.bind(0);
            } finally {
                // Read in a finally so the buffer id is known for deletion even if bind throws.
                ownedIndex = GL11.glGetInteger(34965);
            }
            // Binding for zero indices must create a buffer object but leave it empty: storage
            // reported for 0 but not for 1, no generator calls, and a buffer size of 0.
            if (ownedIndex == 0
                    || !isolated.hasStorage(0)
                    || isolated.hasStorage(1)
                    || generated[0] != 0
                    || GL15.glGetBufferParameteri(34963, 34660) != 0) {
                throw new IllegalStateException("Zero-index generic storage allocated or generated indices");
            }

            int legacyCount = 65541;
            // Just past the unsigned-short index range, so growth must switch to INT indices.
            if (isolated.hasStorage(legacyCount)) {
                throw new IllegalStateException("Private legacy index proof did not require growth");
            }
            // Rebound so the grow happens on the same private buffer, whose id the next check
            // compares with ownedIndex.
            temporary.bind();
            isolated.bind(legacyCount);
            int bytes = GL15.glGetBufferParameteri(34963, 34660);
            // Growth must keep the same buffer id, switch to INT, call the generator at least
            // 65541 times, and reserve at least 65541 * 4 = 262164 bytes.
            if (GL11.glGetInteger(34965) != ownedIndex || !isolated.hasStorage(legacyCount)
                    || isolated.type() != VertexFormat.IndexType.INT
                    || generated[0] < legacyCount || bytes < legacyCount * Integer.BYTES) {
                throw new IllegalStateException(
                        "Legacy grouped vertex count failed to grow private sequential storage");
            }
            ByteBuffer copy = MemoryUtil.memAlloc(legacyCount * Integer.BYTES)
                    .order(ByteOrder.nativeOrder());
            try {
                // Reads back the first 65541 ints of the bound index buffer in native order; each
                // must equal its position: 0, 1, 2 and so on.
                GL15.glGetBufferSubData(34963, 0, copy);
                for (int i = 0; i < legacyCount; i++) {
                    if (copy.getInt(i * Integer.BYTES) != i) {
                        throw new IllegalStateException(
                                "Generic sequential index differs at " + i);
                    }
                }
            } finally {
                MemoryUtil.memFree(copy);
            }
            StellarAscent.LOGGER.info(
                    "HORIZON PRIVATE INDEX STORAGE PASSED: bind 0 retained zero bytes/no generated "
                            + "indices; legacy bind {} grew {} bytes and {} exact identity indices; "
                            + "shared storage untouched",
                    legacyCount, bytes, legacyCount);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Cannot construct private vanilla generic-index fixture", failure);
        } finally {
            // Nested finally blocks make each cleanup step run even if an earlier one throws:
            // close the temporary buffer, delete the private index buffer, then restore the saved
            // bindings and cache.
            try {
                try {
                    if (temporary != null) {
                        temporary.close();
                    }
                } finally {
                    if (ownedIndex != 0) {
                        GL15.glDeleteBuffers(ownedIndex);
                    }
                }
            } finally {
                GlStateManager._glBindVertexArray(vao);
                GlStateManager._glBindBuffer(34962, array);
                if (vao != 0) {
                    GlStateManager._glBindBuffer(34963, element);
                }
                if (immediate != null) {
                    try {
                        immediate.set(null, oldImmediate);
                    } catch (IllegalAccessException failure) {
                        throw new IllegalStateException(
                                "Cannot restore immediate-buffer cache after horizon index proof",
                                failure);
                    }
                }
            }
        }
        // Reached only when the proof and every cleanup step have succeeded.
        storageProved = true;
    }

    /**
     * Gate for both checks: throws unless the stellarascent.hugeClientValidation system property
     * is true, then asserts that the caller is on the render thread.
     */
    private static void fixture() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Fixture only");
        }
        RenderSystem.assertOnRenderThread();
    }
}
