/*
 * Captures the OpenGL and render-system state that the glare passes change, at construction, and
 * puts it back in close so the level renderer carries on with its own bindings. Field initialisers
 * run the GL queries first, then the constructor fills the arrays. destination restores only what
 * the glare pass needs to draw into the scene, and close calls it before restoring everything
 * else. Three static binding caches in ShaderInstance and BufferUploader are read and written by
 * reflection, so their remembered program and buffer agree with what is bound in GL. signature
 * returns the captured values as an ordered map.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

final class SolarGlareState implements AutoCloseable {
    /**
     * These lookups run when the class loads; if a field is missing, field throws an
     * IllegalStateException and class initialisation fails.
     */
    private static final Field LAST_PROGRAM = field(ShaderInstance.class, "lastProgramId");
    private static final Field LAST_SHADER = field(ShaderInstance.class, "lastAppliedShader");
    private static final Field LAST_BUFFER = field(BufferUploader.class, "lastImmediateBuffer");

    final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    final int element = GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
    final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    final int eqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
    final int eqAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    final boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    final int[] viewport = new int[4];
    final int[] scissorBox = new int[4];
    final int[] textures = new int[2];
    final int[] shaderTextures = new int[2];
    final boolean[] colorMask = new boolean[4];
    final float[] clear = new float[4];
    final ShaderInstance shader = RenderSystem.getShader();
    /**
     * Put back after the GL program and buffers are rebound in close, so the render system's
     * cached program and immediate buffer match GL again.
     */
    final Object lastProgram = get(LAST_PROGRAM), lastShader = get(LAST_SHADER), lastBuffer = get(LAST_BUFFER);

    SolarGlareState() {
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer mask = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            for (int i = 0; i < 4; i++) colorMask[i] = mask.get(i) != 0;
        }
        // Switches to units 0 and 1 through RenderSystem to read each binding, then returns to the
        // captured active unit so construction leaves it unchanged.
        for (int i = 0; i < 2; i++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            shaderTextures[i] = RenderSystem.getShaderTexture(i);
        }
        RenderSystem.activeTexture(active);
    }

    /**
     * Used between the two passes and again in close; it rebinds the original read and draw
     * framebuffers and restores viewport, stencil, scissor and colour mask.
     */
    void destination() {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST); else GL11.glDisable(GL11.GL_STENCIL_TEST);
        if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        else RenderSystem.disableScissor();
        RenderSystem.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
    }

    @Override
    public void close() {
        destination();
        // When scissor was off, destination only disabled it, so the captured box is set here
        // directly.
        if (!scissor) GL11.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        RenderSystem.depthMask(write);
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        GL20.glBlendEquationSeparate(eqRgb, eqAlpha);
        RenderSystem.clearColor(clear[0], clear[1], clear[2], clear[3]);
        // Restores both the render system's shader supplier and the GL program bound when the
        // state was captured.
        RenderSystem.setShader(() -> shader);
        GlStateManager._glUseProgram(program);
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
        // The element buffer binding is restored only when a nonzero vertex array was captured,
        // since that binding belongs to the vertex array object.
        if (vao != 0) GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
        set(LAST_PROGRAM, lastProgram);
        set(LAST_SHADER, lastShader);
        set(LAST_BUFFER, lastBuffer);
        // For each unit, restores the render system's shader-texture slot, then binds the GL
        // texture through GlStateManager so its cache stays in step; the active unit is restored
        // last.
        for (int i = 0; i < 2; i++) {
            RenderSystem.setShaderTexture(i, shaderTextures[i]);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(textures[i]);
        }
        RenderSystem.activeTexture(active);
    }

    /**
     * Lists every captured value in a fixed order, so two snapshots can be compared as maps.
     */
    Map<String, Object> signature() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("framebuffers", List.of(read, draw));
        result.put("programBuffers", List.of(program, vao, array, element));
        result.put("textures", List.of(active, Arrays.toString(textures), Arrays.toString(shaderTextures)));
        result.put("tests", List.of(depth, write, cull, blend, scissor, stencil));
        result.put("blend", List.of(srcRgb, dstRgb, srcAlpha, dstAlpha, eqRgb, eqAlpha));
        result.put("viewport", Arrays.toString(viewport));
        result.put("scissor", Arrays.toString(scissorBox));
        result.put("mask", Arrays.toString(colorMask));
        result.put("clear", Arrays.toString(clear));
        result.put("shader", shader);
        result.put("lastProgram", lastProgram);
        result.put("lastShader", lastShader);
        result.put("lastBuffer", lastBuffer);
        return result;
    }

    /**
     * Makes a private field accessible; a failed lookup becomes an IllegalStateException that
     * names the field.
     */
    private static Field field(Class<?> owner, String name) {
        try {
            Field value = owner.getDeclaredField(name);
            value.setAccessible(true);
            return value;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Glare binding cache " + name, exception);
        }
    }

    /**
     * The fields are static, so the null receiver reads the class value.
     */
    private static Object get(Field field) {
        try {
            return field.get(null);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void set(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
