package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/// Vertex layout of the distant terrain meshes: position first (x at byte 0, z at byte 8, which
/// HorizonBatchPacking shifts), then the texture pair that carries height and packed colour, then
/// the vertex colour.
final class TerrainLodVertex {
    /**
     * Position is three floats, so x is at byte 0 and z at byte 8. A format with another leading
     * element moves the offsets HorizonBatchPacking shifts.
     */
    static final VertexFormat FORMAT = DefaultVertexFormat.POSITION_TEX_COLOR;

    private TerrainLodVertex() {}
}
