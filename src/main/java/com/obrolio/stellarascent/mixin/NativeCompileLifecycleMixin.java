/*
 * Adds per-section compile bookkeeping to RenderSection: a lazily created CompileEpochBarrier, a
 * coalescing slot and the highest player-caused dirty epoch. setDirty advances the barrier's dirty
 * epoch once it is tracked. createCompileTask snapshots that epoch right after its own cancelTasks
 * call, then at return stamps the new task with owner, source, mesh completion state and the
 * barrier registration. The cancelTasks wrapper, empty-result recording, reset and fence
 * registration all work on the barrier under the section's own monitor. Coalescing and
 * player-epoch updates run only when NativeCompileCoalescing.ENABLED is set.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CompileEpochBarrier;
import com.obrolio.stellarascent.client.CompileTaskCancellation;
import com.obrolio.stellarascent.client.NativeCompileCoalescing;
import com.obrolio.stellarascent.client.NativeCompileCoalescingSection;
import com.obrolio.stellarascent.client.NativeCompileFenceTask;
import com.obrolio.stellarascent.client.NativeCompileOwnership;
import com.obrolio.stellarascent.client.NativeCompileSectionFence;
import com.obrolio.stellarascent.client.NativeCompileSource;
import com.obrolio.stellarascent.client.NativeSectionReadiness;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.llamalad7.mixinextras.sugar.ref.LocalLongRef;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tracks dirty and compile epochs of a render section and registers fence data
 * on the compile tasks created for it.
 */
