/*
 * Replaces the readiness test that LevelTicks.sortContainersToTick applies to each chunk position
 * before it polls that chunk's scheduled ticks. Containers with a change watcher installed through
 * NativeDirtyWatch are gated only by their own pause flag, while every other position keeps the
 * ordinary predicate the caller passed in.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeDirtyWatch;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.function.LongPredicate;

import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.LevelTicks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LevelTicks.class)
public abstract class HugeScheduledTickGateMixin<T> {
    @Shadow @Final private Long2ObjectMap<LevelChunkTicks<T>> allContainers;

    @Redirect(
            method = "sortContainersToTick",
            at = @At(value = "INVOKE", target = "Ljava/util/function/LongPredicate;test(J)Z")
    )
    private boolean stellarAscent$beforePolling(LongPredicate ordinary, long position) {
        LevelChunkTicks<T> container = allContainers.get(position);

        // A watched container ignores the ordinary predicate entirely: it ticks whenever it is not
        // paused, even where the predicate would have rejected it.
        if (container instanceof NativeDirtyWatch watch && watch.stellarAscent$watched()) {
            return !watch.stellarAscent$paused();
        }

        // Unwatched containers fall back to vanilla behaviour, and so does a null lookup result,
        // because it fails the instanceof check.
        return ordinary.test(position);
    }
}
