// Plain stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer); }

    /** One open builder per render type, each over its own bytes; ending a batch builds the mesh and, with no GPU, releases it. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        private final Map<RenderType, ByteBufferBuilder> buffers = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) { this.sharedBuffer = sharedBuffer; }

        /**
         * Every type gets its own bytes and the shared buffer goes unused, unlike Minecraft, which
         * writes types without a fixed buffer into the shared one.
         */
        @Override
        public VertexConsumer getBuffer(RenderType type) { return startedBuilders.computeIfAbsent(type, t -> new BufferBuilder(buffers.computeIfAbsent(t, u -> new ByteBufferBuilder(u.bufferSize())), t.mode(), t.format())); }

        public void endBatch() { for (RenderType type : startedBuilders.keySet().toArray(RenderType[]::new)) endBatch(type); }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh != null) { type.setupRenderState(); mesh.close(); type.clearRenderState(); }
            buffers.get(type).clear();
        }
    }
}
