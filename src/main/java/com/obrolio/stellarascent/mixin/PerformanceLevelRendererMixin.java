/*
 * Measures CPU time spent in LevelRenderer.renderLevel for GpuFrameTimings. The wrapper takes a
 * start timestamp, forwards all seven arguments unchanged to the wrapped method, and closes the
 * span in finally, so a render that throws still produces an end record.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.GpuFrameTimings;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(LevelRenderer.class)
public abstract class PerformanceLevelRendererMixin {
    @WrapMethod(method = "renderLevel")
    private void stellarAscent$worldRender(
            DeltaTracker tracker,
            boolean renderBlockOutline,
            Camera camera,
            GameRenderer gameRenderer,
            LightTexture lightTexture,
            Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix,
            Operation<Void> original) {
        long started = GpuFrameTimings.cpuStart();
        try {
            // Operation.call passes arguments by position, so they must keep renderLevel's
            // original order.
            original.call(
                    tracker,
                    renderBlockOutline,
                    camera,
                    gameRenderer,
                    lightTexture,
                    modelViewMatrix,
                    projectionMatrix);
        } finally {
            GpuFrameTimings.cpuEnd("CPU LevelRenderer.renderLevel", started);
        }
    }
}
