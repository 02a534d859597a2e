// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.ClientHooks;

/** Finds an item's model and writes its quads; no glint layer is drawn. */
public class ItemRenderer {
    private final ModelManager modelManager;
    private final ModelBlockRenderer quads = new ModelBlockRenderer();

    public ItemRenderer(ModelManager modelManager) { this.modelManager = modelManager; }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        BakedModel model = modelManager.getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        BakedModel resolved = model.getOverrides().resolve(model, stack, level instanceof ClientLevel client ? client : null, entity, seed);
        return resolved == null ? modelManager.getMissingModel() : resolved;
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        // A custom-renderer model draws nothing here, while Minecraft passes it to the item's own
        // renderer.
        if (stack.isEmpty() || model.isCustomRenderer()) return;
        pose.pushPose();
        model = ClientHooks.handleCameraTransforms(pose, model, context, leftHand);
        // Always uses the cutout buffer, while Minecraft takes the render type from the model.
        quads.renderModel(pose.last(), buffers.getBuffer(RenderType.cutout()), null, model, 1.0F, 1.0F, 1.0F, light, overlay);
        pose.popPose();
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
        render(stack, context, false, pose, buffers, light, overlay, getModel(stack, level, null, seed));
    }

    /**
     * The foil flag is ignored, so no glint buffer is layered on as in Minecraft.
     */
    public static VertexConsumer getArmorFoilBuffer(MultiBufferSource buffers, RenderType type, boolean foil) { return buffers.getBuffer(type); }
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean foil) { return buffers.getBuffer(type); }
}
