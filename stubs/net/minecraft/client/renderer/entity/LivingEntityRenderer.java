// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

/** Poses the model from the entity and writes it, then its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) { super(context); this.model = model; this.shadowRadius = shadowRadius; }

    protected final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    @Override
    public M getModel() { return model; }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        float age = entity.tickCount + partialTick;
        model.prepareMobModel(entity, 0.0F, 0.0F, partialTick);
        // Limb swing, its amount and head yaw are passed as 0, and no body rotation or scale is
        // applied, so models stand still, unlike Minecraft.
        model.setupAnim(entity, 0.0F, 0.0F, age, 0.0F, entity.getXRot());
        model.renderToBuffer(pose, buffers.getBuffer(model.renderType(getTextureLocation(entity))), light, OverlayTexture.NO_OVERLAY, -1);
        for (RenderLayer<T, M> layer : layers) layer.render(pose, buffers, light, entity, 0.0F, 0.0F, partialTick, age, 0.0F, entity.getXRot());
        pose.popPose();
    }
}
