/*
 * Snapshots render state before a draw so it can be put back afterwards. ShaderSnapshot uses
 * reflection to copy one ShaderInstance's sampler map, its dirty flag and each distinct uniform's
 * int and float buffer contents. Its restore() writes those values back, uploads them with apply()
 * and then resets the dirty flags. State is built only through capture(). It reads a wide set of
 * OpenGL state plus caches held by RenderSystem, ShaderInstance, BufferUploader and
 * GlStateManager, and its restore() writes all of that back. Both types expose ordered maps
 * (fingerprint() and values) that can be compared with equals(), and every GL call needs the
 * calling thread to hold the current GL context.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Holds the two nested snapshot types; the private constructor keeps it from being instantiated.
 */
final class HugeSurfaceShaderReplayState {
    /**
     * Captures one shader's samplers and uniforms when constructed; restore() can be called later,
     * after rendering has changed them, to bring them back.
     */
    static final class ShaderSnapshot {
        /**
         * Private fields reached by reflection. The names must match the runtime classes: a
         * missing one makes State.field throw, which fails initialization of this class.
         */
        private static final Field SAMPLERS = State.field(ShaderInstance.class, "samplerMap");
        private static final Field SAMPLER_LOCATIONS = State.field(ShaderInstance.class, "samplerLocations");
        private static final Field UNIFORMS = State.field(ShaderInstance.class, "uniformMap");
        private static final Field DIRTY = State.field(ShaderInstance.class, "dirty");
        private static final Field UNIFORM_DIRTY = State.field(Uniform.class, "dirty");

        final ShaderInstance shader;
        /**
         * A shallow copy of the sampler map made at construction: the entries are shared, and only
         * the map itself is new.
         */
        final Map<String, Object> samplers;
        final Object dirty;
        /**
         * Size of the shader's sampler location list at capture time.
         */
        final int samplerUnits;
        /**
         * One entry per distinct Uniform object, in the iteration order of the uniform map.
         */
        final List<Image> images = new ArrayList<>();

        ShaderSnapshot(ShaderInstance shader) {
            this.shader = shader;
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> originalSamplers = (Map<String, Object>) SAMPLERS.get(shader);
                // Copied so that later edits to the live map don't alter the snapshot.
                samplers = new HashMap<>(originalSamplers);
                dirty = DIRTY.get(shader);
                samplerUnits = ((List<?>) SAMPLER_LOCATIONS.get(shader)).size();

                // Identity set: if two names map to the same Uniform instance, it is captured and
                // restored only once.
                Set<Uniform> uniforms = Collections.newSetFromMap(new IdentityHashMap<>());
                @SuppressWarnings("unchecked")
                Map<String, Uniform> available = (Map<String, Uniform>) UNIFORMS.get(shader);
                for (Uniform uniform : available.values()) {
                    if (!uniforms.add(uniform)) {
                        continue;
                    }
                    // Either buffer may be null. A null buffer gives a null array, and restore()
                    // then skips that half.
                    IntBuffer signedBuffer = uniform.getIntBuffer();
                    FloatBuffer floatBuffer = uniform.getFloatBuffer();
                    // The whole capacity is copied with absolute get(index), so the buffers'
                    // position and limit are left untouched.
                    int[] signed = signedBuffer == null ? null : new int[signedBuffer.capacity()];
                    int[] floats = floatBuffer == null ? null : new int[floatBuffer.capacity()];
                    if (signed != null) {
                        for (int index = 0; index < signed.length; index++) {
                            signed[index] = signedBuffer.get(index);
                        }
                    }
                    if (floats != null) {
                        for (int index = 0; index < floats.length; index++) {
                            // Floats are stored as raw int bits so the fingerprint compares exact
                            // bit patterns. For example, 0.0f and -0.0f give 0 and 0x80000000 and
                            // are told apart.
                            floats[index] = Float.floatToRawIntBits(floatBuffer.get(index));
                        }
                    }
                    // The uniform's own dirty flag is kept as read, boxed, so it can be written
                    // back verbatim.
                    images.add(new Image(uniform, signed, floats, UNIFORM_DIRTY.get(uniform)));
                }
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot snapshot Huge surface shader uniforms", failure);
            }
        }

        /**
         * Builds an insertion-ordered map of everything captured. Arrays are turned into strings
         * and grouped in lists, so equals() compares their contents rather than their identity.
         * Uniforms are keyed by the Uniform object itself.
         */
        Map<Object, Object> fingerprint() {
            Map<Object, Object> result = new LinkedHashMap<>();
            result.put("samplers", samplers);
            result.put("dirty", dirty);
            for (Image image : images) {
                result.put(image.uniform, List.of(
                        Arrays.toString(image.signed),
                        Arrays.toString(image.floats),
                        image.dirty));
            }
            return result;
        }

