// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader: only what this project calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** The vertex buffer that the last immediate draw bound; none is bound here, as nothing is drawn. */
    private static VertexBuffer lastImmediateBuffer;

    /** Nothing is drawn; the mesh is released as after a draw. */
    public static void drawWithShader(MeshData mesh) { mesh.close(); }
}
