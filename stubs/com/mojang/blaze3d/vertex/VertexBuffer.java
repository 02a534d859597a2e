// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.VertexBuffer: only what this project calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL15;

import java.nio.ByteBuffer;

/** Keeps what was uploaded (format, mode, counts) in its GL buffers; drawing does nothing. */
public class VertexBuffer implements AutoCloseable {
    private static final int ARRAY_BUFFER = 34962, ELEMENT_ARRAY_BUFFER = 34963;
    private final Usage usage;
    private int vertexBufferId;
    private int indexBufferId;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private VertexFormat.IndexType indexType;
    private int indexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; vertexBufferId = GlStateManager._glGenBuffers(); indexBufferId = GlStateManager._glGenBuffers(); }

    public void upload(MeshData mesh) {
        MeshData.DrawState state = mesh.drawState();
        format = uploadVertexBuffer(state, mesh.vertexBuffer());
        mode = state.mode(); indexType = state.indexType(); indexCount = state.indexCount();
        // Without a sorted index buffer, Minecraft binds the shared sequential index buffer for
        // the mode instead; this stub sets up no indices in that case.
        if (mesh.indexBuffer() != null) { GlStateManager._glBindBuffer(ELEMENT_ARRAY_BUFFER, indexBufferId); RenderSystem.glBufferData(ELEMENT_ARRAY_BUFFER, mesh.indexBuffer(), usage.id); }
        mesh.close();
    }

    /** Sends the vertices to this buffer's vertex buffer; the format it then holds. */
    private VertexFormat uploadVertexBuffer(MeshData.DrawState state, ByteBuffer vertices) {
        GlStateManager._glBindBuffer(ARRAY_BUFFER, vertexBufferId);
        RenderSystem.glBufferData(ARRAY_BUFFER, vertices, usage.id);
        return state.format();
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result result) {
        GlStateManager._glBindBuffer(ELEMENT_ARRAY_BUFFER, indexBufferId);
        RenderSystem.glBufferData(ELEMENT_ARRAY_BUFFER, result.byteBuffer(), usage.id);
        result.close();
    }
    /**
     * Nothing is bound here, unlike Minecraft, which binds the vertex array object.
     */
    public void bind() {}
    public static void unbind() {}
    public void draw() {}
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}
    public boolean isInvalid() { return closed; }
    public VertexFormat getFormat() { return format; }

    @Override
    public void close() { if (!closed) { GL15.glDeleteBuffers(vertexBufferId); GL15.glDeleteBuffers(indexBufferId); } closed = true; vertexBufferId = -1; indexBufferId = -1; }

    /** How often the data changes, as the GL usage hint. */
    public enum Usage {
        STATIC(35044), DYNAMIC(35048);

        final int id;

        Usage(int id) { this.id = id; }
    }
}
