// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData: only what this project calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) { this.vertexBuffer = vertexBuffer; this.drawState = drawState; }

    public ByteBuffer vertexBuffer() { return vertexBuffer.byteBuffer(); }
    public ByteBuffer indexBuffer() { return indexBuffer == null ? null : indexBuffer.byteBuffer(); }
    public DrawState drawState() { return drawState; }

    /** Orders the quads by the sorting of their centroids and writes the six indices of each quad. */
    public SortState sortQuads(ByteBufferBuilder builder, VertexSorting sorting) {
        if (drawState.mode() != VertexFormat.Mode.QUADS) return null;
        ByteBuffer vertices = vertexBuffer().order(ByteOrder.nativeOrder());
        int stride = drawState.format().getVertexSize(), quads = drawState.vertexCount() / 4;
        Vector3f[] centroids = new Vector3f[quads];
        for (int q = 0; q < quads; q++) {
            Vector3f c = new Vector3f();
            for (int v : new int[]{0, 2}) {
                int at = (q * 4 + v) * stride;
                c.add(vertices.getFloat(at), vertices.getFloat(at + 4), vertices.getFloat(at + 8));
            }
            centroids[q] = c.mul(0.5F);
        }
        SortState state = new SortState(centroids, drawState.indexType());
        indexBuffer = state.buildSortedIndexBuffer(builder, sorting);
        return state;
    }

    @Override
    public void close() { vertexBuffer.close(); if (indexBuffer != null) indexBuffer.close(); }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {}

    public record SortState(Vector3f[] centroids, VertexFormat.IndexType indexType) {
        /** Orders the quads by the sorting of their centroids and writes the six indices of each quad. */
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder builder, VertexSorting sorting) {
            int[] order = sorting.sort(centroids);
            long p = builder.reserve(order.length * 6 * indexType.bytes);
            for (int q : order) for (int k : new int[]{0, 1, 2, 2, 3, 0}) {
                int index = q * 4 + k;
                if (indexType == VertexFormat.IndexType.SHORT) { MemoryUtil.memPutShort(p, (short) index); p += 2; } else { MemoryUtil.memPutInt(p, index); p += 4; }
            }
            return builder.build();
        }
    }
}
