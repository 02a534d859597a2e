/*
 * Wraps Window.updateDisplay so that its CPU time is recorded in GpuFrameTimings under a fixed
 * label. The finally block ends the span even if the call throws, so every started span is closed.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.GpuFrameTimings;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Window.class)
public abstract class PerformanceDisplayFrameMixin {
    @WrapMethod(method = "updateDisplay")
    private void stellarAscent$present(Operation<Void> original) {
        long started = GpuFrameTimings.cpuStart();
        try {
            original.call();
        } finally {
            GpuFrameTimings.cpuEnd("CPU Window.updateDisplay swap/poll", started);
        }
    }
}
