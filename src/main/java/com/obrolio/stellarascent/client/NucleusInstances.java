/*
 * Batches black-hole nuclei and draws them as instances of one shared disc mesh in a single draw
 * call. add transforms each centre into view space and packs it with radius and intensity into a
 * native float buffer. flush uploads that buffer as a one-row RGBA32F texture, draws the mesh once
 * per queued nucleus with the nucleus shader, then restores texture and shader state. The mesh,
 * buffer, texture and count are static and shared, and reset frees them. validate renders the same
 * nuclei through this path and through BlackHoleRenderer.nucleus offscreen, then compares the two
 * images.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/** One ring-disc mesh is instanced for black-hole nuclei; each instance reads its data from two texels of a float texture. */
final class NucleusInstances {
    /**
     * Up to 512 nuclei are batched per draw; each slot takes two RGBA float texels, so the data
     * texture is 1024 texels wide and one row high, and the staging buffer holds 4096 floats.
     */
    private static final int SLOTS = 512;
    /**
     * The disc is cut into 12 rings of 32 sectors, 384 quads in all.
     */
    private static final int COLUMNS = 32;
    private static final int BANDS = 12;
    private static final int PIXELS_PER_SLOT = 2;
    private static ShaderInstance shader;
    private static VertexBuffer mesh;
    private static FloatBuffer pixels;
    private static int count;
    /**
     * True once the texture storage exists; reset clears it so the next flush allocates the
     * storage again.
     */
    private static boolean allocated;
    private static final AbstractTexture texture = new AbstractTexture() { @Override public void load(ResourceManager resources) { } };

    static void shader(ShaderInstance value) { shader = value; }
    static boolean available() { return shader != null && !StellarTelescope.active(); }

    static void add(RenderLevelStageEvent event, Vec3 center, double radiusLY, double intensity) {
        // A full batch is drawn before the new slot is written, so count never goes past SLOTS.
        if (count == SLOTS) flush(event);
        // Zero-filled at first use; add never writes the last three floats of each slot's second
        // texel, so they stay zero.
        if (pixels == null) pixels = MemoryUtil.memCallocFloat(SLOTS * PIXELS_PER_SLOT * 4);
        // Centres are stored already in view space, which is why flush passes an identity model
        // matrix.
        Vector3d screen = StellarTelescope.view(event).transformPosition(new Vector3d(center.x, center.y, center.z));
        // Each slot starts 8 floats after the previous one: the third nucleus (count 2) writes at
        // 16 to 20, with x, y, z and radius in the first texel and intensity in the red of the
        // second.
        int at = count++ * PIXELS_PER_SLOT * 4;
        pixels.put(at, (float) screen.x).put(at + 1, (float) screen.y).put(at + 2, (float) screen.z)
                .put(at + 3, (float) radiusLY).put(at + 4, (float) intensity);
    }

    private static void mesh() {
        if (mesh != null) return;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Corners c = 0, 1, 2, 3 run inner-left, outer-left, outer-right, inner-right, so each
        // quad is one ring segment of a unit disc in the z = 0 plane.
        for (int y = 0; y < BANDS; y++) for (int x = 0; x < COLUMNS; x++) for (int c = 0; c < 4; c++) {
            double r = (y + (c == 1 || c == 2 ? 1 : 0)) / (double) BANDS;
            double a = (x + (c >= 2 ? 1 : 0)) * Math.PI * 2 / COLUMNS;
            // Alpha falls with the cube of 1 - r: 115 at the centre, 14 at r = 0.5 and 0 on the
            // rim, under a fixed warm colour.
            b.addVertex((float) (Math.cos(a) * r), (float) (Math.sin(a) * r), 0).setColor(255, 213, 161, (int) (115 * Math.pow(1 - r, 3)));
        }
        mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
        mesh.bind();
        mesh.upload(b.buildOrThrow());
    }

    static void flush(RenderLevelStageEvent event) {
        // Nothing queued means nothing to upload or draw.
        if (count == 0) return;
        mesh();
        // The previous texture-0 binding is kept so it can be restored after the draw.
        int old = RenderSystem.getShaderTexture(0);
        RenderSystem.setShaderTexture(0, texture.getId());
        GlStateManager._bindTexture(texture.getId());
        try (var unpack = new FloatTextureUpload()) {
            // The absolute puts in add leave the buffer position untouched, so it is set here so
            // the upload reads from float 0.
            pixels.position(0).limit(SLOTS * PIXELS_PER_SLOT * 4);
            if (!allocated) {
                // The first upload sizes the texture for all 1024 texels; later uploads replace
                // only the first count * 2 texels.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, SLOTS * PIXELS_PER_SLOT, 1,
                        0, GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
                allocated = true;
                // Nearest filtering makes each fetch return exactly one texel, so values from
                // neighbouring slots never blend.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            } else GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, count * PIXELS_PER_SLOT,
                    1, GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
        }
        SkyBlend.additive();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        shader.setSampler("Nuclei", texture.getId());
        // Identity model matrix because centres are already in view space; projection comes from
        // the stage event.
        shader.setDefaultUniforms(VertexFormat.Mode.QUADS, new Matrix4f(), event.getProjectionMatrix(), Minecraft.getInstance().getWindow());
        mesh.bind();
        shader.apply();
        // 2304 indices draw the 384 quads as two triangles each from the shared sequential quad
        // index buffer, repeated once per queued nucleus.
        GL31.glDrawElementsInstanced(GL11.GL_TRIANGLES, COLUMNS * BANDS * 6, RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS).type().asGLType, 0, count);
        shader.clear();
        VertexBuffer.unbind();
        RenderSystem.setShaderTexture(0, old);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Clearing count makes the next add start over at slot 0.
        count = 0;
    }

