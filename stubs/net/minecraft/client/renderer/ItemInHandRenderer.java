// Plain stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.renderer.entity.ItemRenderer;

public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(Minecraft minecraft, ItemRenderer itemRenderer) { this.minecraft = minecraft; this.itemRenderer = itemRenderer; }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light) {
        // The model seed is the entity id alone, unlike Minecraft, which adds the display
        // context's ordinal to it.
        if (!stack.isEmpty()) itemRenderer.render(stack, context, leftHand, pose, buffers, light, OverlayTexture.NO_OVERLAY, itemRenderer.getModel(stack, entity.level(), entity, entity.getId()));
    }
}
