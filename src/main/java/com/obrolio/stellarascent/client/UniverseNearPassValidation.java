/*
 * Checks that two render paths for the huge near universe pass give the same pixels, depth and GL
 * state, but only when two system properties enable it. request arms one check. capture freezes a
 * copy of a render-stage event. On the same frame, afterLevel replays the reference and
 * non-reference paths from a copy of the live scene, compares the results and then runs the
 * caller's follow-up. completed reports success or rethrows a stored failure. Static flags link
 * these calls, and State snapshots and restores GL and RenderSystem state around every replay.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

final class UniverseNearPassValidation {
    /**
     * Both properties must be true. Otherwise request and validate throw, capture and afterLevel
     * return at once, and completed stays false.
     */
    private static final boolean FIXTURE = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    /**
     * Holds the frozen event from capture. afterLevel uses it only when its frame id matches the
     * current frame, and it is cleared after every attempt.
     */
    private static Snapshot captured;
    /**
     * Set only while validate replays. capture and afterLevel ignore calls made then, so the
     * replays cannot overwrite the snapshot or start another validation.
     */
    private static boolean comparing;
    /**
     * Set by request and cleared by afterLevel after one attempt, pass or fail. A second request
     * while it is set throws.
     */
    private static boolean requested;
    private static boolean done;
    /**
     * Timestamp from System.nanoTime. completed throws once more than 15_000_000_000 ns, which is
     * 15 seconds, pass while still requested.
     */
    private static long requestedAt;
    /**
     * Holds an error from validation or from the follow-up. completed wraps and rethrows it on
     * every call until the next request clears it.
     */
    private static Throwable failure;
    /**
     * Follow-up that afterLevel runs once, only after a passing validation.
     */
    private static Runnable afterValidation;

    /**
     * Must be called outside GPU timing. It clears the old result and snapshot before setting
     * requested, so a stale failure or capture cannot leak into the new check.
     */
    static void request(Runnable after) {
        if (!FIXTURE || GpuFrameTimings.measuring()) throw new IllegalStateException(
                "Near parity must be requested after fixture timing");
        if (requested) throw new IllegalStateException("Near parity is already pending");
        captured = null;
        failure = null;
        done = false;
        afterValidation = after;
        requestedAt = System.nanoTime();
        requested = true;
    }
    /**
     * Meant to be polled. A stored failure wins over the timeout, and the timeout wins over done.
     * For example, a request at t that is still pending at t+16 s throws. Once afterLevel clears
     * requested, no timeout applies.
     */
    static boolean completed() {
        if (failure != null) throw new IllegalStateException(
                "Huge near render-stage GPU validation", failure);
        if (requested && System.nanoTime() - requestedAt > 15_000_000_000L)
            throw new IllegalStateException(
                    "No fresh main AFTER_LEVEL depth arrived for near parity");
        return done;
    }

    static void capture(RenderLevelStageEvent source) {
        if (!FIXTURE || !requested || GpuFrameTimings.measuring() || comparing
                || PortalViewClient.packet() != null || WirelessCameraClient.renderContext()) return;
        // The four tick deltas are read once here. The anonymous tracker below returns these fixed
        // values, so every replay sees the same partial tick even if the live timer moves on.
        var timer = source.getPartialTick();
        float delta = timer.getGameTimeDeltaTicks();
        float normal = timer.getGameTimeDeltaPartialTick(false);
        float running = timer.getGameTimeDeltaPartialTick(true);
        float realtime = timer.getRealtimeDeltaTicks();
        DeltaTracker frozen = new DeltaTracker() {
            @Override
            public float getGameTimeDeltaTicks() {
                return delta;
            }

            @Override
            public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) {
                return ignoreFreeze ? running : normal;
            }

            @Override
            public float getRealtimeDeltaTicks() {
                return realtime;
            }
        };
        // Only the top pose and normal of the source stack are copied into a fresh stack, so later
        // pushes or edits on the live stack do not reach the replays.
        PoseStack poses = new PoseStack();
        poses.last().pose().set(source.getPoseStack().last().pose());
        poses.last().normal().set(source.getPoseStack().last().normal());
        // The rebuilt event gets copied matrices and a FrozenCamera. The stage, level renderer,
        // render tick and frustum are passed through as given.
        RenderLevelStageEvent event = new RenderLevelStageEvent(source.getStage(),
                source.getLevelRenderer(), poses, new Matrix4f(source.getModelViewMatrix()),
                new Matrix4f(source.getProjectionMatrix()), source.getRenderTick(), frozen,
                new FrozenCamera(source.getCamera()), source.getFrustum());
        // Shader projection, model-view stack and vertex sorting are taken from RenderSystem at
        // this moment, apart from the event's own matrices. validate reinstates them for each
        // replay and checks width and height against the main target.
        var target = Minecraft.getInstance().getMainRenderTarget();
        captured = new Snapshot(event, new Matrix4f(RenderSystem.getProjectionMatrix()),
                new Matrix4f(RenderSystem.getModelViewStack()), RenderSystem.getVertexSorting(),
                target.width, target.height, StellarRenderClock.frameId());
    }

    static void afterLevel(RenderLevelStageEvent event) {
        if (!FIXTURE || !requested || GpuFrameTimings.measuring() || comparing
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || PortalViewClient.packet() != null || WirelessCameraClient.renderContext()) return;
        // Stays null unless validate passes, so the follow-up never runs after a failed check.
        Runnable next = null;
        try {
            // The frame id ties the snapshot to this frame. A capture left over from an earlier
            // frame fails here instead of being compared against a different scene.
            if (captured == null || captured.frame != StellarRenderClock.frameId())
                throw new IllegalStateException(
                        "Near depth proof lacks this rendered frame's actual near event");
            validate();
            requested = false;
            next = afterValidation;
            done = true;
        } catch (RuntimeException | Error problem) {
            // Error is caught as well, so even GL or reflection errors end up in failure. The
            // finally block still clears requested, so completed rethrows this at once instead of
            // waiting for the timeout.
            failure = problem;
        } finally {
            requested = false;
            captured = null;
            afterValidation = null;
        }
        // The follow-up runs after the finally block has cleared requested and captured, so it may
        // call request again without hitting the pending check. Its own failure is stored
        // separately.
        try {
            if (next != null) next.run();
        } catch (RuntimeException | Error problem) {
            failure = problem;
        }
    }

    /**
     * Everything validate needs from one capture: the frozen event, the RenderSystem matrices and
     * sorting at capture time, the target size and the frame id.
     */
    private record Snapshot(
            RenderLevelStageEvent event, Matrix4f shaderProjection, Matrix4f shaderModel,
            VertexSorting sorting, int width, int height, long frame) {}
    /**
     * Camera whose getters return values copied at construction, so the replays see the camera as
     * it was during capture even if the live camera moves.
     */
    private static final class FrozenCamera extends Camera {
        private final Vec3 position;
        private final Quaternionf rotation;
        private final Entity entity;
        private final float xRot;
        private final float yRot;
        private final float roll;
        private final float partial;
        private final boolean initialized;
        private final boolean detached;
        private final FogType fluid;

        FrozenCamera(Camera source) {
            position = source.getPosition();
            // Copied into a new quaternion so later changes to the source camera's rotation do not
            // reach the replays.
            rotation = new Quaternionf(source.rotation());
            entity = source.getEntity();
            xRot = source.getXRot();
            yRot = source.getYRot();
            roll = source.getRoll();
            partial = source.getPartialTickTime();
            initialized = source.isInitialized();
            detached = source.isDetached();
            fluid = source.getFluidInCamera();
            // The look, up and left vectors belong to this camera's base class and are overwritten
            // in place with the source's current values.
            getLookVector().set(source.getLookVector());
            getUpVector().set(source.getUpVector());
            getLeftVector().set(source.getLeftVector());
        }
        @Override public Vec3 getPosition() {
            return position;
        }
        /**
         * Derived from the frozen position. BlockPos.containing floors each coordinate, so (1.7,
         * -0.2, 3.0) gives (1, -1, 3).
         */
        public BlockPos getBlockPosition() {
            return BlockPos.containing(position);
        }
        @Override public Quaternionf rotation() {
            return rotation;
        }
        @Override public Entity getEntity() {
            return entity;
        }
        @Override public float getXRot() {
            return xRot;
        }
        @Override public float getYRot() {
            return yRot;
        }
        @Override public float getRoll() {
            return roll;
        }
        @Override public float getPartialTickTime() {
            return partial;
        }
        @Override public boolean isInitialized() {
            return initialized;
        }
        @Override public boolean isDetached() {
            return detached;
        }
        @Override public FogType getFluidInCamera() {
            return fluid;
        }
    }

    /**
     * Runs both paths twice from one seeded copy of the main scene and throws on the first
     * difference in GL state, RGBA or depth. The finally block returns the GL and RenderSystem
     * state to what it was on entry.
     */
    private static void validate() {
        if (!FIXTURE) throw new IllegalStateException("Near universe parity is fixture-only");
        if (GpuFrameTimings.measuring())
            throw new IllegalStateException("Near universe parity cannot run during timing");
        var snapshot = captured;
        if (snapshot == null) throw new IllegalStateException("No real huge near event captured");
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        if (snapshot.width != main.width || snapshot.height != main.height)
            throw new IllegalStateException("Near parity source resized after capture");
        // multiplyExact throws ArithmeticException on overflow. Four bytes per pixel fits both the
        // RGBA bytes and one float of depth; for example, 1920 by 1080 gives 8,294,400 bytes.
        int bytes = Math.multiplyExact(Math.multiplyExact(snapshot.width, snapshot.height), 4);
        // Read before anything is changed. This state is the start for every replay and is
        // restored last in the finally block.
        State incoming = State.capture();
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        // The seed is blitted from the bound draw framebuffer, so it must be the main target or
        // the comparison would start from the wrong image.
        if (incoming.draw != main.frameBufferId)
            throw new IllegalStateException("Main AFTER_LEVEL proof is bound to a different scene framebuffer: "
                    + incoming.draw + " / " + main.frameBufferId);
        // Pushed here and popped in the finally block, so the captured model-view matrix applies
        // only during validation.
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix().set(snapshot.shaderModel);
        RenderSystem.applyModelViewMatrix();
        TextureTarget seed = null, expected = null, actual = null;
        ByteBuffer expectedColor = null, actualColor = null, expectedDepth = null, actualDepth = null;
        comparing = true;
        try {
            // The seed holds a copy of the live scene; both paths start from it on every replay.
            seed = new TextureTarget(snapshot.width, snapshot.height, true, Minecraft.ON_OSX);
            expected = new TextureTarget(snapshot.width, snapshot.height, true, Minecraft.ON_OSX);
            actual = new TextureTarget(snapshot.width, snapshot.height, true, Minecraft.ON_OSX);
            // The scissor test also clips framebuffer blits, so it is turned off to copy the whole
            // frame.
            RenderSystem.disableScissor();
            copy(incoming.draw, seed.frameBufferId, snapshot.width, snapshot.height);
            expectedColor = MemoryUtil.memAlloc(bytes);
            actualColor = MemoryUtil.memAlloc(bytes);
            // Depth is read as floats in native byte order, so getFloat sees the values exactly as
            // GL wrote them.
            expectedDepth = MemoryUtil.memAlloc(bytes).order(java.nio.ByteOrder.nativeOrder());
            actualDepth = MemoryUtil.memAlloc(bytes).order(java.nio.ByteOrder.nativeOrder());
            pixels(seed, expectedColor, expectedDepth);
            long nativeDepth = 0L;
            // Counts pixels whose depth is below 1.0, the far value. If there are none, the seed
            // holds no drawn geometry to test depth against.
            for (int i = 0; i < bytes; i += 4) if (expectedDepth.getFloat(i) < 1F) nativeDepth++;
            if (nativeDepth == 0L)
                throw new IllegalStateException("Near parity seed has no actual scene depth");
            RenderSystem.setProjectionMatrix(snapshot.shaderProjection, snapshot.sorting);
            // As the log below reports, index 0 counts visible bodies, index 1 neighbour stars and
            // index 2 projection cases. Only index 2 is required to be nonzero.
            int[] ownership = UniverseRenderer.hugeNearOwnership(snapshot.event);
            if (ownership[2] == 0)
                throw new IllegalStateException("Near ownership did not exercise catalogue projections");

            // One untested pass of each path before the compared replays.
            replay(snapshot, seed, expected, incoming, true, 0);
            replay(snapshot, seed, actual, incoming, false, 0);
            // Largest rock count seen across the compared replays. It is only logged, and a zero
            // fails nothing.
            int nearRocks = 0;
            // Input 0 replays under the incoming state, input 1 under a deliberately disturbed one.
            for (int input = 0; input < 2; input++) {
                var reference = replay(snapshot, seed, expected, incoming, true, input);
                nearRocks = Math.max(nearRocks, nearRockCount(snapshot.event));
                pixels(expected, expectedColor, expectedDepth);
                var optimized = replay(snapshot, seed, actual, incoming, false, input);
                nearRocks = Math.max(nearRocks, nearRockCount(snapshot.event));
                pixels(actual, actualColor, actualDepth);
                // The maps are compared by entry values regardless of order. The floats inside are
                // raw bits, so even a difference of one ulp fails.
                if (!reference.values.equals(optimized.values))
                    throw new IllegalStateException("Huge near GL state differs: "
                            + differences(reference.values, optimized.values));
                // ByteBuffer.mismatch returns -1 when the remaining contents match and otherwise
                // the first differing byte offset, which the message reports.
                if (expectedColor.mismatch(actualColor) != -1 || expectedDepth.mismatch(actualDepth) != -1)
                    throw new IllegalStateException("Huge near full-resolution RGBA/depth differs: "
                            + "input=" + input + " rgbaByte=" + expectedColor.mismatch(actualColor)
                            + " depthByte=" + expectedDepth.mismatch(actualDepth));
            }
            StellarAscent.LOGGER.info("HUGE NEAR UNIVERSE GPU/STATE PARITY PASSED: {}x{} exact RGBA/depth, 2 input states, {} native-depth pixels, {} visible bodies and {} neighbour stars own background only, {} actual projection cases; {} nearby depth-tested rocks included (zero does not skip ownership or pixel/state validation)",
                    snapshot.width, snapshot.height, nativeDepth, ownership[0], ownership[1],
                    ownership[2], nearRocks);
        } finally {
            // Teardown frees native memory, destroys the three targets, pops the model-view matrix
            // and resets the projection. incoming.restore comes last so the bindings changed by
            // teardown return to their entry values.
            comparing = false;
            captured = null;
            if (expectedColor != null) MemoryUtil.memFree(expectedColor);
            if (actualColor != null) MemoryUtil.memFree(actualColor);
            if (expectedDepth != null) MemoryUtil.memFree(expectedDepth);
            if (actualDepth != null) MemoryUtil.memFree(actualDepth);
            if (actual != null) actual.destroyBuffers();
            if (expected != null) expected.destroyBuffers();
            if (seed != null) seed.destroyBuffers();
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            incoming.restore();
        }
    }

    /**
     * Reads two private static fields of CollisionSkyRenderer by reflection. It returns the
     * prepared list's size only when the prepared event is this exact event object, and 0
     * otherwise.
     */
    private static int nearRockCount(RenderLevelStageEvent event) {
        try {
            var owner = CollisionSkyRenderer.class.getDeclaredField("preparedEvent");
            owner.setAccessible(true);
            if (owner.get(null) != event) return 0;
            var field = CollisionSkyRenderer.class.getDeclaredField("preparedNear");
            field.setAccessible(true);
            return ((List<?>) field.get(null)).size();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot inspect actual near rock ownership", failure);
        }
    }

    /**
     * One replay: reset to the input state, copy the seed into the target, optionally disturb the
     * state, then run one path and capture the state it leaves behind.
     */
    private static State replay(Snapshot snapshot, TextureTarget seed, TextureTarget target,
                                State input, boolean reference, int variant) {
        // The first restore makes the seed copy start from the same bindings each time. The blit
        // rebinds both framebuffers, so the state is restored again before drawing into the target
        // with its viewport.
        input.restore();
        RenderSystem.disableScissor();
        copy(seed.frameBufferId, target.frameBufferId, snapshot.width, snapshot.height);
        input.restore();
        target.bindWrite(true);
        RenderSystem.setProjectionMatrix(snapshot.shaderProjection, snapshot.sorting);
        // Input 1 turns off depth testing, depth writes and culling, enables reversed blending and
        // sets an odd shader colour and fog. A path that relies on inherited state instead of
        // setting it would then differ.
        if (variant != 0) {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_REVERSE_SUBTRACT, GL14.GL_FUNC_SUBTRACT);
            RenderSystem.setShaderColor(0.2F, 0.4F, 0.6F, 0.8F);
            RenderSystem.setShaderFogStart(19.0F);
            RenderSystem.setShaderFogEnd(83.0F);
        }
        // The boolean selects the reference path when true and the other path when false, with the
        // same frozen event.
        UniverseRenderer.replayHugeNear(snapshot.event, reference);
        // The state after drawing is what gets compared, so both paths must leave identical GL and
        // RenderSystem state, not just identical pixels.
        return State.capture();
    }

    /**
     * Copies colour and depth at equal size. GL requires GL_NEAREST whenever the depth bit is set.
     * Afterwards the source stays bound for reading and the target for drawing.
     */
    private static void copy(int source, int target, int width, int height) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
    }

    /**
     * Unbinding the pack buffer makes glReadPixels write into these client buffers. The pack
     * settings are reset so rows are tightly packed at 4 bytes per pixel for both reads, matching
     * the size computed in validate. A later State restore puts the previous pack settings back.
     */
    private static void pixels(TextureTarget target, ByteBuffer color, ByteBuffer depth) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, GL11.GL_FALSE);
        GL11.glReadPixels(0, 0, target.width, target.height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, color);
        GL11.glReadPixels(0, 0, target.width, target.height, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
    }

    /**
     * Walks a in insertion order and lists each key whose value differs from b's, for example
     * "[blend=true / false]". A key missing from b shows as null.
     */
    private static String differences(Map<String, Object> a, Map<String, Object> b) {
        var result = new ArrayList<String>();
        a.forEach((key, value) -> {
            if (!Objects.equals(value, b.get(key))) result.add(key + "=" + value + " / " + b.get(key));
        });
        return result.toString();
    }

    /**
     * Snapshot of the GL bindings and RenderSystem settings the near pass can touch. values is the
     * comparable form, and the fields allow the same state to be put back.
     */
    static final class State {
        /**
         * Handles to private static caches of the last program, applied shader and immediate
         * buffer. If a lookup fails during class initialisation, the IllegalStateException
         * surfaces as an ExceptionInInitializerError.
         */
        private static final Field LAST_PROGRAM = field(ShaderInstance.class, "lastProgramId");
        private static final Field LAST_SHADER = field(ShaderInstance.class, "lastAppliedShader");
        private static final Field LAST_BUFFER = field(BufferUploader.class, "lastImmediateBuffer");
        /**
         * Insertion-ordered, so differences reports keys in the fixed order they are put below.
         */
        final Map<String, Object> values = new LinkedHashMap<>();
        /**
         * Field initialisers run before the constructor body, so every read down to the pack
         * settings happens before the texture loop changes the active unit.
         */
        final Object lastProgram = read(LAST_PROGRAM);
        final Object lastShader = read(LAST_SHADER);
        final Object lastBuffer = read(LAST_BUFFER);
        final ShaderInstance shader = RenderSystem.getShader();
        /**
         * Cloned so this snapshot does not change when the shader colour is set again.
         */
        final float[] color = RenderSystem.getShaderColor().clone();
        final float fogStart = RenderSystem.getShaderFogStart();
        final float fogEnd = RenderSystem.getShaderFogEnd();
        final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        final int cullFace = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        final int front = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        final int eqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        final int eqAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int element = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        final int packAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        final int packRow = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        final int packRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        final int packPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        final int packSwap = GL11.glGetInteger(GL11.GL_PACK_SWAP_BYTES);
        final int[] viewport = new int[4], box = new int[4];
        /**
         * Covers twelve units, with the GL 2D binding and the RenderSystem shader texture slot
         * recorded for each.
         */
        final int[] textures = new int[12], shaderTextures = new int[12];
        private State() {
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
            for (int i = 0; i < textures.length; i++) {
                // Each unit must be active to read its binding. The saved active unit is
                // reinstated after the loop.
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                shaderTextures[i] = RenderSystem.getShaderTexture(i);
            }
            RenderSystem.activeTexture(activeTexture);
            values.put("shader", shader);
            // Floats are stored as raw bits so equality is exact, keeping -0.0 apart from 0.0 and
            // comparing NaN by its bits.
            values.put("shaderColor", List.of(bits(color[0]), bits(color[1]), bits(color[2]), bits(color[3])));
            values.put("fog", List.of(bits(fogStart), bits(fogEnd)));
            values.put("depth", List.of(depth, write));
            values.put("cull", cull); values.put("blend", blend); values.put("scissor", scissor);
            values.put("depth/cull/front", List.of(depthFunc, cullFace, front));
            values.put("blendFactors", List.of(srcRgb, dstRgb, srcAlpha, dstAlpha));
            values.put("blendEquations", List.of(eqRgb, eqAlpha));
            values.put("program/vao/buffers", List.of(program, vao, array, element));
            values.put("activeTexture/binding", List.of(activeTexture, texture));
            // Arrays are turned into strings because array equals compares identity, while strings
            // compare by content.
            values.put("viewport", Arrays.toString(viewport)); values.put("scissorBox", Arrays.toString(box));
            values.put("pixelPack", List.of(packBuffer, packAlignment, packRow, packRows, packPixels, packSwap));
            values.put("textureBindings", Arrays.toString(textures));
            values.put("shaderTextures", Arrays.toString(shaderTextures));
            values.put("lastProgram", lastProgram); values.put("lastShader", lastShader);
            values.put("lastBuffer", lastBuffer);
            // The matrices are copied so later changes to RenderSystem's matrices cannot alter an
            // already captured state.
            values.put("projection", new Matrix4f(RenderSystem.getProjectionMatrix()));
            values.put("modelView", new Matrix4f(RenderSystem.getModelViewMatrix()));
        }
        static State capture() { return new State(); }
        void restore() {
            // Fixed-function switches, depth function, face culling and blending come first, then
            // scissor, shader settings, program and buffers, texture units, pack settings,
            // framebuffers and finally the viewport.
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            RenderSystem.depthMask(write);
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            RenderSystem.depthFunc(depthFunc);
            GL11.glCullFace(cullFace); GL11.glFrontFace(front);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            GL20.glBlendEquationSeparate(eqRgb, eqAlpha);
            if (scissor) RenderSystem.enableScissor(box[0], box[1], box[2], box[3]);
            else { RenderSystem.disableScissor(); GL11.glScissor(box[0], box[1], box[2], box[3]); }
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderFogStart(fogStart); RenderSystem.setShaderFogEnd(fogEnd);
            GlStateManager._glUseProgram(program);
            GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            // The element-array binding is part of the vertex array object's state, so it is
            // rebound only into a restored nonzero VAO.
            if (vao != 0) GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
            // The caches are written back after the real program and buffers are bound, so they
            // agree with GL again.
            write(LAST_PROGRAM, lastProgram); write(LAST_SHADER, lastShader); write(LAST_BUFFER, lastBuffer);
            // For each unit, the shader slot is set, then the unit is activated and its GL binding
            // restored. The saved active unit is reinstated after the loop.
            for (int i = 0; i < textures.length; i++) {
                RenderSystem.setShaderTexture(i, shaderTextures[i]);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
                GlStateManager._bindTexture(textures[i]);
            }
            RenderSystem.activeTexture(activeTexture);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, packAlignment);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, packRow);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, packRows);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, packPixels);
            GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, packSwap);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        /**
         * Raw bits keep the exact float pattern for the value comparisons.
         */
        private static int bits(float value) {
            return Float.floatToRawIntBits(value);
        }
        /**
         * Looks up a declared field and makes it accessible. Any lookup failure becomes an
         * IllegalStateException naming the field.
         */
        private static Field field(Class<?> type, String name) {
            try { var f = type.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (ReflectiveOperationException failure) { throw new IllegalStateException(
                    "Cannot capture render binding cache " + name, failure); }
        }
        /**
         * The fields are static, so the receiver is null.
         */
        private static Object read(Field field) {
            try { return field.get(null); } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read render binding cache", failure); }
        }
        /**
         * Writes a static field back with a null receiver, raising IllegalStateException if access
         * fails.
         */
        private static void write(Field field, Object value) {
            try { field.set(null, value); } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot restore render binding cache", failure); }
        }
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private UniverseNearPassValidation() {}
}
