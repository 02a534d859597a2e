/*
 * Adds two CPU timers to the client loop: one around runTick, covering the whole frame, and one
 * around tick. Because runTick calls tick, the tick span falls inside the frame span. Both timers
 * close in finally, so an exception still records the elapsed time.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.GpuFrameTimings;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Minecraft.class)
public abstract class PerformanceMinecraftFrameMixin {
    @WrapMethod(method = "runTick")
    private void stellarAscent$wholeFrame(boolean renderLevel, Operation<Void> original) {
        long started = GpuFrameTimings.cpuStart();
        try {
            original.call(renderLevel);
        } finally {
            GpuFrameTimings.cpuEnd("CPU Minecraft.runTick incl ticks/display", started);
        }
    }

    @WrapMethod(method = "tick")
    private void stellarAscent$gameTick(Operation<Void> original) {
        long started = GpuFrameTimings.cpuStart();
        try {
            original.call();
        } finally {
            GpuFrameTimings.cpuEnd("CPU Minecraft.tick", started);
        }
    }
}
