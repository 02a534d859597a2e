/*
 * Renders a layer into a cached offscreen colour-and-depth target and, on close, composites it
 * over whatever framebuffer was bound when it began. The constructor saves the framebuffer
 * bindings, viewport, texture, colour mask and several enable flags. It reuses or replaces a
 * target keyed by viewport size, and decides from a static record of pass, framebuffer and frame
 * id whether to clear it. Callers use it as try-with-resources: begin, draw, close, where close
 * restores the saved state around a full-screen textured quad. mainColor and captureMain expose
 * the last target when it was drawn for the main render target, and validate is a GPU self-test of
 * occlusion, lighting and near clipping.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class TerrainBackdrop implements AutoCloseable {
    /**
     * Target of the current or latest backdrop, taken from targets.
     */
    private static TextureTarget target;
    /**
     * Access-ordered, so iteration starts at the least recently used size; the constructor trims
     * it to three targets and destroys the GPU buffers of each one it evicts.
     */
    private static final LinkedHashMap<Long, TextureTarget> targets =
            new LinkedHashMap<>(4, 0.75F, true);
    private static VertexBuffer screen;
    /**
     * Record of the last begin: pass object, draw framebuffer and frame id. A later begin with the
     * same three values draws onto the existing contents instead of clearing, so several draws in
     * one pass share colour and depth.
     */
    private static Object lastPass;
    private static int lastDraw;
    private static long lastFrame = -1L;
    /**
     * Bindings, viewport, texture and capability flags captured at construction and put back by
     * close.
     */
    private final int draw;
    private final int read;
    private final int texture;
    private final int[] viewport = new int[4];
    private final boolean stencil;
    private final boolean blend;
    private final boolean clip;
    private final boolean cull;
    private final boolean depth;
    private final boolean depthWrite;
    /**
     * Bit mask that close decodes as 1 red, 2 green, 4 blue, 8 alpha.
     */
    private final int colorWrites;
    /**
     * Set only by beginIsolated; makes close forget the pass record.
     */
    private boolean isolated;

    private TerrainBackdrop(Object pass) {
        draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        texture = RenderSystem.getShaderTexture(0);
        // The mask is read before all four channels are forced writable, so the layer always
        // writes alpha as well.
        colorWrites = SkyLayerClear.fullWrites();
        RenderSystem.colorMask(true, true, true, true);
        stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        blend = GL11.glIsEnabled(GL11.GL_BLEND);
        clip = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
        cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Clip distance 0 stays off while drawing into the backdrop, and close turns it back on
        // only if it was on.
        GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
        // A new target is looked up only when the cached one does not match the current viewport
        // size.
        if (target == null || target.width != viewport[2]
                || target.height != viewport[3]) {
            // Width and height packed into one cache key.
            long size = (long) viewport[2] << 32
                    | (long) viewport[3] & 0xFFFFFFFFL;
            // Targets are created with a depth buffer, which the depth-tested layer drawing and
            // the occlusion check in validate depend on.
            target = targets.computeIfAbsent(size, key -> new TextureTarget(
                    viewport[2], viewport[3], true, Minecraft.ON_OSX));
            // The entry just looked up is the most recently accessed, so it is never the one
            // removed here.
            while (targets.size() > 3) {
                var oldest = targets.entrySet().iterator();
                var old = oldest.next();
                old.getValue().destroyBuffers();
                oldest.remove();
            }
            // Forgetting the pass forces the new target to be cleared below.
            lastPass = null;
        }
        // Layer drawing runs with depth testing and writing on, blending and stencil off, whatever
        // the caller had set.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        // A null pass, a different pass object, another draw framebuffer or a new frame id clears
        // colour to transparent black and clears depth; otherwise earlier contents are kept. For
        // example, two begin(pass) calls with one pass object in the same frame share one depth
        // buffer.
        if (pass == null || pass != lastPass || draw != lastDraw
                || lastFrame != StellarRenderClock.frameId()) {
            target.setClearColor(0F, 0F, 0F, 0F);
            SkyLayerClear.clear(() -> target.clear(Minecraft.ON_OSX));
        }
        lastPass = pass;
        lastDraw = draw;
        lastFrame = StellarRenderClock.frameId();
        // bindWrite(true) also sets the viewport to the target's full size.
        target.bindWrite(true);
    }

    /**
     * Returns the backdrop colour texture only if the last begin ran while the main render
     * target's framebuffer was bound for drawing and the target still matches the main size;
     * otherwise -1. An isolated close sets lastDraw to -1, which does not match the main
     * framebuffer id.
     */
    static int mainColor() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        return target == null || lastDraw != main.frameBufferId
                || target.width != main.width
                || target.height != main.height
                ? -1
                : target.getColorTextureId();
    }

    /**
     * Fails rather than reading a stale or mismatched target; the caller owns the returned image
     * and must close it.
     */
    static NativeImage captureMain() {
        if (mainColor() < 0) {
            throw new IllegalStateException("No completed main terrain backdrop");
        }
        return captureRgba(target);
    }

    /**
     * Reads mip level 0 of the source's colour texture into a new image that the caller must
     * close.
     */
    static NativeImage captureRgba(RenderTarget source) {
        int texture = GL11.glGetInteger(
                GL11.GL_TEXTURE_BINDING_2D);
        NativeImage pixels = new NativeImage(
                source.width, source.height, false);
        try {
            RenderSystem.bindTexture(source.getColorTextureId());
            pixels.downloadTexture(0, false);
            // GL returns rows bottom first, so the image is flipped to put the top row first.
            pixels.flipY();
            return pixels;
        } catch (Throwable error) {
            pixels.close();
            throw error;
        } finally {
            // The previously bound 2D texture is rebound whether or not the download succeeded.
            RenderSystem.bindTexture(texture);
        }
    }

    /**
     * With no pass object every backdrop starts from a cleared target.
     */
    static TerrainBackdrop begin() {
        return new TerrainBackdrop(null);
    }

    /**
     * Backdrops that share one pass object within one frame and draw framebuffer accumulate into
     * one target.
     */
    static TerrainBackdrop begin(Object pass) {
        return new TerrainBackdrop(pass);
    }

    /**
     * Behaves like begin(), but its close forgets the pass and framebuffer record, so the next
     * begin clears.
     */
    static TerrainBackdrop beginIsolated() {
        TerrainBackdrop layer = new TerrainBackdrop(null);
        layer.isolated = true;
        return layer;
    }

    /**
     * Keeps colour from earlier draws of the same pass but clears the target's depth, so later
     * geometry is not occluded by what came before.
     */
    static TerrainBackdrop beginOptical(Object pass) {
        TerrainBackdrop backdrop = new TerrainBackdrop(pass);
        SkyLayerClear.clear(() -> GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT));
        return backdrop;
    }

    /**
     * Replaces the backdrop with a nearly black opaque colour and clears depth; target.clear ends
     * by unbinding the target, so it is bound again for drawing.
     */
    void caveBackground() {
        target.setClearColor(0.006F, 0.007F, 0.009F, 1F);
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
    }

    @Override
    public void close() {
        // Colour writes are restored before compositing, so the composite writes only the channels
        // the caller had enabled.
        SkyLayerClear.restoreWrites(colorWrites);
        RenderSystem.colorMask((colorWrites & 1) != 0,
                (colorWrites & 2) != 0,
                (colorWrites & 4) != 0,
                (colorWrites & 8) != 0);
        // The caller's framebuffers and viewport come back first so the composite lands on them;
        // stencil is re-enabled before drawing, so the caller's stencil test also clips the
        // composite.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        RenderSystem.viewport(viewport[0], viewport[1],
                viewport[2], viewport[3]);
        if (stencil) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
        }
        // The composite covers everything without depth test or depth write, with culling off and
        // blending set by SkyBlend.over.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        SkyBlend.over();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.setShaderTexture(0, target.getColorTextureId());
        try {
            // Full-screen quad in clip space, built once and kept in the static field; UV 0..1
            // maps the whole target onto corners -1..1, and identity matrices leave the positions
            // unchanged.
            if (screen == null) {
                BufferBuilder b = Tesselator.getInstance().begin(
                        VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
                b.addVertex(-1F, -1F, 0F).setUv(0F, 0F);
                b.addVertex(1F, -1F, 0F).setUv(1F, 0F);
                b.addVertex(1F, 1F, 0F).setUv(1F, 1F);
                b.addVertex(-1F, 1F, 0F).setUv(0F, 1F);
                screen = new VertexBuffer(VertexBuffer.Usage.STATIC);
                screen.bind();
                screen.upload(b.buildOrThrow());
            }
            screen.bind();
            screen.drawWithShader(new Matrix4f(), new Matrix4f(),
                    GameRenderer.getPositionTexShader());
        } finally {
            // Caller state is restored whatever the draw did; blend stays on only if it was on
            // before.
            VertexBuffer.unbind();
            RenderSystem.setShaderTexture(0, texture);
            if (cull) RenderSystem.enableCull();
            else RenderSystem.disableCull();
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            RenderSystem.depthMask(depthWrite);
            if (clip) GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
            if (!blend) RenderSystem.disableBlend();
            // Dropping the record makes the next begin clear and stops mainColor from reporting
            // this target.
            if (isolated) {
                lastPass = null;
                lastDraw = -1;
            }
        }
    }

    /**
     * GPU self-test on a 128x128 target with a 70 degree, square, 0.05 to 8192 projection; each
     * failed check throws IllegalStateException, and finally resets the uniforms, the main target
     * binding and depth state.
     */
    static void validate() {
        Minecraft mc = Minecraft.getInstance();
        TextureTarget output = new TextureTarget(
                128, 128, true, Minecraft.ON_OSX);
        ShaderInstance shader = HugeSurfaceRenderer.backgroundShader();
        Matrix4f projection = new Matrix4f().perspective(
                (float) Math.toRadians(70.0), 1F, 0.05F, 8192F);
        try {
            output.setClearColor(0F, 0F, 0F, 1F);
            output.clear(Minecraft.ON_OSX);
            output.bindWrite(true);
            Object pass = new Object();
            // Both iterations share one pass object and draw framebuffer, so unless the frame id
            // changes, the second begin does not clear and the first quad's depth stays in the
            // target.
            for (int i = 0; i < 2; i++) {
                try (TerrainBackdrop background = begin(pass)) {
                    shader.safeGetUniform("TerrainDepth").set(1F);
                    RenderSystem.disableCull();
                    RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                    // Iteration 0 draws a green quad tilted in depth: left vertices scale by 0.4
                    // to x -200, z -800, right ones by 1.6 to x 800, z -3200, covering about
                    // pixels 41 to 87 of the middle row. Iteration 1 draws a red quad at z -4000
                    // with half-width 2000, covering about pixels 18 to 110.
                    float z = i == 0 ? -2000F : -4000F;
                    float size = i == 0 ? 500F : 2000F;
                    BufferBuilder b = Tesselator.getInstance().begin(
                            VertexFormat.Mode.QUADS,
                            DefaultVertexFormat.POSITION_COLOR);
                    for (float[] p : new float[][] {
                            {-size, -size}, {size, -size},
                            {size, size}, {-size, size}}) {
                        float scale = i == 0 ? (p[0] < 0F ? 0.4F : 1.6F) : 1F;
                        b.addVertex(p[0] * scale, p[1] * scale, z * scale).setColor(
                                i == 0 ? 0 : 255, i == 0 ? 255 : 0, 0, 255);
                    }
                    try (VertexBuffer gpu = new VertexBuffer(
                            VertexBuffer.Usage.STATIC)) {
                        gpu.bind();
                        gpu.upload(b.buildOrThrow());
                        gpu.drawWithShader(new Matrix4f(),
                                projection, shader);
                    }
                    VertexBuffer.unbind();
                }
            }
            try (NativeImage pic = Screenshot.takeScreenshot(output)) {
                int middle = pic.getPixelRGBA(64, 64);
                int edge = pic.getPixelRGBA(20, 64);
                // Passes only when the centre stays green (green at least 220, red at most 20)
                // although red was drawn later, and the sample at x 20, outside the green quad,
                // has red at least 220; red is the low byte of getPixelRGBA and green the next.
                if (((middle >> 8) & 0xFF) < 220
                        || (middle & 0xFF) > 20
                        || ((edge & 0xFF) < 220)) {
                    throw new IllegalStateException(
                            "Distant mountains fail GPU occlusion: "
                                    + Integer.toHexString(middle)
                                    + " / " + Integer.toHexString(edge));
                }
                StellarAscent.LOGGER.info(
                        "TERRAIN GPU OCCLUSION PASSED: near ridge stays opaque over a later distant horizon");
            }

            // With no backdrop and depth testing off, a white quad wide enough to fill the view at
            // every zoom is drawn with the field of view divided by zoom. The centre red value
            // must be within 2 of 255 times SurfaceLight, so at 0.24 only 60 to 63 pass.
            for (float zoom : new float[] {1F, 10F, 1000F}) {
                for (float light : new float[] {0.24F, 1F}) {
                    output.setClearColor(0F, 0F, 0F, 1F);
                    output.clear(Minecraft.ON_OSX);
                    output.bindWrite(true);
                    shader.safeGetUniform("SurfaceLight").set(light);
                    shader.safeGetUniform("TerrainDepth").set(0F);
                    RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                    RenderSystem.disableCull();
                    RenderSystem.disableDepthTest();
                    BufferBuilder b = Tesselator.getInstance().begin(
                            VertexFormat.Mode.QUADS,
                            DefaultVertexFormat.POSITION_COLOR);
                    for (float[] p : new float[][] {
                            {-2F, -2F}, {2F, -2F}, {2F, 2F}, {-2F, 2F}}) {
                        b.addVertex(p[0], p[1], -2F).setColor(255, 255, 255, 255);
                    }
                    Matrix4f zoomProjection = new Matrix4f().perspective(
                            (float) (Math.toRadians(70.0) / zoom),
                            1F, 0.05F, 8192F);
                    try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
                        gpu.bind();
                        gpu.upload(b.buildOrThrow());
                        gpu.drawWithShader(new Matrix4f(), zoomProjection, shader);
                    }
                    VertexBuffer.unbind();
                    try (NativeImage pic = Screenshot.takeScreenshot(output)) {
                        int red = pic.getPixelRGBA(64, 64) & 0xFF;
                        if (Math.abs(red - 255F * light) > 2F) {
                            throw new IllegalStateException(
                                    "Terrain sunlight changed at zoom "
                                            + zoom + ": " + red);
                        }
                    }
                }
            }
            StellarAscent.LOGGER.info(
                    "TERRAIN LIGHTING PASSED: day/night brightness preserved at 1x, 10x and 1000x projection");

            // A red quad at z -0.001 lies in front of the 0.05 near plane, so it must be clipped
            // away and leave red at zero in every pixel.
            output.setClearColor(0F, 0F, 0F, 1F);
            output.clear(Minecraft.ON_OSX);
            output.bindWrite(true);
            shader.safeGetUniform("TerrainDepth").set(1F);
            shader.safeGetUniform("SurfaceLight").set(1F);
            BufferBuilder near = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            for (float[] p : new float[][] {
                    {-1F, -1F}, {1F, -1F}, {1F, 1F}, {-1F, 1F}}) {
                near.addVertex(p[0], p[1], -0.001F)
                        .setColor(255, 0, 0, 255);
            }
            try (VertexBuffer gpu = new VertexBuffer(
                    VertexBuffer.Usage.STATIC)) {
                gpu.bind();
                gpu.upload(near.buildOrThrow());
                gpu.drawWithShader(new Matrix4f(), projection, shader);
            }
            VertexBuffer.unbind();
            try (NativeImage pic = Screenshot.takeScreenshot(output)) {
                for (int x = 0; x < 128; x++) {
                    for (int y = 0; y < 128; y++) {
                        if ((pic.getPixelRGBA(x, y) & 0xFF) > 0) {
                            throw new IllegalStateException(
                                    "Terrain inside near plane leaked into sky");
                        }
                    }
                }
            }
            StellarAscent.LOGGER.info(
                    "TERRAIN NEAR CLIP PASSED: no sky pixels from a tile crossing the camera");
        } finally {
            shader.safeGetUniform("SurfaceLight").set(1F);
            shader.safeGetUniform("TerrainDepth").set(0F);
            output.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }
}
