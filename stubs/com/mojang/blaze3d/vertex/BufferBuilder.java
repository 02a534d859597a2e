// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder: only what this project calls.
package com.mojang.blaze3d.vertex;

import org.lwjgl.system.MemoryUtil;

/** Writes each vertex's position at the start of its slot of the format's size; other attributes are kept out. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) { this.buffer = buffer; this.mode = mode; this.format = format; }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        long p = buffer.reserve(format.getVertexSize());
        MemoryUtil.memSet(p, 0, format.getVertexSize());
        MemoryUtil.memPutFloat(p, x); MemoryUtil.memPutFloat(p + 4, y); MemoryUtil.memPutFloat(p + 8, z);
        vertices++;
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    public MeshData build() {
        if (vertices == 0) return null;
        ByteBufferBuilder.Result result = buffer.build();
        return new MeshData(result, new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode, VertexFormat.IndexType.least(vertices)));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
