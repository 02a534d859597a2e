/*
 * Draws an item as an animated 3D emblem rather than a flat model: a pulsing, spinning octahedron
 * textured with a block-atlas sprite, ringed by two tilted glow bands that each carry an orbiting
 * spark. Every motion is driven by the wall clock read from Util.getMillis, not by game state.
 * renderByItem sets up the pose transforms and emits the core itself, then calls band and quad to
 * write position-and-colour vertices into the lightning buffer. Each pushPose is matched by a
 * popPose, so the caller's pose stack ends as it began.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

final class DarkMatterRenderer extends BlockEntityWithoutLevelRenderer {
    DarkMatterRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet models) {
        super(dispatcher, models);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        // Time in seconds; all pulses, spins and scrolling phases below are functions of it.
        double t = Util.getMillis() / 1000D;
        poses.pushPose();
        // Moves to the centre of the unit item cube so scaling and rotation pivot on the middle.
        poses.translate(0.5D, 0.5D, 0.5D);
        // Scale oscillates between 0.945 and 1.055, one cycle every 2π/2.6 ≈ 2.4 seconds.
        float pulse = (float) (1D + 0.055D * Math.sin(t * 2.6D));
        poses.scale(pulse, pulse, pulse);
        poses.mulPose(Axis.YP.rotation((float) (t * 0.55D)));

        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.parse("stellarascent:block/dark_matter"));
        VertexConsumer core = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        // Octahedral core: each triangular face is emitted as a quad with its last vertex repeated.
        for (int side = 0; side < 2; side++) {
            for (int face = 0; face < 4; face++) {
                // Each face spans a quarter turn of the equator (face 1 runs from 90° to 180°),
                // with equator radius 0.19 and apex at ±0.235.
                double a = face * Math.PI / 2D;
                double b = (face + 1) * Math.PI / 2D;
                float sign = side == 0 ? 1F : -1F;
                float[][] points = {
                        {0F, sign * 0.235F, 0F},
                        {(float) Math.cos(a) * 0.19F, 0F, (float) Math.sin(a) * 0.19F},
                        {(float) Math.cos(b) * 0.19F, 0F, (float) Math.sin(b) * 0.19F}
                };
                // The lower half uses the reverse winding so its faces also point outward under
                // back-face culling; repeating the last index collapses each quad into a triangle.
                int[] order = side == 0 ? new int[] {0, 2, 1, 1} : new int[] {0, 1, 2, 2};
                for (int i = 0; i < 4; i++) {
                    float[] p = points[order[i]];
                    // Vertex 0 samples (U0,V0), vertex 1 (U1,V0), vertices 2 and 3 (U1,V1). The
                    // normal is straight up or down per half, not the true face normal.
                    core.addVertex(poses.last(), p[0], p[1], p[2])
                            .setColor(255, 255, 255, 255)
                            .setUv(i == 0 ? sprite.getU0() : sprite.getU1(),
                                    i < 2 ? sprite.getV0() : sprite.getV1())
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(15728880)
                            .setNormal(poses.last(), 0F, sign, 0F);
                }
            }
        }

        VertexConsumer glow = buffers.getBuffer(RenderType.lightning());
        for (int orbit = 0; orbit < 2; orbit++) {
            poses.pushPose();
            // The two rings tilt by different angles and spin in opposite directions so they
            // cross.
            poses.mulPose(Axis.ZP.rotationDegrees(orbit == 0 ? 32F : -58F));
            poses.mulPose(Axis.YP.rotation((float) (t * (orbit == 0 ? 0.9D : -0.7D))));
            // Forty 9° segments close the full circle.
            for (int i = 0; i < 40; i++) {
                double a = i * Math.PI / 20D, b = (i + 1) * Math.PI / 20D;
                // Alpha stays within 115 to 205; the phase shifts by 2t, so a bright crest travels
                // around the ring, and the orbit index offsets the second ring's crest by one
                // radian.
                int alpha = (int) (115 + 90 * (0.5D + 0.5D * Math.sin(a - t * 2D + orbit)));
                band(glow, poses, a, b, 0.34F, 0.022F, alpha);
            }
            // The second spark starts half a turn away and orbits the opposite way, at 1.3 rad/s
            // against 1.6.
            double a = t * (orbit == 0 ? 1.6D : -1.3D) + orbit * Math.PI;
            poses.pushPose();
            poses.translate(Math.cos(a) * 0.34D, 0D, Math.sin(a) * 0.34D);
            poses.mulPose(Axis.YP.rotation((float) -a));
            // A 0.05-wide square centred on the ring's path.
            quad(glow, poses, -0.025F, -0.025F, 0F, 0.025F, 0.025F, 0F, 230, 199, 255, 235);
            poses.popPose();
            poses.popPose();
        }
        poses.popPose();
    }

    // Emits one ring segment twice, the second time in reverse order so it is visible from both sides.
    private static void band(VertexConsumer out, PoseStack poses, double a, double b,
            float radius, float width, int alpha) {
        for (int vertex = 0; vertex < 8; vertex++) {
            // Index runs 0,1,2,3 then 3,2,1,0, giving the reversed second winding.
            int i = vertex < 4 ? vertex : 7 - vertex;
            double angle = i < 2 ? a : b;
            // Vertices 0 and 3 form the inner edge, 1 and 2 the outer; at radius 0.34 and width
            // 0.022 that is 0.318 and 0.362. The height term ripples the band three times per
            // revolution.
            float r = i == 0 || i == 3 ? radius - width : radius + width;
            out.addVertex(poses.last(), (float) Math.cos(angle) * r,
                            (float) Math.sin(angle * 3D) * 0.024F, (float) Math.sin(angle) * r)
                    .setColor(159, 78, 244, alpha);
        }
    }

    // Double-sided quad: the same four corners in both windings.
    private static void quad(VertexConsumer out, PoseStack poses, float x0, float y0, float z0,
            float x1, float y1, float z1, int r, int g, int b, int a) {
        out.addVertex(poses.last(), x0, y0, z0).setColor(r, g, b, a);
        out.addVertex(poses.last(), x1, y0, z0).setColor(r, g, b, a);
        out.addVertex(poses.last(), x1, y1, z1).setColor(r, g, b, a);
        out.addVertex(poses.last(), x0, y1, z1).setColor(r, g, b, a);
        out.addVertex(poses.last(), x0, y1, z1).setColor(r, g, b, a);
        out.addVertex(poses.last(), x1, y1, z1).setColor(r, g, b, a);
        out.addVertex(poses.last(), x1, y0, z0).setColor(r, g, b, a);
        out.addVertex(poses.last(), x0, y0, z0).setColor(r, g, b, a);
    }
}
