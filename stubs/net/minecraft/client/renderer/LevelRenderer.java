// Plain stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class LevelRenderer {
    private SectionRenderDispatcher sectionRenderDispatcher;
    /** Block entities that the sections mark to be drawn even out of their section's view. */
    private final Set<BlockEntity> globalBlockEntities = new HashSet<>();

    public SectionRenderDispatcher getSectionRenderDispatcher() { return sectionRenderDispatcher; }
    /** The level to draw: a new section dispatcher for it, whose compiles run at once on the calling thread. */
    public void setLevel(ClientLevel level) {
        if (sectionRenderDispatcher != null) sectionRenderDispatcher.dispose();
        Minecraft minecraft = Minecraft.getInstance();
        sectionRenderDispatcher = level == null ? null : new SectionRenderDispatcher(level, this, Runnable::run, minecraft.renderBuffers(), minecraft.getBlockRenderer(), minecraft.getBlockEntityRenderDispatcher());
    }
    /** No sections are compiled here, so none is marked. */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {}
    /**
     * Empty here; Minecraft builds its culling frustum from these matrices, while renderLevel here
     * builds its own.
     */
    public void prepareCullFrustum(Vec3 cameraPosition, Matrix4f frustum, Matrix4f projection) {}
    /**
     * Hands the entities and global block entities in view to their renderers, and posts the
     * frame's render stages at their places, as NeoForge does; drawing itself does nothing here.
     */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projection) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        Frustum frustum = new Frustum(frustumMatrix, projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        PoseStack pose = new PoseStack();
        java.util.function.Consumer<RenderLevelStageEvent.Stage> stage = at -> NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(at, this, pose, frustumMatrix, projection, (int) level.getGameTime(), deltaTracker, camera, frustum));
        stage.accept(RenderLevelStageEvent.Stage.AFTER_SKY);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        EntityRenderDispatcher entities = minecraft.getEntityRenderDispatcher();
        for (Entity entity : level.entitiesForRendering()) {
            // Entity types with no renderer registered in the stand-in (the vanilla ones) are not drawn.
            if (entity == camera.getEntity() && !camera.isDetached() || entities.getRenderer(entity) == null || !frustum.isVisible(entity.getBoundingBox())) continue;
            BlockPos pos = entity.blockPosition();
            if (!level.isOutsideBuildHeight(pos) && !isSectionCompiled(pos)) continue;
            Vec3 at = entity.getPosition(partialTick);
            // Passes the current yaw; Minecraft interpolates it from the previous tick's yaw by
            // partialTick.
            entities.render(entity, at.x - cam.x, at.y - cam.y, at.z - cam.z, entity.getYRot(), partialTick, pose, buffers, entities.getPackedLightCoords(entity, partialTick));
        }
        stage.accept(RenderLevelStageEvent.Stage.AFTER_ENTITIES);
        BlockEntityRenderDispatcher blockEntities = minecraft.getBlockEntityRenderDispatcher();
        synchronized (globalBlockEntities) {
            for (BlockEntity blockEntity : globalBlockEntities) {
                if (!ClientHooks.isBlockEntityRendererVisible(blockEntities, blockEntity, frustum)) continue;
                BlockPos pos = blockEntity.getBlockPos();
                BlockEntityRenderer<BlockEntity> renderer = blockEntities.getRenderer(blockEntity);
                pose.pushPose();
                pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
                renderer.render(blockEntity, partialTick, pose, buffers, getLightColor(level, pos), OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
        stage.accept(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_WEATHER);
        stage.accept(RenderLevelStageEvent.Stage.AFTER_LEVEL);
    }

    /** True when the section holding the position has a compiled mesh; this stand-in compiles no sections for the level, so none has. */
    private boolean isSectionCompiled(BlockPos pos) { return false; }

    /** Sections report the global block entities that left and came with a compile. */
    public void updateGlobalBlockEntities(Collection<BlockEntity> removed, Collection<BlockEntity> added) {
        synchronized (globalBlockEntities) {
            globalBlockEntities.removeAll(removed);
            globalBlockEntities.addAll(added);
        }
    }

    /** Writes the box's twelve edges as line pairs. */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
        float[] xs = {(float) box.minX, (float) box.maxX}, ys = {(float) box.minY, (float) box.maxY}, zs = {(float) box.minZ, (float) box.maxZ};
        for (int a = 0; a < 8; a++) for (int bit = 1; bit <= 4; bit <<= 1) {
            if ((a & bit) != 0) continue;
            int b = a | bit;
            float nx = bit == 4 ? 1 : 0, ny = bit == 2 ? 1 : 0, nz = bit == 1 ? 1 : 0;
            consumer.addVertex(pose.last(), xs[a >> 2 & 1], ys[a >> 1 & 1], zs[a & 1]).setColor(red, green, blue, alpha).setNormal(pose.last(), nx, ny, nz);
            consumer.addVertex(pose.last(), xs[b >> 2 & 1], ys[b >> 1 & 1], zs[b & 1]).setColor(red, green, blue, alpha).setNormal(pose.last(), nx, ny, nz);
        }
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) { return getLightColor(level, level.getBlockState(pos), pos); }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        // Emissive states are not forced to full bright here, unlike Minecraft.
        int sky = level.getBrightness(LightLayer.SKY, pos), block = level.getBrightness(LightLayer.BLOCK, pos);
        return LightTexture.pack(Math.max(block, state.getLightEmission()), sky);
    }
    /** Clouds are drawn here; the stand-in draws nothing. */
    public void renderClouds(PoseStack poseStack, Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, double camX, double camY, double camZ) {}
}
