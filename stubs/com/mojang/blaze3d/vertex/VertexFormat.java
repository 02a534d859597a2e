// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    VertexFormat(int vertexSize) { this.vertexSize = vertexSize; }

    public int getVertexSize() { return vertexSize; }

    public enum IndexType {
        SHORT(5123, 2), INT(5125, 4);

        public final int asGLType;
        public final int bytes;

        IndexType(int asGLType, int bytes) { this.asGLType = asGLType; this.bytes = bytes; }

        public static IndexType least(int indexCount) { return (indexCount & -65536) != 0 ? INT : SHORT; }
    }

    public enum Mode {
        LINES, TRIANGLES, QUADS;

        /**
         * LINES gives its vertex count here, unlike Minecraft, which draws lines as quads and
         * gives six indices for every four vertices.
         */
        public int indexCount(int vertices) { return this == QUADS ? vertices / 4 * 6 : vertices; }
    }
}