@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class NativeCompileLifecycleMixin
        implements NativeCompileSectionFence, NativeCompileCoalescingSection {
    @Shadow private boolean dirty;
    @Shadow private boolean playerChanged;

    /**
     * Volatile so hooks can read it without locking; it is only assigned inside the section
     * monitor, by compileEpochs.
     */
    @Unique private volatile CompileEpochBarrier stellarAscent$epochs;
    /**
     * Per-section followup state, held here for NativeCompileCoalescing through the two accessors
     * below.
     */
    @Unique private volatile NativeCompileCoalescing.Tracked stellarAscent$followup;
    // Highest dirty epoch raised by a player-caused change.
    @Unique private final java.util.concurrent.atomic.AtomicLong stellarAscent$playerDirty =
            new java.util.concurrent.atomic.AtomicLong(Long.MIN_VALUE);

    @Override
    public NativeCompileCoalescing.Tracked stellarAscent$coalescing() {
        return this.stellarAscent$followup;
    }

    @Override
    public void stellarAscent$coalescing(NativeCompileCoalescing.Tracked state) {
        this.stellarAscent$followup = state;
    }

    @Override
    public long stellarAscent$playerDirtyEpoch() {
        java.util.concurrent.atomic.AtomicLong state = this.stellarAscent$playerDirty;
        // Long.MIN_VALUE means no player-caused dirty epoch has been recorded since construction
        // or the last reset.
        return state == null ? Long.MIN_VALUE : state.get();
    }

    @Override
    public void stellarAscent$restoreDirty(boolean playerChanged) {
        // Sets the same flags as setDirty without going through the setDirty hook.
        this.dirty = true;
        // OR keeps an earlier player flag: if playerChanged is already true, restoring with false
        // leaves it true.
        this.playerChanged |= playerChanged;
    }

    /**
     * Lazily creates the epoch barrier, guarded by the section monitor.
     */
    @Override
    public CompileEpochBarrier stellarAscent$compileEpochs() {
        // Double-checked creation: a volatile read gives the fast path, and the second check
        // inside the monitor makes concurrent first callers share one barrier.
        CompileEpochBarrier value = this.stellarAscent$epochs;
        if (value == null) {
            synchronized (this) {
                if (this.stellarAscent$epochs == null) {
                    this.stellarAscent$epochs = new CompileEpochBarrier();
                }
                value = this.stellarAscent$epochs;
            }
        }
        return value;
    }

    @Inject(method = "setDirty", at = @At("HEAD"))
    private void stellarAscent$immediateDirty(boolean playerChanged, CallbackInfo callback) {
        CompileEpochBarrier value = this.stellarAscent$epochs;
        // Without a barrier, or before it is tracked, setDirty runs with no epoch bump and no
        // coalescing notice.
        if (value == null || !value.tracked()) return;
        long epoch = value.dirty();
        if (NativeCompileCoalescing.ENABLED) {
            if (playerChanged && this.stellarAscent$playerDirty != null) {
                // accumulateAndGet with max keeps the highest epoch, so player dirties at epochs 7
                // then 5 leave 7 stored.
                this.stellarAscent$playerDirty.accumulateAndGet(epoch, Math::max);
            }
            NativeCompileCoalescing.dirty(
                    (SectionRenderDispatcher.RenderSection) (Object) this);
        }
    }

    /**
     * Clears epoch and coalescing state when the section is reset.
     */
    @Inject(method = "reset", at = @At("RETURN"))
    private void stellarAscent$resetEpochs(CallbackInfo callback) {
        CompileEpochBarrier value = this.stellarAscent$epochs;
        if (value != null) {
            synchronized (this) {
                // Reset under the section monitor, so it cannot interleave with fence
                // registration, empty-result recording or the cancelTasks wrapper, which hold the
                // same monitor.
                value.reset();
            }
        }
        if (NativeCompileCoalescing.ENABLED) {
            NativeCompileCoalescing.reset(
                    (SectionRenderDispatcher.RenderSection) (Object) this);
            if (this.stellarAscent$playerDirty != null) {
                // Cleared only when coalescing is enabled, matching setDirty, which writes it only
                // then.
                this.stellarAscent$playerDirty.set(Long.MIN_VALUE);
            }
        }
    }

    /**
     * Records an empty compile result on a tracked section that has no live
     * compile task.
     */
    @Inject(method = "setCompiled", at = @At("RETURN"))
    private void stellarAscent$authoritativeAir(
            SectionRenderDispatcher.CompiledSection compiled,
            CallbackInfo callback) {
        CompileEpochBarrier value = this.stellarAscent$epochs;
        // Records only when the barrier is tracked, the result is exactly the shared EMPTY
        // instance and no compile task is registered.
        if (value == null || !value.tracked()
                || compiled != SectionRenderDispatcher.CompiledSection.EMPTY
                || ((NativeCompileOwnership) this).stellarAscent$currentCompileTask() != null) return;

        synchronized (this) {
            // The section origin packed by SectionPos.asLong is the key that register and
            // cancelled also receive.
            value.empty(
                    compiled,
                    SectionPos.asLong(((SectionRenderDispatcher.RenderSection) (Object) this).getOrigin()));
        }
    }

    @Inject(
            method = "createCompileTask",
            at = @At("RETURN"))
    private void stellarAscent$fenceRegistration(
            CallbackInfoReturnable<Object> callback,
            @Share("stellarAscent$snapshotDirty") LocalLongRef snapshotDirty,
            @Share("stellarAscent$snapshotObserved") LocalBooleanRef snapshotObserved) {
        SectionRenderDispatcher.RenderSection section =
                (SectionRenderDispatcher.RenderSection) (Object) this;
        // Sections without a compile source owner get no fence data and the returned task is left
        // as it was.
        if (NativeCompileSource.owner(section) == null) return;
        NativeCompileSource.Source source = NativeCompileSource.current(section);

        var task = (CompileTaskCancellation) callback.getReturnValue();
        synchronized (section) {
            // Registered under the same section monitor used by the empty-result hook.
            ((NativeCompileOwnership) section).stellarAscent$registerCompileTask(task);
            var fence = (NativeCompileFenceTask) task;
            fence.stellarAscent$fenceOwner(section);
            fence.stellarAscent$compileSource(source);
            fence.stellarAscent$creationCompletions(
                    ((NativeSectionReadiness) section).stellarAscent$meshCompletions());
            // The snapshot values come from the hook after cancelTasks; if the barrier was
            // untracked there, they keep the shared locals' defaults, 0 and false.
            fence.stellarAscent$creationEpochs(this.stellarAscent$compileEpochs()
                    .register(
                            SectionPos.asLong(section.getOrigin()),
                            snapshotDirty.get(),
                            snapshotObserved.get()));
            // Set after every fence field above is filled in.
            fence.stellarAscent$nativeFence(true);
            // Coalescing is told about the task last, still inside the monitor, once its fence
            // data is complete.
            NativeCompileCoalescing.registered(section, fence);
        }
    }

    /**
     * Captures the current dirty epoch right after {@code cancelTasks} inside
     * {@code createCompileTask}, for use by the fence registration at return.
     */
    @Inject(
            method = "createCompileTask",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;cancelTasks()Z",
                    shift = At.Shift.AFTER),
            allow = 1,
            require = 1)
    private void stellarAscent$beforeSnapshot(
            CallbackInfoReturnable<Object> callback,
            @Share("stellarAscent$snapshotDirty") LocalLongRef snapshotDirty,
            @Share("stellarAscent$snapshotObserved") LocalBooleanRef snapshotObserved) {
        CompileEpochBarrier value = this.stellarAscent$epochs;
        if (value != null && value.tracked()) {
            // Taken after cancelTasks returns, so the snapshot includes any epoch change the
            // wrapped cancellation made.
            snapshotDirty.set(value.dirtyEpoch());
            snapshotObserved.set(true);
        }
    }

    @WrapMethod(method = "cancelTasks")
    private boolean stellarAscent$fenceCancellation(Operation<Boolean> original) {
        SectionRenderDispatcher.RenderSection section =
                (SectionRenderDispatcher.RenderSection) (Object) this;
        CompileEpochBarrier value = this.stellarAscent$epochs;
        // Untracked sections without a compile source cancel as usual.
        if ((value == null || !value.tracked())
                && NativeCompileSource.owner(section) == null) {
            return original.call();
        }

        // With a source but no barrier yet, this creates the barrier; the monitor is reentrant, so
        // the nested lock in compileEpochs is harmless.
        value = this.stellarAscent$compileEpochs();
        synchronized (this) {
            // Tracking starts before the cancel, so from here on setDirty advances epochs, and the
            // cancel plus its recording run as one step under the monitor.
            value.track();
            boolean canceled = original.call();
            value.cancelled(SectionPos.asLong(section.getOrigin()));
            // The original cancel result is returned unchanged.
            return canceled;
        }
    }
}
