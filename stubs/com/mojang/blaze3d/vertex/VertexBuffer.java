// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.VertexBuffer: only what this project calls.
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
    public static class Usage {}
}
