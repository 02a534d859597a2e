/*
 * Adds change tracking and a pause condition to each chunk's scheduled tick container. After a
 * tick is scheduled or polled, a watcher installed with stellarAscent$watch is told which section
 * changed, worked out from the tick position's Y. After removeIf, the no-argument
 * stellarAscent$changed is called instead. The pause supplier is read by the LevelTicks gate to
 * skip polling watched containers.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeDirtyWatch;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunkTicks.class)
public abstract class HugeTickDirtyMixin implements NativeDirtyWatch {
    /**
     * Null until watch is called, and only a non-null watcher makes the container count as
     * watched.
     */
    @Unique private IntConsumer stellarAscent$changed;
    /**
     * Null means the container is never paused.
     */
    @Unique private BooleanSupplier stellarAscent$paused;

    @Override
    public void stellarAscent$pauseWhen(BooleanSupplier paused) {
        stellarAscent$paused = paused;
    }

    @Override
    public boolean stellarAscent$paused() {
        // The supplier is evaluated afresh on every call.
        return stellarAscent$paused != null && stellarAscent$paused.getAsBoolean();
    }

    @Override
    public void stellarAscent$watch(IntConsumer changed) {
        stellarAscent$changed = changed;
    }

    @Override
    public boolean stellarAscent$watched() {
        return stellarAscent$changed != null;
    }

    @Override
    public void stellarAscent$changed(int section) {
        // With no watcher installed, section changes are dropped.
        if (stellarAscent$changed != null) stellarAscent$changed.accept(section);
    }

    @Inject(method = "scheduleUnchecked", at = @At("TAIL"))
    private void stellarAscent$added(ScheduledTick<?> tick, CallbackInfo ci) {
        // Y >> 4 gives the section index, rounding down for negatives, e.g. y = 70 gives 4 and y =
        // -1 gives -1.
        stellarAscent$changed(tick.pos().getY() >> 4);
    }

    @Inject(method = "removeIf", at = @At("TAIL"))
    private void stellarAscent$queueChanged(CallbackInfo ci) {
        // removeIf can drop ticks from any number of sections, so no single section index is
        // passed.
        stellarAscent$changed();
    }

    @Inject(method = "poll", at = @At("RETURN"))
    private void stellarAscent$removed(CallbackInfoReturnable<ScheduledTick<?>> ci) {
        // poll returns null when nothing is taken, so only a tick that was actually removed is
        // reported.
        if (ci.getReturnValue() != null) stellarAscent$changed(ci.getReturnValue().pos().getY() >> 4);
    }
}
