// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.ByteBufferBuilder: only what this project calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    private long pointer;
    private int capacity;
    private int writeOffset;
    private int nextResultOffset;

    public ByteBufferBuilder(int capacity) { this.capacity = Math.max(capacity, 1); this.pointer = MemoryUtil.nmemAlloc(this.capacity); }

    public long reserve(int bytes) {
        int offset = writeOffset;
        if (offset + bytes > capacity) { capacity = Math.max(capacity * 2, offset + bytes); pointer = MemoryUtil.nmemRealloc(pointer, capacity); }
        writeOffset += bytes;
        return pointer + offset;
    }

    public Result build() {
        int offset = nextResultOffset, size = writeOffset - offset;
        if (size == 0) return null;
        nextResultOffset = writeOffset;
        return new Result(offset, size);
    }

    public void clear() { writeOffset = 0; nextResultOffset = 0; }

    @Override
    public void close() { if (pointer != 0L) { MemoryUtil.nmemFree(pointer); pointer = 0L; } }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int capacity;
        private boolean closed;

        Result(int offset, int capacity) { this.offset = offset; this.capacity = capacity; }

        public ByteBuffer byteBuffer() { return MemoryUtil.memByteBuffer(pointer + offset, capacity); }

        @Override
        /** Closing the newest result gives its bytes back to the builder. */
        public void close() {
            if (closed) return;
            closed = true;
            if (offset + capacity == nextResultOffset && writeOffset == nextResultOffset) writeOffset = nextResultOffset = offset;
        }
    }
}
