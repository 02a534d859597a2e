// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader: only what this project calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Nothing is drawn; the mesh is released as after a draw. */
    public static void drawWithShader(MeshData mesh) { mesh.close(); }
}
