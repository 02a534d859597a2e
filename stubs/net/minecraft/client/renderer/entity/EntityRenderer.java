// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) { this.entityRenderDispatcher = context.getEntityRenderDispatcher(); this.font = context.getFont(); }

    /**
     * Unlike Minecraft, there is no distance or no-culling check; only the frustum test on the
     * bounding box grown by 0.5 decides.
     */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        frustum.prepare(camX, camY, camZ);
        return frustum.isVisible(entity.getBoundingBox().inflate(0.5));
    }

    public abstract ResourceLocation getTextureLocation(T entity);
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {}
    protected boolean shouldShowName(T entity) { return entity.hasCustomName(); }
    public Font getFont() { return font; }
}
