// Plain stand-in for Minecraft's net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws items whose model asks for a custom renderer; the base draws nothing. */
public class BlockEntityWithoutLevelRenderer implements ResourceManagerReloadListener {
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final EntityModelSet entityModelSet;

    public BlockEntityWithoutLevelRenderer(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet entityModelSet) { this.blockEntityRenderDispatcher = blockEntityRenderDispatcher; this.entityModelSet = entityModelSet; }

    /**
     * Nothing is rebuilt on reload, unlike Minecraft, which bakes the shield, trident and other
     * item models again from the entity model set.
     */
    @Override public void onResourceManagerReload(ResourceManager resourceManager) {}
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}
}
