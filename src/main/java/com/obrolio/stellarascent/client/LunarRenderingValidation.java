/*
 * Runs GPU and frame-timing checks for the lunar fixture on the client. frame records the longest
 * wall-clock gap between frame starts while server-side timing is being measured. tick first
 * forces uncapped fullscreen at 2560x1440 and waits for the window to match. It then draws a white
 * quad through the background shader, whose coverage samplers point at a texture that has already
 * been closed. It does this at five yaw angles into a 128x128 offscreen target and counts bright
 * pixels. finish logs the timing and throws unless tick passed, enough frames were seen and
 * neither the client gap nor the server budget was exceeded.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.LunarTransitTiming;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.VideoMode;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class LunarRenderingValidation {
    private static boolean validated;
    private static boolean resized;
    private static long previous;
    private static long maxGap;
    private static int frames;
    private static int resizeWait;

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre e) {
        if (!Boolean.getBoolean("stellarascent.hugeClientSmoothLunar")) return;
        if (!LunarTransitTiming.measuring) {
            // Zeroing previous drops the pause between measuring periods; the first frame after
            // measuring resumes only sets a new baseline.
            previous = 0L;
            return;
        }
        long now = System.nanoTime();
        if (previous != 0L) maxGap = Math.max(maxGap, now - previous);
        previous = now;
        frames++;
    }

    static void tick(Minecraft mc) {
        // Set on every call, even after validation, so losing focus does not pause the fixture.
        mc.options.pauseOnLostFocus = false;
        if (validated || !ClientHugeWorld.local() || ClientUniverse.entering()) return;
        // The first eligible call only asks for the video mode and returns; the switch shows up on
        // later ticks.
        if (!resized) {
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(260);
            Window window = mc.getWindow();
            window.setPreferredFullscreenVideoMode(Optional.of(new VideoMode(2560, 1440, 8, 8, 8, 60)));
            if (!window.isFullscreen()) window.toggleFullScreen();
            resized = true;
            return;
        }
        if (mc.getWindow().getWidth() != 2560
                || mc.getWindow().getHeight() != 1440
                || mc.options.renderDistance().get() != 15) {
            // Gives the window up to 99 more mismatching ticks; the 100th throws with the sizes
            // seen. Render distance 15 is required here but not set.
            if (++resizeWait < 100) return;
            throw new IllegalStateException("Lunar fixture framebuffer="
                    + mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight()
                    + " view=" + mc.options.renderDistance().get());
        }

        ShaderInstance shader = HugeSurfaceRenderer.backgroundShader();
        TextureTarget target = new TextureTarget(128, 128, true, Minecraft.ON_OSX);
        // The texture is bound to both coverage samplers and then closed, so the shader draws with
        // sampler ids that no longer have a live texture, which is the retirement case this pass
        // checks.
        DynamicTexture retired = new DynamicTexture(4, 4, false);
        shader.setSampler("Coverage", retired.getId());
        shader.setSampler("HorizonCoverage", retired.getId());
        retired.close();
        shader.safeGetUniform("CoverageInfo").set(0f, 0f, 1f, 1f);
        shader.safeGetUniform("HorizonInfo").set(0f, 0f, 1f, 1f);
        try {
            // A prior graphics error would otherwise be blamed on the draws below, since each
            // angle checks glGetError again.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("Pre-existing graphics error in lunar fixture");
            }
            for (float yaw : new float[]{-35f, -20f, 0f, 20f, 35f}) {
                // The shader is fetched again for each angle.
                shader = HugeSurfaceRenderer.backgroundShader();
                target.setClearColor(0f, 0f, 0f, 0f);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                RenderSystem.disableCull();
                RenderSystem.disableDepthTest();
                RenderSystem.disableBlend();
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                BufferBuilder vertices = Tesselator.getInstance()
                        .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                // A 24-wide quad at depth 128 under a 90° square frustum (45° half-angle) keeps
                // its centre in view even at the ±35° yaws.
                for (float[] p : new float[][]{{-12f, -12f}, {12f, -12f}, {12f, 12f}, {-12f, 12f}}) {
                    vertices.addVertex(p[0], p[1], -128f).setColor(255, 255, 255, 255);
                }
                try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) {
                    gpu.bind();
                    gpu.upload(vertices.buildOrThrow());
                    gpu.drawWithShader(
                            new Matrix4f().rotateY((float) Math.toRadians(yaw)),
                            new Matrix4f().perspective((float) Math.toRadians(90.0), 1f, .05f, 1024f),
                            shader);
                }
                VertexBuffer.unbind();
                int pixels = 0;
                // Counts pixels whose lowest packed byte is above 200, out of 16384 in the target.
                try (NativeImage image = Screenshot.takeScreenshot(target)) {
                    for (int x = 0; x < 128; x++) for (int y = 0; y < 128; y++) {
                        if ((image.getPixelRGBA(x, y) & 0xFF) > 200) pixels++;
                    }
                }
                // Fewer than 100 bright pixels, or a graphics error raised by this draw, fails the
                // angle.
                if (pixels < 100 || GL11.glGetError() != GL11.GL_NO_ERROR) {
                    throw new IllegalStateException(
                            "Planet fallback disappeared after texture retirement at " + yaw + ": " + pixels + " pixels");
                }
            }
            validated = true;
            StellarAscent.LOGGER.info(
                    "LUNAR PLANET GPU PASSED: retired native/horizon textures, five camera angles retain opaque distant shells without graphics errors");
        } finally {
            // Runs on success or failure: frees the offscreen target, rebinds the main framebuffer
            // and restores culling, depth test and depth writes that the loop turned off.
            target.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
        }
    }

    static void finish() {
        StellarAscent.LOGGER.info("LUNAR CLIENT TIMING: {} frames, maximum frame interval {} ms", frames, maxGap / 1_000_000.0);
        // 500_000_000 ns is 500 ms; validated is true only if tick finished all five angles, and
        // the server-side budget comes from LunarTransitTiming.
        if (!validated || frames < 20 || maxGap > 500_000_000L || LunarTransitTiming.overBudget) {
            throw new IllegalStateException("Lunar timing exceeded 250 ms server / 500 ms client: client=" + maxGap / 1_000_000.0);
        }
    }

    private LunarRenderingValidation() {}
}
