// Plain stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class LevelRenderer {
    private SectionRenderDispatcher sectionRenderDispatcher;

    public SectionRenderDispatcher getSectionRenderDispatcher() { return sectionRenderDispatcher; }
    /** No sections are compiled here, so none is marked. */
    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {}
    public void prepareCullFrustum(Vec3 cameraPosition, Matrix4f frustum, Matrix4f projection) {}
    /** Nothing is drawn. */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f frustum, Matrix4f projection) {}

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
        int sky = level.getBrightness(LightLayer.SKY, pos), block = level.getBrightness(LightLayer.BLOCK, pos);
        return LightTexture.pack(Math.max(block, state.getLightEmission()), sky);
    }
    /** Clouds are drawn here; the stand-in draws nothing. */
    public void renderClouds(PoseStack poseStack, Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, double camX, double camY, double camZ) {}
}
