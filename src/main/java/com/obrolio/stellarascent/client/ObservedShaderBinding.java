/*
 * Decides whether an observed vertex buffer may be drawn by binding its shader directly, and
 * performs that draw. The switch is read once from system properties. allowed requires an exact
 * vanilla ShaderInstance, a cached shader, the render thread and no Iris, and buffer requires an
 * exact VertexBuffer. draw then sets the default uniforms, applies the shader and draws the
 * buffer.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import foundry.veil.api.compat.IrisCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** Direct shader binding for observed vertex buffers, limited to vanilla shader and buffer classes on the render thread without Iris. */
final class ObservedShaderBinding {
   /**
    * On unless the optimise property is set to something other than true, or the reference
    * property is true.
    */
   private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty(
      "stellarascent.optimiseObservedShaderBinding", "true")) && !Boolean.getBoolean(
      "stellarascent.referenceObservedShaderBinding");

   static boolean enabled() {
      return ENABLED;
   }

   static boolean allowed(ShaderInstance shader, boolean cached) {
      return cached && shader.getClass() == ShaderInstance.class && eligible(shader.getClass(), VertexBuffer.class,
         RenderSystem.isOnRenderThread(), IrisCompat.isLoaded(), cached);
   }

   static boolean buffer(VertexBuffer gpu) {
      return gpu.getClass() == VertexBuffer.class;
   }

   /**
    * Takes plain values so the rule can be checked without live shader or buffer objects.
    */
   static boolean eligible(Class<?> shader, Class<?> gpu, boolean renderThread, boolean iris, boolean cached) {
      return cached && shader == ShaderInstance.class && gpu == VertexBuffer.class && renderThread
         && !iris;
   }

   static void draw(VertexBuffer gpu, Matrix4f model, Matrix4f projection,
                    ShaderInstance shader) {
      shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES, model, projection,
         Minecraft.getInstance().getWindow());
      shader.apply();
      gpu.draw();
   }

   private ObservedShaderBinding() {
   }
}
