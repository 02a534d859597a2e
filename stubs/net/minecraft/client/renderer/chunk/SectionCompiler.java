// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionCompiler: only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.MeshData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SectionCompiler {
    /** What compiling one section produced: its block entities and one mesh per layer drawn. */
    public static final class Results {
        public final List<BlockEntity> globalBlockEntities = new ArrayList<>();
        public final List<BlockEntity> blockEntities = new ArrayList<>();
        public final Map<RenderType, MeshData> renderedLayers = new java.util.LinkedHashMap<>();

        public void release() { renderedLayers.values().forEach(MeshData::close); }
    }
}
