// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.VertexBuffer: only what this project calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** Keeps what was uploaded (format, mode, counts); no GPU buffer exists. */
public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private VertexFormat.IndexType indexType;
    private int indexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void upload(MeshData mesh) {
        MeshData.DrawState state = mesh.drawState();
        format = state.format(); mode = state.mode(); indexType = state.indexType(); indexCount = state.indexCount();
        mesh.close();
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result result) { result.close(); }
    public void bind() {}
    public static void unbind() {}
    public void draw() {}
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}
    public boolean isInvalid() { return closed; }
    public VertexFormat getFormat() { return format; }

    @Override
    public void close() { closed = true; }

    public enum Usage { STATIC, DYNAMIC }
}
