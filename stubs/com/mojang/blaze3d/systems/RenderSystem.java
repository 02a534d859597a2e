// Plain stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: only what this project calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** Render state kept as plain fields; nothing reaches a GPU. */
public class RenderSystem {
    private static final Thread RENDER_THREAD = Thread.currentThread();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final AutoStorageIndexBuffer QUAD_INDICES = new AutoStorageIndexBuffer(4, 6, (out, i) -> { out.accept(i); out.accept(i + 1); out.accept(i + 2); out.accept(i + 2); out.accept(i + 3); out.accept(i); });
    private static final AutoStorageIndexBuffer SEQUENTIAL_INDICES = new AutoStorageIndexBuffer(1, 1, IntConsumer::accept);
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static Supplier<ShaderInstance> shader = () -> null;
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;

    public static boolean isOnRenderThread() { return Thread.currentThread() == RENDER_THREAD; }
    public static void assertOnRenderThread() { if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread"); }
    /**
     * Unlike Minecraft, which also lets this pass while the render system is still being
     * initialized, this stub demands the render thread at all times.
     */
    public static void assertOnRenderThreadOrInit() { assertOnRenderThread(); }

    /**
     * These state calls record nothing in this stub, unlike Minecraft, which passes each one on to
     * the GL state.
     */
    public static void activeTexture(int texture) {}
    /** Fills the bound buffer of the target with the data; no GPU buffer exists. */
    public static void glBufferData(int target, java.nio.ByteBuffer data, int usage) { org.lwjgl.opengl.GL15.glBufferData(target, data, usage); }
    public static void bindTexture(int texture) {}
    public static void blendFuncSeparate(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {}
    public static void defaultBlendFunc() {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthFunc(int func) {}
    public static void depthMask(boolean mask) {}
    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {}
    public static void enableScissor(int x, int y, int width, int height) {}
    public static void disableScissor() {}
    public static void viewport(int x, int y, int width, int height) {}
    public static void clear(int mask, boolean checkError) {}
    public static void clearColor(float red, float green, float blue, float alpha) {}
    public static void clearDepth(double depth) {}
    public static void applyModelViewMatrix() {}

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    /**
     * Returns the live stack itself, so a push shows at once; in Minecraft this is a separate
     * matrix that applyModelViewMatrix copies from the stack, and that method does nothing here.
     */
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW_STACK; }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static VertexSorting getVertexSorting() { return vertexSorting; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) { projectionMatrix = new Matrix4f(matrix); vertexSorting = sorting; }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }
    public static ShaderInstance getShader() { return shader.get(); }
    public static void setShaderColor(float red, float green, float blue, float alpha) { SHADER_COLOR[0] = red; SHADER_COLOR[1] = green; SHADER_COLOR[2] = blue; SHADER_COLOR[3] = alpha; }
    public static float[] getShaderColor() { return SHADER_COLOR; }
    public static void setShaderFogStart(float start) { shaderFogStart = start; }
    public static float getShaderFogStart() { return shaderFogStart; }
    public static void setShaderFogEnd(float end) { shaderFogEnd = end; }
    public static float getShaderFogEnd() { return shaderFogEnd; }
    public static void setShaderTexture(int unit, int texture) { SHADER_TEXTURES[unit] = texture; }
    /** The id of the texture registered under the location; 0 when none is. */
    public static void setShaderTexture(int unit, ResourceLocation texture) { AbstractTexture t = Minecraft.getInstance().getTextureManager().getTexture(texture); SHADER_TEXTURES[unit] = t == null ? 0 : t.getId(); }
    public static int getShaderTexture(int unit) { return SHADER_TEXTURES[unit]; }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) { return mode == VertexFormat.Mode.QUADS ? QUAD_INDICES : SEQUENTIAL_INDICES; }

    public static final class AutoStorageIndexBuffer {
        private final int vertexStride;
        private final int indexStride;
        private final IndexGenerator generator;
        private int name;
        private VertexFormat.IndexType type = VertexFormat.IndexType.SHORT;
        private int indexCount;

        AutoStorageIndexBuffer(int vertexStride, int indexStride, IndexGenerator generator) { this.vertexStride = vertexStride; this.indexStride = indexStride; this.generator = generator; }

        public boolean hasStorage(int indexCount) { return indexCount <= this.indexCount; }
        /**
         * Only the count and index type are recorded; unlike Minecraft, no index data is generated
         * from the generator and no GL buffer is bound.
         */
        public void bind(int indexCount) { if (!hasStorage(indexCount)) { this.indexCount = indexCount; type = VertexFormat.IndexType.least(indexCount); } }
        public VertexFormat.IndexType type() { return type; }

        interface IndexGenerator {
            void accept(IntConsumer consumer, int index);
        }
    }
}
