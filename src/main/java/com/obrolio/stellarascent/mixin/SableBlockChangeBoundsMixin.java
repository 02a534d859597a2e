/*
 * A thread-local flag, set at the head of handleBlockChange and removed at its return, gates the
 * two plot-bound calls Sable makes inside that method. Both redirects read the flag and call
 * through unless it is true.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.SableCommonEvents;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sable rebuilds a sub-level's bounding box and then re-expands it on every block edit. Skip both
 * when the edit doesn't change whether the position is air; otherwise let Sable update the box.
 */
@Mixin(value = SableCommonEvents.class, remap = false)
public abstract class SableBlockChangeBoundsMixin {
    /**
     * Kept per thread, so each thread's handleBlockChange call sees only its own flag. The initial
     * false makes the redirects call through whenever nothing set it.
     */
    @Unique
    private static final ThreadLocal<Boolean> STELLAR_ASCENT$BOUNDS_UNCHANGED =
            ThreadLocal.withInitial(() -> false);

    @Inject(method = "handleBlockChange", at = @At("HEAD"))
    private static void stellarAscent$begin(
            ServerLevel level, LevelChunk chunk, int sectionY, int blockX, int blockZ,
            BlockState oldState, BlockState newState, CallbackInfo ci) {
        // True when both states are air or both are non-air. For example, stone to dirt skips both
        // bound calls, while stone to air runs them.
        STELLAR_ASCENT$BOUNDS_UNCHANGED.set(oldState.isAir() == newState.isAir());
    }

    @Inject(method = "handleBlockChange", at = @At("RETURN"))
    private static void stellarAscent$finish(
            ServerLevel level, LevelChunk chunk, int sectionY, int blockX, int blockZ,
            BlockState oldState, BlockState newState, CallbackInfo ci) {
        // remove() drops the value, so the next get() on this thread reads the initial false
        // again.
        STELLAR_ASCENT$BOUNDS_UNCHANGED.remove();
    }

    @Redirect(
            method = "handleBlockChange",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/plot/LevelPlot;updateBoundingBox()V")
    )
    private static void stellarAscent$updateBoundsOnlyWhenNeeded(
            LevelPlot plot) {
        // Boolean.TRUE.equals tolerates a null value; anything but true lets Sable rebuild the
        // box.
        if (!Boolean.TRUE.equals(STELLAR_ASCENT$BOUNDS_UNCHANGED.get())) plot.updateBoundingBox();
    }

    @Redirect(
            method = "handleBlockChange",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/sublevel/plot/LevelPlot;expandIfNecessary(Lnet/minecraft/core/BlockPos;)V")
    )
    private static void stellarAscent$expandOnlyWhenNeeded(
            LevelPlot plot, BlockPos pos) {
        // Same gate for expansion; the position is passed through unchanged.
        if (!Boolean.TRUE.equals(STELLAR_ASCENT$BOUNDS_UNCHANGED.get())) plot.expandIfNecessary(pos);
    }
}
