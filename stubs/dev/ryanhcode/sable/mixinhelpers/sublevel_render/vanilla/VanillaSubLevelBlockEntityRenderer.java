// Plain stand-in for the host mod dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla.VanillaSubLevelBlockEntityRenderer: only what this project calls.
package dev.ryanhcode.sable.mixinhelpers.sublevel_render.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws the block entities of sub-levels into its render buffers (drawing does nothing here). */
public class VanillaSubLevelBlockEntityRenderer {
    private final RenderBuffers renderBuffers;

    public VanillaSubLevelBlockEntityRenderer(RenderBuffers renderBuffers) { this.renderBuffers = renderBuffers; }

    /**
     * Draws one block entity with its renderer, moved from the camera to its block and lit by the
     * light there; a renderer that fails is reported with the block entity it drew.
     */
    public void renderSingleBE(BlockEntity blockEntity, PoseStack poseStack, float partialTicks, double camX, double camY, double camZ) {
        BlockEntityRenderer<BlockEntity> renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(blockEntity);
        if (renderer == null || blockEntity.getLevel() == null) return;
        BlockPos pos = blockEntity.getBlockPos();
        int light = LevelRenderer.getLightColor(blockEntity.getLevel(), pos);
        poseStack.pushPose();
        poseStack.translate(pos.getX() - camX, pos.getY() - camY, pos.getZ() - camZ);
        tryRender(blockEntity, () -> renderer.render(blockEntity, partialTicks, poseStack, renderBuffers.bufferSource(), light, OverlayTexture.NO_OVERLAY));
        poseStack.popPose();
    }

    private static void tryRender(BlockEntity blockEntity, Runnable draw) {
        try {
            draw.run();
        } catch (RuntimeException e) {
            throw new IllegalStateException("Rendering block entity " + blockEntity + " at " + blockEntity.getBlockPos(), e);
        }
    }
}
