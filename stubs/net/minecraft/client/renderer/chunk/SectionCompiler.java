// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionCompiler: only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

public class SectionCompiler {
    /** What compiling one section produced: its block entities and one mesh per layer drawn. */
    public static final class Results {
        public final List<BlockEntity> globalBlockEntities = new ArrayList<>();
        public final List<BlockEntity> blockEntities = new ArrayList<>();
        public final Map<RenderType, MeshData> renderedLayers = new java.util.LinkedHashMap<>();
        public MeshData.SortState transparencyState;

        public void release() { renderedLayers.values().forEach(MeshData::close); }
    }

    /** Reads the section's block entities from the region; no block models are drawn here, so no layer is built. */
    public Results compile(SectionPos section, RenderChunkRegion region, VertexSorting sorting, SectionBufferBuilderPack buffers, List<AddSectionGeometryEvent.AdditionalSectionRenderer> renderers) {
        Results results = new Results();
        for (BlockPos pos : BlockPos.betweenClosed(section.minBlockX(), section.minBlockY(), section.minBlockZ(), section.minBlockX() + 15, section.minBlockY() + 15, section.minBlockZ() + 15)) {
            BlockEntity entity = region.getBlockEntity(pos);
            // Every block entity is listed and none goes to globalBlockEntities, unlike Minecraft.
            if (entity != null) results.blockEntities.add(entity);
        }
        return results;
    }
}
