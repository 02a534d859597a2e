// Plain stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper) { this.blockModelShaper = blockModelShaper; }

    public BlockModelShaper getBlockModelShaper() { return blockModelShaper; }
    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }
    public BakedModel getBlockModel(BlockState state) { return blockModelShaper.getBlockModel(state); }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        modelRenderer.renderModel(pose.last(), buffers.getBuffer(ItemBlockRenderTypes.getChunkRenderType(state)), state, getBlockModel(state), 1.0F, 1.0F, 1.0F, light, overlay);
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose, VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data, RenderType type) {
        // Ignores position, level, side culling, random, model data and type here, writing every
        // face at full light with no overlay; the game lights and culls each face from the level.
        modelRenderer.renderModel(pose.last(), consumer, state, getBlockModel(state), 1.0F, 1.0F, 1.0F, 15728880, 655360);
    }
}