    /**
     * Frees the mesh, the native float buffer and the texture id; add and flush rebuild them
     * lazily on next use.
     */
    static void reset() {
        if (mesh != null) { mesh.close(); mesh = null; }
        if (pixels != null) { MemoryUtil.memFree(pixels); pixels = null; }
        texture.releaseId();
        allocated = false;
        count = 0;
    }

    /**
     * Renders 24 nuclei into an offscreen 256x144 target through the instanced path and through
     * BlackHoleRenderer.nucleus, and throws if the two images differ beyond tolerance.
     */
    static void validate(RenderLevelStageEvent event) {
        if (event == null || !available()) throw new IllegalStateException("No nucleus instance validation view");
        Minecraft mc = Minecraft.getInstance();
        TextureTarget scratch = new TextureTarget(256, 144, true, Minecraft.ON_OSX);
        var centers = new ArrayList<Vec3>();
        Matrix4d inverse = StellarTelescope.view(event).invert();
        for (int i = 0; i < 24; i++) {
            // Points are placed 100 units ahead in view space and mapped back to world space, so
            // add's view transform returns them to a 6 by 4 grid spanning x -35..35 and y
            // -22.5..22.5.
            var p = inverse.transformPosition(new Vector3d((i % 6 - 2.5) * 14, (i / 6 - 1.5) * 15, -100));
            centers.add(new Vec3(p.x, p.y, p.z));
        }
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            SkyBlend.additive();
            scratch.setClearColor(0, 0, 0, 1);
            scratch.clear(Minecraft.ON_OSX);
            scratch.bindWrite(true);
            // Radii cycle 3, 5, 7, 9 and intensities go .2 to .8 in steps of .15; index 7 gets
            // radius 9 and intensity .5.
            for (int i = 0; i < centers.size(); i++) add(event, centers.get(i), 3 + i % 4 * 2, .2 + i % 5 * .15);
            // The explicit flush is needed because 24 is below SLOTS, so add never drew on its
            // own.
            flush(event);
            try (NativeImage after = Screenshot.takeScreenshot(scratch)) {
                scratch.clear(Minecraft.ON_OSX);
                scratch.bindWrite(true);
                RenderSystem.setShader(GameRenderer::getPositionColorShader);
                SkyBlend.additive();
                for (int i = 0; i < centers.size(); i++) BlackHoleRenderer.nucleus(event, centers.get(i), 3 + i % 4 * 2, .2 + i % 5 * .15);
                try (NativeImage before = Screenshot.takeScreenshot(scratch)) {
                    int lit = 0, mismatches = 0; double mean = 0;
                    // lit counts pixels where either image has any colour; each of the three low
                    // colour bytes adds its absolute difference to mean, and a pixel whose worst
                    // byte differs by more than 3 counts as a mismatch.
                    for (int y = 0; y < 144; y++) for (int x = 0; x < 256; x++) {
                        int a = after.getPixelRGBA(x, y), b = before.getPixelRGBA(x, y), worst = 0;
                        if ((a & 0xffffff) != 0 || (b & 0xffffff) != 0) lit++;
                        for (int shift : new int[]{0, 8, 16}) {
                            int d = Math.abs(((a >> shift) & 255) - ((b >> shift) & 255));
                            mean += d; worst = Math.max(worst, d);
                        }
                        if (worst > 3) mismatches++;
                    }
                    // Fails on fewer than 100 lit pixels, on mismatches above 1% of lit pixels, or
                    // on an average byte difference above 0.1 over all 110592 channel samples.
                    if (lit < 100 || mismatches > lit * .01 || mean / (256 * 144 * 3) > .1)
                        throw new IllegalStateException("Instanced nuclei changed emission: lit=" + lit + " bad=" + mismatches + " mean=" + mean / (256 * 144 * 3));
                    StellarAscent.LOGGER.info(
                            "NUCLEUS INSTANCE GPU PARITY PASSED: 24 overlapping radii/opacity cases, {} lit pixels, {} edge differences",
                            lit, mismatches);
                }
            }
        } finally {
            // Restores the main target and the default cull, depth and blend state whether the
            // comparison passed or threw.
            scratch.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
        }
    }

}
