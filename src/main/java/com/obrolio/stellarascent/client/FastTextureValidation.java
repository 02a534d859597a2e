/*
 * Renders a full-screen quad through the huge-surface background shader into a 128 by 128
 * off-screen target and reads the pixels back to check a planet's fast surface textures. Three
 * passes draw a flat reference, a textured image, and a textured image shifted by 16. The two
 * textured images must match exactly, and the textured image must differ from the flat one in
 * enough pixels while keeping a similar mean. For airless planets, a further draw compares the
 * centre pixel with the averaged surface-block sprite. The finally block closes the images and
 * restores render state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeTerrainGenerator;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** GPU check that fast surface textures add native texture detail at a stable world phase. */
final class FastTextureValidation {
    static void run(int planet) {
        Minecraft mc = Minecraft.getInstance();
        ShaderInstance shader = HugeSurfaceRenderer.backgroundShader();
        // Colour and depth target whose 128 size matches the pixel loops below.
        TextureTarget target = new TextureTarget(
                128, 128, true, Minecraft.ON_OSX);
        NativeImage flat = null;
        NativeImage textured = null;
        int changed = 0;
        try {
            // Pass 0 overrides PatternInfo to (0, 0, -1, 0) after binding to give the flat
            // reference, pass 1 keeps the bound pattern, and pass 2 binds with an offset of 16.
            for (int pass = 0; pass < 3; pass++) {
                target.setClearColor(0, 0, 0, 0);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                RenderSystem.disableBlend();
                RenderSystem.disableDepthTest();
                RenderSystem.disableCull();
                RenderSystem.depthMask(false);
                RenderSystem.setShaderColor(1, 1, 1, 1);
                // FaceU and FaceV are set to the x and y axes and TerrainDepth to zero before each
                // bind.
                shader.safeGetUniform("FaceU").set(1f, 0f, 0f);
                shader.safeGetUniform("FaceV").set(0f, 1f, 0f);
                shader.safeGetUniform("TerrainDepth").set(0f);
                // The third pass is offset by one 16-block repeat and must match the second.
                FastSurfaceTextures.bind(shader, planet, CubeSurface.Face.TOP,
                        pass == 2 ? 16 : 0, 0);
                if (pass == 0) shader.safeGetUniform("PatternInfo").set(0f, 0f, -1f, 0f);
                shader.safeGetUniform("MaterialTint").set(1f, 1f, 1f, 0f);
                BufferBuilder builder = Tesselator.getInstance().begin(
                        VertexFormat.Mode.QUADS, TerrainLodVertex.FORMAT);
                // Corners at ±1 with identity matrices cover the whole target in clip space.
                for (float[] p : new float[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                    builder.addVertex(p[0], p[1], 0).setColor(90, 140, 80, 255).setUv(0, 0);
                }
                try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
                    gpu.bind();
                    gpu.upload(builder.buildOrThrow());
                    gpu.drawWithShader(new Matrix4f(), new Matrix4f(), shader);
                }
                // The pass 0 and pass 1 images are kept for the comparison in pass 2 and closed in
                // the finally block; the pass 2 image is closed by try-with-resources.
                NativeImage pixels = Screenshot.takeScreenshot(target);
                if (pass == 0) flat = pixels;
                else if (pass == 1) textured = pixels;
                else {
                    try (NativeImage repeated = pixels) {
                        double means = 0, flatMeans = 0;
                        for (int x = 0; x < 128; x++) for (int y = 0; y < 128; y++) {
                            int a = flat.getPixelRGBA(x, y), b = textured.getPixelRGBA(x, y);
                            // A single pixel that differs between the plain and the shifted
                            // textured image fails the test.
                            if (b != repeated.getPixelRGBA(x, y)) {
                                throw new IllegalStateException("Fast textures shifted their world phase");
                            }
                            // The mask drops the top byte, which holds alpha in NativeImage's
                            // packing, so only colour changes count.
                            if ((a & 0x00ffffff) != (b & 0x00ffffff)) changed++;
                            for (int c = 0; c < 3; c++) {
                                // Sums the three low bytes, the colour channels, across all 16384
                                // pixels of each image.
                                means += b >>> c * 8 & 255;
                                flatMeans += a >>> c * 8 & 255;
                            }
                        }
                        // Requires at least 300 of the 16384 pixels to change, and the textured
                        // total to stay within 20% of the flat one; for example, totals of 1.1 and
                        // 1.0 million give 1.10, which passes.
                        if (changed < 300 || means / flatMeans < .80 || means / flatMeans > 1.20) {
                            throw new IllegalStateException("Native texture detail/mean missing: "
                                    + changed + " / " + (means / flatMeans));
                        }
                    }
                }
            }
            // The textured image is written into the game directory before the airless check.
            textured.writeToFile(mc.gameDirectory.toPath().resolve("optics028-fast-pattern-" + planet + ".png"));
            StellarAscent.LOGGER.info("FAST OPTICAL TEXTURES PASSED: planet={} {} native-textured pixels, stable world phase; independent of full native chunk completion",
                    planet, changed);

            UniverseCatalog.BodySpec spec = UniverseRegistry.entry(planet).spec();
            PlanetEnvironment env = PlanetEnvironment.of(spec);
            if (env.airless()) {
                // The surface block's map colour becomes the vertex colour of the quad drawn
                // below.
                Block block = HugeTerrainGenerator.surface(env);
                int map = block.defaultBlockState().getMapColor(
                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
                net.minecraft.client.renderer.texture.SpriteContents sprite = mc
                        .getBlockRenderer().getBlockModelShaper().getParticleIcon(block.defaultBlockState())
                        .contents();
                NativeImage texture = sprite.byMipLevel[0];
                // Only the top-left square of the first mip level is averaged.
                int side = Math.min(texture.getWidth(), texture.getHeight());
                double[] expected = new double[3];
                double alpha = 0;
                for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) {
                    int p = texture.getPixelRGBA(x, y);
                    // Each colour is weighted by its alpha and the sum is later divided by the
                    // total alpha, so a pixel with alpha 0 adds nothing.
                    double a = (p >>> 24) / 255.0;
                    alpha += a;
                    for (int c = 0; c < 3; c++) expected[c] += (p >>> c * 8 & 255) * a;
                }
                // Bound with zero offset and PatternInfo (0, 0, -1, 0), the same settings as the
                // flat pass, but drawn with the map colour instead of the fixed green; render
                // states from the loop remain in effect.
                FastSurfaceTextures.bind(shader, planet, CubeSurface.Face.TOP, 0, 0);
                shader.safeGetUniform("PatternInfo").set(0f, 0f, -1f, 0f);
                // Clears before binding, using the transparent clear colour set in the loop.
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                var builder = Tesselator.getInstance()
                        .begin(VertexFormat.Mode.QUADS, TerrainLodVertex.FORMAT);
                for (float[] p : new float[][]{{-1,-1},{1,-1},{1,1},{-1,1}}) {
                    // The map colour packs red in bits 16 to 23, green in bits 8 to 15 and blue in
                    // bits 0 to 7.
                    builder.addVertex(p[0], p[1], 0).setColor(map >> 16 & 255, map >> 8 & 255, map & 255, 255)
                            .setUv(0, 0);
                }
                try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
                    gpu.bind();
                    gpu.upload(builder.buildOrThrow());
                    gpu.drawWithShader(new Matrix4f(), new Matrix4f(), shader);
                }
                for (int c = 0; c < 3; c++) expected[c] /= alpha;
                // For ice, the alpha-weighted ice colour is mixed with the plain stone average
                // tinted by iceBacking, weighted by mean coverage a; for example, a = 0.75 gives
                // 0.75 ice plus 0.25 tinted stone.
                if (block == Blocks.ICE) {
                    NativeImage stone = mc.getBlockRenderer().getBlockModelShaper()
                            .getParticleIcon(Blocks.STONE.defaultBlockState()).contents().byMipLevel[0];
                    int stoneSide = Math.min(stone.getWidth(), stone.getHeight());
                    double[] backing = new double[3];
                    for (int y = 0; y < stoneSide; y++) for (int x = 0; x < stoneSide; x++) {
                        int p = stone.getPixelRGBA(x, y);
                        for (int c = 0; c < 3; c++) backing[c] += p >>> c * 8 & 255;
                    }
                    Vector3f light = LocalTerrainLight.iceBacking();
                    double a = alpha / (side * side);
                    for (int c = 0; c < 3; c++) {
                        expected[c] = expected[c] * a + backing[c] / (stoneSide * stoneSide)
                                * light.get(c) * (1 - a);
                    }
                }
                try (NativeImage image = Screenshot.takeScreenshot(target)) {
                    // Only the centre pixel is sampled, and each channel must be within 2 of the
                    // expected value.
                    int pixel = image.getPixelRGBA(64, 64);
                    for (int c = 0; c < 3; c++) {
                        if (Math.abs((pixel >>> c * 8 & 255) - expected[c]) > 2) {
                            throw new IllegalStateException("Distant material still differs from native texture/ice backing");
                        }
                    }
                }
                StellarAscent.LOGGER.info("NATIVE MATERIAL ALBEDO GPU PASSED: {} actual resource-pack appearance RGB {}, {}, {}; map colour removed; translucent crust includes attenuated stone backing",
                        block, expected[0], expected[1], expected[2]);
            }
        } catch (IOException exception) {
            // Wraps an IOException from writeToFile as an unchecked failure.
            throw new IllegalStateException(exception);
        } finally {
            // Runs on success or failure: closes the kept images, disables the fast textures on
            // the shader, unbinds buffers, frees the target, and returns output to the main render
            // target with depth test, culling and depth writes turned back on.
            if (flat != null) flat.close();
            if (textured != null) textured.close();
            FastSurfaceTextures.disable(shader);
            VertexBuffer.unbind();
            target.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
        }
    }

    private FastTextureValidation() {
    }
}
