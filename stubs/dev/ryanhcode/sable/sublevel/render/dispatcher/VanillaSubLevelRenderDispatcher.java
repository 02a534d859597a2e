// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher: only what this project calls.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.joml.Matrix4f;

/** Draws the client sub-levels' sections and block entities in the level's render passes (drawing does nothing here). */
public class VanillaSubLevelRenderDispatcher {
    private final VanillaSubLevelBlockEntityRenderer blockEntityRenderer;

    public VanillaSubLevelRenderDispatcher(VanillaSubLevelBlockEntityRenderer blockEntityRenderer) { this.blockEntityRenderer = blockEntityRenderer; }

    /** One terrain layer of every sub-level with section render data. */
    public void renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType layer, ShaderInstance shader, Matrix4f modelView, double camX, double camY, double camZ) {
        for (ClientSubLevel subLevel : subLevels)
            if (subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData data) data.renderChunkedSubLevel(layer, shader, modelView, camX, camY, camZ);
    }

    /** After the opaque sections: the translucent layer of every sub-level. */
    public void renderAfterSections(Iterable<ClientSubLevel> subLevels, ShaderInstance shader, Matrix4f modelView, double camX, double camY, double camZ) {
        renderSectionLayer(subLevels, RenderType.translucent(), shader, modelView, camX, camY, camZ);
    }

    /** The block entities of every loaded plot chunk of each sub-level. */
    public void renderBlockEntities(Iterable<ClientSubLevel> subLevels, PoseStack poseStack, float partialTicks, double camX, double camY, double camZ) {
        for (ClientSubLevel subLevel : subLevels)
            for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks())
                for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values())
                    blockEntityRenderer.renderSingleBE(blockEntity, poseStack, partialTicks, camX, camY, camZ);
    }
}
