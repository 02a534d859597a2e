/*
 * Renders a known quad through the horizon shader to check its coverage mask on the GPU. A 2 by 1
 * mask texture with two different texels is bound as HorizonCoverage. A green quad is then drawn
 * twice into an offscreen 128 by 128 target, and pixels left and right of centre are read back
 * each time. In the first pass the last HorizonInfo value is 1, and the left sample must be dark
 * while the right stays green. In the second pass it is 0, and both samples must stay green. Any
 * mismatch throws, and the finally block restores shader and render state either way.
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
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix4f;

final class HorizonMaskValidation {
    private HorizonMaskValidation() {
    }

    static void run(ShaderInstance shader) {
        Minecraft mc = Minecraft.getInstance();
        TextureTarget target = new TextureTarget(128, 128, true, Minecraft.ON_OSX);
        // Filtering is turned off so each half of the quad reads a single texel instead of a blend
        // of both.
        DynamicTexture mask = new DynamicTexture(2, 1, true);
        mask.setFilter(false, false);
        mask.getPixels().setPixelRGBA(0, 0, 0xff0000ff);
        mask.getPixels().setPixelRGBA(1, 0, 0xff000000);
        mask.upload();

        try {
            RenderSystem.disableCull();
            RenderSystem.disableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            shader.safeGetUniform("TerrainDepth").set(0.0F);
            shader.safeGetUniform("SurfaceLight").set(1.0F);
            shader.safeGetUniform("DetailRange").set(0.0F, 0.0F);
            shader.safeGetUniform("CoverageInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
            shader.safeGetUniform("FaceU").set(1.0F, 0.0F, 0.0F);
            shader.safeGetUniform("FaceV").set(0.0F, 0.0F, 1.0F);
            shader.safeGetUniform("HorizonEye").set(4.0F, 0.0F, 100.0F);
            shader.setSampler("HorizonCoverage", mask.getId());
            // With a 70 degree field of view, the quad at depth 10 faces a half-height of about 7.
            // Its half-width of 4 therefore covers roughly 57% of each side, about pixels 28 to
            // 100 of 128, which includes both sample columns 40 and 88.
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 1.0F, 0.05F, 8192.0F);

            for (int pass = 0; pass < 2; pass++) {
                // Clearing to black on each pass makes a hidden fragment read near 0 in the
                // sampled channel.
                target.setClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                shader.safeGetUniform("HorizonInfo").set(4.0F, 10.0F, 0.125F, pass == 0 ? 1.0F : 0.0F);
                BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                        TerrainLodVertex.FORMAT);
                for (float[] p : new float[][]{{-4, -4}, {4, -4}, {4, 4}, {-4, 4}}) {
                    // The shader picks the mask texel from the vertex position, so the left and right
                    // halves sample different mask texels; U carries the quad's y as its height.
                    b.addVertex(p[0], p[1], -10.0F).setColor(0, 255, 0, 255).setUv(p[1], 0.0F);
                }
                try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
                    gpu.bind();
                    gpu.upload(b.buildOrThrow());
                    gpu.drawWithShader(new Matrix4f(), projection, shader);
                }
                VertexBuffer.unbind();
                try (NativeImage image = Screenshot.takeScreenshot(target)) {
                    // Takes bits 8 to 15 of each sampled pixel, the byte the check compares
                    // against the quad's full 255 green.
                    int left = (image.getPixelRGBA(40, 64) >> 8) & 255;
                    int right = (image.getPixelRGBA(88, 64) >> 8) & 255;
                    // The thresholds of 5 and 240 leave room for small rounding in the read-back
                    // values.
                    if ((pass == 0 ? left > 5 : left < 240) || right < 240) {
                        throw new IllegalStateException(
                                "Partial horizon ownership failed: pass=" + pass
                                        + " left=" + left + " right=" + right);
                    }
                }
            }
            StellarAscent.LOGGER.info(
                    "HORIZON PARTIAL TILE GPU MASK PASSED: resident half hidden, unloaded half "
                            + "retained, mask removal restores complete fallback");
        } finally {
            // Runs even after a failure, so the mask uniform and sampler don't stay set on the
            // shader for later draws.
            shader.safeGetUniform("HorizonInfo").set(0.0F, 0.0F, 1.0F, 0.0F);
            shader.setSampler("HorizonCoverage", 0);
            mask.close();
            target.destroyBuffers();
            // Returns drawing to the main target, because the fixture target was the last one
            // bound for writing.
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
        }
    }
}
