/*
 * Checks on the GPU that the background terrain shader keeps a flat-coloured surface the same
 * colour while its geometry moves by fractions of a block. validate draws eight frames into a
 * 64x64 target and records the first frame's samples as a baseline. It throws
 * IllegalStateException on any sample that drifts, then restores GL state in finally. reset does
 * nothing.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

final class TerrainMaterialDetail {
    static void reset() {}

    static void validate() {
        Minecraft mc = Minecraft.getInstance();
        ShaderInstance shader = HugeSurfaceRenderer.backgroundShader();
        TextureTarget target = new TextureTarget(
                64, 64, true, Minecraft.ON_OSX);
        // Frame 0 samples indexed y * 64 + x; only the sampled grid points are filled.
        int[] baseline = new int[64 * 64];
        try {
            shader.safeGetUniform("TerrainDepth").set(0F);
            // Set to the x and z axes, the plane the quad lies in.
            shader.safeGetUniform("FaceU").set(1F, 0F, 0F);
            shader.safeGetUniform("FaceV").set(0F, 0F, 1F);
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            for (int frame = 0; frame < 8; frame++) {
                target.setClearColor(0F, 0F, 0F, 1F);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                BufferBuilder b = Tesselator.getInstance().begin(
                        VertexFormat.Mode.QUADS,
                        TerrainLodVertex.FORMAT);
                // Each frame moves the vertices 0.137 further in x and z, up to 0.959 at frame 7.
                float shift = frame * 0.137F;
                for (float[] p : new float[][] {{-128F, -128F},
                        {128F, -128F}, {128F, 128F}, {-128F, 128F}}) {
                    // The vertices carry the shift, so the shader's position input moves, while
                    // the model matrix below subtracts it again.
                    b.addVertex(p[0] + shift, 0F, p[1] + shift)
                            .setColor(80, 120, 60, 255)
                            .setUv(0F, 0F);
                }
                // JOML multiplies on the right, so vertices are first translated by minus the
                // shift, then turned 90 degrees about x (z becomes minus y), then scaled by 1/128.
                // The 256-wide quad then fills clip space -1..1 in every frame, and the identity
                // projection keeps it there.
                Matrix4f model = new Matrix4f()
                        .scale(1F / 128F)
                        .rotateX((float) (Math.PI / 2D))
                        .translate(-shift, 0F, -shift);
                try (VertexBuffer gpu = new VertexBuffer(
                        VertexBuffer.Usage.STATIC)) {
                    gpu.bind();
                    gpu.upload(b.buildOrThrow());
                    gpu.drawWithShader(model, new Matrix4f(), shader);
                }
                try (NativeImage picture =
                             Screenshot.takeScreenshot(target)) {
                    // A 12 by 12 grid of samples from 8 to 52 in steps of 4, clear of the borders.
                    for (int x = 8; x < 56; x += 4) {
                        for (int y = 8; y < 56; y += 4) {
                            int rgb = picture.getPixelRGBA(x, y);
                            // Frame 0 fills the baseline, so it only meets the colour check.
                            if (frame == 0) {
                                baseline[y * 64 + x] = rgb;
                            }
                            int old = baseline[y * 64 + x];
                            // Each channel must stay within 4 of the vertex colour 80, 120, 60
                            // (red in the low byte, blue in the third) and within 1 of the frame 0
                            // sample. The message also carries the shader's SurfaceLight and first
                            // two DetailRange values.
                            if (Math.abs((rgb & 0xFF) - 80) > 4
                                    || Math.abs(((rgb >> 8) & 0xFF) - 120) > 4
                                    || Math.abs(((rgb >> 16) & 0xFF) - 60) > 4
                                    || Math.abs((rgb & 0xFF) - (old & 0xFF)) > 1
                                    || Math.abs(((rgb >> 8) & 0xFF)
                                    - ((old >> 8) & 0xFF)) > 1
                                    || Math.abs(((rgb >> 16) & 0xFF)
                                    - ((old >> 16) & 0xFF)) > 1) {
                                throw new IllegalStateException(
                                        "Unresolved terrain grain crawls during movement: "
                                                + "frame=" + frame
                                                + " x=" + x + " y=" + y
                                                + " pixel="
                                                + Integer.toHexString(rgb)
                                                + " baseline="
                                                + Integer.toHexString(old)
                                                + " light="
                                                + shader.getUniform("SurfaceLight")
                                                .getFloatBuffer().get(0)
                                                + " range="
                                                + shader.getUniform("DetailRange")
                                                .getFloatBuffer().get(0)
                                                + "," + shader.getUniform("DetailRange")
                                                .getFloatBuffer().get(1));
                            }
                        }
                    }
                }
            }
            StellarAscent.LOGGER.info(
                    "TERRAIN MOTION FILTER PASSED: eight sub-block camera shifts retain identical distant material colour");
        } finally {
            // Runs even after a failed check: releases the target, rebinds the main target and
            // turns depth testing and culling back on.
            VertexBuffer.unbind();
            target.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            HugeSurfaceRenderer.backgroundShader();
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
        }
    }

    private TerrainMaterialDetail() {}
}
