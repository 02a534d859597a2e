/*
 * Checks that drawing through the observed shader binding gives the same pixels and the same
 * render state as the ordinary per-draw path, and throws IllegalStateException on any difference.
 * run loops over eighteen camera cases and calls replay twice per case, with observed false and
 * then true, each into its own off-screen target, reading colour and depth back through pixels
 * after each replay. State records GL bindings, RenderSystem values and static binding caches into
 * an ordered map that can be compared and restored, while ShaderSnapshot saves the shader's
 * samplers and uniform buffers. Both replays start from the same captured State, and run's finally
 * block puts uniforms, matrices and that State back.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
final class ObservedShaderBindingValidation {

    /**
     * Must be called on the render thread with the shader the fixture picked; it returns normally
     * only when all eighteen cases match, otherwise it throws and describes the first case that
     * differed.
     */
    static void run(
            RenderLevelStageEvent source,
            HugeSurfaceFrame frame,
            Vector3d cameraOrigin,
            ShaderInstance original
    ) {
        // Goes ahead only when both system properties are "true" and GPU frame timing is not
        // running, so these extra draws never fall inside a timed frame.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
                || !Boolean.getBoolean("stellarascent.hugeClientPerformance")
                || GpuFrameTimings.measuring()) {
            throw new IllegalStateException("Observed shader parity requires the post-timing fixture");
        }
        RenderSystem.assertOnRenderThread();
        // The cases below rotate and zoom the event's own matrices, so a precise telescope camera
        // would not be the camera these cases assume.
        if (StellarTelescope.precise()) {
            throw new IllegalStateException("Observed shader angle proof requires the fixture's ordinary camera");
        }
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget reference = minecraft.getMainRenderTarget();
        // Captured before anything here changes GL state; every replay restores it so both paths
        // start the same way, and the finally block restores it last.
        State incoming = State.capture();
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        // The candidate must be non-null and accepted by ObservedShaderBinding.allowed, or the
        // comparison would not test the observed path at all.
        if (original == null
                || !ObservedShaderBinding.allowed(original, true)) {
            throw new IllegalStateException("Observed shader parity did not exercise the eligible candidate");
        }
        // Taken before any replay writes uniforms, so the finally block can put the shader back as
        // it was.
        ShaderSnapshot uniforms = new ShaderSnapshot(original);
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // An identity model-view matrix is pushed so only the per-case event matrices affect the
        // draws; the finally block pops it and re-applies.
        modelView.pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        TextureTarget expectedTarget = null;
        TextureTarget actualTarget = null;
        ByteBuffer expectedColor = null;
        ByteBuffer actualColor = null;
        ByteBuffer expectedDepth = null;
        ByteBuffer actualDepth = null;
        // Buffer size in bytes, with four bytes per pixel for both RGBA colour and float depth;
        // for 1920x1080 this is 8,294,400. multiplyExact throws ArithmeticException instead of
        // wrapping if the size overflows an int.
        int pixels = Math.multiplyExact(
                Math.multiplyExact(reference.width, reference.height), 4);
        int validatedCases = 0;
        long originalDraws = 0L;
        long changedDepthPixels = 0L;
        try {
            expectedTarget = new TextureTarget(
                    reference.width, reference.height, true, Minecraft.ON_OSX);
            actualTarget = new TextureTarget(
                    reference.width, reference.height, true, Minecraft.ON_OSX);
            expectedColor = MemoryUtil.memAlloc(pixels);
            actualColor = MemoryUtil.memAlloc(pixels);
            expectedDepth = MemoryUtil.memAlloc(pixels)
                    .order(ByteOrder.nativeOrder());
            actualDepth = MemoryUtil.memAlloc(pixels)
                    .order(ByteOrder.nativeOrder());
            // Two depth modes, three camera variants and three zoom levels give 2 x 3 x 3 = 18
            // cases, and validatedCases counts them.
            for (boolean nativeDepth : new boolean[] { false, true }) {
                for (int variant = 0; variant < 3; variant++) {
                    // Zoom scales the projection's x and y factors, so 1.7 magnifies the view and
                    // 0.8 widens it.
                    for (float zoom : new float[] { 0.8F, 1.0F, 1.7F }) {
                        Matrix4f eventView =
                                new Matrix4f(source.getModelViewMatrix());
                        Vector3d eventOrigin = new Vector3d(cameraOrigin);
                        // Variant 0 keeps the event camera; variants 1 and 2 tilt the view
                        // slightly and move the origin by a fixed offset, so nonzero camera
                        // translations are tested as well.
                        if (variant == 1) {
                            eventView.rotateX(-0.035F).rotateY(0.025F);
                            eventOrigin.add(13.25D, 5.5D, -9.75D);
                        }
                        if (variant == 2) {
                            eventView.rotateX(0.045F).rotateY(-0.025F);
                            eventOrigin.add(-11.5D, 7.25D, 6.75D);
                        }
                        Matrix4f eventProjection =
                                new Matrix4f(source.getProjectionMatrix());
                        eventProjection
                                .m00(eventProjection.m00() * zoom)
                                .m11(eventProjection.m11() * zoom);
                        // A fresh PoseStack is filled with copies of the event's pose and normal
                        // matrices, so the replays never change the event's own stack.
                        PoseStack pose = new PoseStack();
                        pose.last().pose().set(source.getPoseStack().last().pose());
                        pose.last().normal().set(source.getPoseStack().last().normal());
                        // A new event is built with the changed view and projection and everything
                        // else copied from the incoming event.
                        RenderLevelStageEvent eventSource = new RenderLevelStageEvent(
                                source.getStage(), source.getLevelRenderer(), pose,
                                eventView, eventProjection, source.getRenderTick(),
                                source.getPartialTick(), source.getCamera(),
                                source.getFrustum());
                        // The expected pass (observed false) is read back before the actual pass
                        // draws, and each pass has its own target and buffers, so the two results
                        // never overwrite each other.
                        Result expected = replay(
                                expectedTarget, eventSource, frame, eventOrigin,
                                original, incoming, sorting, nativeDepth, false, variant);
                        pixels(expectedTarget, expectedColor, expectedDepth);
                        Result actual = replay(
                                actualTarget, eventSource, frame, eventOrigin,
                                original, incoming, sorting, nativeDepth, true, variant);
                        pixels(actualTarget, actualColor, actualDepth);
                        // The original path must draw at least twice, clear after each draw and
                        // keep nothing. The observed path must match the draw count, keep every
                        // draw and clear once; for example 4 draws need expected clears 4 and
                        // retained 0, and actual retained 4 and clears 1.
                        if (expected.counts.draws() < 2
                                || actual.counts.draws() != expected.counts.draws()
                                || expected.counts.retained() != 0
                                || expected.counts.clears() != expected.counts.draws()
                                || actual.counts.retained() != actual.counts.draws()
                                || actual.counts.clears() != 1) {
                            throw new IllegalStateException(
                                    "Observed shader parity did not exercise repeated original/candidate draws: "
                                            + expected.counts + " / " + actual.counts);
                        }
                        // Both maps come from the same State constructor, so they have the same
                        // keys in the same order, and equals compares every recorded value.
                        if (!expected.state.values.equals(actual.state.values)) {
                            throw new IllegalStateException(
                                    "Observed shader GL/Java state differs: "
                                            + differences(expected.state.values, actual.state.values));
                        }
                        // ByteBuffer.mismatch returns -1 when the remaining bytes are equal and
                        // otherwise the index of the first byte that differs, which goes into the
                        // message.
                        long colorMismatch = expectedColor.mismatch(actualColor);
                        long depthMismatch = expectedDepth.mismatch(actualDepth);
                        if (colorMismatch != -1L || depthMismatch != -1L) {
                            throw new IllegalStateException(
                                    "Observed shader RGBA/depth differs: nativeDepth="
                                            + nativeDepth + " camera=" + variant
                                            + " zoom=" + zoom
                                            + " colorByte=" + colorMismatch
                                            + " depthByte=" + depthMismatch);
                        }
                        // Counts depth pixels outside the centre block that the draws actually
                        // wrote; only the expected buffer is read because the two were just shown
                        // to be byte-equal.
                        long visible = 0L;
                        for (int y = 0; y < reference.height; y++) {
                            for (int x = 0; x < reference.width; x++) {
                                // The centre third was pre-cleared to a nearer depth and is skipped.
                                boolean occluder = x >= reference.width / 3
                                        && x < reference.width / 3 + reference.width / 3
                                        && y >= reference.height / 3
                                        && y < reference.height / 3 + reference.height / 3;
                                if (occluder) {
                                    continue;
                                }
                                // Row-major index into the float depth buffer from glReadPixels,
                                // where row 0 is the bottom of the image; for width 1000, pixel
                                // (2, 1) starts at byte (1 * 1000 + 2) * 4 = 4008.
                                int offset = (y * reference.width + x) * Float.BYTES;
                                // The background was cleared to depth 1.0, so a value below 1.0
                                // means a fragment passed the depth test there.
                                if (expectedDepth.getFloat(offset) < 1.0F) {
                                    visible++;
                                }
                            }
                        }
                        // A case where nothing is visible would pass the byte comparison without
                        // showing anything, so it is rejected.
                        if (visible == 0L) {
                            throw new IllegalStateException(
                                    "Observed shader parity drew no visible depth: nativeDepth="
                                            + nativeDepth + " camera=" + variant
                                            + " zoom=" + zoom);
                        }
                        // The totals collected here feed only the success log line.
                        validatedCases++;
                        originalDraws += actual.counts.draws();
                        changedDepthPixels += visible;
                    }
                }
            }
            StellarAscent.LOGGER.info(
                    "OBSERVED SHADER BINDING GPU/STATE PARITY PASSED: "
                            + "{}x{} exact RGBA/raw float depth in {} cases, native depth/background, "
                            + "3 translated/rotated cameras, 3 magnifications, {} original and "
                            + "retained-order candidate draws, {} visible depth pixels; all "
                            + "per-draw uniforms/apply hooks retained; final shader clear/program/samplers/VAO/Java caches "
                            + "equal; opt-in={}",
                    reference.width, reference.height, validatedCases, originalDraws,
                    changedDepthPixels, ObservedShaderBinding.enabled());
        } finally {
            // Native memory from memAlloc is not garbage-collected, so each buffer is freed even
            // when a check above has thrown.
            if (expectedColor != null) {
                MemoryUtil.memFree(expectedColor);
            }
            if (actualColor != null) {
                MemoryUtil.memFree(actualColor);
            }
            if (expectedDepth != null) {
                MemoryUtil.memFree(expectedDepth);
            }
            if (actualDepth != null) {
                MemoryUtil.memFree(actualDepth);
            }
            // The nested finally makes sure targets are destroyed and matrices and state are
            // restored even if restoring the uniforms throws.
            try {
                uniforms.restore();
            } finally {
                if (actualTarget != null) {
                    actualTarget.destroyBuffers();
                }
                if (expectedTarget != null) {
                    expectedTarget.destroyBuffers();
                }
                // The pop matches the push made before the try, and re-applying sends the restored
                // model-view to RenderSystem.
                modelView.popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(projection, sorting);
                incoming.restore();
            }
        }
    }

    /**
     * Draw counts from one replay together with the state captured right after it.
     */
    private record Result(
            ObservedTerrainHorizon.BindingReplay counts,
            State state
    ) {}

    /**
     * Draws one pass into target and returns its counts and the state that follows. observed
     * selects the path in ObservedTerrainHorizon.replayBinding, and every other setting here is
     * the same for both passes.
     */
    private static Result replay(
            TextureTarget target,
            RenderLevelStageEvent source,
            HugeSurfaceFrame frame,
            Vector3d cameraOrigin,
            ShaderInstance original,
            State incoming,
            VertexSorting sorting,
            boolean nativeDepth,
            boolean observed,
            int variant
    ) {
        // Restoring the incoming state first means the expected and actual passes start from
        // identical GL and RenderSystem state.
        incoming.restore();
        RenderSystem.disableScissor();
        RenderSystem.depthMask(true);
        RenderSystem.clearDepth(1.0D);
        target.setClearColor(0.137F, 0.191F, 0.227F, 0.73F);
        // Clears colour to the fixed background and depth to 1.0 over the whole target before the
        // scissored clear below.
        target.clear(Minecraft.ON_OSX);
        // Passing true also sets the viewport to the target's size.
        target.bindWrite(true);
        // Scissor box of the centre third; for a 1920x1080 target that is x 640 to 1279 and y 360
        // to 719.
        RenderSystem.enableScissor(
                target.width / 3, target.height / 3,
                target.width / 3, target.height / 3);
        // The centre is cleared to depth 0.35, so with the LEQUAL test set below only fragments at
        // depth 0.35 or nearer can draw there. The clear depth then goes back to 1.0 and the
        // scissor test is switched off.
        RenderSystem.clearDepth(0.35D);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        RenderSystem.clearDepth(1.0D);
        RenderSystem.disableScissor();
        // Each case's projection is applied with the sorting captured in run.
        RenderSystem.setProjectionMatrix(source.getProjectionMatrix(), sorting);
        RenderSystem.setShader(() -> original);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.disableCull();
        // Only variant 2 draws with default blending, so both the blended and the unblended state
        // are compared.
        if (variant == 2) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else {
            RenderSystem.disableBlend();
        }
        RenderSystem.setShaderColor(0.81F, 0.94F, 0.73F, 1.0F);
        HugeSurfaceRenderer.backgroundShader();
        // These three uniforms are set directly on the shader before each pass; only TerrainDepth
        // changes with nativeDepth.
        original.safeGetUniform("TerrainDepth")
                .set(nativeDepth ? 2.0F : 1.0F);
        original.safeGetUniform("SurfaceLight").set(1.0F);
        original.safeGetUniform("DepthBias").set(0.0F);
        // The single point where the two passes differ.
        ObservedTerrainHorizon.BindingReplay counts = ObservedTerrainHorizon.replayBinding(
                source, frame, cameraOrigin, original, nativeDepth, observed);
        // Captured right after drawing, before anything is reset, so leftover program, VAO,
        // sampler or cache state shows up in the comparison.
        return new Result(counts, State.capture());
    }

    /**
     * Reads the whole target as RGBA bytes into color and as 32-bit floats into depth; both
     * buffers must hold width x height x 4 bytes.
     */
    private static void pixels(TextureTarget target, ByteBuffer color, ByteBuffer depth) {
        // Binding no pixel-pack buffer makes glReadPixels write into the client buffers and not
        // into a GL buffer.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        // Tightly packed rows with no skips or byte swapping keep the layout fixed at width x 4
        // bytes per row. These settings change GL state, which the State restore in run puts back.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, 0);
        GL11.glReadPixels(
                0, 0, target.width, target.height,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, color);
        GL11.glReadPixels(
                0, 0, target.width, target.height,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
    }

    /**
     * Lists each key whose value differs as "key=expected / actual", in the expected map's
     * insertion order.
     */
    private static String differences(
            Map<String, Object> expected,
            Map<String, Object> actual
    ) {
        ArrayList<String> result = new ArrayList<>();
        expected.forEach((key, value) -> {
            if (!Objects.equals(value, actual.get(key))) {
                result.add(key + "=" + value + " / " + actual.get(key));
            }
        });
        return result.toString();
    }

    private ObservedShaderBindingValidation() {}

    /**
     * Saves the samplers, uniform buffer contents and dirty flags of one ShaderInstance so they
     * can be written back after the replays have set uniforms on it.
     */
    private static final class ShaderSnapshot {
        /**
         * Private fields are opened through reflection; a failed lookup throws
         * IllegalStateException when this class is first loaded.
         */
        private static final Field SAMPLERS =
                State.field(ShaderInstance.class, "samplerMap");
        private static final Field UNIFORMS =
                State.field(ShaderInstance.class, "uniformMap");
        private static final Field DIRTY =
                State.field(ShaderInstance.class, "dirty");
        private static final Field UNIFORM_DIRTY =
                State.field(Uniform.class, "dirty");

        /**
         * Saved contents of one uniform. The floats array holds raw float bits, so the exact bits,
         * NaN included, are written back. Either array is null when the uniform has no buffer of
         * that kind.
         */
        private record Image(
                Uniform uniform,
                int[] ints,
                int[] floats,
                Object dirty
        ) {}

        final ShaderInstance shader;
        final Map<String, Object> samplers;
        final Object dirty;
        final List<Image> images = new ArrayList<>();

        /**
         * The sampler map is copied shallowly, so the entries themselves are shared with the live
         * shader.
         */
        ShaderSnapshot(ShaderInstance shader) {
            this.shader = shader;
            try {
                samplers = new HashMap<>((Map<String, Object>) SAMPLERS.get(shader));
                dirty = DIRTY.get(shader);
                // An identity set skips a Uniform instance that appears more than once in the map,
                // so each instance is saved once.
                Set<Uniform> unique =
                        Collections.newSetFromMap(new IdentityHashMap<>());
                Map<String, Uniform> map =
                        (Map<String, Uniform>) UNIFORMS.get(shader);
                for (Uniform uniform : map.values()) {
                    if (!unique.add(uniform)) {
                        continue;
                    }
                    // Values are read with absolute get calls, so the buffers' positions stay
                    // unchanged.
                    IntBuffer writableInts = uniform.getIntBuffer();
                    FloatBuffer writableFloats = uniform.getFloatBuffer();
                    int[] ints = writableInts == null
                            ? null : new int[writableInts.capacity()];
                    int[] floats = writableFloats == null
                            ? null : new int[writableFloats.capacity()];
                    if (ints != null) {
                        for (int i = 0; i < ints.length; i++) {
                            ints[i] = writableInts.get(i);
                        }
                    }
                    if (floats != null) {
                        for (int i = 0; i < floats.length; i++) {
                            floats[i] = Float.floatToRawIntBits(writableFloats.get(i));
                        }
                    }
                    images.add(new Image(
                            uniform, ints, floats, UNIFORM_DIRTY.get(uniform)));
                }
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot snapshot observed shader uniforms", error);
            }
        }

        /**
         * Writes the saved samplers and uniform values back, uploads them through one apply, then
         * sets the dirty flags back to their saved values.
         */
        void restore() {
            try {
                Map<String, Object> currentSamplers =
                        (Map<String, Object>) SAMPLERS.get(shader);
                // The live map is cleared and refilled in place, so any sampler added during the
                // replays is removed.
                currentSamplers.clear();
                currentSamplers.putAll(samplers);
                for (Image image : images) {
                    if (image.ints != null) {
                        IntBuffer target = image.uniform.getIntBuffer();
                        for (int i = 0; i < image.ints.length; i++) {
                            target.put(i, image.ints[i]);
                        }
                    }
                    if (image.floats != null) {
                        FloatBuffer target = image.uniform.getFloatBuffer();
                        for (int i = 0; i < image.floats.length; i++) {
                            target.put(i, Float.intBitsToFloat(image.floats[i]));
                        }
                    }
                    // Marking each uniform dirty makes the apply below upload the restored values
                    // to the GL program.
                    UNIFORM_DIRTY.set(image.uniform, true);
                }
                // clear runs even if apply throws.
                try {
                    shader.apply();
                } finally {
                    shader.clear();
                }
                // Done after the upload, so each flag returns to the value it had when the
                // snapshot was taken.
                for (Image image : images) {
                    UNIFORM_DIRTY.set(image.uniform, image.dirty);
                }
                DIRTY.set(shader, dirty);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot restore observed shader uniforms", error);
            }
        }
    }

    /**
     * Snapshot of render state, filled by the field initialisers and the constructor. values holds
     * the same state in a comparable form, and restore puts the fields back into GL and
     * RenderSystem.
     */
    private static final class State {
        private static final Field LAST_PROGRAM =
                field(ShaderInstance.class, "lastProgramId");
        private static final Field LAST_SHADER =
                field(ShaderInstance.class, "lastAppliedShader");
        private static final Field LAST_BUFFER =
                field(BufferUploader.class, "lastImmediateBuffer");

        /**
         * Insertion order is kept, so the message from differences always lists keys in the same
         * order.
         */
        final Map<String, Object> values = new LinkedHashMap<>();
        /**
         * Static caches read through reflection with a null target; they are stored in values and
         * written back in restore.
         */
        final Object lastProgram = read(LAST_PROGRAM);
        final Object lastShader = read(LAST_SHADER);
        final Object lastBuffer = read(LAST_BUFFER);
        final ShaderInstance shader = RenderSystem.getShader();
        /**
         * Cloned so that later setShaderColor calls cannot change this snapshot.
         */
        final float[] color = RenderSystem.getShaderColor().clone();
        final float fogStart = RenderSystem.getShaderFogStart();
        final float fogEnd = RenderSystem.getShaderFogEnd();
        final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        final int cullMode = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        final int frontFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        final int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        final int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        final int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        final int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        final int rgbEquation = GL11.glGetInteger(32777);
        final int alphaEquation = GL11.glGetInteger(34877);
        final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int elementBuffer =
                GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        final int packAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        final int packRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        final int packSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        final int packSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        final int packSwapBytes = GL11.glGetInteger(GL11.GL_PACK_SWAP_BYTES);
        final int[] viewport = new int[4];
        final int[] scissorBox = new int[4];
        final float[] clearColor = new float[4];
        final double clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        final int[] textures = new int[12];
        final int[] shaderTextures = new int[12];

        /**
         * The field initialisers have already run in declaration order, so activeTexture holds the
         * original unit before the loop below changes it.
         */
        private State() {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
            // Visits texture units 0 to 11, making each one active to read its 2D binding and
            // reading RenderSystem's shader texture for the same index.
            for (int i = 0; i < textures.length; i++) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                shaderTextures[i] = RenderSystem.getShaderTexture(i);
            }
            // The loop leaves unit 11 active, so the original unit is made active again.
            RenderSystem.activeTexture(activeTexture);
            values.put("shader", shader);
            // Floats are stored as raw bits, so equals compares them exactly; 0.0 and -0.0 count
            // as different.
            values.put("shaderColor", List.of(
                    bits(color[0]), bits(color[1]), bits(color[2]), bits(color[3])));
            values.put("fog", List.of(bits(fogStart), bits(fogEnd)));
            values.put("depth", List.of(depth, depthMask));
            values.put("cull", cull);
            values.put("blend", blend);
            values.put("scissor", scissor);
            values.put("depth/cull/front", List.of(depthFunction, cullMode, frontFace));
            values.put("blendFactors", List.of(
                    sourceRgb, destinationRgb, sourceAlpha, destinationAlpha));
            values.put("blendEquations", List.of(rgbEquation, alphaEquation));
            values.put("program/vao/buffers", List.of(
                    program, vao, arrayBuffer, elementBuffer));
            values.put("activeTexture/binding", List.of(activeTexture, boundTexture));
            values.put("clearValues", List.of(
                    bits(clearColor[0]), bits(clearColor[1]), bits(clearColor[2]),
                    bits(clearColor[3]), Double.doubleToRawLongBits(clearDepth)));
            // Arrays are turned into strings because arrays do not compare by content in equals.
            values.put("viewport", Arrays.toString(viewport));
            values.put("scissorBox", Arrays.toString(scissorBox));
            values.put("pixelPack", List.of(
                    packBuffer, packAlignment, packRowLength, packSkipRows,
                    packSkipPixels, packSwapBytes));
            values.put("textureBindings", Arrays.toString(textures));
            values.put("shaderTextures", Arrays.toString(shaderTextures));
            values.put("lastProgram", lastProgram);
            values.put("lastShader", lastShader);
            values.put("lastBuffer", lastBuffer);
            values.put("projection", new Matrix4f(RenderSystem.getProjectionMatrix()));
            values.put("modelView", new Matrix4f(RenderSystem.getModelViewMatrix()));
        }

        /**
         * Reads the current state on the calling thread, which must own the GL context.
         */
        static State capture() {
            return new State();
        }

        /**
         * Projection and model-view are recorded for comparison but not restored here; run
         * restores them itself.
         */
        void restore() {
            RenderSystem.clearColor(
                    clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            RenderSystem.clearDepth(clearDepth);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.depthMask(depthMask);
            if (cull) {
                RenderSystem.enableCull();
            } else {
                RenderSystem.disableCull();
            }
            if (blend) {
                RenderSystem.enableBlend();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.depthFunc(depthFunction);
            GL11.glCullFace(cullMode);
            GL11.glFrontFace(frontFace);
            RenderSystem.blendFuncSeparate(
                    sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            GL20.glBlendEquationSeparate(rgbEquation, alphaEquation);
            // With scissor disabled, the box is still set back, so a later enable uses the saved
            // rectangle.
            if (scissor) {
                RenderSystem.enableScissor(
                        scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            } else {
                RenderSystem.disableScissor();
                GL11.glScissor(
                        scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            }
            // The RenderSystem shader, the GL program and the reflected caches are all restored,
            // so the Java-side caches match the actual GL bindings again.
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            GlStateManager._glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            // The element buffer binding is stored in the bound vertex array, so it is rebound
            // only when a nonzero VAO was restored.
            if (vao != 0) {
                GL15.glBindBuffer(
                        GL15.GL_ELEMENT_ARRAY_BUFFER, elementBuffer);
            }
            write(LAST_PROGRAM, lastProgram);
            write(LAST_SHADER, lastShader);
            write(LAST_BUFFER, lastBuffer);
            // Each unit is made active before its texture is bound, and the saved active unit is
            // made active again after the loop.
            for (int i = 0; i < textures.length; i++) {
                RenderSystem.setShaderTexture(i, shaderTextures[i]);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                GlStateManager._bindTexture(textures[i]);
            }
            RenderSystem.activeTexture(activeTexture);
            // Pixel-pack settings are restored because pixels changes them.
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, packAlignment);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, packRowLength);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, packSkipRows);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, packSkipPixels);
            GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, packSwapBytes);
            // Read and draw framebuffers are restored separately, because pixels changes only the
            // read binding while bindWrite changes the draw binding.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }

        /**
         * Raw bits keep float comparisons exact inside values.
         */
        private static int bits(float value) {
            return Float.floatToRawIntBits(value);
        }

        /**
         * Looks up the declared field and opens it for access, throwing IllegalStateException with
         * the field name if it is missing.
         */
        private static Field field(Class<?> owner, String name) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot capture render binding cache " + name, error);
            }
        }

        /**
         * Reads a static field, since the target is null.
         */
        private static Object read(Field field) {
            try {
                return field.get(null);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot read render binding cache", error);
            }
        }

        /**
         * Writes a static field, throwing IllegalStateException if the write fails.
         */
        private static void write(Field field, Object value) {
            try {
                field.set(null, value);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot restore render binding cache", error);
            }
        }
    }
}
