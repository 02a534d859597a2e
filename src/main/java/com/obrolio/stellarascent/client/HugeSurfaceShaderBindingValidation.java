/*
 * Proves, until it passes once, that the retained shader-binding path renders the same as the
 * original per-draw path. verify snapshots the latest captured Huge frame, the incoming GL/Java
 * state and the shader's uniform fingerprint, then for each of 23 variants replays that frame
 * twice into separate off-screen 2560x1440 targets, once as reference and once as candidate. After
 * each pair it reads back RGBA and float depth and compares pixels, draw and clear counts, GL
 * state and uniforms. replay puts each target into the same cleared state with a foreground depth
 * occluder before drawing, and pixels reads it back with fixed pack settings. Any mismatch throws
 * IllegalStateException through check, while finally blocks free native memory, targets and the
 * texture and restore the incoming state, which is then verified again.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Dormant GPU/state parity proof for the Huge terrain shader binding. It replays the captured frame with and without
 * the retained binding and compares RGBA, raw float depth, GL/Java state and shader uniform state.
 */
public final class HugeSurfaceShaderBindingValidation {
    /**
     * Set only at the end of a full pass, so a run that throws leaves it false and the next call
     * tries again.
     */
    private static boolean verified;

    /**
     * Counts from one replay, the GL/Java state captured right after it, and the shader's uniform
     * fingerprint; reference and candidate results are compared field by field.
     */
    private record Result(HugeSurfaceRenderer.BindingReplay counts, HugeSurfaceShaderReplayState.State state,
                          Map<Object, Object> uniforms) {}

    private HugeSurfaceShaderBindingValidation() {
    }

