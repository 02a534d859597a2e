// Plain stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BedRenderer: only what this project calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BedBlockEntity;

public class BedRenderer implements BlockEntityRenderer<BedBlockEntity> {
    /**
     * Ignores the context; Minecraft bakes the bed models from it.
     */
    public BedRenderer(BlockEntityRendererProvider.Context context) {}

    /** Nothing is drawn. */
    @Override
    public void render(BedBlockEntity bed, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}
}
