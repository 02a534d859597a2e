// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.MultiBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LightLayer;

/** The renderer for each entity type, made from the registered factories on first use. */
public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers;
    private EntityRendererProvider.Context context;

    public void setContext(EntityRendererProvider.Context context) { this.context = context; renderers = null; }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (renderers == null) renderers = EntityRenderers.createEntityRenderers(context);
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        var probe = entity.getLightProbePosition(partialTick);
        BlockPos pos = BlockPos.containing(probe.x, probe.y, probe.z);
        int block = entity.isOnFire() ? 15 : entity.level().getBrightness(LightLayer.BLOCK, pos);
        return LightTexture.pack(block, entity.level().getBrightness(LightLayer.SKY, pos));
    }
    /** Draws an entity through its renderer. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // The x, y and z offsets are ignored here, while Minecraft translates the pose by them and
        // also draws the shadow and fire, which this stub never does.
        getRenderer(entity).render(entity, rotationYaw, partialTick, poseStack, buffers, light);
    }
}
