// Plain stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: only what this project calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientHooks {
    /** A block entity is drawn when it has a renderer and that renderer's bounds are in view. */
    public static boolean isBlockEntityRendererVisible(BlockEntityRenderDispatcher dispatcher, BlockEntity blockEntity, Frustum frustum) {
        BlockEntityRenderer<BlockEntity> renderer = dispatcher.getRenderer(blockEntity);
        return renderer != null && frustum.isVisible(renderer.getRenderBoundingBox(blockEntity));
    }

    /**
     * Applies the model's display transform for the context to the pose. Models here are built in
     * code and carry no display transforms (those come from model files), so the pose is kept.
     */
    public static BakedModel handleCameraTransforms(PoseStack poseStack, BakedModel model, ItemDisplayContext context, boolean applyLeftHandTransform) {
        return model;
    }

    /** Asks the game bus for extra renderers of the section at the origin. */
    public static List<AddSectionGeometryEvent.AdditionalSectionRenderer> gatherAdditionalRenderers(BlockPos sectionOrigin, Level level) {
        return NeoForge.EVENT_BUS.post(new AddSectionGeometryEvent(sectionOrigin, level)).getAdditionalRenderers();
    }
    /** Draws a screen, as the host's render loop does through this hook. */
    public static void drawScreenInternal(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { screen.render(graphics, mouseX, mouseY, partialTick); }
}
