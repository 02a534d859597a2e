// Plain stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer for each block entity type, made from the registered factories on first use. */
public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;
    private BlockEntityRendererProvider.Context context;

    public void setContext(BlockEntityRendererProvider.Context context) { this.context = context; renderers = null; }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        // Renderers are built here on the first lookup after setContext, from the factories
        // registered at that time; Minecraft builds them when resources reload.
        if (renderers == null) renderers = BlockEntityRenderers.createEntityRenderers(context);
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    public <E extends BlockEntity> boolean renderItem(E blockEntity, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) return true;
        renderer.render(blockEntity, 0.0F, pose, buffers, light, overlay);
        return false;
    }
}
