// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class IndexType {}
    public static class Mode {
        public static class QUADS {}
    }
}
