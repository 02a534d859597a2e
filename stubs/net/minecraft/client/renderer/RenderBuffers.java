// Plain stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    /**
     * One pack here; the game sizes this pool from its constructor's count.
     */
    private final SectionBufferBuilderPool sectionBufferPool = SectionBufferBuilderPool.allocate(1);
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public SectionBufferBuilderPool sectionBufferPool() { return sectionBufferPool; }
}
