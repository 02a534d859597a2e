// Plain stand-in for Minecraft's net.minecraft.client.renderer.SectionBufferBuilderPack: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import java.util.LinkedHashMap;
import java.util.Map;

/** One byte buffer per chunk layer. */
public class SectionBufferBuilderPack implements AutoCloseable {
    private final Map<RenderType, ByteBufferBuilder> buffers = new LinkedHashMap<>();

    public SectionBufferBuilderPack() { for (RenderType type : RenderType.chunkBufferLayers()) buffers.put(type, new ByteBufferBuilder(type.bufferSize())); }

    public ByteBufferBuilder buffer(RenderType type) { return buffers.get(type); }

    @Override
    public void close() { buffers.values().forEach(ByteBufferBuilder::close); }
}
