/*
 * Runs a client self-test of the real glare renderer against an offscreen target and throws
 * IllegalStateException at the first broken expectation. It does nothing unless a system property
 * is set. Before each draw, seed writes known color and depth into the target. picture then draws
 * one glare pass and reads back the image and the history's visibility texel. validate chains
 * these cases through occlusion, gating, smoothing, per-camera history isolation, resize, state
 * restoration after normal and failing draws, texture cleanup and timing. It finishes by logging a
 * summary, and its finally block releases targets and restores depth-clear and pixel-pack state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

final class SolarGlareValidation {
    /**
     * energy is the sum of the three color bytes over every pixel, lit counts pixels whose sum is
     * nonzero, centroidX is the energy-weighted mean of normalized pixel-center x in 0..1, and
     * visibility is the 0..255 value read from the history's visibility texel.
     */
    private record Picture(long energy, int lit, double centroidX, int visibility) {}

    static void validate() {
        // Boolean.getBoolean reads a JVM system property, so the test runs only when that property
        // is exactly "true" and the renderer is enabled.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation") || !SolarGlareRenderer.ENABLED) return;
        // The test runs only after the renderer has drawn at least one production frame and only
        // while no GPU frame timing is in progress, so its own draws cannot disturb those timings.
        if (GpuFrameTimings.measuring() || !SolarGlareRenderer.available() || SolarGlareRenderer.observedFrames == 0L) {
            throw new IllegalStateException("Glare proof requires the actual enabled post-world renderer, outside timing");
        }
        // Saved because seed changes the depth clear value, and the finally block puts it back.
        double oldDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        TextureTarget scene = null;
        SolarGlareRenderer.History main = null, remote = null;
        // Counts passed case groups for the final log; the smooth-reopen/cut pair and the
        // two-camera pair each add one.
        int cases = 0;
        long openEnergy = 0;
        SolarGlareState incoming = new SolarGlareState();
        // Constructing PixelPack resets pack state to defaults so every screenshot and depth
        // readback gets tightly packed rows; closing it in finally restores the caller's values.
        PixelPack pack = new PixelPack();
        try {
            // Starts from a known baseline: texture unit 0, no scissor or stencil, all four color
            // channels writable.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.disableScissor();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.colorMask(true, true, true, true);
            scene = new TextureTarget(256, 144, true, Minecraft.ON_OSX);
            main = new SolarGlareRenderer.History();
            remote = new SolarGlareRenderer.History();
            // The edge case moves the first coordinate to 0.5, matching seed's half-width depth
            // split, and the offscreen case moves it to 1.4.
            SolarGlareMath.Projection sun = new SolarGlareMath.Projection(0.67, 0.64, 0.005, 1.0);

            // Far depth 1.0 everywhere, full strength and reopen rate 1.0: the sun must light more
            // than 100 pixels and reach full visibility 255.
            Picture open = picture(scene, main, sun, 1.0, 1.0, false, 1.0f, true);
            openEnergy = open.energy;
            require(open.lit > 100 && open.visibility == 255, "Open sky did not exercise glare geometry"); cases++;
            // Resetting between cases keeps visibility from one case from leaking into the next.
            main.reset();
            Picture near = picture(scene, main, sun, 1.0, 0.25, false, 1.0f, true);
            require(near.energy == 0 && near.visibility == 0, "Glare leaked through near opaque depth: " + witness(scene, main, near)); cases++;
            main.reset();
            // 0.99999994 is the largest float below 1.0, so geometry only just nearer than the
            // cleared far plane must still count as opaque.
            Picture far = picture(scene, main, sun, 1.0, 0.99999994, false, 1.0f, true);
            require(far.energy == 0 && far.visibility == 0, "Glare leaked through far opaque depth beyond the decorative star projection: " + witness(scene, main, far)); cases++;
            main.reset();
            // The right half is cleared to 0.25 and the sun sits on the split, so only some of the
            // nine depth samples are open; both visibility and energy must land strictly between
            // zero and the open-sky values.
            Picture edge = picture(scene, main, new SolarGlareMath.Projection(0.5, 0.64, 0.005, 1.0), 1.0, 1.0, true, 1.0f, true);
            require(edge.visibility > 0 && edge.visibility < 255 && edge.energy > 0 && edge.energy < open.energy, "Nine-sample edge visibility was not partial"); cases++;
            main.reset();
            Picture off = picture(scene, main, new SolarGlareMath.Projection(1.4, 0.5, 0.005, 1.0), 1.0, 1.0, false, 1.0f, true);
            require(off.energy == 0, "Offscreen sun leaked glare"); cases++;
            main.reset();
            // Each gate case passes a strength computed by SolarGlareMath.transmission in place of
            // 1.0 and expects no glare at all.
            Picture cloud = picture(scene, main, sun, SolarGlareMath.transmission(0.8, 0.005, 1.0, 0.0, 0.0, 0.0), 1.0, false, 1.0f, true);
            require(cloud.energy == 0, "Opaque cloud gate leaked glare"); cases++;
            main.reset();
            Picture night = picture(scene, main, sun, SolarGlareMath.transmission(-0.5, 0.005, 1.0, 1.0, 0.0, 0.0), 1.0, false, 1.0f, true);
            require(night.energy == 0, "Night horizon gate leaked glare"); cases++;
            main.reset();
            Picture eclipse = picture(scene, main, sun, SolarGlareMath.transmission(0.8, 0.005, 0.0, 1.0, 0.0, 0.0), 1.0, false, 1.0f, true);
            require(eclipse.energy == 0, "Body eclipse gate leaked glare"); cases++;
            main.reset();
            Picture weather = picture(scene, main, sun, SolarGlareMath.transmission(0.8, 0.005, 1.0, 0.7, 0.8, 0.6), 1.0, false, 1.0f, true);
            // Integer division makes the limit 5% of open energy; for example, an openEnergy of
            // 200,000 allows at most 9,999.
            require(weather.energy < openEnergy / 20, "Heavy weather did not attenuate glare"); cases++;
            main.reset();
            // No reset between these frames: with a reopen rate of 0.15, visibility must climb
            // over two frames yet stay below 255, and then a fully occluded frame must drop it to
            // 0 at once, even with a slower rate.
            Picture first = picture(scene, main, sun, 1.0, 1.0, false, 0.15f, true);
            Picture second = picture(scene, main, sun, 1.0, 1.0, false, 0.15f, true);
            require(first.visibility > 0 && first.visibility < second.visibility && second.visibility < 255, "Visibility did not reopen smoothly");
            Picture shut = picture(scene, main, sun, 1.0, 0.25, false, 0.01f, true);
            require(shut.visibility == 0 && shut.energy == 0, "Opaque visibility did not cut immediately"); cases++;

            remote.reset();
            // remote is a separate history; its first frame is occluded and must read 0 even
            // though main was just partly open.
            Picture remoteClosed = picture(scene, remote, new SolarGlareMath.Projection(0.3, 0.6, 0.005, 1.0), 1.0, 0.25, false, 1.0f, true);
            require(remoteClosed.visibility == 0, "Remote history inherited main exposure");
            main.reset();
            Picture mainOpen = picture(scene, main, sun, 1.0, 1.0, false, 1.0f, true);
            Picture remoteOpen = picture(scene, remote, new SolarGlareMath.Projection(0.3, 0.6, 0.005, 1.0), 1.0, 1.0, false, 1.0f, true);
            // The main sun sits at 0.67 and the remote one at 0.3, so the main image's energy
            // centroid must lie more than 0.15 further right; a shared history or projection would
            // pull them together.
            require(mainOpen.centroidX > remoteOpen.centroidX + 0.15, "Camera projection or history leaked between views"); cases++;

            scene.resize(192, 108, Minecraft.ON_OSX);
            // The history is prepared at the old size and then at the new one, with the third
            // argument advanced by 10,000,000; after the size change its visibility must be 0.
            main.prepare(256, 144, 1_000_000_000L);
            main.prepare(192, 108, 1_010_000_000L);
            require(visibility(main) == 0, "Viewport resize retained old visibility");
            Picture resized = picture(scene, main, sun, 1.0, 1.0, false, 1.0f, true);
            require(resized.energy > 0 && resized.visibility == 255, "Resized glare failed"); cases++;

            seed(scene, 1.0, false);
            scene.bindWrite(true);
            // The expected signature is taken before the failing draw so it reflects the state the
            // caller left bound.
            SolarGlareState expected = new SolarGlareState();
            Map<String, Object> signature = expected.signature();
            boolean injected = false;
            try {
                // The flag makes draw throw an IllegalStateException whose message contains
                // "Injected glare"; if draw returns normally, injected stays false and the require
                // below fails.
                SolarGlareRenderer.injectFailure(true);
                try (SolarGlareState state = new SolarGlareState()) {
                    SolarGlareRenderer.draw(scene, main, sun, 1.0, 16770229, 1.0f, state);
                }
            } catch (IllegalStateException failure) {
                injected = failure.getMessage().contains("Injected glare");
            } finally {
                // Cleared at once so later draws in this run are not affected.
                SolarGlareRenderer.injectFailure(false);
            }
            require(injected, "Glare failure injection did not run");
            try (SolarGlareState after = new SolarGlareState()) {
                require(signature.equals(after.signature()), "Glare failure changed GL or Java binding state");
            }
            expected.close();
            cases++;

            scene.bindWrite(true);
            RenderSystem.enableBlend();
            // Deliberately unusual inherited state: MAX blending on color, a viewport and scissor
            // inset from the edges, only red and blue writable, and stencil on; draw must hand all
            // of it back unchanged.
            RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ZERO, GL11.GL_ONE);
            GL20.glBlendEquationSeparate(GL14.GL_MAX, GL14.GL_FUNC_ADD);
            RenderSystem.viewport(3, 2, scene.width - 6, scene.height - 4);
            RenderSystem.enableScissor(5, 4, scene.width - 10, scene.height - 8);
            RenderSystem.colorMask(true, false, true, false);
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            try (SolarGlareState before = new SolarGlareState()) {
                Map<String, Object> signature2 = before.signature();
                try (SolarGlareState state = new SolarGlareState()) {
                    SolarGlareRenderer.draw(scene, main, sun, 1.0, 16770229, 1.0f, state);
                }
                try (SolarGlareState after = new SolarGlareState()) {
                    require(signature2.equals(after.signature()), "Glare did not restore inherited viewport/stencil/scissor/masks/blend state");
                }
            }
            cases++;

            // Returns to plain state before resizing to 2560x1440 for the cost measurement.
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            scene.resize(2560, 1440, Minecraft.ON_OSX);
            main.reset();
            // Passing false skips the state-signature capture.
            picture(scene, main, sun, 1.0, 1.0, false, 1.0f, false);
            measure(scene, main, sun);
            try (NativeImage screenshot = Screenshot.takeScreenshot(scene)) {
                screenshot.writeToFile(Path.of("../../work/update073-solar-glare-shader.png"));
            }
            // The ids are read before close because main is nulled afterward; glIsTexture must
            // then report both as deleted.
            int firstTexture = main.previous.getColorTextureId();
            int secondTexture = main.current.getColorTextureId();
            main.close();
            // Nulling main keeps the finally block from closing it a second time.
            main = null;
            require(!GL11.glIsTexture(firstTexture) && !GL11.glIsTexture(secondTexture), "Glare history leaked texture ownership"); cases++;

            SolarGlareRenderer.requestScreenshot();
            StellarAscent.LOGGER.info("SOLAR GLARE GPU/STATE PARITY PASSED: {} actual shader cases; openSkyEnergy={} near/far opaque depth, partial edge, cloud/night/eclipse/weather, offscreen, immediate cut/smooth reopen, two isolated cameras, resize, injected failure, inherited state and texture cleanup; productionFrames={} sceneDraws={}; 1px nine-depth samples plus bounded analytic quad, zero gameplay CPU pixel reads",
                    cases, openEnergy, SolarGlareRenderer.observedFrames, SolarGlareRenderer.draws);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot save glare shader QA", failure);
        } finally {
            // Repeated here so an exception thrown anywhere in the test cannot leave failure
            // injection on.
            SolarGlareRenderer.injectFailure(false);
            if (main != null) main.close();
            if (remote != null) remote.close();
            if (scene != null) scene.destroyBuffers();
            RenderSystem.clearDepth(oldDepth);
            pack.close();
            incoming.close();
        }
    }

    /**
     * Draws exactly one glare frame over freshly seeded depth and checks that the draw left depth
     * unchanged and, when stateProof is set, that bound GL state is unchanged. It then reduces the
     * readback into a Picture and asserts that every pixel stayed fully opaque.
     */
    private static Picture picture(TextureTarget scene, SolarGlareRenderer.History history,
            SolarGlareMath.Projection sun, double strength, double depth, boolean edge, float reopen, boolean stateProof) {
        seed(scene, depth, edge);
        // Captured before drawing so any depth write by the glare pass shows up as an array
        // mismatch.
        float[] beforeDepth = depth(scene);
        scene.bindWrite(true);
        Map<String, Object> expected = null;
        if (stateProof) try (SolarGlareState state = new SolarGlareState()) { expected = state.signature(); }
        try (SolarGlareState state = new SolarGlareState()) {
            SolarGlareRenderer.draw(scene, history, sun, strength, 16770229, reopen, state);
        }
        if (stateProof) try (SolarGlareState after = new SolarGlareState()) {
            require(expected.equals(after.signature()), "Glare changed caller render state");
        }
        require(Arrays.equals(beforeDepth, depth(scene)), "Glare modified physical scene depth");
        long energy = 0;
        int lit = 0;
        double xSum = 0.0;
        try (NativeImage image = Screenshot.takeScreenshot(scene)) {
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int pixel = image.getPixelRGBA(x, y);
                    // Sums the three low bytes (the color channels), giving 0..765 per pixel; for
                    // example, channels 10, 20 and 30 add 60 to energy and, at x=127 of width 256,
                    // add 60*127.5/256, about 29.9, to xSum.
                    int value = (pixel & 0xFF) + ((pixel >> 8) & 0xFF) + ((pixel >> 16) & 0xFF);
                    energy += value;
                    if (value > 0) lit++;
                    xSum += value * (x + 0.5) / image.getWidth();
                    // The alpha byte is the top byte, so an unsigned shift is used; seed clears
                    // alpha to 1, which reads back as 255.
                    require((pixel >>> 24) == 255, "Glare changed opaque scene alpha");
                }
            }
        }
        // The centroid falls back to 0 when nothing is lit, which avoids a division by zero.
        return new Picture(energy, lit, energy == 0 ? 0.0 : xSum / energy, visibility(history));
    }

    private static int visibility(SolarGlareRenderer.History history) {
        // Only texel (0,0) of the previous history target is read, and its low byte is taken as
        // visibility.
        try (NativeImage pixel = Screenshot.takeScreenshot(history.previous)) {
            return pixel.getPixelRGBA(0, 0) & 0xFF;
        }
    }

    /**
     * Measures draw cost. It runs 24 warmup draws, then records GPU timestamps, wall time and
     * thread CPU time around 96 draws and divides by 96e6 to get milliseconds per pass. For
     * example, 48,000,000 GPU ns gives 0.5 ms.
     */
    private static void measure(TextureTarget scene, SolarGlareRenderer.History history, SolarGlareMath.Projection sun) {
        seed(scene, 1.0, false);
        scene.bindWrite(true);
        for (int i = 0; i < 24; i++) {
            try (SolarGlareState state = new SolarGlareState()) {
                SolarGlareRenderer.draw(scene, history, sun, 1.0, 16770229, 1.0f, state);
            }
        }
        // glFinish drains queued warmup and seed work so none of it falls inside the measured
        // window.
        seed(scene, 1.0, false); scene.bindWrite(true); GL11.glFinish();
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        // Thread CPU time is reported as -1 when the JVM cannot supply it.
        boolean available = cpu.isCurrentThreadCpuTimeSupported() && cpu.isThreadCpuTimeEnabled();
        int query = GL15.glGenQueries();
        int end = GL15.glGenQueries();
        long cpuStart = available ? cpu.getCurrentThreadCpuTime() : -1L;
        long started = System.nanoTime();
        try {
            GL33.glQueryCounter(query, GL33.GL_TIMESTAMP);
            for (int i = 0; i < 96; i++) {
                try (SolarGlareState state = new SolarGlareState()) {
                    SolarGlareRenderer.draw(scene, history, sun, 1.0, 16770229, 1.0f, state);
                }
            }
            GL33.glQueryCounter(end, GL33.GL_TIMESTAMP);
            long wall = System.nanoTime() - started;
            long cpuNanos = available ? cpu.getCurrentThreadCpuTime() - cpuStart : -1L;
            // Fetching GL_QUERY_RESULT blocks until both timestamps are available, so the
            // difference covers all 96 submitted draws.
            long gpu = GL33.glGetQueryObjectui64(end, GL15.GL_QUERY_RESULT) - GL33.glGetQueryObjectui64(query, GL15.GL_QUERY_RESULT);
            StellarAscent.LOGGER.info("SOLAR GLARE DRAW COST: {}x{} private actual GPU target;24 warmup+96 measured two-draw passes including full state capture/restoration; threadCpuMsPerPass={} submissionWallMsPerPass={} gpuElapsedMsPerPass={}; GPU timestamps include submission gaps; post-timing diagnostic only, shared machine, no per-game queries or pixel reads",
                    scene.width, scene.height, cpuNanos < 0 ? -1.0 : cpuNanos / 96.0e6, wall / 96.0e6, gpu / 96.0e6);
        } finally {
            GL15.glDeleteQueries(query);
            GL15.glDeleteQueries(end);
        }
        // One final draw on freshly seeded depth leaves the target holding a single glare frame
        // for the screenshot saved in validate.
        seed(scene, 1.0, false); scene.bindWrite(true);
        try (SolarGlareState state = new SolarGlareState()) {
            SolarGlareRenderer.draw(scene, history, sun, 1.0, 16770229, 1.0f, state);
        }
    }

    /**
     * Clears the target to opaque black with the given depth. With edge set, it clears the right
     * half, from width/2 to the full width, to depth 0.25; at width 256 that is x 128..255. It
     * ends with clear depth 1.0, which later clears expect.
     */
    private static void seed(TextureTarget scene, double depth, boolean edge) {
        scene.bindWrite(true);
        RenderSystem.disableScissor();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        scene.setClearColor(0,0,0,1); scene.clear(Minecraft.ON_OSX);
        scene.bindWrite(true); RenderSystem.clearDepth(depth); RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        if (edge) {
            // Using width - width/2 as the span covers the last column even when the width is odd.
            RenderSystem.enableScissor(scene.width / 2, 0, scene.width - scene.width / 2, scene.height);
            RenderSystem.clearDepth(0.25); RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            RenderSystem.disableScissor();
        }
        RenderSystem.clearDepth(1.0);
    }

    /**
     * Reads the whole depth buffer as floats, for example 256*144 = 36,864 values, and restores
     * the previous read-framebuffer binding even if the read fails.
     */
    private static float[] depth(TextureTarget scene) {
        int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        FloatBuffer buffer = MemoryUtil.memAllocFloat(scene.width * scene.height);
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scene.frameBufferId);
            GL11.glReadPixels(0, 0, scene.width, scene.height, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, buffer);
            float[] values = new float[buffer.remaining()];
            buffer.get(values);
            return values;
        } finally {
            MemoryUtil.memFree(buffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
        }
    }

    private static String witness(TextureTarget scene, SolarGlareRenderer.History history, Picture result) {
        // Starting with the minimum at 1.0 and the maximum at 0.0 means any depth in 0..1 moves
        // both bounds.
        float minimum = 1.0f, maximum = 0.0f;
        for (float value : depth(scene)) {
            minimum = Math.min(minimum, value);
            maximum = Math.max(maximum, value);
        }
        // Raw bit patterns are included because values very close to 1.0 can print identically as
        // decimals.
        return result + " depthRange=" + minimum + ".." + maximum + " depthRaw=" + Integer.toHexString(Float.floatToRawIntBits(minimum))
                + ".." + Integer.toHexString(Float.floatToRawIntBits(maximum)) + " sceneFbo=" + scene.frameBufferId
                + " sceneDepth=" + scene.getDepthTextureId() + " previousVisibility=" + history.previous.getColorTextureId()
                + " currentVisibility=" + history.current.getColorTextureId();
    }

    // Saves the pixel pack state, resets it to defaults and restores the saved values on close.
    private static final class PixelPack implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so these hold the caller's values
         * from before the reset.
         */
        private final int buffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        private final int alignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        private final int row = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        private final int rows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        private final int pixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        private final int swap = GL11.glGetInteger(GL11.GL_PACK_SWAP_BYTES);

        PixelPack() {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, 0);
        }

        @Override public void close() {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, alignment);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, row);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, rows);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, pixels);
            GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, swap);
        }
    }

    /**
     * Every check in this class fails through this one exception type with a descriptive message.
     */
    private static void require(boolean test, String message) {
        if (!test) throw new IllegalStateException(message);
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private SolarGlareValidation() {}
}