    public static void verify() {
        if (!HugeSurfaceShaderBinding.ENABLED || verified) return;
        // Throws rather than returning quietly, so a call made while GPU timings are running fails
        // loudly.
        if (GpuFrameTimings.measuring())
            throw new IllegalStateException("Huge binding proof is post-timing only");
        RenderSystem.assertOnRenderThread();
        HugeSurfaceRenderer.BindingView captured = HugeSurfaceRenderer.bindingSnapshot();
        ShaderInstance shader = captured.shader();
        // Live deltas are current counters minus the values stored with the capture; for example,
        // 10 retained before and 14 now gives 4, which meets the need for at least 2.
        long liveRetained = HugeSurfaceShaderBinding.retained() - captured.retainedBefore();
        long liveClears = HugeSurfaceShaderBinding.clears() - captured.clearsBefore();
        check(liveRetained >= 2L && liveClears > 0L, "Latest actual captured Huge frame did not retain repeated shader draws");
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        check(main.width == 2560 && main.height == 1440, "Huge binding proof requires actual 2560x1440 targets");
        final int highUnit = GL13.GL_TEXTURE12;
        // More than 12 combined units are needed so that GL_TEXTURE12 is a valid unit to bind on.
        check(GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) > 12,
                "Huge binding proof requires an inherited native unit beyond Minecraft's cache");
        // Captured before any replay texture exists, so it records the inherited bindings,
        // including those on the high unit.
        HugeSurfaceShaderReplayState.State incoming = HugeSurfaceShaderReplayState.State.capture(highUnit);
        HugeSurfaceShaderReplayState.ShaderSnapshot uniforms = new HugeSurfaceShaderReplayState.ShaderSnapshot(shader);
        // The sampler fingerprint is decisive only if every actual sampler unit is inside the bounded Minecraft-unit prefix that the replay intentionally unions with the current high selector.
        check(uniforms.samplerUnits <= 12,
                "Actual Huge shader sampler units exceed the replay's bounded Minecraft-unit union");
        Map<Object, Object> incomingUniforms = uniforms.fingerprint();
        // Copied so the finally block can put back the projection that was in force before replays
        // set their own.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        // Replays run with an identity model-view; this push is matched by popMatrix in the
        // finally block, followed by applyModelViewMatrix to upload the restored matrix.
        stack.pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        TextureTarget expected = null, actual = null;
        ByteBuffer expectedColor = null, actualColor = null;
        ByteBuffer expectedDepth = null, actualDepth = null;
        // Overflow-checked size: 2560 * 1440 * 4 = 14,745,600 bytes, enough for RGBA bytes and for
        // one 4-byte float of depth per pixel.
        int bytes = Math.multiplyExact(Math.multiplyExact(main.width, main.height), 4);
        int cases = 0, highTexture = 0, highUnitCases = 0;
        long sourceDraws = 0L, retained = 0L, originalClears = 0L, candidateClears = 0L,
                visiblePixels = 0L;
        try {
            // Both targets carry a depth buffer so raw depth can be read back and compared.
            expected = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            actual = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
            expectedColor = MemoryUtil.memAlloc(bytes);
            actualColor = MemoryUtil.memAlloc(bytes);
            // Depth is read back as native-order floats.
            expectedDepth = MemoryUtil.memAlloc(bytes).order(ByteOrder.nativeOrder());
            actualDepth = MemoryUtil.memAlloc(bytes).order(ByteOrder.nativeOrder());
            // Bind a real texture on the high unit so the replay inherits a native binding beyond Minecraft's cache.
            highTexture = GL11.glGenTextures();
            GL13.glActiveTexture(highUnit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, highTexture);
            check(highTexture != 0 && GL11.glIsTexture(highTexture), "High-unit replay texture was not instantiated");
            // Returns to the state captured before the new texture was bound, so ordinary variants
            // start from the inherited bindings; only variant 22 binds the new texture on the high
            // unit again.
            incoming.restore();
            for (int variant = 0; variant < 23; variant++) {
                // Variants 0-17 cover three cameras, three zooms and two opacities; 18-22 are the empty, fallback, abort, transition and high-unit cases.
                int camera = variant < 18 ? variant / 6 : 0;
                float zoom = variant < 18 ? new float[]{0.8F, 1.0F, 1.7F}[variant / 2 % 3] : 1.0F;
                float opacity = variant < 18 && variant % 2 != 0 ? 0.61F : 1.0F;
                RenderLevelStageEvent source = captured.event();
                Matrix4f view = new Matrix4f(source.getModelViewMatrix());
                Vector3d eye = new Vector3d(captured.eye());
                if (camera == 1) {
                    view.rotateX(-0.035F).rotateY(0.025F);
                    eye.add(13.25, 5.5, -9.75);
                }
                if (camera == 2) {
                    view.rotateX(0.045F).rotateY(-0.025F);
                    eye.add(-11.5, 7.25, 6.75);
                }
                Matrix4f lens = new Matrix4f(source.getProjectionMatrix());
                // Scaling the x and y scale terms of the projection magnifies the view when zoom
                // is above 1 and widens it below 1.
                lens.m00(lens.m00() * zoom).m11(lens.m11() * zoom);
                // A fresh PoseStack copy keeps the replay from changing the captured event's
                // stack.
                PoseStack poses = new PoseStack();
                poses.last().pose().set(source.getPoseStack().last().pose());
                poses.last().normal().set(source.getPoseStack().last().normal());
                RenderLevelStageEvent event = new RenderLevelStageEvent(source.getStage(),
                        source.getLevelRenderer(), poses, view, lens, source.getRenderTick(),
                        source.getPartialTick(), source.getCamera(), source.getFrustum());
                boolean empty = variant == 18, forcedFallback = variant == 19;
                // Variant 20 asks the replay to fail after one draw and variant 21 to switch to
                // fallback at one; every other variant passes -1 to turn both off.
                int failAfter = variant == 20 ? 1 : -1, fallbackAt = variant == 21 ? 1 : -1;
                HugeSurfaceShaderReplayState.State caseState = incoming;
                if (variant == 22) {
                    uniforms.restore();
                    incoming.restore();
                    // RenderSystem.activeTexture records unit 0 in the Java cache, then the raw
                    // glActiveTexture moves only the native selector, so cache and GL disagree;
                    // the check below asserts exactly that split.
                    RenderSystem.activeTexture(GL13.GL_TEXTURE0);
                    GL13.glActiveTexture(highUnit);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, highTexture);
                    // This snapshot intentionally preserves the separately poisoned Java cache.
                    caseState = HugeSurfaceShaderReplayState.State.capture(incoming.textureUnits);
                    check(caseState.activeTexture == highUnit && caseState.texture == highTexture
                                    && caseState.cachedActiveTexture == 0,
                            "High-unit inherited native selector/binding and separate Java selector were not exercised");
                }
                // The reference run always has candidate off and no fallback point, so it follows
                // the original per-draw path.
                Result old = replay(expected, captured, event, eye, opacity, false, empty,
                        failAfter, -1, caseState, uniforms, sorting);
                pixels(expected, expectedColor, expectedDepth);
                // The candidate run is identical except that retention is on (off only for variant
                // 19) and the fallback point applies.
                Result fresh = replay(actual, captured, event, eye, opacity,
                        !forcedFallback, empty, failAfter, fallbackAt, caseState, uniforms,
                        sorting);
                pixels(actual, actualColor, actualDepth);
                // Both runs must issue the same number of draws, and every draw in each must be a
                // QUADS draw.
                check(old.counts.draws() == fresh.counts.draws()
                                && old.counts.quads() == old.counts.draws()
                                && fresh.counts.quads() == fresh.counts.draws(),
                        "Actual Huge draw count/order/mode differs");
                // The reference must retain nothing and clear once per draw.
                check(old.counts.retained() == 0
                                && old.counts.clears() == old.counts.draws(),
                        "Reference did not execute original per-draw clears");
                // Expected candidate counts per case: none at all when empty; original per-draw
                // clears on forced fallback; exactly one retained draw and one clear on abort; one
                // retained draw and then per-draw clears on transition; otherwise every draw
                // retained with a single clear.
                if (empty) check(old.counts.draws() == 0
                        && fresh.counts.retained() == 0
                        && fresh.counts.clears() == 0, "Zero-draw path added a shader clear");
                else if (forcedFallback) check(old.counts.draws() >= 2
                        && fresh.counts.retained() == 0
                        && fresh.counts.clears() == fresh.counts.draws(),
                        "Fallback did not execute original draws");
                else if (failAfter >= 0) check(old.counts.aborted() && fresh.counts.aborted()
                                && fresh.counts.draws() == 1 && fresh.counts.retained() == 1
                                && fresh.counts.clears() == 1,
                        "Exceptional owner cleanup was not exercised");
                else if (fallbackAt >= 0)
                    check(fresh.counts.draws() >= 2
                            && fresh.counts.retained() == 1
                            && fresh.counts.clears() == fresh.counts.draws(),
                            "Retained-to-original transition did not flush before fallback");
                else check(fresh.counts.draws() >= 2
                                && fresh.counts.retained() == fresh.counts.draws()
                                && fresh.counts.clears() == 1,
                        "Actual repeated retained Huge draws were not exercised");
                check(old.state.values.equals(fresh.state.values),
                        "Huge binding GL/Java state differs: "
                                + differences(old.state.values, fresh.state.values));
                check(old.uniforms.equals(fresh.uniforms),
                        "Huge binding CPU uniform/sampler/dirty state differs");
                // mismatch returns -1 only when the remaining contents match, and depth is
                // compared as bytes, so float bit patterns must be identical.
                check(expectedColor.mismatch(actualColor) == -1
                                && expectedDepth.mismatch(actualDepth) == -1,
                        "Actual Huge 1440 RGBA/raw depth differs in case " + variant);
                // Count drawn depth outside the pre-cleared central foreground occluder.
                long visible = 0L;
                // The occluder test matches the rectangle scissored in replay: for 2560x1440, x
                // from 853 to 1705 and y from 480 to 959. A depth below the cleared 1.0 outside it
                // means terrain was drawn there, and (y * width + x) * 4 is the byte offset of
                // that pixel's float.
                if (!empty) for (int y = 0; y < main.height; y++)
                    for (int x = 0; x < main.width; x++) {
                        boolean occluder = x >= main.width / 3
                                && x < main.width / 3 + main.width / 3
                                && y >= main.height / 3
                                && y < main.height / 3 + main.height / 3;
                        if (!occluder
                                && expectedDepth.getFloat((y * main.width + x) * 4) < 1.0F)
                            visible++;
                    }
                // Every ordinary view must draw some visible terrain.
                if (variant < 18) check(visible > 0L,
                        "Huge binding proof drew no visible terrain outside foreground depth");
                if (variant == 22) {
                    // Restores the rebuilt high-unit state and captures it again, so the restore
                    // itself is checked, including the split between cache and native selector.
                    caseState.restore();
                    HugeSurfaceShaderReplayState.State restored =
                            HugeSurfaceShaderReplayState.State.capture(caseState.textureUnits);
                    check(caseState.values.equals(restored.values)
                                    && caseState.read == restored.read
                                    && caseState.draw == restored.draw,
                            "Inherited high-unit native bindings or Java cache were not restored exactly");
                    highUnitCases++;
                }
                cases++;
                sourceDraws += old.counts.draws();
                retained += fresh.counts.retained();
                originalClears += old.counts.clears();
                candidateClears += fresh.counts.clears();
                visiblePixels += visible;
            }
            // Reference identity: the capture must not have been replaced while the replays ran.
            check(HugeSurfaceRenderer.bindingSnapshot() == captured,
                    "Actual Huge view changed during proof");
        } finally {
            if (expectedColor != null) MemoryUtil.memFree(expectedColor);
            if (actualColor != null) MemoryUtil.memFree(actualColor);
            if (expectedDepth != null) MemoryUtil.memFree(expectedDepth);
            if (actualDepth != null) MemoryUtil.memFree(actualDepth);
            // Nested try so target, texture and matrix cleanup still runs if restoring uniforms
            // throws.
            try {
                uniforms.restore();
            } finally {
                if (actual != null) actual.destroyBuffers();
                if (expected != null) expected.destroyBuffers();
                if (highTexture != 0) GL11.glDeleteTextures(highTexture);
                stack.popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(projection, sorting);
                incoming.restore();
            }
        }
        // Reached only when no exception escaped; the incoming state must then compare equal to a
        // fresh capture.
        HugeSurfaceShaderReplayState.State restored =
                HugeSurfaceShaderReplayState.State.capture(incoming.textureUnits);
        check(incoming.values.equals(restored.values)
                        && incoming.read == restored.read
                        && incoming.draw == restored.draw,
                "Huge binding proof did not restore incoming GL/Java state: "
                        + differences(incoming.values, restored.values));
        check(incomingUniforms.equals(
                        new HugeSurfaceShaderReplayState.ShaderSnapshot(shader).fingerprint()),
                "Huge binding proof did not restore incoming CPU uniform/sampler/dirty state");
        // Exactly one high-unit case must have finished its restoration check.
        check(highUnitCases == 1, "Inherited high-unit restoration proof did not execute");
        verified = true;
        StellarAscent.LOGGER.info(
                "HUGE SURFACE SHADER BINDING GPU/STATE PARITY PASSED: 2560x1440 exact "
                        + "RGBA/raw float depth; cases={} liveRetainedDraws={} liveClears={} "
                        + "replaySourceDraws={} replayRetainedDraws={} originalClears={} "
                        + "candidateClears={} visiblePixels={} inheritedHighUnitCases={}; actual "
                        + "source QUADS VBO identities/order and same-frame recipe/surface/view "
                        + "retained; every setter/sampler/"
                        + "default/apply/draw preserved; local ordinary path only, star/atlas/"
                        + "remote/portal/scoped/unknown fallbacks; zero/abort/transition, bounded "
                        + "native-unit union and complete incoming GL/Java/uniform restoration "
                        + "checked", cases, liveRetained, liveClears, sourceDraws, retained,
                originalClears, candidateClears, visiblePixels, highUnitCases);
    }

    private static Result replay(TextureTarget target, HugeSurfaceRenderer.BindingView captured,
                                 RenderLevelStageEvent event, Vector3d eye, float opacity,
                                 boolean candidate, boolean empty, int failAfter, int fallbackAt,
                                 HugeSurfaceShaderReplayState.State incoming,
                                 HugeSurfaceShaderReplayState.ShaderSnapshot uniforms,
                                 VertexSorting sorting) {
        // Uniforms and GL state are reset first so the reference and candidate runs start from the
        // same inputs.
        uniforms.restore();
        incoming.restore();
        RenderSystem.disableScissor();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.clearDepth(1.0D);
        target.setClearColor(0.137F, 0.191F, 0.227F, 0.73F);
        // Clears the whole target to the fixed color and depth 1.0 before the scissored occluder
        // pass.
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        // Clear a central foreground occluder to depth 0.35.
        RenderSystem.enableScissor(target.width / 3, target.height / 3, target.width / 3,
                target.height / 3);
        // With the LEQUAL depth test set below, fragments deeper than 0.35 inside the central
        // third are hidden, giving both runs the same occlusion.
        RenderSystem.clearDepth(0.35D);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        RenderSystem.clearDepth(1.0D);
        RenderSystem.disableScissor();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        // The replay's projection comes from the event's zoomed lens with the original vertex
        // sorting.
        RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), sorting);
        HugeSurfaceRenderer.BindingReplay counts = HugeSurfaceRenderer.replayBinding(captured,
                event, eye, opacity, candidate, empty, failAfter, fallbackAt);
        HugeSurfaceShaderReplayState.State state =
                HugeSurfaceShaderReplayState.State.capture(incoming.textureUnits);
        // bindWrite bound the target for both read and draw, and the replay must leave both on it.
        check(state.draw == target.frameBufferId && state.read == target.frameBufferId,
                "Huge replay changed its private framebuffer ownership");
        return new Result(counts, state,
                new HugeSurfaceShaderReplayState.ShaderSnapshot(captured.shader()).fingerprint());
    }

    private static void pixels(TextureTarget target, ByteBuffer color, ByteBuffer depth) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        // Unbinding any pack buffer makes glReadPixels write into client memory, and the reset
        // pack parameters give tightly packed rows (2560 * 4 bytes each, a multiple of the 4-byte
        // alignment).
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, 0);
        GL11.glReadPixels(0, 0, target.width, target.height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                color);
        GL11.glReadPixels(0, 0, target.width, target.height, GL11.GL_DEPTH_COMPONENT,
                GL11.GL_FLOAT, depth);
    }

    /**
     * Lists the keys of expected whose values differ in actual; keys present only in actual are
     * not reported.
     */
    private static String differences(Map<String, Object> expected, Map<String, Object> actual) {
        ArrayList<String> result = new ArrayList<>();
        expected.forEach((key, value) -> {
            if (!Objects.equals(value, actual.get(key))) result.add(key);
        });
        return result.toString();
    }

    private static void check(boolean value, String message) {
        // Every failed proof condition ends the run with IllegalStateException carrying the
        // message.
        if (!value) throw new IllegalStateException(message);
    }

}
