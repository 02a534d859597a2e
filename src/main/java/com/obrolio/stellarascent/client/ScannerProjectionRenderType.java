/*
 * Render type for the scanner beam: coloured position-only quads with additive lightning blending,
 * no face culling, and colour-only writes so the beam leaves depth untouched.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

final class ScannerProjectionRenderType extends RenderType {
    /**
     * Buffer size 1536 and no crumbling support. The final true asks for translucent sorting on
     * upload, and BEAM is the type render draws the beam with.
     */
    static final RenderType BEAM = create(
            "stellar_scanner_fan",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            1536,
            false,
            true,
            CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * Never instantiated; subclassing is what gives access to RenderType's protected create method
     * and state shards.
     */
    private ScannerProjectionRenderType() {
        super("stellar_scanner_fan",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                true,
                () -> {},
                () -> {});
    }
}