        void restore() {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> currentSamplers = (Map<String, Object>) SAMPLERS.get(shader);
                // The live map is cleared and refilled in place rather than swapped, so the shader
                // keeps the same map object.
                currentSamplers.clear();
                currentSamplers.putAll(samplers);
                // ShaderInstance does not expose a public uniform-buffer setter.
                // Mark every uniform dirty so apply() uploads the restored values,
                // then restore the pre-rendering dirty flags.
                for (Image image : images) {
                    // Absolute puts write back exactly the captured length. A live buffer with a
                    // smaller capacity than at capture would throw IndexOutOfBoundsException.
                    if (image.signed != null) {
                        IntBuffer signedBuffer = image.uniform.getIntBuffer();
                        for (int index = 0; index < image.signed.length; index++) {
                            signedBuffer.put(index, image.signed[index]);
                        }
                    }
                    if (image.floats != null) {
                        FloatBuffer floatBuffer = image.uniform.getFloatBuffer();
                        for (int index = 0; index < image.floats.length; index++) {
                            floatBuffer.put(index, Float.intBitsToFloat(image.floats[index]));
                        }
                    }
                    UNIFORM_DIRTY.set(image.uniform, true);
                }
                try {
                    // clear() sits in finally, so it runs even if apply() throws during the
                    // upload.
                    shader.apply();
                } finally {
                    shader.clear();
                }
                // This runs after apply(), so the flags end up as captured, whatever apply() left
                // them as.
                for (Image image : images) {
                    UNIFORM_DIRTY.set(image.uniform, image.dirty);
                }
                // The shader-level flag is restored last, for the same reason.
                DIRTY.set(shader, dirty);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot restore Huge surface shader uniforms", failure);
            }
        }

        /**
         * Captured contents of one uniform. signed or floats is null when the uniform has no
         * buffer of that kind.
         */
        private record Image(Uniform uniform, int[] signed, int[] floats, Object dirty) {}
    }

    /**
     * Captured GL and render-system state. Instances come only from capture(), and restore()
     * writes them back.
     */
    static final class State {
        /**
         * Static caches of what was last bound. They are read and written with a null owner
         * through the helpers below.
         */
        private static final Field LAST_PROGRAM = field(ShaderInstance.class, "lastProgramId");
        private static final Field LAST_SHADER = field(ShaderInstance.class, "lastAppliedShader");
        private static final Field LAST_BUFFER = field(BufferUploader.class, "lastImmediateBuffer");
        private static final Field ACTIVE_TEXTURE = field(GlStateManager.class, "activeTexture");
        private static final Field TEXTURE_STATES = field(GlStateManager.class, "TEXTURES");
        /**
         * Must be declared after TEXTURE_STATES, because static initializers run in order. It
         * reads that array's first element to find the per-unit state class and its binding field,
         * so an empty array would throw here.
         */
        private static final Field TEXTURE_BINDING = field(((Object[]) read(TEXTURE_STATES))[0].getClass(), "binding");

        final Object lastProgram;
        final Object lastShader;
        final Object lastBuffer;
        final ShaderInstance shader;
        /**
         * Cloned so that later setShaderColor calls can't change the captured values.
         */
        final float[] color;
        final float fogStart;
        final float fogEnd;
        final boolean depth;
        final boolean write;
        final boolean cull;
        final boolean blend;
        final boolean scissor;
        final boolean stencil;
        final boolean clip;
        /**
         * Color write mask per channel (R, G, B, A), each normalized to 0 or 1.
         */
        final int[] colorWrite = new int[4];
        final int stencilFunc;
        final int stencilRef;
        final int stencilReadMask;
        final int stencilWriteMask;
        final int stencilFail;
        final int stencilDepthFail;
        final int stencilPass;
        final int backFunc;
        final int backRef;
        final int backReadMask;
        final int backWriteMask;
        final int backFail;
        final int backDepthFail;
        final int backPass;
        final int depthFunc;
        final int cullFace;
        final int front;
        final int srcRgb;
        final int dstRgb;
        final int srcAlpha;
        final int dstAlpha;
        final int eqRgb;
        final int eqAlpha;
        final int program;
        final int vao;
        final int array;
        final int element;
        final int activeTexture;
        final int texture;
        final int read;
        final int draw;
        final int packBuffer;
        final int packAlignment;
        final int packRow;
        final int packRows;
        final int packPixels;
        final int packSwap;
        /**
         * Viewport as x, y, width and height; box holds the scissor rectangle in the same layout.
         */
        final int[] viewport = new int[4];
        final int[] box = new int[4];
        final float[] clearColor = new float[4];
        final double clearDepth;
        /**
         * GlStateManager's cached active unit, captured separately from the GL value held in
         * activeTexture.
         */
        final int cachedActiveTexture;
        /**
         * GL_TEXTUREn enums whose 2D bindings were queried, in first-seen order. textures holds
         * each unit's binding at the same index.
         */
        final int[] textureUnits;
        final int[] textures;
        /**
         * GlStateManager's cached binding for each entry of its texture-state array.
         */
        final int[] cachedTextures;
        /**
         * RenderSystem shader texture slots 0 to 11. This length also fixes how many units are
         * always queried and the cache width that the constructor requires.
         */
        final int[] shaderTextures = new int[12];
        /**
         * Insertion-ordered fingerprint of the whole capture. Floats and doubles go in as raw bits
         * and arrays as strings, so equals() compares values.
         */
        final Map<String, Object> values = new LinkedHashMap<>();

        /**
         * Reads everything in one pass. The only GL state it changes is the active texture unit,
         * which it switches once per queried unit and sets back in finally.
         */
        private State(int... reservedTextureUnits) {
            lastProgram = read(LAST_PROGRAM);
            lastShader = read(LAST_SHADER);
            lastBuffer = read(LAST_BUFFER);
            shader = RenderSystem.getShader();
            color = RenderSystem.getShaderColor().clone();
            fogStart = RenderSystem.getShaderFogStart();
            fogEnd = RenderSystem.getShaderFogEnd();
            depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            blend = GL11.glIsEnabled(GL11.GL_BLEND);
            scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
            clip = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // GL_COLOR_WRITEMASK fills four bytes. The stack allocation is released when the
                // try block ends.
                ByteBuffer mask = stack.malloc(4);
                GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
                for (int component = 0; component < colorWrite.length; component++) {
                    colorWrite[component] = mask.get(component) == 0 ? 0 : 1;
                }
            }
            stencilFunc = GL11.glGetInteger(GL11.GL_STENCIL_FUNC);
            stencilRef = GL11.glGetInteger(GL11.GL_STENCIL_REF);
            stencilReadMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK);
            stencilWriteMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
            stencilFail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL);
            stencilDepthFail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL);
            stencilPass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS);
            backFunc = GL11.glGetInteger(GL20.GL_STENCIL_BACK_FUNC);
            backRef = GL11.glGetInteger(GL20.GL_STENCIL_BACK_REF);
            backReadMask = GL11.glGetInteger(GL20.GL_STENCIL_BACK_VALUE_MASK);
            backWriteMask = GL11.glGetInteger(GL20.GL_STENCIL_BACK_WRITEMASK);
            backFail = GL11.glGetInteger(GL20.GL_STENCIL_BACK_FAIL);
            backDepthFail = GL11.glGetInteger(GL20.GL_STENCIL_BACK_PASS_DEPTH_FAIL);
            backPass = GL11.glGetInteger(GL20.GL_STENCIL_BACK_PASS_DEPTH_PASS);
            depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            cullFace = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
            front = GL11.glGetInteger(GL11.GL_FRONT_FACE);
            srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
            dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
            dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
            eqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
            eqAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
            program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            element = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
            activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
            packAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
            packRow = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
            packRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
            packPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
            packSwap = GL11.glGetInteger(GL11.GL_PACK_SWAP_BYTES);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
            clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);

            cachedActiveTexture = (Integer) read(ACTIVE_TEXTURE);
            // The set holds units 0 to 11, then the current active unit, then the reserved units;
            // duplicates are dropped and first-seen order is kept. For example, with active unit
            // GL_TEXTURE0+3 and reserved units GL_TEXTURE0+3 and GL_TEXTURE0+14, it holds 13
            // units: 0 to 11, then 14.
            LinkedHashSet<Integer> units = new LinkedHashSet<>();
            for (int index = 0; index < shaderTextures.length; index++) {
                units.add(GL13.GL_TEXTURE0 + index);
            }
            units.add(activeTexture);
            for (int unit : reservedTextureUnits) {
                units.add(unit);
            }
            // Valid units run from GL_TEXTURE0 up to, but not including, GL_TEXTURE0 plus the
            // combined unit count. Every unit is checked before any unit is switched, and the 12
            // fixed units also have to fit within that range.
            int maxUnit = GL13.GL_TEXTURE0 + GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
            for (int unit : units) {
                if (unit < GL13.GL_TEXTURE0 || unit >= maxUnit) {
                    throw new IllegalStateException("Invalid Huge replay texture unit " + unit);
                }
            }
            textureUnits = units.stream().mapToInt(Integer::intValue).toArray();
            textures = new int[textureUnits.length];
            // Each query needs its unit to be active. The finally block puts the original unit
            // back even if a query throws.
            try {
                for (int index = 0; index < textureUnits.length; index++) {
                    GL13.glActiveTexture(textureUnits[index]);
                    textures[index] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                }
            } finally {
                GL13.glActiveTexture(activeTexture);
            }

            Object[] cachedState = (Object[]) read(TEXTURE_STATES);
            // The cache array is indexed in step with the 12 shader texture slots, so any other
            // length is rejected.
            if (cachedState.length != shaderTextures.length) {
                throw new IllegalStateException("Minecraft texture-cache width changed");
            }
            cachedTextures = new int[cachedState.length];
            for (int index = 0; index < cachedState.length; index++) {
                cachedTextures[index] = (Integer) read(TEXTURE_BINDING, cachedState[index]);
                shaderTextures[index] = RenderSystem.getShaderTexture(index);
            }

            values.put("stencil/clip/write", List.of(stencil, clip, Arrays.toString(colorWrite)));
            values.put("stencilFront", List.of(stencilFunc, stencilRef, stencilReadMask,
                    stencilWriteMask, stencilFail, stencilDepthFail, stencilPass));
            values.put("stencilBack", List.of(backFunc, backRef, backReadMask,
                    backWriteMask, backFail, backDepthFail, backPass));
            values.put("shader", shader);
            values.put("shaderColor", List.of(
                    bits(color[0]), bits(color[1]), bits(color[2]), bits(color[3])));
            values.put("fog", List.of(bits(fogStart), bits(fogEnd)));
            values.put("depth", List.of(depth, write));
            values.put("cull", cull);
            values.put("blend", blend);
            values.put("scissor", scissor);
            values.put("depth/cull/front", List.of(depthFunc, cullFace, front));
            values.put("blendFactors", List.of(srcRgb, dstRgb, srcAlpha, dstAlpha));
            values.put("blendEquations", List.of(eqRgb, eqAlpha));
            values.put("program/vao/buffers", List.of(program, vao, array, element));
            values.put("activeTexture/binding", List.of(activeTexture, texture));
            values.put("clearValues", List.of(
                    bits(clearColor[0]), bits(clearColor[1]), bits(clearColor[2]),
                    bits(clearColor[3]), Double.doubleToRawLongBits(clearDepth)));
            values.put("viewport", Arrays.toString(viewport));
            values.put("scissorBox", Arrays.toString(box));
            values.put("pixelPack", List.of(packBuffer, packAlignment, packRow,
                    packRows, packPixels, packSwap));
            values.put("textureUnits", Arrays.toString(textureUnits));
            values.put("textureBindings", Arrays.toString(textures));
            values.put("cachedTextures", Arrays.toString(cachedTextures));
            values.put("cachedActiveTexture", cachedActiveTexture);
            values.put("shaderTextures", Arrays.toString(shaderTextures));
            values.put("lastProgram", lastProgram);
            values.put("lastShader", lastShader);
            values.put("lastBuffer", lastBuffer);
            // The matrices are copied so that later changes to RenderSystem's matrices don't alter
            // the fingerprint.
            values.put("projection", new Matrix4f(RenderSystem.getProjectionMatrix()));
            values.put("modelView", new Matrix4f(RenderSystem.getModelViewMatrix()));
        }

        /**
         * The only way to create a State. reservedTextureUnits are extra GL_TEXTUREn enums to save
         * and restore beyond units 0 to 11, for example GL13.GL_TEXTURE0 + 14. Throws
         * IllegalStateException for an out-of-range unit or a cache array of the wrong width.
         */
        static State capture(int... reservedTextureUnits) {
            return new State(reservedTextureUnits);
        }

        /**
         * Writes state back in a fixed order: toggles and fixed-function state, then shader and
         * program, VAO and buffers, reflected caches, textures, pixel-pack state, and finally
         * framebuffers and viewport. It makes no GL queries, so the same capture can be restored
         * more than once.
         */
        void restore() {
            // The stencil and clip-distance toggles go straight to GL.
            if (stencil) {
                GL11.glEnable(GL11.GL_STENCIL_TEST);
            } else {
                GL11.glDisable(GL11.GL_STENCIL_TEST);
            }
            if (clip) {
                GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
            } else {
                GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
            }
            RenderSystem.colorMask(colorWrite[0] != 0, colorWrite[1] != 0,
                    colorWrite[2] != 0, colorWrite[3] != 0);
            // Front and back stencil state are set with the Separate calls because they were
            // captured separately and may differ.
            GL20.glStencilFuncSeparate(GL11.GL_FRONT, stencilFunc, stencilRef, stencilReadMask);
            GL20.glStencilMaskSeparate(GL11.GL_FRONT, stencilWriteMask);
            GL20.glStencilOpSeparate(GL11.GL_FRONT, stencilFail, stencilDepthFail, stencilPass);
            GL20.glStencilFuncSeparate(GL11.GL_BACK, backFunc, backRef, backReadMask);
            GL20.glStencilMaskSeparate(GL11.GL_BACK, backWriteMask);
            GL20.glStencilOpSeparate(GL11.GL_BACK, backFail, backDepthFail, backPass);
            RenderSystem.clearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            RenderSystem.clearDepth(clearDepth);
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            RenderSystem.depthMask(write);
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
            RenderSystem.depthFunc(depthFunc);
            GL11.glCullFace(cullFace);
            GL11.glFrontFace(front);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            GL20.glBlendEquationSeparate(eqRgb, eqAlpha);
            if (scissor) {
                // Enabling scissor also sets the rectangle through RenderSystem. When scissor was
                // off, the rectangle is still written with raw GL, so the saved box comes back
                // while the test stays disabled.
                RenderSystem.enableScissor(box[0], box[1], box[2], box[3]);
            } else {
                RenderSystem.disableScissor();
                GL11.glScissor(box[0], box[1], box[2], box[3]);
            }
            // setShader takes a supplier, so the captured instance is wrapped in one.
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            // Restores the raw program id. The reflected lastProgram and lastShader caches below
            // bring ShaderInstance's own record of the bound program back in line.
            GlStateManager._glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            // The element-array binding is part of the bound VAO's state, so it is rebound only
            // when a nonzero VAO is bound.
            if (vao != 0) {
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
            }
            // The reflected caches are written after the raw binds, so they describe what GL now
            // has bound.
            write(LAST_PROGRAM, lastProgram);
            write(LAST_SHADER, lastShader);
            write(LAST_BUFFER, lastBuffer);

            // Restore shader texture slots and GL bindings before overwriting
            // GlStateManager's cached bindings.
            for (int index = 0; index < shaderTextures.length; index++) {
                RenderSystem.setShaderTexture(index, shaderTextures[index]);
            }
            // Each queried unit gets its 2D texture back, and each bind needs its unit to be
            // active first.
            for (int index = 0; index < textureUnits.length; index++) {
                GL13.glActiveTexture(textureUnits[index]);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[index]);
            }
            // Sets the GL active unit back to the captured one after the per-unit binds above.
            GL13.glActiveTexture(activeTexture);
            // Writes the captured values straight into the cache entries, matched index by index
            // with cachedTextures.
            Object[] cachedState = (Object[]) read(TEXTURE_STATES);
            for (int index = 0; index < cachedTextures.length; index++) {
                write(TEXTURE_BINDING, cachedState[index], cachedTextures[index]);
            }
            write(ACTIVE_TEXTURE, cachedActiveTexture);

            // The pixel-pack buffer and the pack storage modes are restored, so later pixel reads
            // use the captured layout.
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, packAlignment);
            GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, packRow);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, packRows);
            GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, packPixels);
            GL11.glPixelStorei(GL11.GL_PACK_SWAP_BYTES, packSwap);
            // Read and draw framebuffer bindings are restored separately, because they were
            // captured separately and may differ.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }

        private static int bits(float value) {
            return Float.floatToRawIntBits(value);
        }

        /**
         * Looks up a field declared directly on the given class (inherited fields are not found)
         * and makes it accessible. A lookup failure is rethrown as IllegalStateException.
         */
        private static Field field(Class<?> owner, String name) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot capture render binding cache " + name, failure);
            }
        }

        /**
         * Reads a static field (null owner). Reflection errors are rethrown unchecked, as in the
         * other helpers.
         */
        private static Object read(Field field) {
            try {
                return field.get(null);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read render binding cache", failure);
            }
        }

        private static Object read(Field field, Object owner) {
            try {
                return field.get(owner);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read render binding cache", failure);
            }
        }

        /**
         * Writes a static field (null owner). A boxed Integer is unboxed when it is set into an
         * int field.
         */
        private static void write(Field field, Object value) {
            try {
                field.set(null, value);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot restore render binding cache", failure);
            }
        }

        private static void write(Field field, Object owner, Object value) {
            try {
                field.set(owner, value);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot restore render binding cache", failure);
            }
        }
    }

    private HugeSurfaceShaderReplayState() {
    }
}
