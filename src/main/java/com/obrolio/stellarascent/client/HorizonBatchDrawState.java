package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

/** Draw state whose index count equals the vertex count only when source indices are borrowed. */
final class HorizonBatchDrawState {
    static MeshData.DrawState grouped(VertexFormat format, int vertexCount, VertexFormat.Mode mode,
                                      VertexFormat.IndexType indexType, boolean borrowSourceIndices) {
        // With borrowed indices each vertex gets one index; otherwise the index count is 0.
        return new MeshData.DrawState(format, vertexCount, borrowSourceIndices ? vertexCount : 0, mode, indexType);
    }

    private HorizonBatchDrawState() {}
}
