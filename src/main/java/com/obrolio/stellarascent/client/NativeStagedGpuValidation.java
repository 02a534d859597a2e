/*
 * Verifies that GPU buffers hold the expected staged bytes by reading them back with
 * glGetBufferSubData, and throws IllegalStateException on the first mismatch. Every check runs
 * inside a Bindings scope. That scope records the current vertex array, array buffer and element
 * buffer bindings together with BufferUploader's lastImmediateBuffer, and restores them on close,
 * so validation leaves that state as it found it. bytes compares whole stores, including zeroed
 * spare capacity, and indexSpan compares a run of the element buffer against expected indices.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

final class NativeStagedGpuValidation {
	/**
	 * Runs arbitrary GL work under the same binding and cache restoration.
	 */
	static void preserve(Runnable proof) {
		try (var state = new Bindings()) {
			proof.run();
		}
	}

	static void bytes(
			VertexBuffer buffer,
			byte[] vertices,
			int vertexCapacity,
			byte[] indices,
			int indexCapacity) {
		try {
			try (var state = new Bindings()) {
				buffer.bind();
				// The buffer must also implement NativeMeshBytes, which supplies the raw GL ids
				// compared here.
				compare(GL15.GL_ARRAY_BUFFER, ((NativeMeshBytes) buffer).stellarAscent$vertexBufferId(),
						vertices, vertexCapacity);
				if (indices != null) compare(GL15.GL_ELEMENT_ARRAY_BUFFER,
						((NativeMeshBytes) buffer).stellarAscent$indexBufferId(), indices, indexCapacity);
				// When separate index bytes are supplied, the VertexBuffer's own private
				// indexCount, read by reflection, must stay zero.
				if (indices != null) {
					var countField = VertexBuffer.class.getDeclaredField("indexCount");
					countField.setAccessible(true);
					if (countField.getInt(buffer) != 0)
						throw new IllegalStateException("Private native water arena grew unused generic indices");
				}
			}
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Cannot inspect native staged metadata", exception);
		}
	}

	private static void compare(int target, int id, byte[] expected, int capacity) {
		GlStateManager._glBindBuffer(target, id);
		// The store must be exactly capacity bytes, and bytes past the expected data must be zero,
		// e.g. 10 expected bytes in 16 of capacity require bytes 10 to 15 to be 0.
		if (GL15.glGetBufferParameteri(target, GL15.GL_BUFFER_SIZE) != capacity)
			throw new IllegalStateException("Native staged GPU capacity differs");
		var actual = MemoryUtil.memAlloc(capacity);
		try {
			GL15.glGetBufferSubData(target, 0, actual);
			for (int index = 0; index < capacity; index++)
				if (actual.get(index) != (index < expected.length ? expected[index] : 0))
					throw new IllegalStateException("Native staged live/reserve byte differs at " + index);
		} finally {
			MemoryUtil.memFree(actual);
		}
	}

	/** Copies the index bytes with the order of whole quads reversed. */
	static NativeMeshBytes.Indices reversed(NativeMeshBytes.Indices source) {
		// A quad is six indices of type().bytes each; with 3 quads, output quad 0 is copied from
		// source offset 2 × indexBytes. Bytes after the last whole quad stay zero.
		int indexBytes = source.type().bytes * 6;
		int quads = source.bytes().length / indexBytes;
		byte[] result = new byte[source.bytes().length];
		for (int quad = 0; quad < quads; quad++)
			System.arraycopy(source.bytes(), (quads - 1 - quad) * indexBytes,
					result, quad * indexBytes, indexBytes);
		return new NativeMeshBytes.Indices(result, source.type());
	}

	static void indexSpan(VertexBuffer buffer, int aligned, NativeMeshBytes.Indices expected, int vertexCount) {
		int indexCount = NativeOpaqueIndexCounts.indices(vertexCount);
		IntBuffer actual = MemoryUtil.memAllocInt(indexCount);
		try (var state = new Bindings()) {
			buffer.bind();
			GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER,
					((NativeMeshBytes) buffer).stellarAscent$indexBufferId());
			// The GPU range is read as 4-byte ints starting at aligned ints in, while SHORT
			// expectations are widened as unsigned so values above 32767 still compare equal.
			GL15.glGetBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, (long) aligned * Integer.BYTES, actual);
			// Native order matches the byte order GL used when the expected bytes were uploaded.
			var expectedBytes = ByteBuffer.wrap(expected.bytes()).order(ByteOrder.nativeOrder());
			for (int index = 0; index < indexCount; index++) {
				int current = expected.type() == VertexFormat.IndexType.SHORT
						? Short.toUnsignedInt(expectedBytes.getShort())
						: expectedBytes.getInt();
				if (actual.get(index) != current)
					throw new IllegalStateException("Native staged reversed/current sort differs at index " + index);
			}
		} finally {
			MemoryUtil.memFree(actual);
		}
	}

	private static final class Bindings implements AutoCloseable {
		final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		/**
		 * The element-buffer binding belongs to the bound vertex array, so it is only saved, and
		 * later only restored, when one is bound.
		 */
		final int element = vao == 0 ? 0 : GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
		final Field field;
		final Object immediate;

		Bindings() {
			try {
				field = BufferUploader.class.getDeclaredField("lastImmediateBuffer");
				field.setAccessible(true);
				immediate = field.get(null);
			} catch (ReflectiveOperationException exception) {
				throw new IllegalStateException("Cannot preserve native fixture GL cache", exception);
			}
		}

		@Override
		public void close() {
			GlStateManager._glBindVertexArray(vao);
			GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
			if (vao != 0) GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
			try {
				// Putting back the cached immediate buffer keeps BufferUploader's record
				// consistent with the bindings restored above.
				field.set(null, immediate);
			} catch (IllegalAccessException exception) {
				throw new IllegalStateException(exception);
			}
		}
	}

	private NativeStagedGpuValidation() {
	}
}
